/*
 * Tests the suggested-apps flow. An AdsBackend serves a given JSON body, the launcher fetches it
 * in the background after start and stores it, and the drawer shows it on the next start.
 * checkedAfter polls the stored check time to tell when that background check has run. Other tests
 * check that a recent check time skips the fetch, that an old one triggers it, and that a failed
 * fetch keeps the stored list. The last test calls Util.httpGetJson directly.
 */
package com.obvolix.cloudlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.obvolix.cloudlauncher.Manager.LauncherStateManager;
import com.obvolix.cloudlauncher.Manager.MyApplicationManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import adsbackend.AdsBackend;

/** Suggested apps from the ads backend, through its stand-in. */
public class AdsTest extends LauncherTestBase {
    static final String URL = "https://api.ads-backend.example/cloudlauncher/getlist";
    static final String ICON = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGP4z8DwHwAFAAH/iZk9HQAAAABJRU5ErkJggg==";
    final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    AdsBackend mBackend;

    /**
     * Stops the backend a test started, so that the next test meets no server unless it starts
     * one; the first httpGetJson assertion relies on this.
     */
    @After
    public void stopBackend() {
        if (mBackend != null)
            mBackend.stop();
    }

    /** Waits for the background check to store its time; false if it stays at since. */
    boolean checkedAfter(long since, long millis) throws InterruptedException {
        // Polls every 20 ms until millis have passed, because the check runs in the background and
        // cannot be awaited directly.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // 0 is the value read when no check time has been stored yet, so since=0 means "never
            // checked".
            if (mPrefs.getLong(LauncherStateManager.LAST_TIME_ADS_CHECKED, 0) != since)
                return true;
        }
        return false;
    }

    @Test
    public void suggestionsAreFetchedThenListed() throws Exception {
        // Only Zoo carries an icon. The suggestion named apple matches a package that is also
        // installed below.
        mBackend = new AdsBackend("{\"apps\":[{\"name\":\"Zoo\",\"pn\":\"zoo\",\"icon\":\"" + ICON + "\"},"
                + "{\"name\":\"apple\",\"pn\":\"apple\"},{\"name\":\"Berry\",\"pn\":\"berry\"}]}");
        install("apple");
        MainActivity activity = start();
        assertTrue(checkedAfter(0, 10000));
        // The fetched list is only stored on this run; the drawer still lists just the installed
        // apple.
        assertEquals(Arrays.asList("apple"), drawerRows(activity));

        activity = restart();
        // After the restart the suggestions are shown in the same case-insensitive order. apple
        // still appears once, although it is both installed and suggested.
        assertEquals(Arrays.asList("apple", "Berry", "Zoo"), drawerRows(activity));
        ListView lv = activity.findViewById(R.id.apps_lv);
        MyApplicationManager apps = ReflectionHelpers.getField(activity, "mAppManager");
        // Berry has no icon, so it gets the drawable manager's shared suggestion icon, the same
        // object as for a blank AdsAppInfo.
        assertSame(apps.mDrawableManager.getIcon(new AdsAppInfo("", "")),
                ((TextView) lv.getChildAt(1)).getCompoundDrawables()[0]);
        // Zoo's icon string is turned into a bitmap of its own.
        assertTrue(((TextView) lv.getChildAt(2)).getCompoundDrawables()[0] instanceof BitmapDrawable);
        // Tapping a suggestion opens its store page by package name instead of launching anything.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        assertEquals(Uri.parse("market://details?id=berry"), shadowOf(activity).getNextStartedActivity().getData());
        // A long-press on a suggestion opens no action menu.
        lv.getChildAt(1).performLongClick();
        assertNull(ReflectionHelpers.getField(activity, "mActionMode"));
    }

    @Test
    public void checkIsDueAfterADayAndAFailedFetchKeepsTheList() throws Exception {
        // The stored list ends at its malformed entry.
        String stored = "[{\"name\":\"First\",\"pn\":\"first\"},{\"pn\":\"broken\"},{\"name\":\"Last\",\"pn\":\"last\"}]";
        // A check time one second old is not yet due.
        long recent = System.currentTimeMillis() - 1000;
        mPrefs.edit().putString(LauncherStateManager.ADS_APP_LIST, stored)
                .putLong(LauncherStateManager.LAST_TIME_ADS_CHECKED, recent).commit();
        MainActivity activity = start();
        assertEquals(Arrays.asList("First"), drawerRows(activity));
        // So no fetch runs and the stored time stays unchanged through the half-second wait.
        assertFalse(checkedAfter(recent, 500));

        // INTERVAL plus one more second in the past makes the check due on the next start.
        long dayAgo = System.currentTimeMillis() - MyApplicationManager.INTERVAL - 1000;
        mPrefs.edit().putLong(LauncherStateManager.LAST_TIME_ADS_CHECKED, dayAgo).commit();
        restart();
        // No backend is running, yet the time is rewritten, so the time is recorded even when the
        // fetch fails.
        assertTrue(checkedAfter(dayAgo, 10000));
        // The failed fetch leaves the stored list exactly as it was, malformed entry included.
        assertEquals(stored, mPrefs.getString(LauncherStateManager.ADS_APP_LIST, null));
    }

    @Test
    public void httpGetJsonGivesNullUnlessJson() throws Exception {
        // No backend is up, so the connection fails and the method returns null instead of
        // throwing.
        assertNull(Util.httpGetJson(mContext, URL));
        mBackend = new AdsBackend("not json");
        // A reachable server whose body is not JSON also yields null.
        assertNull(Util.httpGetJson(mContext, URL));
        mBackend.stop();
        // The first backend is stopped before another starts, so that only one serves URL at a
        // time.
        mBackend = new AdsBackend("{\"apps\":[]}");
        // An empty apps array still parses into a non-null object whose array has length 0.
        assertEquals(0, Util.httpGetJson(mContext, URL).getJSONArray("apps").length());
    }
}
