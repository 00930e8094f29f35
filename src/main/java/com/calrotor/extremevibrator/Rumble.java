package com.calrotor.extremevibrator;

import android.content.Context;
import android.os.Vibrator;

/**
 * Vibration helper: one vibrator for the app, patterns built from beats.
 */
public class Rumble {

    private static Vibrator vibrator;

    public static void init(Context context) {
        // The application context is used, so this static field never holds an activity.
        vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void stop() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    public static Pattern makePattern() {
        return new Pattern();
    }

    public static class Pattern {

        //length in ms of the pattern's beat; back-to-back beats make one longer beat
        private long beat;

        public Pattern beat(int ms) {
            // Back-to-back beats add up: beat(100).beat(200) plays one 300 ms beat.
            beat += ms;
            return this;
        }

        public void playPattern(int times) {
            //off and on times, alternating, starting with off as Vibrator patterns do
            long[] pattern = new long[2 * times];
            // Only odd slots are filled, so off times stay 0. For times 2 and a 300 ms beat the
            // pattern is {0, 300, 0, 300}.
            for (int i = 1; i < pattern.length; i += 2) {
                pattern[i] = beat;
            }
            // Zero times gives an empty array and no call. Before init nothing plays, and -1 means
            // the pattern is not repeated.
            if (vibrator != null && pattern.length > 0) {
                vibrator.vibrate(pattern, -1);
            }
        }
    }
}
