/*
 * Describes a launcher entry by package name and activity class name, with display and sort
 * titles. getIntent picks an install intent for an archived APK when archivedPath is set, a launch
 * intent when package and activity name are both set, and null otherwise. Equality compares title,
 * activity name and package name, and the hash uses only title and name, so equal entries always
 * hash alike.
 */
package com.obvolix.cloudlauncher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.ShortcutInfo;
import android.net.Uri;

import java.util.List;

public class ApplicationInfo implements AppMenuItem {
    private static final boolean DEBUGMEMORY = false;

    public CharSequence title;
    public String sorttitle;
    public PackageItemInfo info;

    public List<ShortcutInfo> shortcuts = null;
    public String packageName;
    public String name;
    public Uri archivedPath = null;
    boolean filtered;

    @Override
    public Intent getIntent() {
        // The archived path wins even when package and activity name are set; the read-permission
        // flag lets the installer open the content URI.
        if (archivedPath != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType
                    (archivedPath, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return intent;
        } else if (packageName != null && name != null) {
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            mainIntent.setComponent(new ComponentName(packageName, name));
            // RESET_TASK_IF_NEEDED brings an existing task of the app back to its root, as a
            // home-screen launch does.
            mainIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            );
            return mainIntent;
        } else {

            return null;
        }
    }

    @Override
    public String getSortTitle() {
        if (sorttitle == null || sorttitle.length() == 0) {
            return " ";
        }
        return sorttitle.toUpperCase();
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getTitle() {
        // Requires title to be set before the call.
        return title.toString();
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ApplicationInfo)) return false;
        ApplicationInfo other = (ApplicationInfo) obj;
        // Requires title, name and packageName to be set on this entry.
        if (!this.title.equals(other.title)) return false;
        if (!this.name.equals(other.name)) return false;
        if (!this.packageName.equals(other.packageName)) return false;
        return true;

    }

    @Override
    public int hashCode() {
        // The hash is title hash times 31 plus name hash, with a null part counting as 0.
        return ((title != null ? title.hashCode() : 0) * 31) + (name != null ? name.hashCode() : 0);
    }

    /**
     * For example "com.example/com.example.Main".
     */
    public String getFullname() {
        return packageName + "/" + name;
    }
}
