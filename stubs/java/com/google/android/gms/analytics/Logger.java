/*
 * Stand-in for Google Analytics (play-services-analytics-impl is not served).
 */
package com.google.android.gms.analytics;

public final class Logger {

    public int logLevel;

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
