/*
 * Checks the close button of InMobiAdActivity: a tap requests a close and finishes the activity,
 * and when the close cannot be processed the error is logged under the InMobi tag instead of
 * thrown.
 */
package com.inmobi.ads.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CloseClickListenerTest {

    private InMobiAdActivity startAd() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InMobiAdActivity.class);
        return Robolectric.buildActivity(InMobiAdActivity.class, intent).setup().get();
    }

    /**
     * The close button is the first child of the activity's content view.
     */
    private static void tapClose(InMobiAdActivity ad) {
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    @Test
    public void closeButtonClosesTheAd() {
        InMobiAdActivity ad = startAd();
        tapClose(ad);
        assertTrue(ad.closeRequested);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void failedCloseIsLoggedNotThrown() {
        InMobiAdActivity ad = startAd();
        // With k_2 cleared the close tap fails inside the listener; the activity keeps running and
        // only the log shows it.
        ad.k_2 = null;
        tapClose(ad);
        assertFalse(ad.isFinishing());
        assertEquals("SDK encountered unexpected error in processing close request",
                ShadowLog.getLogsForTag("InMobi").get(0).msg);
    }
}
