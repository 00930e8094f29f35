/*
 * Click listener that, on a tap, passes its activity to InMobiAdActivity.a, then calls b on the
 * activity's k_2 field.
 */
package com.inmobi.ads.rendering;

import android.view.View;

import com.inmobi.media.go;

final class CloseClickListener implements View.OnClickListener {
    final InMobiAdActivity activity;

    CloseClickListener(final InMobiAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        InMobiAdActivity.a(activity);
        // Any exception from b is caught and logged, so it never escapes onClick.
        try {
            activity.k_2.b();
        } catch (Exception e) {
            go.a(2, "InMobi", "SDK encountered unexpected error in processing close request");
        }
    }
}
