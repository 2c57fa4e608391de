/*
 * Robolectric tests of home-screen widgets. addWidget drives the full add path: a menu item starts
 * the picker, the picker asks for the bind permission, and the result flows back to MainActivity,
 * which may then start the provider's configure activity. The FlipperWidgetView shadow gives every
 * widget an advanceable child whose id matches the provider's autoAdvanceViewId, so the launcher's
 * auto-advance timer is counted in sAdvances. The tests also cover persistence through the
 * "WIDGETS_IDS" preference, the long-press float layer, the desktop lock and the setting that
 * turns floating off.
 */
package com.obvolix.cloudlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.ListView;
import android.widget.TextView;

import com.obvolix.cloudlauncher.WidgetHost.LauncherAppWidgetHostView;
import com.obvolix.cloudlauncher.WidgetHost.WidgetSelectDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetHostView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Widgets and the widget config layer. */
@Config(shadows = WidgetTest.FlipperWidgetView.class)
public class WidgetTest extends LauncherTestBase {
    /**
     * Shared by the provider's autoAdvanceViewId and the flipper's view id. The launcher finds the
     * view to advance through this id.
     */
    static final int FLIPPER_ID = 42;
    /**
     * Static, because Robolectric creates the shadow and the test cannot reach it. A test must
     * reset the count before counting.
     */
    static int sAdvances;

    /** Robolectric draws no provider's layout: this puts an Advanceable view in each widget. */
    @Implements(AppWidgetHostView.class)
    public static class FlipperWidgetView extends ShadowAppWidgetHostView {
        @RealObject
        AppWidgetHostView mView;

        @Implementation
        @Override
        protected void setAppWidget(int appWidgetId, AppWidgetProviderInfo info) {
            // super binds the view first, then the counting flipper is appended to each bound
            // widget.
            super.setAppWidget(appWidgetId, info);
            AdapterViewFlipper flipper = new AdapterViewFlipper(mView.getContext()) {
                @Override
                public void advance() {
                    sAdvances++;
                }
            };
            flipper.setId(FLIPPER_ID);
            mView.addView(flipper);
        }
    }

    final AppWidgetManager mWidgets = AppWidgetManager.getInstance(mContext);

    /**
     * The "Clock" label is what the picker row must show. With configure set, the launcher must
     * start clock.Configure after binding.
     */
    AppWidgetProviderInfo installProvider(boolean configure) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("clock", "clock.Provider");
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = "clock";
        info.providerInfo.name = "clock.Provider";
        info.providerInfo.nonLocalizedLabel = "Clock";
        info.providerInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = "clock";
        info.autoAdvanceViewId = FLIPPER_ID;
        if (configure)
            info.configure = new ComponentName("clock", "clock.Configure");
        shadowOf(mWidgets).addInstalledProvider(info);
        return info;
    }

    /** Adds the installed widget through the menu and the picker, as a user would. */
    LauncherAppWidgetHostView addWidget(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_add_widget);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // 9 is the request code for the widget pick. The configure request later uses 5.
        assertEquals(9, pick.requestCode);
        WidgetSelectDialogActivity picker = Robolectric.buildActivity(WidgetSelectDialogActivity.class, pick.intent).setup().get();
        ListView providers = layOut(picker.getListView(), 1000);
        assertEquals("Clock", ((TextView) providers.getChildAt(0).findViewById(R.id.textview)).getText().toString());
        providers.performItemClick(providers.getChildAt(0), 0, 0);

        // The system asks for the bind permission, and the user grants it.
        Intent bind = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        // -1 is the default when the extra is absent. A real id must come with the bind request.
        int id = bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // Binds the id to the requested provider through the shadow, as the system does once the
        // user agrees.
        shadowOf(mWidgets).bindAppWidgetId(id, bind.<ComponentName>getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        // Feeding the OK back to the picker makes it finish with RESULT_OK and a result intent,
        // which are then handed to MainActivity as the pick result.
        shadowOf(picker).receiveResult(bind, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // A new widget view is appended, so it is the last child of widgets_ll.
        return (LauncherAppWidgetHostView) activity.widgets_ll.getChildAt(activity.widgets_ll.getChildCount() - 1);
    }

    @Test
    public void widgetIsAddedConfiguredKeptAndAdvanced() throws Exception {
        installProvider(true);
        sAdvances = 0;
        MainActivity activity = start();
        addWidget(activity);
        ShadowActivity.IntentForResult configure = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, configure.requestCode);
        assertEquals(new ComponentName("clock", "clock.Configure"), configure.intent.getComponent());
        // The configure intent is passed back as the result data.
        shadowOf(activity).receiveResult(configure.intent, Activity.RESULT_OK, configure.intent);
        assertTrue(activity.widgets_ll.getChildAt(0) instanceof LauncherAppWidgetHostView);

        // Of 21 s of looper time, the test asserts exactly one call to advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(1, sAdvances);

        // Kept across a restart; an id whose provider is gone is dropped.
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The saved ids are a comma-separated string. Appending 77 adds an id with no bound
        // provider.
        String ids = prefs.getString("WIDGETS_IDS", null);
        prefs.edit().putString("WIDGETS_IDS", ids + ",77").commit();
        activity = restart();
        assertEquals(1, activity.widgets_ll.getChildCount());
        assertEquals(mContext.getString(R.string.widget_missing), ShadowToast.getTextOfLatestToast());
        // On restart the unknown id is dropped, a widget_missing toast shows, and the list is
        // saved back without it.
        assertEquals(ids, prefs.getString("WIDGETS_IDS", null));
    }

    void longPress(View widget) {
        // Only a down event is sent. Two seconds of idle time then outlasts the long-press delay.
        widget.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void longPressFloatsTheWidgetToRemoveIt() throws Exception {
        installProvider(false);
        MainActivity activity = start();
        View widget = addWidget(activity);
        View layer = activity.findViewById(R.id.widget_config);

        // A scroll of the widget area cancels a pending long-press.
        widget.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // dispatchOnScrollChanged is hidden, so reflection fires it as a scroll of the widget area
        // would.
        ReflectionHelpers.callInstanceMethod(activity.findViewById(R.id.widgets_sv).getViewTreeObserver(),
                "dispatchOnScrollChanged");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, layer.getVisibility());

        longPress(widget);
        assertEquals(View.VISIBLE, layer.getVisibility());
        // While floating, the widget is moved into the config layer's R.id.widget container.
        assertSame(activity.findViewById(R.id.widget), widget.getParent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.widget_edits).getVisibility());
        activity.findViewById(R.id.placeholder_top).performClick();
        // Tapping outside puts it back into widgets_ll.
        assertSame(activity.widgets_ll, widget.getParent());

        // Locked, the layer has no Remove.
        activity.mStateManager.toggleDesktopLocked();
        longPress(widget);
        assertEquals(View.GONE, activity.findViewById(R.id.widget_edits).getVisibility());
        activity.findViewById(R.id.placeholder_bottom).performClick();
        activity.mStateManager.toggleDesktopLocked();

        longPress(widget);
        activity.findViewById(R.id.remove_button).performClick();
        assertEquals(View.GONE, layer.getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.widget)).getChildCount());
        assertEquals(0, activity.widgets_ll.getChildCount());
        // The removal is persisted, so no widget comes back after a restart.
        assertEquals(0, restart().widgets_ll.getChildCount());
    }

    @Test
    public void floatingWidgetsToggleIsKeptAndStopsTheFloat() throws Exception {
        installProvider(false);
        MainActivity activity = start();
        addWidget(activity);
        shadowOf(activity).clickMenuItem(R.id.action_toggle_disable_widget_float);
        // The setting must survive the restart below, because the long press on the new activity
        // must not show the layer.
        assertEquals("Floating widgets disabled", ShadowToast.getTextOfLatestToast());
        activity = restart();
        longPress(activity.widgets_ll.getChildAt(0));
        assertEquals(View.GONE, activity.findViewById(R.id.widget_config).getVisibility());
    }
}
