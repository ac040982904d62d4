/*
 * Stand-in for the Adjust attribution SDK, which delivers only to its own servers: plain; it logs
 * each event it is handed, under the tag "Adjust".
 */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent " + event.eventToken);
    }
}
