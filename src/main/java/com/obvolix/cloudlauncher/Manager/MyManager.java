/*
 * Base for managers that share a context and the default shared preferences, and that must
 * implement loading and saving their own state.
 */
package com.obvolix.cloudlauncher.Manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

abstract class MyManager{
    final Context mContext;
    final SharedPreferences mPrefs;

    MyManager(Context context){
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }
    public abstract  void loadState();
    public abstract  void saveState();
}
