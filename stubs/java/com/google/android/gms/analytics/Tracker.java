/*
 * Stand-in for Google Analytics (play-services-analytics-impl is not served): a hit carries the
 * tracker's fields and goes to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Tracker {

    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String propertyId) {
        fields.put("&tid", propertyId);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(fields);
        all.putAll(hit);
        Log.v("GoogleAnalytics", "hit " + all);
    }
}
