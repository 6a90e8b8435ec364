/*
 * Stand-in for the Flurry analytics SDK (the served versions lack init(Context, String)): events
 * go to the log only.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        log("init " + apiKey);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log(eventId + " " + parameters);
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.v("FlurryAgent", message);
        }
    }
}
