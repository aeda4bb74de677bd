// Stand-in for Adjust (analytics service that can't be reached here): calls are logged, nothing is sent.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";

    public static void onCreate(AdjustConfig config) {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void trackEvent(AdjustEvent event) {
        Log.d(TAG, "event " + event.eventToken);
    }

    public static void setPushToken(String token) {
        Log.d(TAG, "push token " + token);
    }
}
