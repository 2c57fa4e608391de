package com.obvolix.cloudlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Installs launcher apps through Robolectric's shadows and runs the launcher's loaders to their end.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestBase {
    final Context mContext = RuntimeEnvironment.getApplication();
    /** A package file that aapt built for the tests, of package com.example.archived. */
    static final java.io.File ARCHIVE = new java.io.File("target/archived.apk");
    /**
     * AsyncTasks queue here until settle() runs them, so each test decides when loaders finish.
     */
    final PausedExecutorService mExecutor = new PausedExecutorService();

    @Before
    public void overrideExecutor() {
        // Each test makes a new executor, so the override must run before every test.
        ShadowPausedAsyncTask.overrideExecutor(mExecutor);
        // FileProvider keeps its roots across tests, and each test has its own data dir.
        ReflectionHelpers.setStaticField(android.support.v4.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    /** An app whose label is its package name, since that is what some machines' getLabel gives. */
    ActivityInfo install(String pkg) throws Exception {
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg;
        ai.name = pkg + ".Main";
        // The label is set on both the activity and the application, so either lookup gives pkg.
        ai.nonLocalizedLabel = pkg;
        ai.exported = true;
        ai.applicationInfo = new android.content.pm.ApplicationInfo();
        ai.applicationInfo.packageName = pkg;
        ai.applicationInfo.nonLocalizedLabel = pkg;
        // Every app shares ARCHIVE as its source file, so that file must be built before the tests
        // run.
        ai.applicationInfo.publicSourceDir = ARCHIVE.getAbsolutePath();
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai.applicationInfo;
        shadowOf(mContext.getPackageManager()).installPackage(pi);
        shadowOf(mContext.getPackageManager()).addOrUpdateActivity(ai);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // MAIN/LAUNCHER is what makes the activity show as a launchable app.
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, ai.name), filter);
        // LauncherApps keeps its own list, and LauncherActivityInfo has no public constructor. So
        // it is built by reflection, from the internal info with no incremental state.
        Class<?> internal = Class.forName("android.content.pm.LauncherActivityInfoInternal");
        Object info = internal.getConstructor(ActivityInfo.class, IncrementalStatesInfo.class, android.os.UserHandle.class)
                .newInstance(ai, null, Process.myUserHandle());
        java.lang.reflect.Constructor<LauncherActivityInfo> c =
                LauncherActivityInfo.class.getDeclaredConstructor(Context.class, internal);
        c.setAccessible(true);
        shadowOf(mContext.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(), c.newInstance(mContext, info));
        return ai;
    }

    ActivityController<MainActivity> mController;

    /** Starts the launcher as Android starts it, and lets its app list load. */
    MainActivity start() {
        // The app's own launch intent, so the activity starts from the same intent the system
        // sends.
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        mController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        settle();
        return mController.get();
    }

    /** Runs the background tasks and the main looper until both are idle. */
    void settle() {
        // A background task may post to the main looper, which may start another task. Five rounds
        // cover chains up to that depth.
        for (int i = 0; i < 5; i++) {
            mExecutor.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lays a view out, so that a list or grid makes its rows. */
    static <T extends View> T layOut(T view, int height) {
        // Fixed 600 px width, with exact height, so the row count depends on the height only.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, height);
        return view;
    }

    /** Stops the launcher and starts it again. */
    MainActivity restart() {
        // The old activity is destroyed before the new one starts. Preferences stay, since the
        // context is shared.
        mController.pause().stop().destroy();
        return start();
    }

    /** The rows that the app drawer shows, laid out. */
    List<String> drawerRows(MainActivity activity) {
        // 4000 px is tall enough to lay out every row these tests install. The titles are read
        // from the adapter, not from the children.
        ListView lv = layOut(activity.findViewById(R.id.apps_lv), 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            rows.add(((AppMenuItem) lv.getAdapter().getItem(i)).getTitle());
        }
        return rows;
    }

    /** The hits that reached the analytics tracker. */
    static List<String> hits() {
        List<String> hits = new ArrayList<>();
        // Relies on the Tracker writing each hit under the tag "Tracker".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hits.add(item.msg);
        }
        return hits;
    }

    /** Long-presses the drawer's row at position, as a finger would. */
    void longPressRow(MainActivity activity, int position) {
        drawerRows(activity);
        ListView lv = activity.findViewById(R.id.apps_lv);
        // Children are indexed from the first visible row, not from the adapter's start.
        lv.getChildAt(position - lv.getFirstVisiblePosition()).performLongClick();
    }

    /** Taps an item of the open action mode's menu. */
    static void tapMenuItem(MainActivity activity, int id) {
        // Null when no action mode is open, and then getMenu throws.
        android.view.ActionMode mode = ReflectionHelpers.getField(activity, "mActionMode");
        mode.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts that the system uninstall screen was started for pkg. */
    static void assertUninstallStarted(MainActivity activity, String pkg) {
        Intent delete = shadowOf(activity).getNextStartedActivity();
        org.junit.Assert.assertEquals(Intent.ACTION_DELETE, delete.getAction());
        org.junit.Assert.assertEquals(android.net.Uri.parse("package:" + pkg), delete.getData());
    }
}
