/*
 * Robolectric tests of the launcher's home screen, covering the icon-pack chooser, the tutorial,
 * the Back and Home keys, the options menu and backup. Each test installs fake apps, starts
 * MainActivity through start(), and drives it with menu clicks, key events and looper time.
 * restart() destroys the activity and starts a new one in the same test, so the tests use it to
 * check which choices persist. Drawer animations only finish when slideDrawers advances them.
 */
package com.obvolix.cloudlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Map;

/** Icon packs, the tutorial, keys, the options menu and backup. */
public class HomeTest extends LauncherTestBase {

    /** Runs the frames that slide the drawers, as the screen's redraws would. */
    static void slideDrawers(DrawerLayout drawers) {
        // Sixty frames of 20 ms give 1.2 s of looper time. computeScroll moves the drawers'
        // settling animation one step per frame, because nothing redraws the screen under
        // Robolectric.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawers.computeScroll();
        }
    }

    /**
     * drawerRows lays the list out first so that row 0 exists as a child view. Row 0 is "apple"
     * only because the drawer sorts by label and the tests install apple first in order. The icon
     * is the row's left compound drawable.
     */
    Drawable appleIcon(MainActivity activity) {
        drawerRows(activity);
        ListView lv = activity.findViewById(R.id.apps_lv);
        return ((TextView) lv.getChildAt(0)).getCompoundDrawables()[0];
    }

    /**
     * Relies on the menu click showing the dialog before it returns, so the latest shown dialog is
     * the chooser.
     */
    AlertDialog iconPackDialog(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_icon_pack_select);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void iconPackIsChosenKeptAndDropped() throws Exception {
        install("apple");
        install("com.example.iconpack");
        // The launcher lists as icon packs the activities that answer this pick action in the
        // DEFAULT category, so the pack is registered under it by hand.
        IntentFilter pick = new IntentFilter("org.adw.launcher.icons.ACTION_PICK_ICON");
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.example.iconpack", "com.example.iconpack.Main"), pick);
        // Builds real Resources over the pack's package file. This works through the hidden
        // addAssetPath, since AssetManager has no public constructor. The package manager shadow
        // then hands these Resources out for the pack's package name.
        AssetManager assets = AssetManager.class.newInstance();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath",
                ClassParameter.from(String.class, new java.io.File("target/iconpack.apk").getAbsolutePath()));
        ShadowPackageManager.resources.put("com.example.iconpack", new Resources(assets,
                mContext.getResources().getDisplayMetrics(), mContext.getResources().getConfiguration()));
        MainActivity activity = start();
        assertFalse(appleIcon(activity) instanceof GradientDrawable);

        AlertDialog dialog = iconPackDialog(activity);
        ListView rows = layOut(dialog.getListView(), 1000);
        // There are three rows: "No icon pack" at 0, the installed pack at 1, and at 2 the row
        // that opens a store search, as checked below.
        assertEquals(3, rows.getCount());
        assertEquals("No icon pack", ((TextView) rows.getChildAt(0)).getText().toString());
        shadowOf(dialog).clickOnItem(1);
        // Icon loading runs on the paused executor, so the new icons appear only after settle runs
        // it.
        settle();
        assertTrue(appleIcon(activity) instanceof GradientDrawable);

        // The chosen pack must survive a restart, so the choice is persisted.
        activity = restart();
        assertTrue(appleIcon(activity) instanceof GradientDrawable);
        shadowOf(iconPackDialog(activity)).clickOnItem(0);
        settle();
        assertFalse(appleIcon(activity) instanceof GradientDrawable);

        shadowOf(iconPackDialog(activity)).clickOnItem(2);
        // The space-separated query is part of the URI exactly as the launcher builds it.
        assertEquals(Uri.parse("market://search?q=icon pack adw"), shadowOf(activity).getNextStartedActivity().getData());

        // A pack with no res/xml/appfilter maps no icons.
        install("com.example.bare");
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.example.bare", "com.example.bare.Main"), pick);
        // The bare pack gets the launcher's own Resources, which have no appfilter for it.
        ShadowPackageManager.resources.put("com.example.bare", mContext.getResources());
        dialog = iconPackDialog(activity);
        // The chooser's adapter items are ResolveInfo entries, and index 1 is now the bare pack.
        assertEquals("com.example.bare", ((ResolveInfo) dialog.getListView().getAdapter().getItem(1)).activityInfo.packageName);
        shadowOf(dialog).clickOnItem(1);
        settle();
        // Choosing a pack that maps nothing leaves apple with its normal icon.
        assertFalse(appleIcon(activity) instanceof GradientDrawable);
    }

    @Test
    public void tutorialWalksItsStagesAndEnds() throws Exception {
        install("apple");
        MainActivity activity = start();
        View tot = activity.findViewById(R.id.tot);
        Button next = activity.findViewById(R.id.next_tut_bt);
        DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);
        assertEquals(View.VISIBLE, tot.getVisibility());
        // There are four stages. Each click starts the stage's animation and turns Next off until
        // that animation ends.
        for (int stage = 0; stage < 4; stage++) {
            assertTrue(next.isEnabled());
            next.performClick();
            // A task at a time: Next comes back when the stage's animation ends, and at stage 3
            // only as Done, once the menu hint shows.
            for (int task = 0; task < 1000 && !next.isEnabled(); task++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            assertEquals(stage < 3 ? "Next" : "Done", next.getText().toString());
            // Lets each stage's drawer slide finish before the next click.
            slideDrawers(drawers);
        }
        assertTrue(drawers.isDrawerOpen(Gravity.LEFT));
        assertTrue(drawers.isDrawerOpen(Gravity.RIGHT));
        // The last stage leaves both drawers open and an action mode started.
        assertTrue(ReflectionHelpers.getField(activity, "mActionMode") != null);
        next.performClick();
        assertEquals(View.GONE, tot.getVisibility());
        assertNull(ReflectionHelpers.getField(activity, "mActionMode"));
        // Done is persisted, so the tutorial does not return after a restart.
        assertEquals(View.GONE, restart().findViewById(R.id.tot).getVisibility());
    }

    @Test
    public void skipEndsTheTutorial() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.skip_tut_bt).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.tot).getVisibility());
        assertEquals(View.GONE, restart().findViewById(R.id.tot).getVisibility());
    }

    @Test
    public void backClosesEverythingAndHomeTogglesTheLeftDrawer() throws Exception {
        install("apple");
        // Marks the tutorial as already seen, since Home is ignored while it shows, as the next
        // test checks.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("first", false).commit();
        MainActivity activity = start();
        DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);

        // A running launcher gets a Home press as a new MAIN/HOME intent. The first one opens the
        // left drawer and the second closes it.
        mController.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        slideDrawers(drawers);
        assertTrue(drawers.isDrawerOpen(Gravity.LEFT));
        mController.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        slideDrawers(drawers);
        assertFalse(drawers.isDrawerOpen(Gravity.LEFT));

        drawers.openDrawer(Gravity.RIGHT);
        slideDrawers(drawers);
        // The long press starts the action mode that Back must end.
        longPressRow(activity, 0);
        // Forced visible so the test can check that Back hides it too.
        activity.findViewById(R.id.shortcut_background).setVisibility(View.VISIBLE);
        // Both the down and the up events are sent, as a real key press would send them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        slideDrawers(drawers);
        assertNull(ReflectionHelpers.getField(activity, "mActionMode"));
        assertEquals(View.GONE, activity.findViewById(R.id.shortcut_background).getVisibility());
        assertFalse(drawers.isDrawerOpen(Gravity.RIGHT));
        // Back only closes the launcher's layers and never finishes the home activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void homeDoesNothingDuringTheTutorial() throws Exception {
        // Fresh preferences mean the tutorial is showing, so the Home intent must leave the left
        // drawer shut.
        DrawerLayout drawers = start().findViewById(R.id.drawer_layout);
        mController.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        slideDrawers(drawers);
        assertFalse(drawers.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void menuHidesTheTitleAndOpensSettings() throws Exception {
        MainActivity activity = start();
        // The first click blanks the title and the second click restores it.
        shadowOf(activity).clickMenuItem(R.id.action_hide_bar);
        assertEquals("", activity.getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_hide_bar);
        assertTrue(activity.getTitle().length() > 0);

        shadowOf(activity).clickMenuItem(R.id.action_sys_settings);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backupAgentBacksUpTheSavedPreferences() throws Exception {
        assertEquals(MyBackupAgent.class.getName(), mContext.getApplicationInfo().backupAgentName);
        MyBackupAgent agent = org.robolectric.Robolectric.setupBackupAgent(MyBackupAgent.class);
        // Reads the agent's helper map by reflection. The helper registered under "prefs" must
        // back up the default shared-preferences file.
        Map<String, Object> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        String[] files = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
        assertEquals(PreferenceManager.getDefaultSharedPreferencesName(mContext), files[0]);

        MainActivity activity = start();
        BackupManager backup = new BackupManager(mContext);
        // Takes a baseline because start() may already have reported changes. Toggling the lock
        // must report exactly one more change.
        int before = shadowOf(backup).getDataChangedCount();
        shadowOf(activity).clickMenuItem(R.id.action_toggle_lock);
        assertEquals(before + 1, shadowOf(backup).getDataChangedCount());
    }
}
