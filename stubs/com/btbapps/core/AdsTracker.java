// Stand-in for the ad helper library com.btbapps.core's AdsTracker: writes the event to the log.
package com.btbapps.core;

import android.util.Log;

public class AdsTracker {
    public static void onAdFailed() {
        Log.i("AdsTracker", "ad failed");
    }
}
