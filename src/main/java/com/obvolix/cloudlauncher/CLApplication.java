/*
 * Lazily builds one analytics tracker from the global_tracker XML config and hands that same
 * tracker back on every later call.
 */
package com.obvolix.cloudlauncher;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application; it holds the one analytics tracker.
 */
public class CLApplication extends Application {
    private Tracker mTracker;

    /**
     * Synchronized so that two first calls at once still build only one tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
