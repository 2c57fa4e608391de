/*
 * Keeps the launcher-wide flags (desktop lock, first run, widget float disabled) and the chosen
 * icon pack name in the default shared preferences, along with a cached JSON list of ad apps and
 * the time it was last checked. The constructor loads the values right away. Every setter or
 * toggle changes one field and then calls saveState, which rewrites all four values together and
 * tells the backup service that data changed. The ad data skips saveState: it is written directly
 * and does not notify backup.
 */
package com.obvolix.cloudlauncher.Manager;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.obvolix.cloudlauncher.R;

import org.json.JSONArray;

public class LauncherStateManager extends MyManager{
    private boolean mDesktopLocked = false;
    private boolean mFirstTime = true;
    private boolean mDisableWidgetFloat = false;
    public static final String LAST_TIME_ADS_CHECKED = "LastTimeAdsChecked";
    public static final String ADS_APP_LIST = "ADSAPPLIST";
    private String mIconPack;

    public LauncherStateManager(Context context) {
        super(context);
        loadState();
    }

    @Override
    public void saveState() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("desktop_locked", mDesktopLocked);
        editor.putBoolean("first", mFirstTime);
        editor.putBoolean("disable_widget_float", mDisableWidgetFloat);
        // Removing the key for a null pack makes loadState's default of null come back on the next
        // load.
        if(mIconPack == null) editor.remove("iconpack");
        else editor.putString("iconpack", mIconPack);
        editor.apply();

        // dataChanged asks Android's backup service to schedule a backup of the app's data, so
        // every state change can reach the backup.
        BackupManager bm = new BackupManager(mContext);
        bm.dataChanged();
    }

    @Override
    public void loadState() {
        mDesktopLocked = mPrefs.getBoolean("desktop_locked", false);
        mDisableWidgetFloat = mPrefs.getBoolean("disable_widget_float", false);
        mFirstTime = mPrefs.getBoolean("first", true);
        mIconPack = mPrefs.getString("iconpack", null);
    }

    public boolean isDesktopLocked() {
        return mDesktopLocked;
    }

    public boolean getDisableWidgetFloat() {
        return mDisableWidgetFloat;
    }

    public void toggleDisableWidgetFloat() {
        mDisableWidgetFloat = !mDisableWidgetFloat;
        Toast.makeText(mContext, mContext.getString(R.string.widget_float)+" "+mContext.getString(mDisableWidgetFloat?R.string.disabled:R.string.enabled), Toast.LENGTH_SHORT).show();
        saveState();
    }

    public boolean ismFirstTime() {
        return mFirstTime;
    }


    public String getIconPack() {
        return mIconPack;
    }

    public void setmFirstTime(boolean mFirstTime) {
        this.mFirstTime = mFirstTime;
        saveState();
    }

    public void toggleDesktopLocked() {
        mDesktopLocked = !mDesktopLocked;
        Toast.makeText(mContext, mContext.getString(R.string.desktop)+" "+mContext.getString(mDesktopLocked?R.string.locked:R.string.unlocked), Toast.LENGTH_SHORT).show();
        saveState();
    }

    public void setIconPack(String s) {
        mIconPack = s;
        saveState();
    }

    public void saveAds(JSONArray aps) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // A null array leaves the previously saved list in place, but the timestamp below is still
        // updated.
        if(aps != null)
        editor.putString(ADS_APP_LIST, aps.toString());
        editor.putLong(LAST_TIME_ADS_CHECKED, System.currentTimeMillis());
        editor.apply();
    }
    public String loadAds() {
        // The "[]" default gives callers a valid empty JSON array when nothing has been saved yet.
        return mPrefs.getString(ADS_APP_LIST, "[]");
    }
    public long lastTimeAdsCheck() {
        // Returns 0, the epoch, when no check has ever been saved.
        return mPrefs.getLong(LAST_TIME_ADS_CHECKED, 0);
    }
}
