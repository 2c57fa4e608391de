/*
 * Builds the launcher's app list on a background task by merging launchable activities, APK copies
 * kept in the app's files directory and a stored list of ad entries, then sorts them by
 * transliterated title and indexes the first letters for fast scrolling. Favourites and
 * quick-launcher entries are kept as string lists in shared preferences and resolved through a map
 * of the loaded apps, so they show real entries only after a load has filled that map. A
 * package-change receiver clears cached icons for matching entries and reloads the list. Helpers
 * start activities while sending analytics events, build the quick-launcher bar and shortcut
 * views, and copy APKs to archive or share them. The context is cast to MainActivity for its state
 * manager, views and window, so it must be that activity.
 */
package com.obvolix.cloudlauncher.Manager;

import android.annotation.TargetApi;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obvolix.cloudlauncher.AdsAppInfo;
import com.obvolix.cloudlauncher.AppMenuItem;
import com.obvolix.cloudlauncher.ApplicationInfo;
import com.obvolix.cloudlauncher.ApplicationsAdapter;
import com.obvolix.cloudlauncher.MainActivity;
import com.obvolix.cloudlauncher.R;
import com.obvolix.cloudlauncher.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import me.xuender.unidecode.Unidecode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplicationManager extends MyManager {

    /**
     * One day in milliseconds, 1000 * 60 * 60 * 24 = 86,400,000; shouldCheckAds fetches remote ads
     * once the last check is older than this.
     */
    public static final int INTERVAL = 1000 * 60 * 60 * 24;
    public final MyDrawableManager mDrawableManager;
    /**
     * One TextView per section letter, parallel to abc, rebuilt on the UI thread by buildHeaderUI
     * after each load.
     */
    public List<View> abclist;
    /**
     * Parallel to abc: abcindex[k] is the first list position of section k, used by the adapter's
     * SectionIndexer methods.
     */
    public int[] abcindex;
    private final BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();
    /**
     * Each loaded app is stored under three keys (full name, package name and activity name); it
     * is read and rebuilt under this object's monitor.
     */
    private final HashMap<String, ApplicationInfo> mApplicationMap;
    /**
     * Set to PRIMARY strength in the constructor, so case and accents are ignored both when
     * sorting titles and when grouping first letters.
     */
    private final Collator collator;

    /**
     * Saved favourite names, resolved on each rebuild through getApplicationFromPackagename;
     * persisted under "fav_pn".
     */
    private final ArrayList<String> mFavName = new ArrayList<>();
    /**
     * Saved quick-launcher names, persisted under "quick_name" and turned into icons by
     * buildQuickLauncher.
     */
    private final ArrayList<String> quickLauncher = new ArrayList<>();

    private final ArrayList<AppMenuItem> mAppMenuItems = new ArrayList<>();
    private final ArrayList<AppMenuItem> mFavList = new ArrayList<>();
    private final OnAppListChangedListener mListener;
    private ApplicationAdapterWithSection mAppAdapter;
    private final PackageManager manager;
    private String[] abc;
    private Set<String> quickmaps;
    private Object service = null;
    /**
     * True while a background load or a UI update holds mLoadLock; onPostExecute reads it to drop
     * a result when another load is running.
     */
    private volatile Boolean isLoadingApp = false;
    private final Object mLoadLock = new Object();
    /**
     * Set once preferences hold a saved quick list; while true, checkQuickList and
     * checkQuickListUi leave the list alone.
     */
    private boolean loadedLauncherApps = false;

    /**
     * Orders entries by their sort title (the transliterated label) under the collator; used for
     * the final list order.
     */
    private Comparator<AppMenuItem> titleComparator = new Comparator<AppMenuItem>() {
        @Override
        public int compare(AppMenuItem appMenuItem, AppMenuItem t1) {
            return collator.compare(appMenuItem.getSortTitle(), t1.getSortTitle());
        }
    };
    /**
     * Orders entries by package name; mergeList needs both lists in this order for its two-pointer
     * walk.
     */
    private Comparator<AppMenuItem> pnComparator = new Comparator<AppMenuItem>() {
        @Override
        public int compare(AppMenuItem appMenuItem, AppMenuItem t1) {
            return collator.compare(appMenuItem.getPackageName(), t1.getPackageName());
        }
    };

    /**
     * Icon size in units of DPI_UNIT; scaled as size * dpi / 240, so at 480 dpi 96 becomes 192 px.
     */
    private static final int HEIGHT = 96;
    private static final int WIDTH = 96;
    private static final int DPI_UNIT = 240;
    private int dpi;
    private final Tracker mTracker;

    /**
     * loadState runs before the drawable manager exists because it only reads preferences. service
     * stays null below Lollipop, so each use of it is behind an SDK check or a TargetApi method.
     */
    public MyApplicationManager(Context c, OnAppListChangedListener l, Tracker tracker) {
        super(c);
        mApplicationMap = new HashMap<>();
        collator = Collator.getInstance();
        mListener = l;
        manager = mContext.getPackageManager();
        collator.setStrength(Collator.PRIMARY);
        loadState();
        mDrawableManager = new MyDrawableManager(c, manager);
        dpi = mContext.getResources().getDisplayMetrics().densityDpi;
        mTracker = tracker;
        if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            service = mContext.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        }
    }

    @Override
    public void saveState() {
        // Both lists are serialized with Util.StringArrayToString; commit writes synchronously,
        // and dataChanged asks the system to schedule a backup of the changed preferences.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("quick_name", Util.StringArrayToString(quickLauncher));
        editor.putString("fav_pn", Util.StringArrayToString(mFavName));
        editor.commit();
        BackupManager bm = new BackupManager(mContext);
        bm.dataChanged();
    }

    @Override
    public void loadState() {
        // Favourites are always replaced, but the quick list only when its key exists, so on first
        // run it stays empty and loadedLauncherApps stays false, letting a load pick default quick
        // entries.
        mFavName.clear();
        Collections.addAll(mFavName, Util.StringToStringArray(mPrefs.getString("fav_pn", "")));

        String quickAppsList = mPrefs.getString("quick_name", "");
        if (mPrefs.contains("quick_name")) {
            quickLauncher.clear();
            Collections.addAll(quickLauncher, Util.StringToStringArray(quickAppsList));
            loadedLauncherApps = true;
        }
    }

    public ArrayList<AppMenuItem> getAppList() {
        return mAppMenuItems;
    }

    /**
     * Created once and backed by mAppMenuItems itself, so refilling that list and calling
     * notifyDataSetChanged updates it; onPostExecute calls that method, so this must run before a
     * load finishes.
     */
    public ListAdapter getAppListAdapter() {
        if (mAppAdapter == null) {
            mAppAdapter = new ApplicationAdapterWithSection(this, mAppMenuItems, 0);
        }
        return mAppAdapter;
    }

    /**
     * Returns a new adapter in mode 1 on each call, backed by mFavList, which buildFavList refills
     * in place.
     */
    public ListAdapter getFavListAdapter() {
        return new ApplicationsAdapter(mContext, mFavList, 1,
                mDrawableManager);
    }

    /**
     * An exact match is removed; otherwise a "package/class" string removes its part after the
     * slash, so "com.a/com.a.Main" removes "com.a.Main". The list is rebuilt, saved and the
     * listener told even if nothing matched.
     */
    public void removeFav(String pn) {
        if (mFavName.contains(pn)) {
            mFavName.remove(pn);
        } else if (pn.contains("/")) {
            mFavName.remove(pn.split("/")[1]);
        }
        buildFavList();
        saveState();
        mListener.onFavListChanged();
    }

    /**
     * A name already present is ignored with no save or callback.
     */
    public void addFav(String pn) {
        if (!mFavName.contains(pn)) {
            mFavName.add(pn);
            buildFavList();
            saveState();
            mListener.onFavListChanged();
        }
    }

    public void addQuick(String name) {
        if (!quickLauncher.contains(name)) {
            quickLauncher.add(name);
            saveState();
            mListener.onQuickListChanged();
        }
    }

    /**
     * Falls back to the part before the slash, so "com.a/com.a.Main" removes "com.a". Saves and
     * notifies whether or not anything was removed.
     */
    public void removeQuick(String name) {
        if (quickLauncher.contains(name)) {
            quickLauncher.remove(name);
        } else if (name.contains("/")) {
            quickLauncher.remove(name.split("/")[0]);
        }
        saveState();
        mListener.onQuickListChanged();
    }

    /**
     * The app list is loaded on a background task. A new request waits for the load or UI update in
     * progress; a finished load whose UI update finds a newer load running is skipped.
     */
    public void loadApp() {
        AsyncTask<Void, Void, ArrayList<AppMenuItem>> task = new AsyncTask<Void, Void, ArrayList<AppMenuItem>>() {
            @Override
            protected ArrayList<AppMenuItem> doInBackground(Void... voids) {
                // The whole load holds mLoadLock, so overlapping requests run one after another,
                // and onPostExecute takes the same lock for its UI update.
                synchronized (mLoadLock) {
                    isLoadingApp = true;
                    //Retry 3 times in case of fail
                    for (int i = 0; i < 3; i++) {
                        try {
                            // Steps run in this order because mergeList sorts apps in place and
                            // buildHeader needs the merged, title-sorted list; only
                            // RuntimeException is retried, and after three failures null is
                            // returned and nothing changes on screen.
                            ArrayList<ApplicationInfo> apps = loadApplications();
                            List<AdsAppInfo> adsList = loadAds();
                            ArrayList<AppMenuItem> item = mergeList(apps, adsList);
                            buildAppMap(apps);
                            buildHeader(item);
                            checkQuickList();
                            isLoadingApp = false;
                            return item;
                        } catch (RuntimeException exception) {
                            exception.printStackTrace();
                        }
                    }
                    isLoadingApp = false;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<AppMenuItem> list) {
                if (isLoadingApp) { return; }
                if (list != null) {
                    synchronized (mLoadLock) {
                        isLoadingApp = true;
                        // Refilled in place so the adapter, which holds this same list, sees the
                        // new content.
                        mAppMenuItems.clear();
                        mAppMenuItems.addAll(list);
                        mAppAdapter.notifyDataSetChanged();
                        // Uses abc, which buildHeader set during the background step.
                        buildHeaderUI();
                        checkQuickListUi();
                        mListener.onQuickListChanged();//Decide the quick launcher list
                        mListener.onLoadFinished();
                        mListener.onAppListChanged();
                        buildFavList();
                        mListener.onFavListChanged();
                        saveState();//Write the quick launcher list back
                        loadState();//read the quick launcher list for ui build
                        isLoadingApp = false;
                    }
                }
            }
        };
        task.execute();
    }

    private ArrayList<AppMenuItem> mergeList(ArrayList<ApplicationInfo> apps, List<AdsAppInfo> adsList) {
        // Both inputs are sorted in place by package name; apps leaves here in that order before
        // buildAppMap sees it.
        Collections.sort(apps, pnComparator);
        Collections.sort(adsList, pnComparator);
        ArrayList<AppMenuItem> list = new ArrayList<>();
        list.addAll(apps);
        // An ad whose package equals an installed app's package is skipped. An ad that sorts
        // before the current app, or after every app, is appended as a separate entry.
        for (int i = 0, j = 0; i < adsList.size(); ) {
            // Once every app has been passed, cmp is forced to -1 so the remaining ads are
            // appended. Example: apps {b, d}, ads {a, b, e}: a < b is appended, b == b is skipped,
            // e moves j past b and d, then e is appended, giving b, d, a, e before the title sort.
            int cmp = j < apps.size() ? pnComparator.compare(adsList.get(i), apps.get(j)) : -1;
            if (cmp == 0) {
                i++;
            } else if (cmp < 0) {
                list.add(adsList.get(i++));
            } else {
                j++;
            }
        }
        Collections.sort(list, titleComparator);
        return list;
    }

    /**
     * Package names ending in "pro" get the shared empty list. When a check is due, a separate
     * thread fetches and stores new ads while this call returns the stored ones, so fresh ads
     * appear on a later load.
     */
    private List<AdsAppInfo> loadAds() {
        if (mContext.getApplicationContext().getPackageName().endsWith("pro")) {
            return emptyList;
        }

        if (shouldCheckAds()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    saveAdsToStore(loadRemoteAds());
                }
            });
            thread.start();
        }
        return loadAdsFromStore();
    }

    /**
     * Returns the "apps" array of the response, or null when there is no response or the key is
     * missing.
     */
    private JSONArray loadRemoteAds() {
        JSONObject resultJson = Util.httpGetJson(mContext, "https://api.ads-backend.example/cloudlauncher/getlist");
        if (resultJson == null) {
            return null;
        }
        try {
            return resultJson.getJSONArray("apps");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null array gives an empty list; a parse error stops at the failing element and keeps those
     * before it.
     */
    private ArrayList<AdsAppInfo> loadAdsFromJson(JSONArray json) {
        ArrayList<AdsAppInfo> adsList = new ArrayList<>();
        if (json == null) {
            return adsList;
        }
        try {
            for (int i = 0; i < json.length(); i++) {
                adsList.add(new AdsAppInfo(json.getJSONObject(i)));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return adsList;
    }

    private void saveAdsToStore(JSONArray array) {
        ((MainActivity) mContext).mStateManager.saveAds(array);
    }

    /**
     * Debug builds always check. Otherwise, with the last check 25 hours ago, now minus 24 hours
     * is still later than it, so a check is due.
     */
    private boolean shouldCheckAds() {
        return (mContext.getPackageName().endsWith(".debug")) || (System.currentTimeMillis() - INTERVAL > ((MainActivity) mContext).mStateManager.lastTimeAdsCheck());
    }

    List<AdsAppInfo> emptyList = new ArrayList<>(0);

    @NonNull
    private List<AdsAppInfo> loadAdsFromStore() {
        // The stored string is parsed as a JSON array; if it does not parse, an empty list is
        // returned.
        try {
            return loadAdsFromJson(new JSONArray(((MainActivity) mContext).mStateManager.loadAds()));
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Resolves the default activity for the intent; with no match, the placeholder "com.android"
     * is returned, which matches no loaded package in checkQuickListUi.
     */
    String getPackageName(Intent intent) {
        final ResolveInfo res = manager.resolveActivity(intent, 0);
        if (res == null) {
            return "com.android";
        }
        return res.activityInfo.applicationInfo.packageName;
    }

    /**
     * The "package" data scheme is required because these broadcasts carry a package: URI and the
     * filter would otherwise match none of them.
     */
    public void registerIntentReceivers() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        mContext.registerReceiver(mApplicationsReceiver, filter);
    }

    /**
     * Called on the main thread, from onPostExecute and from the favourite and quick-list edit
     * methods.
     */
    public interface OnAppListChangedListener {
        public void onAppListChanged();

        public void onFavListChanged();

        public void onLoadFinished();

        public void onQuickListChanged();
    }

    public void unregisterIntentReceivers() {
        mContext.unregisterReceiver(mApplicationsReceiver);
    }

    /**
     * Runs in the background only when no quick list was saved; it collects the package names of
     * the default camera, browser and SMS handlers plus fixed dialer and mail package names for
     * checkQuickListUi to match.
     */
    void checkQuickList() {
        if (loadedLauncherApps) {
            return;
        }
        quickmaps = new HashSet<>();
        String camera = getPackageName(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        String gmail = "com.google.android.gm";
        String browser = getPackageName(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")));
        String sms = getPackageName(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:5550100")));
        quickmaps.add(browser);
        quickmaps.add("com.android.dialer");
        quickmaps.add("com.google.android.dialer");
        quickmaps.add(sms);
        quickmaps.add(camera);
        quickmaps.add(gmail);
    }

    /**
     * Walks the title-sorted list and adds the full name of the first entry for each wanted
     * package, removing that package from the set so each one adds at most one entry.
     */
    void checkQuickListUi() {
        if (loadedLauncherApps) {
            return;
        }

        quickLauncher.clear();

        for (AppMenuItem item : mAppMenuItems) { //Decide the quickLauncher List
            if (!(item instanceof ApplicationInfo)) {
                continue;
            }
            ApplicationInfo info = (ApplicationInfo) item;
            if (quickmaps.contains(info.packageName)) {
                quickLauncher.add(info.getFullname());
                quickmaps.remove(info.packageName);
            }
        }
        quickmaps = null;//GC Friendly
    }

    /**
     * Synchronized on this object like the map lookups, the receiver and clearInstalledArchive. A
     * later app overwrites shared keys, so with two activities in one package the package key maps
     * to the last one. Icons are then loaded on a separate task to warm the cache.
     */
    synchronized void buildAppMap(final ArrayList<ApplicationInfo> apps) {
        mApplicationMap.clear();
        for (ApplicationInfo info : apps) {
            mApplicationMap.put(info.getFullname(), info);
            mApplicationMap.put(info.packageName, info);
            mApplicationMap.put(info.name, info);
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] voids) {
                for (ApplicationInfo info : apps) {
                    mDrawableManager.getIcon(info);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Each label's tag holds its section index, so a tap can map back to abcindex.
     */
    private void buildHeaderUI() {
        abclist = new ArrayList<>(abc.length);
        for (int i = 0; i < abc.length; i++) {
            TextView textView = new TextView(mContext);
            abclist.add(i, textView);
            textView.setTextSize(10);
            textView.setText(abc[i]);
            textView.setTag(i);
            textView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Collects the first characters of the sort titles, one for each letter that the collator tells
     * apart ("É" and "E" are one, kept as first seen), and sorts them with the collator.
     * abcindex[k] then holds the first list position whose title starts with abc[k]. For example,
     * titles "Alarm", "Apps", "Browser" give abc = {"A","B"} and abcindex = {0,2}.
     */
    void buildHeader(ArrayList<AppMenuItem> list) {
        // A TreeSet ordered by the collator drops letters that compare equal, keeping the first
        // one inserted.
        final Set<String> set = new TreeSet<>(collator);
        List<String> letters = new ArrayList<>();

        for (AppMenuItem info : list) {
            String title = info.getSortTitle();

            // An empty title counts as a space, so charAt(0) never fails.
            if (title.length() == 0) {
                title = " ";
            }
            set.add(title.charAt(0) + "");
        }
        letters.addAll(set);
        abc = new String[letters.size()];

        for (int i = 0; i < letters.size(); i++) {
            abc[i] = letters.get(i);
        }
        abcindex = new int[abc.length];

        // Walks the sorted list once and records the first position whose first character equals
        // the next letter in abc.
        for (int i = 0, j = 0; i < list.size() && j < abcindex.length; i++) {
            String title = list.get(i).getSortTitle();
            if (title.length() == 0) {
                title = " ";
            }
            if ((title.charAt(0) + "").equals(abc[j])) {
                abcindex[j++] = i;
            }
        }
    }

    /**
     * Every saved name gets an entry; names missing from the map get the placeholder from
     * getApplicationFromPackagename.
     */
    private void buildFavList() {
        mFavList.clear();
        for (String pn : mFavName) {
            ApplicationInfo info = getApplicationFromPackagename(pn);
            mFavList.add(info);
        }
    }

    /**
     * Archived APKs are read first, and each one's entry is removed when an installed activity has
     * the same package. From Lollipop, LauncherApps lists activities of the current user; below it
     * the list is cleared and filled from a launcher-category query, so only installed activities
     * are returned there. The launcher's own package is skipped in both branches.
     */
    private ArrayList<ApplicationInfo> loadApplications() {
        ArrayList<ApplicationInfo> apps = new ArrayList<>();
        String[] apkNames = mContext.getFilesDir().list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.toLowerCase().endsWith(".apk");
            }
        });
        Map<String, ApplicationInfo> archivedList = new HashMap<>();
        for (String name : apkNames) {
            File apkFile = new File(mContext.getFilesDir(), name);
            PackageInfo packageInfo = manager.getPackageArchiveInfo(apkFile.getPath(), 0);
            if (packageInfo == null) {
                continue;
            }
            // Both source paths are pointed at the copied file so the label and icon are loaded
            // from it.
            packageInfo.applicationInfo.sourceDir = apkFile.getPath();
            packageInfo.applicationInfo.publicSourceDir = apkFile.getPath();
            android.content.pm.ApplicationInfo aInfo = packageInfo.applicationInfo;
            ApplicationInfo archived = new ApplicationInfo();
            archived.title = manager.getApplicationLabel(aInfo) + "(" + mContext.getString(R.string.archived) + ")";
            // Unidecode transliterates the title to ASCII, so non-Latin labels are sorted and
            // indexed by Latin letters.
            archived.sorttitle = Unidecode.decode((String) archived.title);
            archived.name = packageInfo.packageName;
            archived.packageName = packageInfo.packageName;
            archived.info = aInfo;
            // The content URI uses the authority package name + ".provider"; removeApp and
            // shareApp treat a non-null archivedPath as the mark of an archived entry.
            archived.archivedPath = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", apkFile);
            aInfo.loadIcon(manager);
            apps.add(archived);
            archivedList.put(packageInfo.packageName, archived);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LauncherApps launcherApps = (LauncherApps) service;
            List<LauncherActivityInfo> activityList = launcherApps.getActivityList(null, android.os.Process.myUserHandle());
            for (LauncherActivityInfo info : activityList) {
                ApplicationInfo app = new ApplicationInfo();
                if (info.getComponentName().getPackageName().equals(mContext.getPackageName())) {
                    continue;
                }
                app.title = info.getLabel();
                app.sorttitle = Unidecode.decode((String) app.title);
                app.name = info.getName();
                app.packageName = info.getComponentName().getPackageName();
                if (archivedList.containsKey(app.packageName)) {//If we have archived a installed app, installed takes priority
                    apps.remove(archivedList.get(app.packageName));
                }
                app.info = info.getApplicationInfo();
                apps.add(app);
            }
            return apps;
        }
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launchables = manager.queryIntentActivities(mainIntent, 0);
        apps.clear();
        if (launchables != null) {
            for (ResolveInfo info : launchables) {
                ApplicationInfo app = new ApplicationInfo();
                if (info.activityInfo.packageName.startsWith("com.obvolix.cloudlauncher")) {
                    continue;
                }
                app.title = info.loadLabel(manager);
                app.sorttitle = Unidecode.decode((String) app.title);
                app.name = info.activityInfo.name;
                app.packageName = info.activityInfo.packageName;
                if (archivedList.containsKey(app.packageName)) {//If we have archived a installed app, installed takes priority
                    apps.remove(archivedList.get(app.packageName));
                }
                app.info = info.activityInfo;
                apps.add(app);
            }
        }
        return apps;
    }

    /**
     * Returns the map entry for a full name, package or activity name. Otherwise a placeholder is
     * built: "com.a/com.a.Main" gives packageName "com.a" and name "com.a.Main", and a plain
     * string becomes the name only.
     */
    synchronized ApplicationInfo getApplicationFromPackagename(String pn) {
        ApplicationInfo info = mApplicationMap.get(pn);
        if (info != null) {
            return info;
        }
        info = new ApplicationInfo();
        if (pn.contains("/")) {
            info.packageName = pn.split("/")[0];
            info.name = pn.split("/")[1];
        } else {
            info.name = pn;
        }
        return info;
    }


    /**
     * Rebuilds the bar from quickLauncher. Width unit is half the screen width over (entries + 1):
     * at 1080 px with 4 entries, 1080 / 2 / 5 = 108. At 480 dpi the scaled limit is 96 * 480 / 240
     * = 192, and 108 is not above it, so icons are 108 px.
     */
    public void buildQuickLauncher() {
        ((MainActivity) mContext).quickLauncher_ll.removeAllViews();
        boolean hasPermission = false;
        // Shortcuts are queried only on Android 7.1 or later and only when LauncherApps grants
        // shortcut host permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            hasPermission = ((LauncherApps) service).hasShortcutHostPermission();
        }

        final int widthUnit = ((MainActivity) mContext).getWindow().getWindowManager().getDefaultDisplay().getWidth() / 2 / (quickLauncher.size() + 1);
        int shortcutwidth = widthUnit > (dpi * WIDTH / DPI_UNIT) ? (dpi * HEIGHT / DPI_UNIT) : widthUnit;
        for (Iterator<String> iterator = quickLauncher.iterator(); iterator.hasNext(); ) {
            String pn = iterator.next();
            final ApplicationInfo info = getApplicationFromPackagename(pn);
            if (info == null) {
                iterator.remove();
                continue;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && hasPermission) {
                LauncherApps launcherApps = (LauncherApps) service;
                LauncherApps.ShortcutQuery queryflags = new LauncherApps.ShortcutQuery();
                queryflags.setPackage(info.packageName);
                queryflags.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED | LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC);
                info.shortcuts = launcherApps.getShortcuts(queryflags, android.os.Process.myUserHandle());
            }

            final ImageView ib = new ImageView(mContext);
            ib.setMaxWidth(shortcutwidth);
            Drawable myIcon = mDrawableManager.getOriginIcon(info);
            myIcon.setBounds(0, 0, shortcutwidth, shortcutwidth);
            ib.setImageDrawable(myIcon);
            ((MainActivity) mContext).quickLauncher_ll.addView(ib);
            // Weight 1 is set after the view is added, so the icons share the bar's width equally.
            ib.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) ib.getLayoutParams();
                    llp.weight = 1;
                    ib.setLayoutParams(llp);
                }
            });
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityWithTracking("QuickLauncher", info.getIntent());
                }
            });
            ib.setOnLongClickListener(((MainActivity) mContext).getMyQuickLauncherLongClickListener(info));
        }
    }

    /**
     * The event action starts as the whole intent string, is replaced by action::data when there
     * is an action, and by the target package when there is a component; for an uninstall intent
     * it becomes "android.intent.action.DELETE::package:com.a".
     */
    public void startActivityWithTracking(String eventCategoryPart, Intent intent) {
        String eventAction = intent.toString();
        if (intent.getAction() != null) {
            eventAction = intent.getAction() + "::" + intent.getDataString();
        }
        if (intent.getComponent() != null) {
            eventAction = intent.getComponent().getPackageName();
        }
        try {
            mContext.startActivity(intent);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("StartVia" + eventCategoryPart)
                    .setAction(eventAction)
                    .build());
        } catch (ActivityNotFoundException e) {
            // A missing activity shows a toast and sends a failure event instead of throwing.
            Toast.makeText(mContext, "Activity not found for " + intent.toString(), Toast.LENGTH_SHORT).show();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("StartFailedVia" + eventCategoryPart)
                    .setAction(eventAction)
                    .build());
        }
    }

    /**
     * Inflates the shortcut layout as a TextView, loads the badged icon at density 100 and bounds
     * it to 96 by 96 px. A click hides the given container, if any, and starts the shortcut.
     */
    @TargetApi(VERSION_CODES.N_MR1)
    public View getShortcutView(final ShortcutInfo shortcut, final LinearLayout ll) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LauncherApps launcherApp = (LauncherApps) service;
        View itemView = inflater.inflate(R.layout.shortcut, null);
        TextView shortcutText = (TextView) itemView;
        shortcutText.setText(shortcut.getShortLabel());
        Drawable icon = launcherApp.getShortcutBadgedIconDrawable(shortcut, 100);
        icon.setBounds(0, 0, WIDTH, HEIGHT);
        shortcutText.setCompoundDrawables(icon, null, null, null);
        shortcutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ll != null) {
                    ll.setVisibility(View.GONE);
                }
                launcherApp.startShortcut(shortcut, view.getClipBounds(), null);
            }
        });
        return itemView;
    }


    /**
     * The removal step runs only when the copy succeeded.
     */
    public void archiveApp(ApplicationInfo info) {
        if (archiveAPK(info)) {
            removeApp(info);
        }
    }

    /**
     * An archived entry's copy in the files directory is deleted and the list reloaded; for an
     * installed app the system uninstall screen is started with tracking.
     */
    public void removeApp(ApplicationInfo info) {
        if (info.archivedPath != null) {
            File apkFile = new File(mContext.getFilesDir() + "/" + info.packageName + ".apk");
            apkFile.delete();
            loadApp();
            return;
        }
        Uri packageUri = Uri.parse("package:" + info.packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        startActivityWithTracking("removeIcon", uninstallIntent);
    }

    /**
     * Copies the installed APK to files/<package>.apk, the name loadApplications, removeApp and
     * clearInstalledArchive expect. It returns false when the package is unknown, the source is
     * not a readable .apk or copying fails; both channels are closed in finally.
     */
    public boolean archiveAPK(ApplicationInfo origin) {
        FileChannel src = null;
        FileChannel dst = null;
        android.content.pm.ApplicationInfo info;
        try {
            info = manager.getApplicationInfo(origin.getPackageName(), 0);
            File sourceFile = new File(info.publicSourceDir);
            if (sourceFile.exists() && sourceFile.canRead() && info.publicSourceDir.toLowerCase().endsWith(".apk")) {
                File dstfile = new File(mContext.getFilesDir() + "/" + origin.packageName + ".apk");
                src = new FileInputStream(sourceFile).getChannel();
                dst = new FileOutputStream(dstfile).getChannel();
                dst.transferFrom(src, 0, src.size());
            } else {
                return false;
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * Archived entries return their stored URI. Otherwise the APK is copied into the cache
     * directory and a FileProvider URI for the copy is returned, or null on any failure.
     */
    public Uri shareApp(ApplicationInfo origin) {
        if (origin.archivedPath != null) {
            return origin.archivedPath;
        }
        FileChannel src = null;
        FileChannel dst = null;
        android.content.pm.ApplicationInfo info;
        try {
            info = manager.getApplicationInfo(origin.getPackageName(), 0);
            File sourceFile = new File(info.publicSourceDir);
            if (sourceFile.exists() && sourceFile.canRead() && info.publicSourceDir.toLowerCase().endsWith(".apk")) {
                File dstfile = new File(mContext.getCacheDir() + "/" + origin.packageName + ".apk");
                src = new FileInputStream(sourceFile).getChannel();
                dst = new FileOutputStream(dstfile).getChannel();
                dst.transferFrom(src, 0, src.size());
                return FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", dstfile);
            } else {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Strips ".apk" to get the package name and deletes the file only when the map holds an
     * installed (non-archived) entry for it; archived entries for installed packages were already
     * replaced in loadApplications. The count is shown in a toast.
     */
    public synchronized void clearInstalledArchive() {
        String[] apkNames = mContext.getFilesDir().list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.toLowerCase().endsWith(".apk");
            }
        });
        int count = 0;
        for (String name : apkNames) {
            String packageName = name.substring(0, name.length() - 4);//Remove ".apk"
            if (mApplicationMap.get(packageName) != null && mApplicationMap.get(packageName).archivedPath == null) {
                File apkFile = new File(mContext.getFilesDir(), name);
                apkFile.delete();
                count++;
            }
        }
        Toast.makeText(mContext, count + " archived apks deleted", Toast.LENGTH_SHORT).show();
    }

    private class ApplicationsIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The scheme-specific part of "package:com.a" is "com.a".
            final Uri data = intent.getData();
            final String packageName = data != null ? data.getSchemeSpecificPart() : null;

            if (packageName != null) {
                synchronized (MyApplicationManager.this) {
                    // Clears cached icons for each map key starting with the package name, then
                    // reloads the list whether or not a name was found.
                    for (final String appName : mApplicationMap.keySet()) {
                        if (appName.startsWith(packageName)) {
                            final ApplicationInfo info = mApplicationMap.get(appName);
                            mDrawableManager.clearApplicationIcon(info.getFullname());
                        }
                    }
                }
            }
            loadApp();
        }
    }

    class ApplicationAdapterWithSection extends ApplicationsAdapter implements
            SectionIndexer {

        public ApplicationAdapterWithSection(MyApplicationManager newappmanager,
                                             ArrayList<AppMenuItem> objects, int newmode) {
            super(mContext, objects, newmode, mDrawableManager);

        }

        @Override
        public Object[] getSections() {
            // Sections are the letters in abc, replaced after each load.
            return abc;
        }

        @Override
        public int getPositionForSection(int section) {
            // A section past the end maps to position 0.
            if (section < abcindex.length) {
                return abcindex[section];
            } else {
                return 0;
            }
        }

        @Override
        public int getSectionForPosition(int pos) {
            // Returns the section whose range holds pos: with abcindex {0, 2, 5}, pos 3 stops at 5
            // and gives 1, and pos 7 passes every start and gives 2.
            for (int i = 0; i < abcindex.length; i++) {
                if (pos == abcindex[i]) {
                    return i;
                } else if (pos < abcindex[i]) {
                    return i - 1;
                }
            }
            return abcindex.length - 1;
        }

    }
}
