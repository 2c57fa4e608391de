package com.obvolix.cloudlauncher.WidgetHost;

import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

/**
 * Detects a long-press on a widget; one touch at a time, so one helper serves them all. A scroll
 * of the widget area cancels a pending long-press.
 */
public class CheckLongPressHelper implements ViewTreeObserver.OnScrollChangedListener {
    /**
     * One shared instance, so a new press cancels the pending check of the previous one.
     */
    private static final CheckLongPressHelper sInstance = new CheckLongPressHelper();
    private View mView;
    private boolean mHasPerformedLongPress;
    /**
     * Runs after the long-press timeout unless cancelled. The flag is set only when the view
     * handled the long click.
     */
    private final Runnable mCheckForLongPress = new Runnable() {
        @Override
        public void run() {
            if (mView != null && mView.performLongClick())
                mHasPerformedLongPress = true;
        }
    };

    public static CheckLongPressHelper getInstance() {
        return sInstance;
    }

    public void postCheckForLongPress(View view) {
        // Clears a check still pending on the previous view before the view is replaced.
        cancelLongPress();
        // Reset on each press, so an earlier long-press does not make later gestures be
        // intercepted.
        mHasPerformedLongPress = false;
        mView = view;
        mView.postDelayed(mCheckForLongPress, ViewConfiguration.getLongPressTimeout());
    }

    public void cancelLongPress() {
        if (mView != null) {
            mView.removeCallbacks(mCheckForLongPress);
            // With the view null, a later cancel does nothing, and a run that still comes does
            // nothing.
            mView = null;
        }
    }

    public boolean hasPerformedLongPress() {
        return mHasPerformedLongPress;
    }

    @Override
    public void onScrollChanged() {
        cancelLongPress();
    }
}
