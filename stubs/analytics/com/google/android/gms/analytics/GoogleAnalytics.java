/*
 * Stand-in for the analytics library (Google Analytics), which no registry here serves: it hands
 * out trackers that write each hit to the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** The configuration resource names the tracker's settings; the stand-in has none to read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
