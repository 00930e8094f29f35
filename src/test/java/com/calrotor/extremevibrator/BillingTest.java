/*
 * Drives the paid parts of vibe sync: the purchase dialog, subscribing monthly or yearly, buying a
 * one-off session that is consumed when the session ends, and the fragment's billing callbacks.
 * launch activates remote values, starts the app and swaps the fragment's BillingProcessor for a
 * Mockito spy, so each test can verify which billing calls the screen makes and stub isPurchased.
 */
package com.calrotor.extremevibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Paid vibe sync: unpaid, as the billing libraries answer with no Play Store, unless a test's own call says otherwise. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    /**
     * Set by launch; null until it has run.
     */
    private Activity screen;
    private FragmentVibesync fragment;
    private BillingProcessor bp;

    /** Starts the app as user "me" with the given remote values activated; the fragment's billing processor is watched. */
    private void launch(String... remoteValues) throws Exception {
        // A saved username skips the first-launch username dialog, so the latest dialog is always
        // one the test opened.
        app.getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE).edit().putString("user_registered", "me").commit();
        // remoteValues are key, value pairs: launch("a", "1", "b", "2") puts a=1 and b=2; an odd
        // count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < remoteValues.length; i += 2) {
            remoteConfig.serverValues.put(remoteValues[i], remoteValues[i + 1]);
        }
        // Fetch and activate before the launch so the screen starts with these values; with no
        // pairs the defaults stay, subscriptions on and one-off purchases off.
        remoteConfig.fetch(0);
        remoteConfig.activate();
        screen = StartApp.launch(Duration.ofSeconds(1));
        // The vibe sync fragment is the activity's first fragment, put there by Dashboard.
        fragment = (FragmentVibesync) ((FragmentActivity) screen).getSupportFragmentManager().getFragments().get(0);
        Field field = FragmentVibesync.class.getDeclaredField("bp");
        field.setAccessible(true);
        // A Mockito spy is a copy of the real processor, so it must be written back into the
        // private bp field, or the verifications would watch an object the screen never calls.
        bp = spy((BillingProcessor) field.get(fragment));
        field.set(fragment, bp);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidSubscriptionShowsTheGetStartedDialog() throws Exception {
        launch();
        screen.findViewById(R.id.session_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Vibe sync with a partner", text(dialog, R.id.label_post_header));
        assertEquals("Start free trial", text(dialog, R.id.purchase_button));
        assertEquals("Cancel anytime before the trial ends.", text(dialog, R.id.free_trial_label));
        assertNotNull(dialog.findViewById(R.id.step_view));

        // Purchase closes the dialog and subscribes with the monthly product id, since
        // subscription_mode defaults to monthly.
        dialog.findViewById(R.id.purchase_button).performClick();
        assertFalse(dialog.isShowing());
        verify(bp).subscribe(screen, "vibe_sub");

        // Yearly takes effect once fetched and activated, with no relaunch; for an unpaid user a
        // touch on the power switch reopens the purchase dialog.
        remoteConfig.serverValues.put("subscription_mode", "yearly");
        remoteConfig.fetch(0);
        remoteConfig.activate();
        screen.findViewById(R.id.power_on).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.purchase_button).performClick();
        verify(bp).subscribe(screen, "vibe_sub_2");
    }

    @Test
    public void oneOffSessionIsBoughtThenConsumedAtItsEnd() throws Exception {
        // Subscriptions off and one-off purchases on make the same dialog buy a single session
        // instead.
        launch("vibe_sync_subscription_enabled", "false", "vibe_sync_purchase_enabled", "true");
        screen.findViewById(R.id.session_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.purchase_button).performClick();
        assertFalse(dialog.isShowing());
        verify(bp).purchase(screen, "vibe_sync_oneoff_session");

        Map<String, Object> peer = new HashMap<>();
        peer.put("vibe_id", "bob");
        // Peer bob must exist in the vibesync collection for the connect to succeed.
        FirebaseFirestore.getInstance().collection("vibesync").add(peer);
        // doReturn stubs the spy without calling the real isPurchased, which when(...) would do;
        // now the session button opens the connect dialog instead of the purchase one.
        doReturn(true).when(bp).isPurchased("vibe_sync_oneoff_session");
        screen.findViewById(R.id.session_btn).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.peer_username)).setText("bob");
        dialog.findViewById(R.id.connect_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second press ends the session, and ending a paid one-off session consumes the
        // purchase.
        screen.findViewById(R.id.session_btn).performClick();
        verify(bp).consumePurchase("vibe_sync_oneoff_session");
    }

    @Test
    public void billingResults() throws Exception {
        launch();
        // Callbacks are called directly with null details, as the billing library would after a
        // purchase.
        fragment.onProductPurchased("insane_mode_unlocked", null);
        assertEquals("Insane mode unlocked", ShadowToast.getTextOfLatestToast());

        // A one-off purchase is recorded under sale_ plus the product id, and the connect dialog
        // opens at once.
        fragment.onProductPurchased("vibe_sync_oneoff_session", null);
        assertTrue(app.getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE).getBoolean("sale_vibe_sync_oneoff_session", false));
        assertEquals("Vibe sync session payment successful", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.peer_username));

        // Error codes 1 and 3 show different messages: payment failed and payment declined.
        fragment.onBillingError(1, null);
        assertEquals(screen.getString(R.string.payment_failed_message), text(ShadowDialog.getLatestDialog(), android.R.id.message));
        fragment.onBillingError(3, null);
        assertEquals(screen.getString(R.string.payment_declined), text(ShadowDialog.getLatestDialog(), android.R.id.message));

        Intent data = new Intent();
        // Activity results must reach the billing processor unchanged.
        fragment.onActivityResult(32459, Activity.RESULT_OK, data);
        verify(bp).handleActivityResult(32459, Activity.RESULT_OK, data);
    }
}
