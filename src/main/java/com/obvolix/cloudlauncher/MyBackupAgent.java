package com.obvolix.cloudlauncher;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyBackupAgent extends BackupAgentHelper {
    // A key to uniquely identify the set of backup data
    static final String PREFS_BACKUP_KEY = "prefs";

    @Override
    public void onCreate() {
        // Backs up the default shared preferences file, named after the package.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, getPackageName()+"_preferences");
        addHelper(PREFS_BACKUP_KEY, helper);
    }
}
