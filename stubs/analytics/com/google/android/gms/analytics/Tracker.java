/*
 * Stand-in for the analytics library's tracker: it writes each hit that it is sent to the log,
 * under the tag "Tracker", with the current screen name.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    public static final String TAG = "Tracker";
    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        if (mScreenName != null) {
            sent.put("screen", mScreenName);
        }
        Log.i(TAG, sent.toString());
    }
}
