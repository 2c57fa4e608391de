package com.obvolix.cloudlauncher.WidgetHost;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.MotionEvent;

import com.obvolix.cloudlauncher.MainActivity;

/**
 * A hosted widget. A long-press on it, seen through CheckLongPressHelper, floats it into the
 * widget config layer.
 */
public class LauncherAppWidgetHostView extends AppWidgetHostView {
    private final MainActivity mActivity;

    public LauncherAppWidgetHostView(Context context) {
        super(context);
        // The cast means this view can only be built with a MainActivity as its context; any other
        // context throws ClassCastException.
        mActivity = (MainActivity) context;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        CheckLongPressHelper helper = CheckLongPressHelper.getInstance();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                helper.postCheckForLongPress(this);
                break;
            // Only up or cancel stops the check; a move does not, though a scroll of the widget
            // area cancels it through the helper.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                helper.cancelLongPress();
                break;
        }
        // Once the long-press has fired, the rest of the gesture is kept from the widget.
        return helper.hasPerformedLongPress();
    }

    /**
     * Called by the helper after the timeout. A false result leaves the helper's flag unset, so
     * the widget keeps the rest of the gesture.
     */
    @Override
    public boolean performLongClick() {
        // The menu's floating-widgets toggle turns the float off; a locked desktop hides Remove.
        if (mActivity.mStateManager.getDisableWidgetFloat())
            return false;
        return mActivity.widget_config_layer.show(this, mActivity.mStateManager.isDesktopLocked());
    }
}
