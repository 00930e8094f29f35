/*
 * Checks how FirebaseRemoteConfigRepository hands out values: defaults right after init, fetched
 * values once the main thread runs, and the earlier values kept on later inits unless the
 * CONFIG_STALE preference is set, in which case init clears the flag and the new server value is
 * applied.
 */
package com.calrotor.extremevibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE);

    private FirebaseRemoteConfigRepository start() {
        FirebaseRemoteConfigRepository repository = new FirebaseRemoteConfigRepository();
        repository.init(app);
        return repository;
    }

    @Test
    public void defaultsThenFetchedValuesCachedUnlessStale() {
        FirebaseRemoteConfig.getInstance().serverValues.put("ad_switch", "3");
        FirebaseRemoteConfigRepository repository = start();
        // Before the fetch runs the defaults apply: ad switch 1, monthly mode, subscription
        // enabled, one-off purchase disabled.
        assertEquals(1, repository.getAdSwitch());
        assertEquals("monthly", repository.getSubscriptionMode());
        assertTrue(repository.getVibeSyncSubscriptionEnabled());
        assertFalse(repository.getVibeSyncPurchaseEnabled());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, repository.getAdSwitch());
        // Keys the server lacks keep their defaults after the fetch.
        assertEquals("monthly", repository.getSubscriptionMode());

        FirebaseRemoteConfig.getInstance().serverValues.put("ad_switch", "5");
        // A later init does not take the new value 5; the first repository still reads 3, and
        // later 5, so values are shared across instances.
        start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, repository.getAdSwitch());

        prefs.edit().putBoolean("CONFIG_STALE", true).commit();
        start();
        // The stale flag is cleared inside init itself, before the main thread runs the fetch.
        assertFalse(prefs.getBoolean("CONFIG_STALE", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, repository.getAdSwitch());
    }
}
