/*
 * Tests the favourites grid, the quick-launch bar with its app shortcuts, and the desktop lock,
 * each driven through long-press menus and checked across restarts. Favourites are stored under
 * fav_pn as package/class strings in the default preferences, so restart() shows what was saved
 * and not just what was displayed. StartingLauncherApps replaces Robolectric's LauncherApps, so a
 * shortcut start can be observed.
 */
package com.obvolix.cloudlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvolix.cloudlauncher.Manager.MyApplicationManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Favourites, the quick-launch bar and the desktop lock. */
public class FavQuickTest extends LauncherTestBase {

    @Test
    public void favouritesAreAddedKeptLaunchedAndUnpinned() throws Exception {
        install("apple");
        // A favourite for an uninstalled app is stored before start; it must survive next to the
        // new favourite.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("fav_pn", "gone/gone.Main").commit();
        MainActivity activity = start();
        longPressRow(activity, 0);
        tapMenuItem(activity, R.id.fav);

        // Restarting proves the new favourite was saved, not only shown.
        activity = restart();
        GridView grid = layOut((GridView) activity.findViewById(R.id.apps_fav_gv), 1000);
        // Two cells: the stored gone entry first, then the newly pinned apple.
        assertEquals(2, grid.getCount());
        // The entry whose app is gone keeps its place with the default icon.
        TextView gone = (TextView) grid.getChildAt(0);
        MyApplicationManager apps = ReflectionHelpers.getField(activity, "mAppManager");
        // The app-less entry shows the icon that a blank ApplicationInfo gets.
        assertSame(apps.mDrawableManager.getIcon(new ApplicationInfo()), gone.getCompoundDrawables()[0]);
        // Cell 1 is apple, and tapping it launches apple's Main activity.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(new ComponentName("apple", "apple.Main"), shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(hits().get(hits().size() - 1).contains("category=StartViaFavList"));

        grid.getChildAt(1).performLongClick();
        android.view.ActionMode mode = ReflectionHelpers.getField(activity, "mActionMode");
        // The fav item is hidden in this menu because the app is already a favourite.
        assertFalse(mode.getMenu().findItem(R.id.fav).isVisible());
        // del here only unpins the app from the grid; it does not uninstall it.
        tapMenuItem(activity, R.id.del);
        assertEquals(1, layOut(grid, 1000).getCount());
        // Only apple's part is removed from the stored string; the gone entry remains.
        assertEquals("gone/gone.Main", PreferenceManager.getDefaultSharedPreferences(mContext).getString("fav_pn", null));

        // An emptied list stays empty across a restart.
        grid.getChildAt(0).performLongClick();
        // Removing gone, the last cell, empties the grid.
        tapMenuItem(activity, R.id.del);
        assertEquals(0, layOut((GridView) restart().findViewById(R.id.apps_fav_gv), 1000).getCount());
    }

    @Test
    public void quickBarHasTheDefaultsAndIsEdited() throws Exception {
        install("browser");
        // browser is made a handler of http views so that it counts as one of the default
        // quick-bar apps.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(new ComponentName("browser", "browser.Main"), web);
        // This package and the next are defaults too; notes is not.
        install("com.android.dialer");
        install("com.google.android.gm");
        install("notes");
        MainActivity activity = start();
        LinearLayout bar = activity.quickLauncher_ll;
        // Three defaults: browser and the two packages above, with notes left out.
        assertEquals(3, bar.getChildCount());

        // The row for notes is found by its title, because sorting decides its index.
        longPressRow(activity, drawerRows(activity).indexOf("notes"));
        tapMenuItem(activity, R.id.quick);
        activity = restart();
        bar = activity.quickLauncher_ll;
        // notes is appended as the fourth and last entry, and the restart shows it was saved.
        assertEquals(4, bar.getChildCount());
        bar.getChildAt(3).performClick();
        assertEquals(new ComponentName("notes", "notes.Main"), shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(hits().get(hits().size() - 1).contains("category=StartViaQuickLauncher"));

        // Removing the first default leaves three entries.
        bar.getChildAt(0).performLongClick();
        tapMenuItem(activity, R.id.del);
        assertEquals(3, activity.quickLauncher_ll.getChildCount());
        // The removal is saved as well.
        assertEquals(3, restart().quickLauncher_ll.getChildCount());
    }

    @Test
    public void quickBarWithoutDefaultsKeepsTheUsersAppAcrossReloads() throws Exception {
        install("notes");
        MainActivity activity = start();
        // notes is the only app installed, so no default applies and the bar holds just the user's
        // pick.
        longPressRow(activity, 0);
        tapMenuItem(activity, R.id.quick);
        install("zebra");
        // The reload triggered by zebra must keep the user's entry and must not add zebra.
        mContext.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:zebra")));
        settle();
        assertEquals(1, activity.quickLauncher_ll.getChildCount());
        assertEquals(1, restart().quickLauncher_ll.getChildCount());
    }

    /** Robolectric's LauncherApps can't start a shortcut: this one notes the shortcut started. */
    @Implements(LauncherApps.class)
    public static class StartingLauncherApps extends ShadowLauncherApps {
        /**
         * Static so that the test can read which shortcut the activity started.
         */
        static ShortcutInfo sStarted;

        @Implementation
        @Override
        protected void startShortcut(ShortcutInfo shortcut, Rect bounds, Bundle options) {
            // Records the shortcut instead of starting it.
            sStarted = shortcut;
        }
    }

    @Test
    @Config(shadows = StartingLauncherApps.class)
    public void quickBarShowsTheAppsShortcuts() throws Exception {
        install("com.google.android.gm");
        LauncherApps launcherApps = mContext.getSystemService(LauncherApps.class);
        // Without the shortcut host permission, the launcher cannot read any shortcuts.
        shadowOf(launcherApps).setHasShortcutHostPermission(true);
        Intent compose = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.gm");
        // Adds a dynamic shortcut for that package whose id, compose, is checked after the tap.
        shadowOf(launcherApps).addDynamicShortcut(new ShortcutInfo.Builder(
                mContext.createPackageContext("com.google.android.gm", 0), "compose")
                .setShortLabel("Compose").setIntent(compose)
                .setIcon(Icon.createWithBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))).build());
        MainActivity activity = start();
        View background = activity.findViewById(R.id.shortcut_background);
        LinearLayout shortcuts = activity.findViewById(R.id.shortcuts);

        // A long-press on the quick-bar entry shows that app's shortcuts over a background.
        activity.quickLauncher_ll.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, background.getVisibility());
        assertEquals("Compose", ((TextView) shortcuts.getChildAt(0)).getText().toString());
        shortcuts.getChildAt(0).performClick();
        // Tapping the shortcut starts it by id and hides the panel.
        assertEquals("compose", StartingLauncherApps.sStarted.getId());
        assertEquals(View.GONE, background.getVisibility());

        activity.quickLauncher_ll.getChildAt(0).performLongClick();
        // Tapping the background also closes the panel without starting anything.
        background.performClick();
        assertEquals(View.GONE, background.getVisibility());

        activity.quickLauncher_ll.getChildAt(0).performLongClick();
        // Back closes the panel as well; the key-up event is the one sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, background.getVisibility());
    }

    @Test
    public void lockIsToggledKeptAndRefusesEdits() throws Exception {
        install("com.android.dialer");
        MainActivity activity = start();
        // The options menu item flips the lock, and the toast says which way it went.
        shadowOf(activity).clickMenuItem(R.id.action_toggle_lock);
        assertEquals("Desktop locked", ShadowToast.getTextOfLatestToast());

        // The lock is stored, so it still holds after a restart.
        activity = restart();
        // While locked, a long-press on the quick bar is refused with a toast.
        activity.quickLauncher_ll.getChildAt(0).performLongClick();
        assertEquals("Unlock to edit", ShadowToast.getTextOfLatestToast());
        // No action menu is opened, so nothing can be edited.
        assertNull(ReflectionHelpers.getField(activity, "mActionMode"));

        shadowOf(activity).clickMenuItem(R.id.action_toggle_lock);
        assertEquals("Desktop unlocked", ShadowToast.getTextOfLatestToast());
        // Unlocking is stored too and reads back as false after a restart.
        assertFalse(restart().mStateManager.isDesktopLocked());
    }
}
