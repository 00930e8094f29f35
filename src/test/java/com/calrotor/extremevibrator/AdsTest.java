/*
 * Checks, for each remote ad_switch value from 1 to 6, which ad the launched screen shows: an
 * AdMob banner, a custom image ad, no ad panel, no ad loaded, an AppLovin banner or an InMobi
 * banner. Each test writes server values, lets the repository fetch and activate them, then
 * launches so the screen reads them.
 */
package com.calrotor.extremevibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.adview.AppLovinAdView;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.inmobi.ads.InMobiBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/** The ads that remote ad_switch chooses, with the values of an earlier start activated. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The launched activity, set by launchWithAdSwitch; each test calls that first.
     */
    private Activity screen;

    private void launchWithAdSwitch(int adSwitch) throws Exception {
        FirebaseRemoteConfig.getInstance().serverValues.put("ad_switch", String.valueOf(adSwitch));
        FirebaseRemoteConfig.getInstance().serverValues.put("custom_ads_image_url", "https://ads.example/ad.png");
        FirebaseRemoteConfig.getInstance().serverValues.put("custom_ads_url", "https://ads.example/offer");
        new FirebaseRemoteConfigRepository().init(RuntimeEnvironment.getApplication());
        // Runs the fetch that init queued, so the server values are active before the screen reads
        // them; launching first would leave the default ad_switch of 1.
        shadowOf(Looper.getMainLooper()).idle();
        screen = StartApp.launch(Duration.ofSeconds(1));
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * getDeclaredField looks only at the target's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void adMobBanner() throws Exception {
        launchWithAdSwitch(1);
        assertEquals(View.VISIBLE, visibility(R.id.adView));
        assertEquals(View.GONE, visibility(R.id.custom_image));
        // Switch 1 must also start loading the AdMob banner, not just show it.
        assertTrue(((AdView) screen.findViewById(R.id.adView)).isLoading());
    }

    @Test
    public void customImageAd() throws Exception {
        launchWithAdSwitch(2);
        View image = screen.findViewById(R.id.custom_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, visibility(R.id.adView));
        // Glide keeps its request as a tag on the target view; its model is the URL being loaded,
        // which must be the custom_ads_image_url value.
        Object glideRequest = image.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertEquals("https://ads.example/ad.png", field(glideRequest, "model"));

        // A tap must start an activity whose data is the custom_ads_url value.
        image.performClick();
        assertEquals("https://ads.example/offer", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void adPanelHidden() throws Exception {
        launchWithAdSwitch(3);
        assertEquals(View.GONE, visibility(R.id.ads_panel));
    }

    @Test
    public void noAdChange() throws Exception {
        launchWithAdSwitch(4);
        assertEquals(View.VISIBLE, visibility(R.id.ads_panel));
        // Switch 4 keeps the panel visible but loads nothing: no AdMob load and no banner added to
        // either container.
        assertEquals(false, ((AdView) screen.findViewById(R.id.adView)).isLoading());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.adContainer)).getChildCount());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.applovin_panel)).getChildCount());
    }

    @Test
    public void appLovinBanner() throws Exception {
        launchWithAdSwitch(5);
        assertEquals(View.GONE, visibility(R.id.adView));
        assertTrue(((ViewGroup) screen.findViewById(R.id.applovin_panel)).getChildAt(0) instanceof AppLovinAdView);
    }

    @Test
    public void inMobiBanner() throws Exception {
        launchWithAdSwitch(6);
        assertEquals(View.GONE, visibility(R.id.adView));
        InMobiBanner banner = (InMobiBanner) ((ViewGroup) screen.findViewById(R.id.adContainer)).getChildAt(0);
        // The InMobi banner is the first child of adContainer; the test only requires its field c
        // to be set.
        assertNotNull(field(banner, "c"));
    }
}
