/*
 * Plays vibe sync end to end on one phone, with the peer's app played by writes straight into the
 * vibesync collection: username creation, connecting and inviting, the peer switching my massage,
 * the power switch switching the peer, copying the username, feedback after the first session and
 * the massage surviving screen off. Each user is a document with vibe_id and vibe_switch; the app
 * reacts on the main thread, so every write is followed by idle before checking.
 */
package com.calrotor.extremevibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.SetOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Vibe sync between this phone and a peer, whose app is played by direct calls on the shared store. */
@RunWith(RobolectricTestRunner.class)
public class VibeSyncTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE);
    /**
     * Holds every user's document; vibe_switch changes here turn massages on and off.
     */
    private final CollectionReference vibesync = FirebaseFirestore.getInstance().collection("vibesync");
    /**
     * The system vibrator, whose shadow tells whether a pattern plays and what it is.
     */
    private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    private Activity screen;

    private void addUser(String name, boolean vibeSwitch) {
        Map<String, Object> user = new HashMap<>();
        user.put("vibe_id", name);
        user.put("vibe_switch", vibeSwitch);
        vibesync.add(user);
    }

    /**
     * First document whose vibe_id matches; throws NoSuchElementException if there is none.
     */
    private QueryDocumentSnapshot document(String name) {
        return vibesync.whereEqualTo("vibe_id", name).get().getResult().iterator().next();
    }

    /** What the peer's app does to switch my massage. */
    private void peerSwitches(String name, boolean on) {
        // Merge changes only vibe_switch and keeps vibe_id, as an update from the peer's phone
        // would; idle then lets my app react.
        vibesync.document(document(name).getId()).set(Collections.singletonMap("vibe_switch", on), SetOptions.merge());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Starts the app as user "me", registered on an earlier launch, with a vibe sync subscription and peer "bob". */
    private void launchSubscribed() throws Exception {
        // Registered earlier, so no username dialog opens at launch.
        prefs.edit().putString("user_registered", "me").commit();
        addUser("me", false);
        addUser("bob", false);
        // A subscription held for the app: queryPurchases for subs finds vibe_sub, so the session
        // button connects instead of offering a purchase.
        BillingClient.addPurchase(app, BillingClient.SkuType.SUBS, new Purchase("vibe_sub"));
        screen = StartApp.launch(Duration.ofSeconds(1));
    }

    /**
     * Opens the connect dialog and submits the given name; the dialog is returned so the caller
     * can check whether it closed.
     */
    private Dialog connect(String peer) {
        screen.findViewById(R.id.session_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.peer_username)).setText(peer);
        dialog.findViewById(R.id.connect_button).performClick();
        idle();
        return dialog;
    }

    /**
     * Sends one touch with the given action to the power switch, then lets the resulting store
     * writes finish.
     */
    private void touchPowerSwitch(int action) {
        screen.findViewById(R.id.power_on).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle();
    }

    @Test
    public void createUsernameOnFirstLaunch() throws Exception {
        addUser("taken", false);
        screen = StartApp.launch(Duration.ofSeconds(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.my_username);

        dialog.findViewById(R.id.create_username_button).performClick();
        // An empty name is refused on the field itself, before any store lookup.
        assertEquals("Please enter your username", name.getError().toString());

        // Names are lowercased before the lookup, so Taken clashes with the existing taken and the
        // dialog stays.
        name.setText("Taken");
        dialog.findViewById(R.id.create_username_button).performClick();
        idle();
        assertEquals("The username you chose has been taken already", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Ada Lovelace becomes ada_lovelace, lowercased with the space turned into an underscore;
        // it is saved, shown and stored with the massage off.
        name.setText("Ada Lovelace");
        dialog.findViewById(R.id.create_username_button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("ada_lovelace", prefs.getString("user_registered", null));
        assertEquals("ada_lovelace", text(R.id.connect_username));
        assertEquals(false, document("ada_lovelace").getBoolean("vibe_switch"));
    }

    @Test
    public void peerSwitchesMyMassageOnAndOff() throws Exception {
        prefs.edit().putString("user_registered", "me").commit();
        // My document starts with vibe_switch true, yet the massage stays off at launch; only a
        // change from false to true starts it, hence the two switches below.
        addUser("me", true);
        screen = StartApp.launch(Duration.ofSeconds(1));
        assertEquals("Massage off", text(R.id.powerMassageTxt));
        assertFalse(shadowOf(vibrator).isVibrating());

        peerSwitches("me", false);
        peerSwitches("me", true);
        ImageView power = screen.findViewById(R.id.power_on);
        assertEquals("Massage started", text(R.id.powerMassageTxt));
        assertEquals(R.drawable.power_off, shadowOf(power.getDrawable()).getCreatedFromResId());
        assertEquals(new PorterDuffColorFilter(app.getColor(R.color.lightPurple), PorterDuff.Mode.SRC_ATOP), power.getColorFilter());
        assertTrue(shadowOf(vibrator).isVibrating());
        // The pattern holds 2 × 700 entries, each off time 0 and each on time 300 ms, so 700
        // pulses run back to back for 210 seconds.
        assertEquals(1400, shadowOf(vibrator).getPattern().length);
        assertEquals(300, shadowOf(vibrator).getPattern()[1]);

        peerSwitches("me", false);
        assertEquals("Massage off", text(R.id.powerMassageTxt));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void tapOnUsernameCopiesIt() throws Exception {
        launchSubscribed();
        screen.findViewById(R.id.username_panel).performClick();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Username copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectWithPeerOrInviteOne() throws Exception {
        launchSubscribed();
        Dialog dialog = connect("");
        // An empty peer name is refused with a toast, and the dialog stays open for the invite.
        assertEquals("Please enter peer name", ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.invite_button).performClick();
        // The invite starts a chooser; the share intent it wraps carries the invite text.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Let's vibe sync!"));

        connect("nobody");
        assertEquals("Oops unable to start session, peer username not found", ShadowToast.getTextOfLatestToast());

        addUser("bob_smith", false);
        // Peer names are normalised like usernames: Bob Smith finds bob_smith.
        dialog = connect("Bob Smith");
        assertFalse(dialog.isShowing());
        assertEquals("Stop session", text(R.id.session_btn));
        assertEquals("You're connected with bob_smith", text(R.id.connect_to));
        assertEquals("Connected to peer device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void holdingThePowerSwitchVibratesThePeer() throws Exception {
        launchSubscribed();
        connect("bob");

        // Down sets the peer's vibe_switch to true and up sets it back to false, so the peer
        // vibrates only while the switch is held.
        touchPowerSwitch(MotionEvent.ACTION_DOWN);
        assertEquals(screen.getString(R.string.stop_massage_text), text(R.id.powerMassageTxt));
        assertTrue(document("bob").getBoolean("vibe_switch"));

        touchPowerSwitch(MotionEvent.ACTION_UP);
        assertEquals("Massage off", text(R.id.powerMassageTxt));
        assertFalse(document("bob").getBoolean("vibe_switch"));
    }

    @Test
    public void endingTheFirstSessionAsksForFeedbackOnce() throws Exception {
        launchSubscribed();
        connect("bob");
        // Pressing the session button while connected ends the session.
        screen.findViewById(R.id.session_btn).performClick();
        assertEquals("Connect", text(R.id.session_btn));
        assertEquals("Waiting to connect to peer", text(R.id.connect_to));
        assertEquals("Vibe sync Session ended", ShadowToast.getTextOfLatestToast());

        Dialog feedback = ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(R.id.feedback_txt)).setText("lovely");
        // The good button stores the text with type true in the feedback collection and marks the
        // first session as completed.
        feedback.findViewById(R.id.good_button).performClick();
        idle();
        QueryDocumentSnapshot sent = FirebaseFirestore.getInstance().collection("feedback").get().getResult().iterator().next();
        assertEquals("lovely", sent.get("feedback"));
        assertEquals(true, sent.get("type"));
        assertEquals("Feedback sent", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("first_vibe_session_completed", false));

        // Once the flag is set, ending a session opens no feedback dialog; the latest dialog is
        // the connect one.
        connect("bob");
        screen.findViewById(R.id.session_btn).performClick();
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.good_button));
    }

    @Test
    public void screenOffKeepsTheMassageOn() throws Exception {
        launchSubscribed();
        // The peer starts my massage before the screen goes off; the broadcast must neither stop
        // the vibrator nor reset the label.
        peerSwitches("me", true);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(screen.getString(R.string.stop_massage_text), text(R.id.powerMassageTxt));
        assertTrue(shadowOf(vibrator).isVibrating());
    }
}
