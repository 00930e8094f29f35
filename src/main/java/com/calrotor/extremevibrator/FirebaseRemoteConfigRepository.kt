/*
 * Wraps the Firebase Remote Config singleton so the app can fetch, activate and read its flags,
 * counts and strings. Call init first: it opens the private preferences, picks a cache duration
 * from the stale flag, registers the XML defaults and starts an asynchronous fetch that activates
 * new values only on success. Each getter reads the singleton on every access. Until an activation
 * lands, getters return the bundled defaults or the last activated values.
 */
package com.calrotor.extremevibrator

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class FirebaseRemoteConfigRepository {
    private val instance = FirebaseRemoteConfig.getInstance()
    /**
     * Set only by init, so any use of it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var preferences:SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE)
        // This is the minimum fetch interval in seconds, and 0 makes the fetch bypass the cache.
        var cacheDuration = 0L
        // When the flag is unset, the interval is 43200 seconds (12 hours), so a fetch within that
        // window reuses the cached values. When the flag is set, this run fetches fresh values
        // with interval 0.
        if (!preferences.getBoolean("CONFIG_STALE", false)) {
            cacheDuration = 43200L
        } else {
            // Clearing the flag limits the forced fetch to one init; the next call goes back to
            // the 12 hour cache.
            preferences.edit {
                it.putBoolean("CONFIG_STALE", false)
            }
        }

        // Defaults are registered before fetching so getters have XML values even if the fetch
        // fails or is still pending.
        instance.setDefaultsAsync(R.xml.remote_config_defaults)
        instance.fetch(cacheDuration)
            .addOnCompleteListener(OnCompleteListener<Void> { task ->  // Check Result
                if (task.isSuccessful) {
                    // Fetched values stay invisible to the getters until activate runs; a failed
                    // fetch leaves the earlier values in place.
                    instance.activate()
                }
            })
    }

    /**
     * Inside this helper, edit() with no arguments resolves to the SharedPreferences member, not
     * to this helper; apply writes in the background without blocking.
     */
    private inline fun SharedPreferences.edit(
        operation: (SharedPreferences.Editor) -> Unit) {
        val editor = edit()
        operation(editor)
        editor.apply()
    }

    /**
     * A key missing from both the defaults and the fetched config gives Firebase's static default
     * for its type.
     */
    val adSwitch: Long
        get() = instance.getLong("ad_switch")

    val ratingThreshold: Long
        get() = instance.getLong("rating_threshold")

    val subscriptionMode: String
        get() = instance.getString("subscription_mode")

    val rewardedAdLoadCount: Long
        get() = instance.getLong("rewarded_ad_load_count")

    val adLoadCount: Long
        get() = instance.getLong("ad_load_count")

    val storyBannerEnabled: Boolean
        get() = instance.getBoolean( "story_banner_enabled")

    val interstitialsEnabled: Boolean
        get() = instance.getBoolean( "interstitials_enabled")

    val subscriptionStatus: Boolean
        get() = instance.getBoolean( "subscription_enabled")

    val defaultRatingEnabled: Boolean
        get() = instance.getBoolean("default_rating_enabled")

    val feedBannerEnabled: Boolean
        get() = instance.getBoolean( "feed_banner_enabled")

    val vibeSyncSubscriptionEnabled: Boolean
        get() = instance.getBoolean( "vibe_sync_subscription_enabled")

    val vibeSyncPurchaseEnabled: Boolean
        get() = instance.getBoolean( "vibe_sync_purchase_enabled")

    val hideVibeSyncFeature: Boolean
        get() = instance.getBoolean( "hide_vibe_sync")

    val appStripClickable: Boolean
        get() = instance.getBoolean( "app_strip_clickable")

    val appStripEnabled: Boolean
        get() = instance.getBoolean( "app_strip_enabled")

    val inappPurchaseStatus: Boolean
        get() = instance.getBoolean( "inapp_purchase_status")

    val rateSwitch: Boolean
        get() = instance.getBoolean( "rate_switch")

    val iapUpsell: Boolean
        get() = instance.getBoolean( "iap_upsell")

    val showSubscriptionDialog: Boolean
        get() = instance.getBoolean( "showSubscriptionDialog")

    val showTimeInFeed: Boolean
        get() = instance.getBoolean( "show_time_in_feed")

    val storyBanner: String
        get() = instance.getString("story_banner")

    val homeDashboardInterstitial: String
        get() = instance.getString("home_dashboard_interstitial")

    val freeTrialHeader: String
        get() = instance.getString("free_trial_header")

    val freeTrialDescription: String
        get() = instance.getString("free_trial_description")

    val freeTrialDisclaimer: String
        get() = instance.getString("free_trial_disclaimer")

    val freeTrialCTA: String
        get() = instance.getString("free_trial_call_to_action")

    /**
     * Returned exactly as configured; this getter does not check the URL.
     */
    val freeTrialImageURL: String
        get() = instance.getString("free_trial_image")

    val vibeSyncFreeTrialHeader: String
        get() = instance.getString("vibe_sync_free_trial_header")

    val vibeSyncFreeTrialDescription: String
        get() = instance.getString("vibe_sync_free_trial_description")

    val rewardedAds: String
        get() = instance.getString( "rewarded_ads")

    val discussionBanner: String
        get() = instance.getString( "discussion_banner")

    val feedBanner: String
        get() = instance.getString( "feed_banner" )

    val homeDashboardBanner: String
        get() = instance.getString( "home_dashboard_banner" )

    val admobAppId: String
        get() = instance.getString("admob_app_id")

    /**
     * This is a function rather than a property, but like the getters it reads the current
     * activated value on each call.
     */
    fun GetAppStripText(): String = instance.getString( "app_strip_text")

    val iapUpsellText: String
        get() = instance.getString( "iap_upsell_text")

    val inappropriateWords: String
        get() = instance.getString( "inappropriate_words")

    val customAdsImageUrl: String
        get() = instance.getString( "custom_ads_image_url")

    val customAdsUrl: String
        get() = instance.getString( "custom_ads_url")

}
