/*
 * Runs a screen that syncs vibration between two devices. The user registers a unique username,
 * kept both in the Firestore "vibesync" collection and in shared preferences, and then pairs with
 * a peer by name. Holding the power switch writes vibe_switch true into the peer's document, and
 * releasing it writes false. Each device keeps a snapshot listener on its own document, and that
 * listener starts or stops the local pattern. Access is gated by remote config: a subscription
 * checked through BillingClient, a consumable one-off product bought through BillingProcessor, or
 * free. The same config picks which ad provider fills the ad area. session_status,
 * active_session_user and the single dialog field are shared by every click handler and async
 * callback.
 */
package com.calrotor.extremevibrator;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.bumptech.glide.Glide;
import com.gauravbhola.ripplepulsebackground.RipplePulseLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.SetOptions;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.shuhart.stepview.StepView;

import org.jetbrains.annotations.NotNull;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements two billing callback interfaces. BillingProcessor's handler receives one-off and
 * subscription purchase results and errors. PurchasesUpdatedListener is only there because the
 * BillingClient builder needs a listener, and its callback here does nothing.
 */
public class FragmentVibesync extends Fragment implements BillingProcessor.IBillingHandler, PurchasesUpdatedListener {

    private Context ctx;
    private AdView mAdView;
    private LinearLayout ads_panel, username_panel;
    private BillingProcessor bp;
    /**
     * Supplies every feature flag, ad switch and dialog text read in this class, so it must be
     * initialized before anything reads it; initApp does this first.
     */
    private FirebaseRemoteConfigRepository remoteConfigRepository;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ImageView mode_1, mode_2, mode_3, mode_4, power_switch, mCustomAdsImage;
    private TextView connect_username, connect_to, powerMassageTxt;
    /**
     * One field is reused for the username, pairing, purchase, subscription and feedback dialogs.
     * Async callbacks such as isUsernameAvailable dismiss whatever dialog is stored here when they
     * complete, not necessarily the one that started them.
     */
    private Dialog dialog;
    private SharedPreferences sharedpreferences;
    /**
     * Written by isUsernameAvailable and only read in its log lines.
     */
    private boolean found;
    private Button session_btn;
    /**
     * activeMode is set to 1 in initializeVibrationMode and read only by startSyncMassage.
     * session_status is 1 when no peer is connected (the button shows "Connect") and 2 after a
     * peer lookup succeeds. changeCount counts the snapshots the listener has delivered so that
     * the first one can be skipped.
     */
    private int activeMode, session_status = 1, changeCount = 0;
    private BillingClient billingClient;
    /**
     * Username of the paired peer, or null when there is no session. Once it is non-null, pressing
     * the power switch writes to that peer's document instead of opening the pairing dialog.
     */
    private String active_session_user = null;
    /**
     * Tracks whether the power switch UI is in its "on" state; the screen-off receiver reads it.
     */
    private Boolean isMassageOn = false;
    /**
     * Set only by validateSubscription after the billing connection reports OK. Until then, and
     * whenever that query fails, the subscription gate treats the user as unsubscribed.
     */
    private boolean isSubActive = false;
    private RipplePulseLayout pulseLayout;
    /**
     * Handle for the snapshot listener on the user's own document, kept so onDestroy can remove
     * it.
     */
    private ListenerRegistration vibeSyncListener;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so it is not attached here; the fragment
        // machinery adds the returned view to the container itself.
        return inflater.inflate(R.layout.fragment_vibesync, null);
    }

    /**
     * The order matters. initApp assigns ctx, preferences, remote config and every view field, and
     * initializeVibrationMode and initBillingService both depend on those being set.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        initApp(view);
        initializeVibrationMode();
        initBillingService();
        registerScreenOffReceiver();

    }

    private void initApp(View view) {
        // Every later call reaches the context through this field via getCtx, so nothing may run
        // before this line.
        ctx = view.getContext();
        // Loads preferences and remote config before the ad switch is read below and before
        // showSessionCreateUsernameDialog checks the stored username.
        initializeRemoteConfigData();
        bp = new BillingProcessor(getCtx(), "YOUR_LICENSE_KEY", "YOUR_MERCHANT_ID", this);
        bp.initialize(); // binds
        // Refreshes the owned-product cache that isPurchased reads when the power switch or
        // session button checks for the one-off session.
        bp.loadOwnedPurchasesFromGoogle();
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);

        // Values 1 to 6 each pick one ad setup below. Any other value, or developer test mode,
        // leaves the ad area exactly as it was inflated.
        long adSwitch = remoteConfigRepository.getAdSwitch();

        // Views must be bound before the ad branches, because every branch except 4 changes the
        // visibility of mCustomAdsImage, mAdView or ads_panel.
        initViews(view);

        if (adSwitch == 1 && !Config.DEVELOPER_APP_TEST_MODE) {

            initializeAdSwitch1();

        } else if (adSwitch == 2 && !Config.DEVELOPER_APP_TEST_MODE) {

            initializeAdSwitch2();

        } else if (adSwitch == 3 && !Config.DEVELOPER_APP_TEST_MODE) {

            initializeAdSwitch3();

        } else if (adSwitch == 4 && !Config.DEVELOPER_APP_TEST_MODE) {

            initializeAdSwitch4();

        } else if (adSwitch == 5 && !Config.DEVELOPER_APP_TEST_MODE) {

            initializeAdSwitch5(view);

        } else if (adSwitch == 6 && !Config.DEVELOPER_APP_TEST_MODE) {

            initializeAdSwitch6(view);

        }


        // Listeners are attached only after the views are bound and remote config is ready,
        // because every handler reads both.
        initializeOnClickListeners();

        startPowerSwitchAnimation();

        // Either asks a first-time user for a username or starts listening on the stored one.
        showSessionCreateUsernameDialog();

        pulseLayout.startRippleAnimation();

    }

    /**
     * Rotates the switch one full turn about its own centre at constant speed for
     * Config.animation_duration. No repeat is set, so it plays once.
     */
    private void startPowerSwitchAnimation() {

        //create a rotate animation for power switch
        RotateAnimation rotateAnimation = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setDuration(Config.animation_duration);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        //start animation
        power_switch.startAnimation(rotateAnimation);

    }

    private void showSessionCreateUsernameDialog() {


        // Registration is decided by whether the key exists, not by its value. The stored value is
        // the normalized username written by isUsernameAvailable.
        if (!sharedpreferences.contains("user_registered")) {
            showCreateUsernameDialog();

        } else {

            String username = sharedpreferences.getString("user_registered", null);
            connect_username.setText(username);
            // For a returning user the listener is attached at startup, so the peer can switch
            // this device on without any action here.
            realTimeVibeSync(username);
        }

    }

    /**
     * Puts an InMobi banner into adContainer, aligned to the bottom and centred, after hiding the
     * other two ad views.
     */
    private void initializeAdSwitch6(View view) {
        mCustomAdsImage.setVisibility(View.GONE);
        mAdView.setVisibility(View.GONE);

        InMobiBanner banner = new InMobiBanner(ctx, 0L /* InMobi placement id */);
        RelativeLayout adContainer = view.findViewById(R.id.adContainer);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adContainer.addView(banner, rl);
        banner.load();
        banner.setRefreshInterval(30);
        banner.setListener(bannerAdEventListener);

    }

    /**
     * Every callback just delegates to the base listener; no app state changes on banner events.
     */
    private BannerAdEventListener bannerAdEventListener = new BannerAdEventListener() {
        @Override
        public void onAdLoadSucceeded(@NonNull InMobiBanner inMobiBanner) {
            super.onAdLoadSucceeded(inMobiBanner);
        }

        @Override
        public void onAdLoadFailed(@NonNull InMobiBanner inMobiBanner, @NonNull InMobiAdRequestStatus inMobiAdRequestStatus) {
            super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
        }

        @Override
        public void onAdClicked(@NonNull InMobiBanner inMobiBanner, @NonNull Map<Object, Object> map) {
            super.onAdClicked(inMobiBanner, map);
        }

        @Override
        public void onAdDisplayed(@NonNull InMobiBanner inMobiBanner) {
            super.onAdDisplayed(inMobiBanner);
        }

        @Override
        public void onAdDismissed(@NonNull InMobiBanner inMobiBanner) {
            super.onAdDismissed(inMobiBanner);
        }
    };


    /**
     * Consent is recorded before the SDK is initialized, and the banner is then added to
     * applovin_panel with a device-dependent height.
     */
    private void initializeAdSwitch5(View view) {
        AppLovinPrivacySettings.setHasUserConsent(true, ctx);

        AppLovinSdk.initializeSdk(ctx);

        mCustomAdsImage.setVisibility(View.GONE);
        mAdView.setVisibility(View.GONE);

        AppLovinAdView appLovinAdView = new AppLovinAdView(AppLovinAdSize.BANNER, ctx);
        RelativeLayout applovin_panel = view.findViewById(R.id.applovin_panel);
        applovin_panel.addView(appLovinAdView);

        showLog("added view");

        // banner height in pixels: 90dp on tablets, 50dp otherwise
        boolean isTablet = AppLovinSdkUtils.isTablet(ctx);
        // dpToPx scales by screen density. For example, a phone at density 2.0 gets 50dp, which is
        // 100px.
        int heightPx = AppLovinSdkUtils.dpToPx(ctx, isTablet ? 90 : 50);

        appLovinAdView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightPx));

        appLovinAdView.loadNextAd();

        appLovinAdView.setAdLoadListener(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                // Ad has finished loading.
                showLog("ad received");
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                // Ad failed to load.
                showLog("ad failed to receive - " + errorCode);
            }
        });

        appLovinAdView.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                showLog("ad displayed");
            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                showLog("ad hidden");
            }
        });

    }

    /**
     * Ad switch 4 leaves the inflated ad views untouched.
     */
    private void initializeAdSwitch4() {

    }


    /**
     * Ad switch 3 hides the whole ads panel, so no ad is shown.
     */
    private void initializeAdSwitch3() {
        mCustomAdsImage.setVisibility(View.GONE);
        mAdView.setVisibility(View.GONE);
        ads_panel.setVisibility(View.GONE);
    }

    /**
     * Ad switch 2 shows a custom banner image loaded from a remote config URL. A tap logs
     * custom_ad_click and opens the remote config link with ACTION_VIEW.
     */
    private void initializeAdSwitch2() {
        mCustomAdsImage.setVisibility(View.VISIBLE);
        mAdView.setVisibility(View.GONE);

        Glide.with(this).load(remoteConfigRepository.getCustomAdsImageUrl()).into(mCustomAdsImage);
        mCustomAdsImage.setOnClickListener(view -> {

            mFirebaseAnalytics.logEvent("custom_ad_click", null);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(remoteConfigRepository.getCustomAdsUrl()));
            startActivity(intent);

        });
    }

    /**
     * Ad switch 1 shows the standard banner. The initialization callback is empty, and loadAd is
     * issued straight away without waiting for it.
     */
    private void initializeAdSwitch1() {

        MobileAds.initialize(ctx, initializationStatus -> {
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.setVisibility(View.VISIBLE);
        mCustomAdsImage.setVisibility(View.GONE);
        mAdView.loadAd(adRequest);
    }

    private void initializeOnClickListeners() {

        // Works as press-and-hold. ACTION_DOWN starts a session, or the purchase or subscription
        // flow that gates it. ACTION_UP stops the vibration and clears the peer's switch. All
        // other actions fall through.
        power_switch.setOnTouchListener((view, motionEvent) -> {

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                // The subscription flag takes priority over the purchase flag; with neither flag
                // set, sessions are free.
                if (remoteConfigRepository.getVibeSyncSubscriptionEnabled()) {

                    startVibeSyncSubscriptionProcess();

                } else {

                    if (remoteConfigRepository.getVibeSyncPurchaseEnabled()) {

                        // Checked against BillingProcessor's cached owned products, refreshed in
                        // initApp and updated after a purchase.
                        if (bp.isPurchased("vibe_sync_oneoff_session")) {

                            startVibeSyncProcess();

                        } else {

                            //purchase vibe sync one off session
                            purchaseVibeSyncOneOff();
                        }

                    } else {

                        //start vibe sync session
                        startVibeSyncProcess();


                    }
                }

            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                // Release acts only once a peer is paired; before pairing, ACTION_DOWN opened a
                // dialog and there is nothing to stop.
                if (active_session_user != null) {

                    stopVibeSyncProcess();
                }

            }


            // Returning true consumes the touch, so this view keeps receiving the rest of the
            // gesture, including ACTION_UP.
            return true;
        });

        // Copies the registered username so the user can send it to a peer, who types it into
        // their pairing dialog.
        username_panel.setOnClickListener(v -> {

            String username = sharedpreferences.getString("user_registered", null);

            setClipboard(ctx, username);

            Toasty.success(getCtx(), "Username copied to clipboard", Toast.LENGTH_SHORT, true).show();

        });

        // Toggles the session. With session_status 1 it follows the same gating order as the power
        // switch to start or pair; otherwise it ends the session through stopVibeSession.
        session_btn.setOnClickListener(v -> {

            if (remoteConfigRepository.getVibeSyncSubscriptionEnabled()) {

                if (session_status == 1) {

                    startVibeSyncSubscriptionProcess();

                } else {

                    stopVibeSession();
                }


            } else {

                //sessions are sold as one-off purchases
                if (remoteConfigRepository.getVibeSyncPurchaseEnabled()) {
                    if (session_status == 1) {

                        //start a new session
                        if (bp.isPurchased("vibe_sync_oneoff_session")) {

                            //start vibe sync session
                            startVibeSyncProcess();

                        } else {

                            //purchase vibe sync one off session
                            purchaseVibeSyncOneOff();

                        }

                    } else {

                        stopVibeSession();

                    }

                } else {

                    if (session_status == 1) {


                        //start vibe sync session
                        startVibeSyncProcess();

                    } else {

                        stopVibeSession();

                    }

                }
            }

        });
    }

    /**
     * Binds each view exactly once. All other methods assume these fields are non-null, so this
     * must run before them.
     */
    private void initViews(View view) {

        power_switch = view.findViewById(R.id.power_on);
        powerMassageTxt = view.findViewById(R.id.powerMassageTxt);
        connect_username = view.findViewById(R.id.connect_username);
        connect_to = view.findViewById(R.id.connect_to);
        session_btn = view.findViewById(R.id.session_btn);
        pulseLayout = view.findViewById(R.id.pulseLayout);
        ads_panel = view.findViewById(R.id.ads_panel);
        mAdView = view.findViewById(R.id.adView);
        username_panel = view.findViewById(R.id.username_panel);
        mCustomAdsImage = view.findViewById(R.id.custom_image);
        mode_1 = view.findViewById(R.id.mode_1);
        mode_2 = view.findViewById(R.id.mode_2);
        mode_3 = view.findViewById(R.id.mode_3);
        mode_4 = view.findViewById(R.id.mode_4);

    }

    /**
     * The dialog cannot be cancelled, so it stays up until isUsernameAvailable's registration path
     * dismisses it.
     */
    private void showCreateUsernameDialog() {

        dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.create_username_dialog);
        dialog.setCancelable(false);
        dialog.setTitle("Create your vibe sync username");

        // set the custom dialog components - text and button
        Button create_username_button = dialog.findViewById(R.id.create_username_button);
        EditText username_et = dialog.findViewById(R.id.my_username);

        create_username_button.setOnClickListener(v -> {

            String username = username_et.getText().toString();

            if (!username.isEmpty()) {

                // Normalizes before the lookup by replacing spaces with underscores and
                // lowercasing, for example "Night Owl" becomes "night_owl". Only space characters
                // are replaced. The peer dialogs apply the same rule, so a peer can type the name
                // in any case. The argument 1 selects the registration path.
                isUsernameAvailable(username.replaceAll(" ", "_").toLowerCase(), 1);


            } else {

                username_et.setError("Please enter your username");
            }

        });

        dialog.show();
        Window window = dialog.getWindow();
        // The window is widened to full width after show(); without that, the dialog keeps the
        // default width.
        if (window != null) {

            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        }
    }

    /**
     * BillingClient is used here only to read subscription state; one-off purchases and the
     * subscribe calls themselves go through bp.
     */
    private void initBillingService() {

        //initialize subscription listener
        billingClient = BillingClient.newBuilder(ctx)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        //wait for the google play services service to establish a link
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NotNull BillingResult billingResult) {
                //if billing setup succeeded query the purchase list
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.

                    validateSubscription();

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                //if the connection was lost retry with a new listener
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NotNull BillingResult billingResult) {

                    }

                    @Override
                    public void onBillingServiceDisconnected() {

                    }
                });
            }
        });
    }

    /**
     * Sets isSubActive from the purchases that BillingClient already holds for subscriptions.
     */
    private void validateSubscription() {

        //query for the google play store to see if the app already has a subscription
        List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                .getPurchasesList();

        //check if the app already has a valid subscription
        if (purchases != null && purchases.size() == 1) {

            // get information about the purchase
            Purchase purchase = purchases.get(0);

            // Either subscription product counts. showGetStartedDialog buys vibe_sub for the
            // "monthly" mode and vibe_sub_2 for any other mode.
            if (purchase.getSku().equals("vibe_sub") || purchase.getSku().equals("vibe_sub_2")) {

                isSubActive = true;
                showLog(purchase.getSku() + " from vibe sync " + isSubActive);
            }


        } else {

            showLog("purchase list is empty");

        }

        // Both branches only log; nothing on screen reflects the result.
        if (!isSubActive) {

            showLog("No purchase found on vibe sync");

        } else {

            showLog("Subscription Active  on vibe sync");


        }


    }

    private void showToast(String s) {

        Toasty.info(getCtx(), s, Toast.LENGTH_LONG, true).show();

    }

    /**
     * Offers the consumable session product. The purchase result arrives in onProductPurchased,
     * which then opens the pairing dialog or starts the session.
     */
    private void purchaseVibeSyncOneOff() {

        dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.vibesync_subscription_dialog);
        dialog.setTitle("Get started with vibe sync");

        Button purchase_button = dialog.findViewById(R.id.purchase_button);
        StepView mStepView = dialog.findViewById(R.id.step_view);

        List<String> steps = new ArrayList<>();
        steps.add("Get started");
        steps.add("Complete");
        mStepView.setSteps(steps);
        mStepView.go(1, true);

        purchase_button.setOnClickListener(v -> {

            mFirebaseAnalytics.logEvent("present_offer", null);
            dialog.dismiss();
            // The purchase flow is launched from the hosting activity. Its result comes back
            // through onActivityResult, which passes it to handleActivityResult.
            bp.purchase(getActivity(), "vibe_sync_oneoff_session");

        });

        dialog.show();
    }

    /**
     * Ends the session locally: it logs, resets the button, clears the peer and returns
     * session_status to 1. It does not write to the peer's document.
     */
    private void stopVibeSession() {

        mFirebaseAnalytics.logEvent("vibe_sync_session_end", null);

        String my_username = sharedpreferences.getString("user_registered", null);

        // The event name joins both usernames. For example, peer "night_owl" and own name "sky"
        // give "vibe_sync_session_users_night_owl_with_sky".
        mFirebaseAnalytics.logEvent("vibe_sync_session_users_" + active_session_user + "_with_" + my_username, null);

        session_btn.setBackgroundResource(R.drawable.insane_btn);
        session_btn.setText("Connect");
        active_session_user = null;
        connect_to.setText("Waiting to connect to peer");
        session_status = 1;

        if (remoteConfigRepository.getVibeSyncPurchaseEnabled()) {

            // Consuming the product means the next session needs a new purchase. The success toast
            // appears only when the consume call returns true.
            if (bp.consumePurchase("vibe_sync_oneoff_session")) {
                Toasty.success(getCtx(), "Vibe sync Session ended", Toast.LENGTH_LONG, true).show();
            }

        } else {

            Toasty.success(getCtx(), "Vibe sync Session ended", Toast.LENGTH_LONG, true).show();

        }

        //check the first time user session status
        if (!sharedpreferences.contains("first_vibe_session_completed")) {
            //show feedback dialog

            dialog = new Dialog(ctx);
            dialog.setContentView(R.layout.vibesync_feedback_dialog);
            dialog.setTitle("Feedback");
            Button good_fdbk = dialog.findViewById(R.id.good_button);
            Button bad_fdbk = dialog.findViewById(R.id.bad_button);
            EditText feedback = dialog.findViewById(R.id.feedback_txt);

            good_fdbk.setOnClickListener(v -> {

                mFirebaseAnalytics.logEvent("vibe_sync_good_feedback", null);
                sendFeedback(feedback.getText().toString(), true);

                dialog.dismiss();

            });

            bad_fdbk.setOnClickListener(v -> {

                mFirebaseAnalytics.logEvent("vibe_sync_bad_feedback", null);
                sendFeedback(feedback.getText().toString(), false);

                dialog.dismiss();

            });

            dialog.show();
        }

    }

    /**
     * Adds one document per submission to the "feedback" collection, holding the text and a
     * boolean for good or bad. Empty text is accepted as it is.
     */
    private void sendFeedback(String txt, boolean isGoodFeedback) {

        Map<String, Object> feedback = new HashMap<>();
        feedback.put("feedback", txt);
        feedback.put("type", isGoodFeedback);

        // Add a new document with a generated ID
        FirebaseFirestore.getInstance().collection("feedback")
                .add(feedback)
                .addOnSuccessListener(documentReference -> {

                    Toasty.success(ctx, "Feedback sent", Toast.LENGTH_LONG, true).show();
                    mFirebaseAnalytics.logEvent("vibe_sync_feedback_sent", null);

                    //save that the user has sent a feedback
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("first_vibe_session_completed", true);
                    editor.apply();

                })
                .addOnFailureListener(e -> Toasty.error(ctx, "Feedback was not sent, try again later", Toast.LENGTH_LONG, true).show());

    }

    /**
     * Stops the local vibration first, then clears the peer's switch. The peer's snapshot listener
     * sees false and stops its own vibration.
     */
    private void stopVibeSyncProcess() {

        stopMassage();
        updateVibeMode(active_session_user, false);

    }

    /**
     * The parameter shadows the field of the same name. Every document whose vibe_id matches gets
     * vibe_switch set to state. If nothing matches, no write happens, and a failed query is
     * dropped silently.
     */
    private void updateVibeMode(String active_session_user, boolean state) {

        CollectionReference vibesyncRef = FirebaseFirestore.getInstance().collection("vibesync");
        Query query = vibesyncRef.whereEqualTo("vibe_id", active_session_user);
        query.get().addOnCompleteListener(task -> {

            if (task.isSuccessful()) {

                for (QueryDocumentSnapshot document : task.getResult()) {

                    Map<String, Object> vibe = new HashMap<>();
                    vibe.put("vibe_switch", state);

                    // The merge updates only vibe_switch and keeps vibe_id and any other fields in
                    // the document.
                    vibesyncRef.document(document.getId()).set(vibe, SetOptions.merge());

                }
            }

        });

    }

    /**
     * Creates the user's document with a generated id and vibe_switch false, so the listener's
     * skipped first snapshot holds the off state.
     */
    private void createUsername(String username) {

        Map<String, Object> vibe = new HashMap<>();
        vibe.put("vibe_id", username);
        vibe.put("vibe_switch", false);

        // Add a new document with a generated ID
        FirebaseFirestore.getInstance().collection("vibesync")
                .add(vibe)
                .addOnSuccessListener(documentReference -> mFirebaseAnalytics.logEvent("vibe_sync_user_created", null))
                .addOnFailureListener(e -> Toasty.error(ctx, "Username creation failed", Toast.LENGTH_LONG, true).show());


    }

    /**
     * newUser 1 is the registration check and 2 is the peer lookup. An empty result with 1
     * registers the name; empty with 2 reports an unknown peer. A match with 1 reports the name as
     * taken; a match with 2 pairs with that peer.
     */
    private void isUsernameAvailable(String id, int newUser) {

        found = false;
        CollectionReference vibesyncRef = FirebaseFirestore.getInstance().collection("vibesync");
        Query query = vibesyncRef.whereEqualTo("vibe_id", id);
        query.get().addOnSuccessListener(queryDocumentSnapshots -> {

            if (queryDocumentSnapshots.size() == 0) {

                Log.w("firebase query", "id not found - " + found);

                if (newUser == 1) {

                    // Preferences, UI and the listener are updated right away, without waiting for
                    // the document write in createUsername to finish.
                    createUsername(id);

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("user_registered", id);
                    editor.apply();
                    Toasty.success(getCtx(), "Username created", Toast.LENGTH_LONG, true).show();
                    mFirebaseAnalytics.logEvent("vibe_sync_user_created", null);

                    //start realtime listener
                    realTimeVibeSync(id);

                    // Closes the non-cancellable username dialog, which is the only exit from it.
                    dialog.dismiss();

                    //the user has just created the username, show it on the ui
                    connect_username.setText(id);

                    found = true;

                } else {

                    Toasty.info(getCtx(), "Oops unable to start session, peer username not found", Toast.LENGTH_LONG, true).show();

                }


            } else {

                Log.w("firebase query", "id found - " + found);

                if (newUser == 1) {

                    Toasty.info(getCtx(), "The username you chose has been taken already", Toast.LENGTH_LONG, true).show();

                } else {

                    //start session
                    session_btn.setBackgroundResource(R.drawable.wild_btn);
                    session_btn.setText("Stop session");
                    // This is the pairing state. session_status 2 puts the session button into
                    // stop mode, and active_session_user makes the power switch write to this
                    // peer.
                    active_session_user = id;
                    session_status = 2;

                    mFirebaseAnalytics.logEvent("vibe_sync_session_started", null);

                    connect_to.setText("You're connected with " + active_session_user);
                    Toasty.success(getCtx(), "Connected to peer device", Toast.LENGTH_LONG, true).show();

                    // Closes whichever pairing dialog is currently stored in the dialog field.
                    dialog.dismiss();


                }
            }
        });

    }

    /**
     * When the screen turns off while the switch is on, startMassage is called again. That
     * re-applies the "on" UI state and the flag; startMassage itself calls nothing on Rumble. Any
     * exception in the handler is swallowed.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction() == Intent.ACTION_SCREEN_OFF) {
                    // if the screen is off then the device has been locked
                    // check if massage is on
                    if (isMassageOn) {
                        //keep the massage running
                        startMassage();
                    }

                }
            } catch (Exception exception) {

            }
        }
    };

    /**
     * Registered on the context at runtime rather than in the manifest; onDestroy unregisters it
     * when ctx was set.
     */
    private void registerScreenOffReceiver() {

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        getCtx().registerReceiver(screenOffReceiver, filter);

    }

    private void initializeRemoteConfigData() {

        // This preferences file holds user_registered, first_vibe_session_completed and the sale_
        // flags written by onProductPurchased.
        sharedpreferences = getCtx().getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE);

        //initialize repository
        remoteConfigRepository = new FirebaseRemoteConfigRepository();
        remoteConfigRepository.init(ctx);

    }

    /**
     * Switches the power control into its "on" look and sets isMassageOn; vibration itself starts
     * elsewhere. If there is no context, it opens Dashboard instead.
     */
    private void startMassage() {

        if (getCtx() != null) {

            int color = ContextCompat.getColor(getCtx(), R.color.lightPurple);
            power_switch.setColorFilter(color);
            power_switch.setImageResource(R.drawable.power_off);
            powerMassageTxt.setText(getString(R.string.stop_massage_text));
            isMassageOn = true;

        } else {

            Intent intent = new Intent(ctx, Dashboard.class);
            startActivity(intent);

        }
    }

    /**
     * Restores the "off" look, clears isMassageOn and stops any running Rumble pattern. The peer's
     * listener and the switch release both reach this method.
     */
    private void stopMassage() {

        int color = ContextCompat.getColor(getCtx(), R.color.material_pink);
        if (getCtx() != null) {

            power_switch.setColorFilter(color);
            power_switch.setImageResource(R.drawable.power_on);
            powerMassageTxt.setText("Massage off");
            isMassageOn = false;

            Rumble.stop();

        } else {

            Intent intent = new Intent(ctx, Dashboard.class);
            startActivity(intent);

        }

    }

    /**
     * Called by the snapshot listener when the peer switches this device on. It updates the UI
     * like startMassage and then plays the pattern; activeMode is only ever set to 1 in this
     * class, so mode 1 is the pattern played.
     */
    private void startSyncMassage() {

        if (getCtx() != null) {

            int color = ContextCompat.getColor(getCtx(), R.color.lightPurple);
            power_switch.setColorFilter(color);
            power_switch.setImageResource(R.drawable.power_off);
            powerMassageTxt.setText("Massage started");
            isMassageOn = true;

            if (activeMode == 1) {

                playMode1();
            }

        } else {

            Intent intent = new Intent(ctx, Dashboard.class);
            startActivity(intent);

        }

    }

    /**
     * Rumble must be initialized before any pattern plays. Mode 1 is marked active and the other
     * mode icons are shown in their inactive state.
     */
    private void initializeVibrationMode() {

        Rumble.init(getCtx());
        activeMode = 1;

        //initialize active motor mode
        mode_1.setImageResource(R.drawable.mode1_on);

        //initialize other modes
        mode_2.setImageResource(R.drawable.mode2);
        mode_3.setImageResource(R.drawable.mode3);
        mode_4.setImageResource(R.drawable.mode4);

    }

    /**
     * Any running pattern is stopped before a new one starts, so repeated true snapshots do not
     * stack patterns.
     */
    private void playMode1() {

        Rumble.stop();
        Rumble.makePattern()
                .beat(300)
                .playPattern(700);
    }


    /**
     * Releases the billing processor, detaches the Firestore listener and unregisters the
     * screen-off receiver. The ctx check covers a fragment destroyed before initApp ran.
     */
    @Override
    public void onDestroy() {
        if (bp != null) {
            bp.release();
        }
        if (vibeSyncListener != null) {
            vibeSyncListener.remove();
        }
        if (ctx != null) {
            getCtx().unregisterReceiver(screenOffReceiver);
        }
        super.onDestroy();
    }

    /**
     * Called by BillingProcessor after any purchase or subscription. It logs analytics, stores a
     * sale flag and shows a product-specific toast. For the one-off session it then pairs or
     * starts right away.
     */
    @Override
    public void onProductPurchased(@NonNull String productId, TransactionDetails details) {

        mFirebaseAnalytics.logEvent("sale_" + productId, null);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT, null);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, null);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        // For example, buying vibe_sync_oneoff_session stores the boolean
        // "sale_vibe_sync_oneoff_session" as true.
        editor.putBoolean("sale_" + productId, true);
        editor.apply();

        if (productId.equals("insane_mode_unlocked")) {
            Toasty.info(getCtx(), "Insane mode unlocked", Toast.LENGTH_LONG, true).show();
        }

        if (productId.equals("wild_mode_unlocked")) {
            Toasty.info(getCtx(), "Wild mode unlocked", Toast.LENGTH_LONG, true).show();
        }
        if (productId.equals("vibe_sync_sub2")) {
            Toasty.success(getCtx(), "Vibe sync subscription successful", Toast.LENGTH_LONG, true).show();
        }


        if (productId.equals("vibe_sync_oneoff_session")) {

            Toasty.success(getCtx(), "Vibe sync session payment successful", Toast.LENGTH_LONG, true).show();

            //check if the user is already connected if not show connect dialog
            if (active_session_user == null) {

                dialog = new Dialog(ctx);
                dialog.setContentView(R.layout.start_session_dialog);
                dialog.setTitle("Connect with a peer");
                Button btnDialog = dialog.findViewById(R.id.connect_button);
                EditText username = dialog.findViewById(R.id.peer_username);
                Button invite = dialog.findViewById(R.id.invite_button);

                invite.setOnClickListener(v -> inviteUser());

                btnDialog.setOnClickListener(v -> {

                    if (session_status == 1) {

                        String peer_name = username.getText().toString().replaceAll(" ", "_").toLowerCase();

                        if (peer_name.isEmpty()) {

                            Toasty.info(getCtx(), "Please enter peer name", Toast.LENGTH_SHORT, true).show();

                        } else {
                            isUsernameAvailable(peer_name, 2);
                        }


                    } else {

                        session_btn.setBackgroundResource(R.drawable.insane_btn);
                        session_btn.setText("Connect");
                        active_session_user = null;
                        session_status = 1;
                    }
                });

                dialog.show();
            } else {

                //user is already connected start massage and loop
                startMassage();

                // Already paired, so the session starts at once by switching the peer's document
                // on.
                updateVibeMode(active_session_user, true);

            }

        }
    }

    /**
     * Error code 1 shows the payment-failed message; every other code shows the declined message.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {

        if (errorCode == 1) {

            new AlertDialog.Builder(getCtx())
                    .setTitle(getResources().getString(R.string.payment_failed_title))
                    .setMessage(getResources().getString(R.string.payment_failed_message)).show();
        } else {
            new AlertDialog.Builder(getCtx())
                    .setTitle(getResources().getString(R.string.payment_failed_title))
                    .setMessage(getResources().getString(R.string.payment_declined)).show();
        }
    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    /**
     * Results that BillingProcessor recognizes are consumed; only unhandled ones reach the base
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Listens on the user's own document and mirrors vibe_switch into local vibration. changeCount
     * is reset, so the first delivery, which is the current state, is ignored. Trace: the first
     * snapshot sees 0, is skipped and becomes 1; the next snapshot carries true and calls
     * startSyncMassage.
     */
    private void realTimeVibeSync(String username) {

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        changeCount = 0;

        Log.w("TouchTest", "listening to " + username);

        vibeSyncListener = db.collection("vibesync").whereEqualTo("vibe_id", username)
                .addSnapshotListener((snapshots, e) -> {

                    // On error the snapshot is dropped and changeCount is not incremented, so the
                    // next successful snapshot is treated as the initial one and skipped.
                    if (e != null) {
                        return;
                    }

                    // the first snapshot is the initial state, only react to later changes
                    if (changeCount >= 1 && snapshots != null) {

                        for (QueryDocumentSnapshot doc : snapshots) {

                            if (doc.get("vibe_switch") != null) {

                                // The null check above guards this unboxing of the stored boolean.
                                if (doc.getBoolean("vibe_switch")) {

                                    //start vibration massage
                                    startSyncMassage();

                                } else {

                                    //stop vibration massage
                                    stopMassage();

                                }

                            }
                        }
                    }

                    changeCount++;
                });
    }

    /**
     * Used for free or already purchased sessions. With no peer it opens the pairing dialog; once
     * paired it switches the peer on.
     */
    private void startVibeSyncProcess() {

        if (active_session_user == null) {

            dialog = new Dialog(ctx);
            dialog.setContentView(R.layout.start_session_dialog);
            dialog.setTitle("Connect with a peer");
            Button btnDialog = dialog.findViewById(R.id.connect_button);
            Button invite = dialog.findViewById(R.id.invite_button);

            invite.setOnClickListener(v -> inviteUser());

            EditText username = dialog.findViewById(R.id.peer_username);

            btnDialog.setOnClickListener(v -> {

                if (session_status == 1) {

                    String peer_name = username.getText().toString().replaceAll(" ", "_").toLowerCase();

                    if (peer_name.isEmpty()) {

                        Toasty.info(getCtx(), "Please enter peer name", Toast.LENGTH_SHORT, true).show();

                    } else {

                        isUsernameAvailable(peer_name, 2);
                    }


                } else {

                    session_btn.setBackgroundResource(R.drawable.insane_btn);
                    session_btn.setText("Connect");
                    active_session_user = null;
                    session_status = 1;
                }
            });

            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {

                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            }
        } else {

            //user is already connected start massage and loop
            startMassage();

            updateVibeMode(active_session_user, true);

        }
    }

    /**
     * Opens the system share chooser with a plain-text invitation to install the app.
     */
    private void inviteUser() {

        mFirebaseAnalytics.logEvent("invite_user_event", null);

        String text = "Let's vibe sync! Download the amazing app here - https://play.google.com/store/apps/details?id=com.calrotor.extremevibrator";

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject/Title");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(Intent.createChooser(shareIntent, "Choose sharing method"));

    }

    /**
     * Used when subscriptions are enabled. Without an active subscription it shows the offer
     * dialog; with one, it pairs or starts the session.
     */
    private void startVibeSyncSubscriptionProcess() {

        if (isSubActive) {

            if (active_session_user == null) {

                //show pairing dialog
                showConnectWithPeerDialog();

            } else {

                //user is already connected start massage and loop
                startMassage();

                updateVibeMode(active_session_user, true);

            }

        } else {

            showGetStartedDialog();
        }
    }

    /**
     * Pairing dialog. A non-empty, normalized peer name goes to isUsernameAvailable with mode 2,
     * which connects or reports the peer as missing. When already connected, the button resets the
     * session fields instead.
     */
    private void showConnectWithPeerDialog() {

        dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.start_session_dialog);
        dialog.setTitle("Connect with a peer");
        Button btnDialog = dialog.findViewById(R.id.connect_button);
        EditText username = dialog.findViewById(R.id.peer_username);
        Button invite = dialog.findViewById(R.id.invite_button);

        invite.setOnClickListener(v -> inviteUser());

        btnDialog.setOnClickListener(v -> {

            if (session_status == 1) {

                String peer_name = username.getText().toString().replaceAll(" ", "_").toLowerCase();

                if (peer_name.isEmpty()) {

                    Toasty.info(getCtx(), "Please enter peer name", Toast.LENGTH_SHORT, true).show();

                } else {
                    isUsernameAvailable(peer_name, 2);
                }


            } else {

                session_btn.setBackgroundResource(R.drawable.insane_btn);
                session_btn.setText("Connect");
                active_session_user = null;
                session_status = 1;
            }
        });

        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {

            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        }
    }

    /**
     * Subscription offer dialog whose header, description, button text and disclaimer all come
     * from remote config.
     */
    private void showGetStartedDialog() {

        dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.vibesync_subscription_dialog);
        dialog.setTitle("Get started with vibe sync");

        Button purchase_button = dialog.findViewById(R.id.purchase_button);
        TextView label_post_header = dialog.findViewById(R.id.label_post_header);
        TextView label_post = dialog.findViewById(R.id.label_post);
        TextView free_trial_label = dialog.findViewById(R.id.free_trial_label);

        label_post_header.setText(remoteConfigRepository.getVibeSyncFreeTrialHeader());
        label_post.setText(remoteConfigRepository.getVibeSyncFreeTrialDescription());
        purchase_button.setText(remoteConfigRepository.getFreeTrialCTA());
        free_trial_label.setText(remoteConfigRepository.getFreeTrialDisclaimer());
        StepView mStepView = dialog.findViewById(R.id.step_view);

        List<String> steps = new ArrayList<>();
        steps.add("Get started");
        steps.add("Complete");
        mStepView.setSteps(steps);
        mStepView.go(1, true);

        // The free-trial disclaimer is shown only while the subscription flag is on.
        if (!remoteConfigRepository.getVibeSyncSubscriptionEnabled()) {

            free_trial_label.setVisibility(View.GONE);
        }

        purchase_button.setOnClickListener(v -> {

            mFirebaseAnalytics.logEvent("shown_free_trial_payment_sync", null);

            dialog.dismiss();

            //check subscription mode
            String subMode = remoteConfigRepository.getSubscriptionMode();

            // Only the exact value "monthly" selects vibe_sub; any other mode value subscribes to
            // vibe_sub_2.
            if (subMode.equals("monthly")) {
                bp.subscribe(getActivity(), "vibe_sub");
            } else {
                bp.subscribe(getActivity(), "vibe_sub_2");
            }


        });

        dialog.show();

        mFirebaseAnalytics.logEvent("shown_purchase_dialog_sync", null);
        Window window = dialog.getWindow();
        if (window != null) {

            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        }

    }

    /**
     * Puts the text on the system clipboard as plain text, doing nothing if the clipboard service
     * is unavailable.
     */
    private void setClipboard(Context context, String text) {

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        if (clipboard != null) {

            clipboard.setPrimaryClip(clip);
        }

    }

    private void showLog(String msg) {

        Log.d("dope", msg);

    }

    /**
     * Required by the BillingClient builder's setListener; updates from that client are not
     * handled here.
     */
    @Override
    public void onPurchasesUpdated(@NotNull BillingResult billingResult, @Nullable List<Purchase> list) {

    }

    /**
     * Returns the context stored by initApp, which is null until onViewCreated runs.
     */
    private Context getCtx() {

        return ctx;

    }
}
