/*
 * Stand-in for Google Analytics (play-services-analytics-impl is not served): hits as field maps.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    public static class ScreenViewBuilder {
        protected final Map<String, String> hit = new HashMap<String, String>();

        public ScreenViewBuilder() {
            hit.put("&t", "screenview");
        }

        public Map<String, String> build() {
            // The builder's own map is returned, not a copy as in Google Analytics, so a later
            // setter changes a hit already built.
            return hit;
        }
    }

    public static class EventBuilder extends ScreenViewBuilder {

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }
    }
}
