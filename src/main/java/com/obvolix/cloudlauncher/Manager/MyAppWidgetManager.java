/*
 * Hosts the user's app widgets in the activity's widgets_ll container and stores their ids as one
 * string under WIDGETS_IDS. Adding a widget goes through three steps: addWidget allocates an id
 * and opens a picker under request code 9. addAppWidget then either starts the provider's
 * configure activity under request code 5 or passes the same data straight to
 * onActivityResultPublic with code 5. completeAddAppWidget builds the view, records the id and
 * saves. reloadWidgets rebuilds every view from the stored ids. Views whose autoAdvanceViewId is
 * Advanceable go into mWidgetsToAdvance, and a handler message advances them in a repeating cycle
 * that updateRunning starts and stops.
 */
package com.obvolix.cloudlauncher.Manager;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Advanceable;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.obvolix.cloudlauncher.MainActivity;
import com.obvolix.cloudlauncher.R;
import com.obvolix.cloudlauncher.Util;
import com.obvolix.cloudlauncher.WidgetHost.LauncherAppWidgetHost;
import com.obvolix.cloudlauncher.WidgetHost.WidgetSelectDialogActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyAppWidgetManager extends MyManager {
    private final LauncherAppWidgetHost mAppWidgetHost;
    private List<Integer> mWidgetsIds = new ArrayList<Integer>();
    private final OnWidgetListChangedListener mListener;
    private final AppWidgetManager mAppWidgetManager;
    private final LayoutInflater mInflater;
    private final MainActivity mActivity;
    private final BaseAdapter mAdapter = null;
    private final int ADVANCE_MSG = 1;
    /**
     * The handler is tied to the looper of the thread that builds this manager. Each ADVANCE_MSG
     * posts the advance runnables and then schedules the next message, so the cycle continues
     * until updateRunning removes the pending messages.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ADVANCE_MSG) {
                // Advance all players, with a small stagger time between them.
                int staggerIndex = 0;
                for (final View v : mWidgetsToAdvance.keySet()) {
                    final View autoAdvanceView = v.findViewById(mWidgetsToAdvance.get(v).autoAdvanceViewId);
                    // The delays grow with each widget: with three widgets they are 0, 250 and 500
                    // ms after the message arrives.
                    int delay = staggerIndex++ * mAdvanceStagger;

                    // Below Jelly Bean no view is advanced, but the next message is still
                    // scheduled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        if (autoAdvanceView instanceof Advanceable)
                            postDelayed(new Runnable() {
                                public void run() {
                                    ((Advanceable) autoAdvanceView).advance();
                                }
                            }, delay);
                }
                sendAdvanceMessage(mAdvanceInterval);
            }
        }
    };
    /**
     * Keyed by host view so removeWidgetToAutoAdvance can look up an entry by view. The value
     * supplies the autoAdvanceViewId to search for inside that view.
     */
    private final HashMap<View, AppWidgetProviderInfo> mWidgetsToAdvance = new HashMap<View, AppWidgetProviderInfo>();
    /**
     * A value of -1 means no remainder is saved, so updateRunning waits the full interval.
     */
    private long mAutoAdvanceTimeLeft = -1;
    private boolean mAutoAdvanceRunning = false;
    private final int mAdvanceInterval = 20000; // The amount of time in between automatically advancing widgets
    private final int mAdvanceStagger = 250;     // The amount of time in between advancing widget[N] and advancing widget[N+1]
    /**
     * The time of the last scheduling, used to work out how much of the interval is left.
     */
    private long mAutoAdvanceSentTime;


    public MyAppWidgetManager(MainActivity context, OnWidgetListChangedListener listener) {
        super(context);
        mActivity = context;
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        // Widget ids are allocated under this host id, so the stored ids belong to a host created
        // with the same number.
        mAppWidgetHost = new LauncherAppWidgetHost(mContext, 4096);
        mListener = listener;
        loadState();
    }

    @Override
    public void saveState() {
        // Writes the same default preferences that mPrefs reads. commit writes them synchronously.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        edit.putString("WIDGETS_IDS", Util.IntArrayToString(mWidgetsIds));
        edit.commit();
        BackupManager bm = new BackupManager(mContext);
        bm.dataChanged();
    }

    @Override
    public void loadState() {
        // If the parsed array starts with -1, which is the case the "-1" default is checked for,
        // the current list is kept unchanged.
        String widgetsIds = mPrefs.getString("WIDGETS_IDS", "-1");
        int[] ids = Util.StringToIntArray(widgetsIds);
        if (ids.length > 0 && ids[0] == -1) return;
        mWidgetsIds.clear();
        for (int i : ids)
            mWidgetsIds.add(i);
    }

    /**
     * Views are rebuilt from scratch in stored order. An id whose provider info no longer resolves
     * is dropped, with one toast for each missing widget.
     */
    public void reloadWidgets() {
        clearWidgetList();
        boolean deleted = false;
        List<Integer> remained = new ArrayList<Integer>();
        for (int widgetId : mWidgetsIds) {
            final AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(widgetId);
            if (appWidgetInfo == null) {
                deleted = true;
                Toast.makeText(mContext, R.string.widget_missing, Toast.LENGTH_LONG).show();
                continue;
            }
            remained.add(widgetId);
            AppWidgetHostView hostView = mAppWidgetHost.createView(mContext, widgetId, appWidgetInfo);
            addWidgetToUI(hostView);
            addWidgetToAutoAdvanceIfNeeded(hostView, appWidgetInfo);
        }

        // The listener is notified even when no id was dropped.
        mListener.onWidgetListChanged();
        // The id list is rewritten and saved only when at least one widget went missing.
        if (deleted) {
            mWidgetsIds = remained;
            saveState();
        }
    }
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void clearWidgetList() {
        mActivity.widgets_ll.removeAllViews();
    }

    public void addWidgetToUI(AppWidgetHostView hostView) {
        mActivity.widgets_ll.addView(hostView);
    }

    /**
     * The id is removed by value using indexOf. The matching view is found by its widget id, not
     * by its position, because the list and the container are searched separately. Every child is
     * cast to AppWidgetHostView.
     */
    public void removeWidget(int widgetId) {
        mWidgetsIds.remove(mWidgetsIds.indexOf(widgetId));

        for (int i = 0; i < mActivity.widgets_ll.getChildCount(); i++) {
            AppWidgetHostView w = (AppWidgetHostView) mActivity.widgets_ll.getChildAt(i);
            if (w.getAppWidgetId() == widgetId) {
                removeWidgetToAutoAdvance(w);
                mActivity.widgets_ll.removeView(w);
                break;
            }
        }
        // Frees the id on the host after the view is gone, and then saves the shortened list.
        mAppWidgetHost.deleteAppWidgetId(widgetId);
        saveState();
    }


    public AppWidgetHost getAppWidgetHost() {
        return mAppWidgetHost;
    }

    /**
     * The id is allocated before the picker opens and travels with it in EXTRA_APPWIDGET_ID. The
     * empty custom-info list adds no extra entries. The method always returns true.
     */
    public boolean addWidget() {
        // Launch the widget picker
        int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
        Log.v("AppWidgetId", appWidgetId + "");
        Intent pickIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            pickIntent = new Intent(mContext, WidgetSelectDialogActivity.class);
        } else {
            pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        }
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
        pickIntent.putParcelableArrayListExtra(
                AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);

        // The picker's result goes back to the activity under request code 9.
        mActivity.startActivityForResult(pickIntent, 9);
        return true;
    }

    public void completeAddAppWidget(Intent data, boolean allowRequery) {
        // Reads the id from the extras bundle and falls back to -1 when the extra is absent.
        int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        Log.v("CompleteAddAppWidget", appWidgetId + "");
        AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);

        AppWidgetHostView hostView = mAppWidgetHost.createView(mContext, appWidgetId, appWidgetInfo);
        hostView.setForegroundGravity(Gravity.CENTER);
        hostView.setAppWidget(appWidgetId, appWidgetInfo);
        addWidgetToUI(hostView);
        // The id is recorded only after its view is in the container, and it is saved before the
        // listener runs.
        mWidgetsIds.add(appWidgetId);
        addWidgetToAutoAdvanceIfNeeded(hostView, appWidgetInfo);
        saveState();
        mListener.onWidgetListChanged();
    }

    private void addWidgetToAutoAdvanceIfNeeded(AppWidgetHostView hostView, AppWidgetProviderInfo appWidgetInfo) {
        // A widget with no auto-advance view, or with no provider info, is never registered.
        if (appWidgetInfo == null || appWidgetInfo.autoAdvanceViewId == View.NO_ID) return;
        View v = hostView.findViewById(appWidgetInfo.autoAdvanceViewId);

        if ((v instanceof Advanceable)) {
            mWidgetsToAdvance.put(hostView, appWidgetInfo);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                ((Advanceable) v).fyiWillBeAdvancedByHostKThx();
            updateRunning();
        }
    }

    /**
     * Acts only when the running state flips. For example, when the first Advanceable widget is
     * added with mAutoAdvanceTimeLeft at -1, the next message is sent after 20000 ms. When the
     * last one is removed, pending messages are cancelled.
     */
    public void updateRunning() {
        boolean autoAdvanceRunning = !mWidgetsToAdvance.isEmpty();
        if (autoAdvanceRunning != mAutoAdvanceRunning) {
            mAutoAdvanceRunning = autoAdvanceRunning;
            if (autoAdvanceRunning) {
                long delay = mAutoAdvanceTimeLeft == -1 ? mAdvanceInterval : mAutoAdvanceTimeLeft;
                sendAdvanceMessage(delay);
            } else {
                if (!mWidgetsToAdvance.isEmpty())
                    mAutoAdvanceTimeLeft = Math.max(0, mAdvanceInterval - (System.currentTimeMillis() - mAutoAdvanceSentTime));
                mHandler.removeMessages(ADVANCE_MSG);
                mHandler.removeMessages(0); // Remove messages sent using postDelayed()
            }
        }
    }

    void removeWidgetToAutoAdvance(View hostView) {
        if (mWidgetsToAdvance.containsKey(hostView)) {
            mWidgetsToAdvance.remove(hostView);
            updateRunning();
        }
    }


    /**
     * Removing any earlier message first keeps at most one ADVANCE_MSG pending. Recording the send
     * time lets updateRunning compute the remaining time.
     */
    private void sendAdvanceMessage(long delay) {
        mHandler.removeMessages(ADVANCE_MSG);
        Message msg = mHandler.obtainMessage(ADVANCE_MSG);
        mHandler.sendMessageDelayed(msg, delay);
        mAutoAdvanceSentTime = System.currentTimeMillis();
    }


    /**
     * If the provider declares a configure activity, it starts under request code 5 with the
     * widget id. Otherwise the activity's result handler is called directly with code 5, RESULT_OK
     * and the original data, so both cases end in the same completion path.
     */
    public void addAppWidget(Intent data) {

        int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        Log.v("addAppWidget", appWidgetId + "");
        data.getStringExtra("custom_widget");
        AppWidgetProviderInfo appWidget = mAppWidgetManager.getAppWidgetInfo(appWidgetId);

        if (appWidget.configure != null) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.setComponent(appWidget.configure);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            mActivity.startActivityForResult(intent, 5);
        } else
            mActivity.onActivityResultPublic(5, Activity.RESULT_OK, data);
    }

    /**
     * Called after the set of shown widgets changes, once it has been rebuilt or extended.
     */
    public interface OnWidgetListChangedListener {

        void onWidgetListChanged();
    }


}
