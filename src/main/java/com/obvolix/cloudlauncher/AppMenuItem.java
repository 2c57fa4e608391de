/*
 * Contract shared by app and store entries shown in one menu list.
 */
package com.obvolix.cloudlauncher;

import android.content.Intent;

public interface AppMenuItem {

    String getTitle();

    Intent getIntent();

    String getSortTitle();

    String getPackageName();

}
