/*
 * Hosts the launcher's home screen: a left drawer listing every app with an alphabet index strip,
 * a right drawer grid of favourites, a quick launcher row and a widget area. The views are wired
 * to application, widget and state managers that onCreate builds before init runs. The managers
 * report changes back through the listener callbacks, which refresh adapters or rebuild views.
 * Long presses open a contextual action mode whose callback variant decides what "delete" means,
 * and mActionMode lets only one mode exist at a time. A first-run tutorial overlay steps through
 * staged animations, and Back or a repeated home intent closes or toggles the drawers.
 */
package com.obvolix.cloudlauncher;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obvolix.cloudlauncher.Manager.LauncherStateManager;
import com.obvolix.cloudlauncher.Manager.MyAppWidgetManager;
import com.obvolix.cloudlauncher.Manager.MyApplicationManager;
import com.obvolix.cloudlauncher.Manager.MyDrawableManager;
import com.obvolix.cloudlauncher.WidgetHost.CheckLongPressHelper;

import java.util.List;

public class MainActivity extends Activity implements MyApplicationManager.OnAppListChangedListener,
        MyAppWidgetManager.OnWidgetListChangedListener {
    /**
     * Left drawer list of all apps; its adapter and listeners are attached in setUpLeftDrawer, and
     * onAppListChanged refreshes it.
     */
    private ListView apps_lv;

    private GridView apps_fav_gv;

    private ScrollView widgets_sv;

    /**
     * Vertical strip of index letters beside the app list, rebuilt from the manager's abclist on
     * every app list change.
     */
    private LinearLayout alphabet_ll;
    private DrawerLayout drawer_layout;
    public LinearLayout quickLauncher_ll;
    private MyApplicationManager mAppManager;
    private FrameLayout base_frl;
    /**
     * Shorter display side in pixels, set by getDimensions during init; height holds the longer
     * side.
     */
    public int width;
    public int height;
    public LauncherStateManager mStateManager;
    public LinearLayout widgets_ll;
    public MyAppWidgetManager mWidgetManager;
    public WidgetConfigLayer widget_config_layer;
    /**
     * Set to true on both the down and up events of the Back key in dispatchKeyEvent.
     */
    private boolean mHomeDown;
    private boolean mBackDown;

    /**
     * Entry the current action mode acts on; set just before startActionMode and cleared in
     * onDestroyActionMode, so it is non-null exactly while a mode is open.
     */
    private ApplicationInfo mCurrentSelectInfo;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Non-null while a contextual action mode is showing; every long-press handler returns false
     * when it is set, so a second mode cannot start on top of the first.
     */
    private ActionMode mActionMode;
    private Tracker mTracker;

    private final ActionMode.Callback mActionModeCallback = new MyActionModeCallback();
    /**
     * Variant for the favourites grid: the "fav" item is hidden because the entry is already a
     * favourite, and delete removes it from favourites rather than removing the app.
     */
    private final ActionMode.Callback mFavActionModeCallback = new MyActionModeCallback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The base call runs first so its archived-entry visibility rules still apply before
            // the fav item is hidden.
            super.onPrepareActionMode(mode, menu);
            menu.findItem(R.id.fav).setVisible(false);
            return true;
        }

        void removeApp(ApplicationInfo info) {
            mAppManager.removeFav(info.getFullname());
        }
    };
    /**
     * Variant for the quick launcher row: the "quick" item is hidden, and delete removes the entry
     * from the quick list only.
     */
    private final ActionMode.Callback mQuickActionModeCallback = new MyActionModeCallback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            super.onPrepareActionMode(mode, menu);
            menu.findItem(R.id.quick).setVisible(false);
            return true;
        }

        void removeApp(ApplicationInfo info) {
            mAppManager.removeQuick(info.getFullname());
        }
    };

    /**
     * Looks up the platform's status bar dimension by resource name; returns 0 when the identifier
     * is not found (getIdentifier gives 0 then).
     */
    private static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * On API levels above KITKAT_WATCH this returns 0 before any lookup; only older levels read
     * the platform navigation bar dimension.
     */
    private static int getNavigationBarHeight(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            return 0;
        }
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Shows the overlay, resets the stage counter to 0 and wires the Next button, so tutorial
     * stepping begins at the first stage each time this runs.
     */
    void startTot() {
        showTot();
        final View nextBt = findViewById(R.id.next_tut_bt);
        nextBt.setEnabled(true);
        animatStage = 0;
        nextBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStage();
            }
        });

    }

    /**
     * Advances the tutorial one stage per Next press. The button is disabled first and only
     * re-enabled by moveStage when the stage's animation ends, so a press cannot skip a stage
     * mid-animation. Stages 0 to 3 reveal hints in order; once stage 3 finishes, animatStage is 4
     * and the next press falls to default, which closes the tutorial.
     */
    private void nextStage() {
        findViewById(R.id.next_tut_bt).setEnabled(false);
        final View allAppTot = findViewById(R.id.all_app_tot);
        final View favTot = findViewById(R.id.fav_tot);
        final View quickTot = findViewById(R.id.quick_tot);
        final View menu_tot = findViewById(R.id.menu_tot);
        final View longclick_tot = findViewById(R.id.longclick_tot);
        final View slideTot = findViewById(R.id.slide_tot);
        switch (animatStage) {
            case 0:
                // Stage 0 opens the app list drawer and swaps the slide hint for the all-apps
                // hint.
                drawer_layout.openDrawer(Gravity.LEFT);
                slideTot.animate().alpha(0f).setDuration(500);
                allAppTot.animate().alpha(1f).setDuration(500).setListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        moveStage();
                    }
                });

                break;
            case 1:
                // Stage 1 opens the right drawer as well and fades in the favourites hint.
                drawer_layout.openDrawer(Gravity.RIGHT);
                favTot.animate().alpha(1f).setDuration(500).setListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        moveStage();
                    }
                });
                break;
            case 2:
                quickTot.animate().alpha(1f).setDuration(500).setListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        moveStage();
                    }
                });
                break;
            case 3:
                // Listeners are cleared on these fade-outs so their completion does not call
                // moveStage a second time.
                quickTot.animate().alpha(0f).setDuration(500).setListener(null);
                favTot.animate().alpha(0f).setDuration(500).setListener(null);
                allAppTot.animate().alpha(0f).setDuration(500).setListener(null);
                // The long-click hint fades in over 2000 ms; then a real long click on the first
                // visible list row opens the action mode, the menu hint fades in, and the button
                // is relabelled before moving to the final stage.
                longclick_tot.animate().alpha(1f).setDuration(2000).setListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        apps_lv.getChildAt(0).performLongClick();
                        menu_tot.animate().alpha(1f).setDuration(2000).setListener(new AnimationEndListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                Button b = (Button) findViewById(R.id.next_tut_bt);
                                b.setText("Done");
                                moveStage();
                            }
                        });
                    }
                });
                break;
            default:
                finishTot();
                break;
        }
    }

    /**
     * Completion step shared by every stage animation: bumps the stage and lets the user press
     * Next again.
     */
    void moveStage() {
        animatStage++;
        findViewById(R.id.next_tut_bt).setEnabled(true);
    }

    /**
     * Current tutorial stage, from 0 to 4; read by nextStage and advanced only by moveStage.
     */
    int animatStage = 0;

    /**
     * Every non-button child of the overlay is made visible but fully transparent so stages can
     * fade them in; only the slide hint starts opaque. Buttons keep their own visibility.
     */
    void showTot() {
        findViewById(R.id.tot).setVisibility(View.VISIBLE);
        ViewGroup g = (ViewGroup) findViewById(R.id.tot);
        for (int i = 0; i < g.getChildCount(); i++) {
            if (!(g.getChildAt(i) instanceof Button)) {
                g.getChildAt(i).setVisibility(View.VISIBLE);
                g.getChildAt(i).setAlpha(0f);
            }
        }
        findViewById(R.id.slide_tot).setAlpha(1f);
        mInToT = true;
    }

    /**
     * Records that the first run is done so neither onCreate nor onLoadFinished shows the tutorial
     * again, then closes drawers, hides the overlay and ends any action mode the long-click stage
     * opened.
     */
    void finishTot() {
        mStateManager.setmFirstTime(false);
        drawer_layout.closeDrawers();
        findViewById(R.id.tot).setVisibility(View.GONE);
        if (mActionMode != null)
            mActionMode.finish();
        mInToT = false;
    }

    /**
     * Builds a long-click listener bound to one entry, handed out so the quick launcher row can
     * attach it to each of its views.
     */
    public View.OnLongClickListener getMyQuickLauncherLongClickListener(ApplicationInfo info) {
        return new MyQuickLauncherLongClickListener(info);
    }
    public class MyQuickLauncherLongClickListener implements View.OnLongClickListener {
        ApplicationInfo mInfo;

        MyQuickLauncherLongClickListener(ApplicationInfo info) {
            this.mInfo = info;
        }

        @Override
        public boolean onLongClick(View v) {
            // From API 25 (N_MR1) on, when the entry has shortcuts, the shortcut box is refilled
            // and the dimmed overlay shown; this happens before the lock check, so shortcuts
            // appear even on a locked desktop.
            LinearLayout box = (LinearLayout) findViewById(R.id.shortcuts);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
                if(mInfo.shortcuts!=null &&mInfo.shortcuts.size()>0) {
                    box.removeAllViews();
                    for (ShortcutInfo si : mInfo.shortcuts) {
                        View v_sc = mAppManager.getShortcutView(si, ll_background);
                        box.addView(v_sc);
                    }
                    ll_background.setVisibility(View.VISIBLE);
                }
            }

            // A locked desktop only gets a toast; the method returns true so the long press counts
            // as consumed and no action mode starts.
            if (mStateManager.isDesktopLocked()) {
                unlockToEdit();
                return true;
            }

            if (mActionMode != null) {
                return false;
            }
            // Start the CAB using the ActionMode.Callback defined above
            mCurrentSelectInfo = mInfo;
            mActionMode = startActionMode(mQuickActionModeCallback);
            mActionMode.setTitle(mInfo.title);
            return true;
        }
    }
    /**
     * Sorts the display sides so width always holds the shorter one and height the longer,
     * whatever the current rotation. For example, 1920x1080 in landscape still gives width 1080
     * and height 1920.
     */
    private void getDimensions() {
        Display display = getWindowManager().getDefaultDisplay();
        boolean portrait = display.getWidth() < display.getHeight();
        width = portrait ? display.getWidth() : display.getHeight();
        height = portrait ? display.getHeight() : display.getWidth();


    }

    /**
     * Setup sequence run once from onCreate; the managers must already exist because the last
     * steps read the saved icon pack and start loading apps and widgets.
     */
    void init() {
        setUpActionBar();
// set the window background
        getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.parseColor("#000000ff")));
        setUpDrawers();
        setUpHomeBase();
        getDimensions();
        // The icon pack is applied before loadApp so the first app load already uses the saved
        // pack.
        mAppManager.mDrawableManager.setIconPack(mStateManager.getIconPack());
        mAppManager.loadApp();
        mWidgetManager.reloadWidgets();

    }

    /**
     * Same transparent colour as the window, so an open drawer does not dim the screen behind it.
     */
    private void setUpDrawers() {
        drawer_layout.setScrimColor(Color.parseColor("#000000ff"));
        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                drawer_layout, /* DrawerLayout object */
                R.drawable.ic_drawer, /* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open, /* "open drawer" description */
                R.string.drawer_close /* "close drawer" description */
        ) {

            // Any drawer movement (idle, dragging or settling) ends an open action mode, so the
            // mode never outlives the view it was started from.
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                if (mActionMode != null)
                    mActionMode.finish();
            }

        };
        drawer_layout.setDrawerListener(mDrawerToggle);
        setUpLeftDrawer();
        setUpRightDrawer();
    }

    /**
     * True while the tutorial overlay is up; toggleLeftDrawer checks it so home intents cannot
     * move drawers under the tutorial.
     */
    private boolean mInToT = false;

    private void setUpLeftDrawer() {
        //Left

        apps_lv.setAdapter(mAppManager.getAppListAdapter());
        apps_lv.setSelection(0);
        apps_lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Any new touch on the list ends an open action mode; returning false lets the list handle
        // the touch normally.
        apps_lv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mActionMode != null && event.getAction() == MotionEvent.ACTION_DOWN)
                    mActionMode.finish();
                return false;
            }
        });

        apps_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index,
                                    long id) {
                // The row position indexes the adapter's own list, so the intent launched is the
                // one for the row shown at that position.
                ApplicationsAdapter adapter = (ApplicationsAdapter) parent.getAdapter();
                List<AppMenuItem> list = adapter.getList();
                Intent i = list.get(index).getIntent();
                mAppManager.startActivityWithTracking("AppDrawer",i);
            }
        });
        apps_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int index, long id) {
                // Only ApplicationInfo entries can be edited; for any other AppMenuItem kind the
                // press is left unhandled.
                ApplicationsAdapter adapter = (ApplicationsAdapter) parent.getAdapter();
                List<AppMenuItem> list = adapter.getList();
                AppMenuItem i = list.get(index);
                if (!(i instanceof ApplicationInfo))
                    return false;
                ApplicationInfo info = (ApplicationInfo) i;
                // Start the CAB using the ActionMode.Callback defined above
                if (mActionMode != null) {
                    return false;
                }
                mCurrentSelectInfo = info;
                mActionMode = startActionMode(mActionModeCallback);
                mActionMode.setTitle(info.title);
                return true;
            }

        });
    }

    private void setUpRightDrawer() {
        //Right
        apps_fav_gv.setAdapter(mAppManager.getFavListAdapter());

        apps_fav_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index,
                                    long id) {
                ApplicationsAdapter adapter = (ApplicationsAdapter) parent.getAdapter();
                List<AppMenuItem> list = adapter.getList();
                AppMenuItem appMenuItem = list.get(index);
                // A favourite whose app is gone has no intent; tapping it shows the title followed
                // by the removed-app message instead of launching.
                if (appMenuItem.getIntent() != null) {
                    mAppManager.startActivityWithTracking("FavList",appMenuItem.getIntent());
                } else {
                    Toast.makeText(MainActivity.this, appMenuItem.getTitle() + getResources().getString(R.string.app_removed), Toast.LENGTH_LONG).show();
                }

            }
        });
        apps_fav_gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int index, long id) {
                ApplicationsAdapter adapter = (ApplicationsAdapter) parent.getAdapter();
                List<AppMenuItem> list = adapter.getList();
                AppMenuItem i = list.get(index);
                if (!(i instanceof ApplicationInfo))
                    return false;
                ApplicationInfo info = (ApplicationInfo) i;
                // Start the CAB using the ActionMode.Callback defined above
                if (mActionMode != null) {
                    return false;
                }
                mCurrentSelectInfo = info;
                mActionMode = startActionMode(mFavActionModeCallback);
                mActionMode.setTitle(info.title);
                return true;
            }

        });
    }

    /**
     * Runs on every return to the foreground, letting the widget manager refresh its running
     * state.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        mWidgetManager.updateRunning();
    }

    private void setUpHomeBase() {

    }

    /**
     * Without an action bar nothing is styled; otherwise both bars get the transparent colour and
     * the home button is enabled so the drawer toggle can receive taps on it.
     */
    private void setUpActionBar() {
        ActionBar ab = getActionBar();
        if (ab == null)
            return;
        ab.setBackgroundDrawable(new ColorDrawable(
                Color.parseColor("#000000ff")));
        ab.setStackedBackgroundDrawable(new ColorDrawable(
                Color.parseColor("#000000ff")));

        getActionBar().setDisplayHomeAsUpEnabled(true);

        getActionBar().setHomeButtonEnabled(true);

    }

    /**
     * Public pass-through so other classes can feed activity results into the handling below.
     */
    public void onActivityResultPublic(int requestCode, int resultCode, final Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only RESULT_OK results are acted on. Request code 9 starts adding a widget from the returned
     * data, code 5 completes it, and code 1 is accepted without action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
            } else {
                switch (requestCode) {
                    case 9:
                        mWidgetManager.addAppWidget(data);
                        break;
                    case 5:
                        // The second argument is true only when the desktop is unlocked.
                        mWidgetManager.completeAddAppWidget(data, !mStateManager.isDesktopLocked());
                        break;
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The drawer toggle gets first claim on the item (the home button); everything else is
     * dispatched by menu id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        Intent i = new Intent();

        switch (item.getItemId()) {
            case R.id.action_clear_installed_archive:
                mAppManager.clearInstalledArchive();
                return true;
            case R.id.action_sys_settings:
                i.setAction(android.provider.Settings.ACTION_SETTINGS);
                startActivity(i);
                return true;
            case R.id.action_icon_pack_select:
                iconPackSelectionShowDialog();
                return true;
            case R.id.action_hide_bar:
                // Toggles between an empty title and a fixed name, so repeated selections
                // alternate the two.
                if (getTitle().length()>0)
                    setTitle("");
                else
                    setTitle("Super Fast Launcher");
                return true;
            case R.id.action_toggle_disable_widget_float:
                mStateManager.toggleDisableWidgetFloat();
                return true;
            case R.id.action_add_widget:
                mWidgetManager.addWidget();
                return true;
            case R.id.action_toggle_lock:
                mStateManager.toggleDesktopLocked();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Dialog positions map as follows: 0 means no icon pack, 1 to n select iconPacks[which - 1],
     * and n + 1 opens a store search. With three packs, which 2 selects iconPacks[1] and which 4
     * opens the store.
     */
    private void iconPackSelectionShowDialog() {
        final List<ResolveInfo> iconPacks = mAppManager.mDrawableManager.getIconPacks();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MyDrawableManager.IconPackAdapters adapter = mAppManager.mDrawableManager.getIconPacksAdapter(inflater,
                iconPacks);
        new AlertDialog.Builder(this).setTitle(R.string.action_select_icon_pack)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == iconPacks.size() + 1) {
                            Intent intent = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://search?q=icon pack adw"));
                            startActivity(intent);
                            return;
                        }
                        String packageName = null;
                        if (which != 0) {
                            packageName = iconPacks.get(which - 1).activityInfo.packageName;
                        }
                        // The choice is applied, persisted in the state manager and then the apps
                        // are reloaded so every icon is redrawn with the new pack.
                        mAppManager.mDrawableManager.setIconPack(packageName);
                        mStateManager.setIconPack(packageName);
                        mAppManager.loadApp();
                    }
                }).show();
    }

    /**
     * Builds the managers before init, because init and the drawers depend on them, and sends a
     * screen view hit first.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = ((CLApplication) getApplication()).getDefaultTracker();
        mTracker.setScreenName("MainActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Lets the system wallpaper show behind the transparent window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        setContentView(R.layout.home);
        mAppManager = new MyApplicationManager(this, this, mTracker);
        mAppManager.registerIntentReceivers();
        mWidgetManager = new MyAppWidgetManager(this, this);
        mStateManager = new LauncherStateManager(this);
        // Shortcut overlay; a tap anywhere on it hides it again.
        ll_background = (LinearLayout) findViewById(R.id.shortcut_background);
        ll_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeShortcut();
            }
        });

        quickLauncher_ll = (LinearLayout) findViewById(R.id.quickLauncher_ll);
        alphabet_ll = (LinearLayout) findViewById(R.id.alphabet_ll);
        widgets_ll = (LinearLayout) findViewById(R.id.widgets_ll);
        widgets_sv = (ScrollView) findViewById(R.id.widgets_sv);
        // The shared long-press helper observes widget scrolling so it can react when the widget
        // area scrolls.
        widgets_sv.getViewTreeObserver().addOnScrollChangedListener(CheckLongPressHelper.getInstance());
        apps_lv = (ListView) findViewById(R.id.apps_lv);
        apps_fav_gv = (GridView) findViewById(R.id.apps_fav_gv);
        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        base_frl = (FrameLayout) findViewById(R.id.base_frl);
        LinearLayout ll = (LinearLayout) findViewById(R.id.widget_config);
        widget_config_layer = new WidgetConfigLayer(this, ll);
        // Returning true swallows every touch on the tutorial overlay, so views beneath it cannot
        // be used while it shows.
        findViewById(R.id.tot).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.skip_tut_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTot();
            }
        });
        init();
        // On first run the overlay is shown now, but its Next button is only wired by startTot
        // once app loading finishes.
        if (mStateManager.ismFirstTime())
            showTot();
        mWidgetManager.getAppWidgetHost().startListening();
    }

    /**
     * Undoes onCreate's registrations, the intent receivers and widget host listening, before the
     * manager reference is dropped.
     */
    @Override
    protected void onDestroy() {
        mAppManager.unregisterIntentReceivers();
        mWidgetManager.getAppWidgetHost().stopListening();
        mWidgetManager = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    /**
     * Back is consumed on both edges. Key-down only records the press. Key-up dismisses the widget
     * config layer, ends any action mode, hides the shortcut overlay and closes drawers unless the
     * event was cancelled. Back therefore never reaches the default handling, which would finish
     * the activity.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                mBackDown = true;
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                widget_config_layer.dismiss();
                if (mActionMode != null)
                    mActionMode.finish();
                closeShortcut();
                if (!event.isCanceled())
                    drawer_layout.closeDrawers();
                mBackDown = true;
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Base contextual menu for list entries; subclasses override onPrepareActionMode and removeApp
     * to change which items show and what delete does.
     */
    class MyActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
// Inflate a menu resource providing context menu item
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.app_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Archived entries (archivedPath set) hide archive, info, fav and quick, so only the
            // remaining items such as delete and share stay available for them.
            if (mCurrentSelectInfo != null) {
                menu.findItem(R.id.archive).setVisible(
                        mCurrentSelectInfo.archivedPath == null);
                menu.findItem(R.id.info).setVisible(
                        mCurrentSelectInfo.archivedPath == null);
                menu.findItem(R.id.fav).setVisible(
                        mCurrentSelectInfo.archivedPath == null);
                menu.findItem(R.id.quick).setVisible(
                        mCurrentSelectInfo.archivedPath == null);
            }
            // The base returns false; the fav and quick variants call this and then return true.
            return false;
        }

        /**
         * Default delete hands the whole entry to the manager's removeApp.
         */
        void removeApp(ApplicationInfo info) {
            mAppManager.removeApp(info);
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            if (mCurrentSelectInfo == null)
                return false;
            // The shortcut overlay is hidden before any menu action so it does not stay over the
            // result.
            closeShortcut();
            switch (item.getItemId()) {

                case R.id.del:
                    removeApp(mCurrentSelectInfo);
                    mode.finish();
                    return true;
                // Archiving waits for confirmation, and the mode is left open here; the negative
                // button does nothing beyond closing the dialog.
                case R.id.archive:
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(R.string.alert_archive).setTitle(mCurrentSelectInfo.title).setPositiveButton(R.string.archive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAppManager.archiveApp(mCurrentSelectInfo);
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return true;
                case R.id.info:
                    // Opens the system app-details screen for the entry's package.
                    Uri packageUri = Uri.parse("package:" + mCurrentSelectInfo.packageName);
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            packageUri);
                    mAppManager.startActivityWithTracking("infoIcon", intent);
                    mode.finish();
                    return true;
                case R.id.fav:
                    mAppManager.addFav(mCurrentSelectInfo.getFullname());
                    mode.finish();
                    return true;
                case R.id.quick:
                    mAppManager.addQuick(mCurrentSelectInfo.getFullname());
                    mode.finish();
                    return true;
                case R.id.share:
                    // The manager supplies a URI for the package, sent as a stream extra with the
                    // APK MIME type; the read-permission flag lets the chosen app open that URI.
                    Uri uri = mAppManager.shareApp(mCurrentSelectInfo);
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.setDataAndType(uri, "application/vnd.android.package-archive");
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.setType("application/vnd.android.package-archive");
                    startActivity(Intent.createChooser(share, getResources().getText(R.string.share)));
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Clearing both fields here is what allows the next long press to start a new mode.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mCurrentSelectInfo = null;
            mActionMode = null;
        }
    }

    /**
     * Opens the left drawer and closes the right one, or closes both if the left is already open.
     */
    private void toggleLeftDrawer() {
        if (mInToT)
            return;
        if (!drawer_layout.isDrawerOpen(Gravity.LEFT)) {
            drawer_layout.openDrawer(Gravity.LEFT);
            drawer_layout.closeDrawer(Gravity.RIGHT);
        } else
            drawer_layout.closeDrawers();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
// Toggle the drawer unless the activity was just brought to front
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0)
            toggleLeftDrawer();
    }

    /**
     * Called by the app manager after a load. It refreshes the list, swaps the wait view for the
     * list and rebuilds the alphabet strip.
     */
    @Override
    public void onAppListChanged() {
        ((BaseAdapter) apps_lv.getAdapter()).notifyDataSetChanged();
        apps_lv.setVisibility(View.VISIBLE);
        findViewById(R.id.wait).setVisibility(View.GONE);

        View.OnTouchListener abtouchlistener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each letter view's Integer tag indexes abcindex, which yields the list position
                // to jump to; touching a letter scrolls without a click.
                apps_lv.setSelection(mAppManager.abcindex[((Integer) v.getTag()).intValue()]);
                return true;
            }
        };
        alphabet_ll.removeAllViews();
        if (mAppManager.abclist == null)
            return;
        for (int i = 0; i < mAppManager.abclist.size(); i++) {
            View localView = mAppManager.abclist.get(i);
            localView.setOnTouchListener(abtouchlistener);
            alphabet_ll.addView(localView);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) localView.getLayoutParams();
            // Weight 1 on every letter splits the strip's length evenly among them.
            params.weight = 1;
            localView.setLayoutParams(params);
        }
    }

    /**
     * Load completion is when the tutorial becomes interactive, since its steps act on the loaded
     * list.
     */
    @Override
    public void onLoadFinished() {
if(mStateManager.ismFirstTime())
        startTot();
    }

    @Override
    public void onFavListChanged() {
        ((BaseAdapter) apps_fav_gv.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onQuickListChanged() {
        mAppManager.buildQuickLauncher();
    }

    @Override
    public void onWidgetListChanged() {

    }


    /**
     * Feedback shown when an edit gesture hits a locked desktop.
     */
    public void unlockToEdit() {
        Toast.makeText(this, "Unlock to edit", Toast.LENGTH_SHORT).show();
    }

    /**
     * Dimmed overlay that holds app shortcut views; filled by the quick launcher long-click
     * listener.
     */
    private LinearLayout ll_background;

    /**
     * Hides the shortcut overlay; called from Back, overlay taps and action menu clicks.
     */
    private void closeShortcut() {
        ll_background.setVisibility(View.GONE);
    }
}
