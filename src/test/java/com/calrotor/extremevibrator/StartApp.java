package com.calrotor.extremevibrator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The start command of the README: launches the app as a phone's launcher does, lets it run for a
 * few seconds and prints what the screen shows. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Starts the manifest's launcher activity and lets the main thread run for the given time. */
    static Activity launch(Duration running) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // The activity comes from the manifest's launcher entry; without one the intent is null
        // and this throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, as a real launch does.
        Activity started = Robolectric.buildActivity(activity, launcher).setup().get();
        // idleFor moves the clock forward, so delayed work such as animations and timers runs
        // within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(running);
        return started;
    }

    /** The texts of the visible views under the given one, one a line. */
    static String texts(View view) {
        // A view that is GONE or INVISIBLE hides its whole subtree, so nothing under it is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder texts = new StringBuilder();
        // Empty texts are skipped so blank labels do not add empty lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        // The instanceof check keeps the loop from running on views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    @Test
    public void start() throws ClassNotFoundException {
        Activity screen = launch(Duration.ofSeconds(3));
        System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + texts(screen.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing is printed; a dismissed one would remain the latest dialog.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==\n" + texts(dialog.getWindow().getDecorView()));
        }
    }
}
