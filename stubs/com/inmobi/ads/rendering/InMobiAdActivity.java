/*
 * Stand-in for the InMobi SDK's full-screen ad activity, which no served InMobi version has: a
 * plain screen whose close button carries a CloseClickListener, with the members that it calls.
 */
package com.inmobi.ads.rendering;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

public class InMobiAdActivity extends Activity {

    /** What closes the ad: finishes this activity. */
    final class Closer {
        void b() {
            finish();
        }
    }

    Closer k_2 = new Closer();
    boolean closeRequested;

    /** Marks the close as asked for by the user. */
    static void a(InMobiAdActivity activity) {
        activity.closeRequested = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new CloseClickListener(this));
        setContentView(close);
    }
}
