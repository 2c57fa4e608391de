/*
 * Tests the app drawer: rows sorted by title with an alphabet bar that jumps to a letter,
 * launching from a row with its analytics event, the long-press menu's uninstall and info items,
 * and reloading on package broadcasts. The last test runs the reload work by hand through
 * mExecutor and the main looper. That lets it start a second reload while the first reload's list
 * is still being handed to the adapter.
 */
package com.obvolix.cloudlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obvolix.cloudlauncher.Manager.LauncherStateManager;
import com.obvolix.cloudlauncher.Manager.MyApplicationManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The app drawer. */
public class AppDrawerTest extends LauncherTestBase {

    @Test
    public void listsAppsByTitleAndJumpsToALetter() throws Exception {
        install("banana");
        install("Éclair");
        install("apple");
        install("avocado");
        // The launcher's own package is installed too, yet it does not appear among the rows
        // below.
        install(mContext.getPackageName());
        // A stored suggestion's sort title keeps its accent: "É" and "E" make one letter.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString(LauncherStateManager.ADS_APP_LIST, "[{\"name\":\"Ébène\",\"pn\":\"ebene\"}]")
                .putLong(LauncherStateManager.LAST_TIME_ADS_CHECKED, System.currentTimeMillis()).commit();
        MainActivity activity = start();
        // Titles sort without regard to case; the installed Éclair and the suggested Ébène come
        // after banana, and b sorts before c.
        assertEquals(Arrays.asList("apple", "avocado", "banana", "Ébène", "Éclair"), drawerRows(activity));

        LinearLayout alphabet = activity.findViewById(R.id.alphabet_ll);
        // Three letters: A for apple and avocado, B for banana, and E shared by both É titles.
        assertEquals(3, alphabet.getChildCount());
        View letterB = alphabet.getChildAt(1);
        // A touch-down alone on a letter is enough to scroll the list.
        letterB.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // banana is row 2, after the two A apps.
        assertEquals(2, layOut((ListView) activity.findViewById(R.id.apps_lv), 100).getFirstVisiblePosition());
        alphabet.getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The E letter lands on row 3, Ébène, the first É title.
        assertEquals(3, layOut((ListView) activity.findViewById(R.id.apps_lv), 100).getFirstVisiblePosition());
    }

    @Test
    public void tapLaunchesTheAppAndTracksIt() throws Exception {
        install("apple");
        install("banana");
        MainActivity activity = start();
        ListView lv = activity.findViewById(R.id.apps_lv);
        // Called here only so that the list has child views to tap.
        drawerRows(activity);
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Row 1 is banana, and its launch intent names that package's Main activity.
        assertEquals(new ComponentName("banana", "banana.Main"), started.getComponent());
        // The latest analytics hit records the drawer as the place the launch came from.
        assertTrue(hits().get(hits().size() - 1).contains("category=StartViaAppDrawer"));

        // With no activity for it, a toast and a failure event.
        shadowOf(mContext.getPackageManager()).removeActivity(new ComponentName("apple", "apple.Main"));
        // With checkActivities on, starting an intent that no activity matches throws, and the
        // launcher must catch that.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // The failed start shows a toast instead of crashing, and a failure event is sent.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Activity not found for "));
        assertTrue(hits().get(hits().size() - 1).contains("category=StartFailedViaAppDrawer"));
    }

    @Test
    public void menuUninstallsAndShowsInfo() throws Exception {
        install("apple");
        MainActivity activity = start();
        longPressRow(activity, 0);
        tapMenuItem(activity, R.id.del);
        // The del item starts the system uninstall for the row's package.
        assertUninstallStarted(activity, "apple");

        longPressRow(activity, 0);
        tapMenuItem(activity, R.id.info);
        Intent info = shadowOf(activity).getNextStartedActivity();
        // info opens the system's app details screen for that package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.parse("package:apple"), info.getData());
    }

    @Test
    public void packageBroadcastReloadsAndDropsTheCachedIcon() throws Exception {
        install("apple");
        MainActivity activity = start();
        MyApplicationManager apps = ReflectionHelpers.getField(activity, "mAppManager");
        // Icons are cached per app; the reload must drop the cached one so that a fresh drawable
        // is loaded.
        Drawable before = apps.mDrawableManager.getIcon(apps.getAppList().get(0));

        install("banana");
        // The broadcast names only apple, yet the whole list is reloaded and banana is picked up.
        mContext.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:apple")));
        settle();
        assertEquals(Arrays.asList("apple", "banana"), drawerRows(activity));
        assertNotSame(before, apps.mDrawableManager.getIcon(apps.getAppList().get(0)));

        // Two reloads are asked for; cherry comes after the first has read the apps, and the
        // second's work starts while the first's list is being shown: it waits, and is not dropped.
        mContext.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:apple")));
        mContext.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:cherry")));
        // Delivers both broadcasts on the main thread so their reload work is queued on mExecutor.
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the first reload's background work, which reads the apps before cherry exists.
        mExecutor.runNext();
        final Thread[] second = new Thread[1];
        apps.getAppListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Only the first onChanged acts. Later calls come from the second reload's list
                // and must not install cherry again or start another thread.
                if (second[0] == null) {
                    try {
                        install("cherry");
                        // The second reload's work runs on its own thread, so it can start while
                        // the main thread is still inside onChanged.
                        second[0] = new Thread(mExecutor::runNext);
                        second[0].start();
                        // The join is bounded because the second reload waits until the first list
                        // is fully shown, which cannot happen while this callback holds the main
                        // thread.
                        second[0].join(1000);
                    } catch (Exception e) {
                        // Wrapped because onChanged cannot throw checked exceptions.
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper has idled past the callback, the second reload is free to finish.
        second[0].join();
        settle();
        // cherry is listed, so the second reload ran after waiting instead of being dropped.
        assertEquals(Arrays.asList("apple", "banana", "cherry"), drawerRows(activity));
    }
}
