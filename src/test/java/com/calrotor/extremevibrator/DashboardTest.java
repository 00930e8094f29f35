/*
 * Checks what a launch shows depending on whether a username was saved before: the first launch
 * rotates the power switch for Config.animation_duration, shows mode 1 and a Connect button,
 * registers a screen-off receiver and asks for a username in a dialog that cannot be dismissed; a
 * later launch shows the saved name and opens no dialog.
 */
package com.calrotor.extremevibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void firstLaunchShowsTheScreenAndAsksForAUsername() throws Exception {
        Activity screen = StartApp.launch(Duration.ofSeconds(1));

        ImageView power = screen.findViewById(R.id.power_on);
        // The rotation is the first animation on the power switch, and its length comes from
        // Config.
        assertEquals(Config.animation_duration, shadowOf(power).getAnimations().get(0).getDuration());
        assertEquals(R.drawable.mode1_on, shadowOf(((ImageView) screen.findViewById(R.id.mode_1)).getDrawable()).getCreatedFromResId());
        assertEquals("Connect", ((Button) screen.findViewById(R.id.session_btn)).getText().toString());
        assertNotNull(screen.findViewById(R.id.username_panel));
        // Launch must register a receiver for ACTION_SCREEN_OFF on the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(receiver -> receiver.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The username dialog cannot be cancelled, so a name must be created before the app is
        // used.
        assertFalse(shadowOf(dialog).isCancelable());
        assertNotNull(dialog.findViewById(R.id.my_username));
    }

    @Test
    public void laterLaunchShowsTheSavedUsername() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE)
                .edit().putString("user_registered", "ada").commit();

        Activity screen = StartApp.launch(Duration.ofSeconds(1));

        assertEquals("ada", ((TextView) screen.findViewById(R.id.connect_username)).getText().toString());
        // Null means no dialog was created at all, not merely none showing.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
