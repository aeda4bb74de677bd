/*
 * Routes app logging: both debug overloads have empty bodies, so messages and exceptions passed
 * through them are discarded. The report overloads write to Crashlytics, and logEvent records an
 * optional label there and forwards the event to Adjust at most once per stored preference mark.
 */
package com.talsatec.utils;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.crashlytics.android.Crashlytics;
import com.talsatec.MainApplication;
import com.talsatec.enums.AnalyticsEvent;

public class Logger {

    public static void debug(String TAG, String Message) {
    }

    public static void debug(String TAG, String Message, Exception e) {
    }

    public static void report(String TAG, String Message) {
        report(TAG, Message, null);
    }

    public static void report(String TAG, String Message, Exception e) {
        // A null exception logs at DEBUG; a non-null one logs at ERROR and is also recorded as a
        // non-fatal.
        Crashlytics.log((e == null ? Log.DEBUG : Log.ERROR), TAG, Message);
        if (e != null) {
            Crashlytics.logException(e);
        }
    }

    public static void logEvent(AnalyticsEvent analyticsEvent, String label) {
        if (label != null) {
            Crashlytics.log(Log.DEBUG, "AnalyticsEvent", analyticsEvent.name() + ":" + label);
        }
        adjustEvent(analyticsEvent);
    }

    private static void adjustEvent(AnalyticsEvent analyticsEvent) {
        AppPreferences preferences = MainApplication.getAppPreferences();
        AdjustEvent adjustEvent = analyticsEvent.getAdjustEvent();
        // An event is tracked only if its AdjustEvent is valid and not yet marked, then marked, so
        // repeats after the first are skipped.
        if (adjustEvent.isValid() && !preferences.isAnalyticsEventMarked(analyticsEvent)) {
            Adjust.trackEvent(adjustEvent);
            preferences.markAnalyticsEvent(analyticsEvent);
        }
    }
}
