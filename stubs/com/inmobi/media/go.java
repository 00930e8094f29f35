/* Stand-in for the InMobi SDK's logger, which no served InMobi version has: writes the message to the log. */
package com.inmobi.media;

import android.util.Log;

public class go {

    /** Level 1 is an error, any other a debug message. */
    public static void a(int level, String tag, String message) {
        Log.println(level == 1 ? Log.ERROR : Log.DEBUG, tag, message);
    }
}
