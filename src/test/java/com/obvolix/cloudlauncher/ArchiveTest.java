/*
 * Tests the share and archive items of the drawer's long-press menu and how archived APK files in
 * the files directory are handled. Share copies the APK into the cache and offers it through the
 * FileProvider. Archive copies the APK into the files directory, then starts the uninstall. An
 * archived APK shows as a drawer row that installs or deletes the file, and a menu action clears
 * the archives of apps that are installed again.
 */
package com.obvolix.cloudlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Share, archive and archived apps. */
public class ArchiveTest extends LauncherTestBase {

    @Test
    public void shareOffersTheApkThroughTheFileProvider() throws Exception {
        install("apple");
        MainActivity activity = start();
        longPressRow(activity, 0);
        tapMenuItem(activity, R.id.share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share intent is wrapped in a chooser, so the actual send intent is its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.obvolix.cloudlauncher.provider/shares/apple.apk"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The receiving app needs this read grant to open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The cached copy is complete: its length matches ARCHIVE.
        assertEquals(ARCHIVE.length(), new File(mContext.getCacheDir(), "apple.apk").length());
    }

    @Test
    public void archiveCopiesTheApkThenUninstalls() throws Exception {
        install("apple");
        MainActivity activity = start();
        longPressRow(activity, 0);
        tapMenuItem(activity, R.id.archive);
        // Archiving asks for confirmation first; only the positive button goes on to copy and
        // uninstall.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle lets the copy and the uninstall request complete before the file is checked.
        settle();

        // The archive is written to the files directory, named after the package with .apk added.
        assertEquals(ARCHIVE.length(), new File(mContext.getFilesDir(), "apple.apk").length());
        assertUninstallStarted(activity, "apple");
    }

    @Test
    public void archivedAppIsListedInstalledAndDeleted() throws Exception {
        File archived = new File(mContext.getFilesDir(), "com.example.archived.apk");
        Files.copy(ARCHIVE.toPath(), archived.toPath());
        // A partly copied APK is passed over.
        Files.write(new File(mContext.getFilesDir(), "broken.apk").toPath(), new byte[]{'P', 'K'});
        install("apple");
        MainActivity activity = start();
        // Row 1 is the archived app, with (archived) on its title. broken.apk adds no row, as the
        // final list shows.
        String title = drawerRows(activity).get(1);
        assertTrue(title.endsWith("(archived)"));

        ListView lv = activity.findViewById(R.id.apps_lv);
        // Tapping an archived row opens its APK for install, through the provider's archives path
        // with the package-archive MIME type.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("content://com.obvolix.cloudlauncher.provider/archives/com.example.archived.apk"),
                view.getData());
        assertEquals("application/vnd.android.package-archive", view.getType());

        longPressRow(activity, 1);
        Menu menu = ((android.view.ActionMode) ReflectionHelpers.getField(activity, "mActionMode")).getMenu();
        // Items that need an installed app are hidden for an archive.
        for (int id : new int[]{R.id.archive, R.id.info, R.id.fav, R.id.quick}) {
            assertFalse(menu.findItem(id).isVisible());
        }
        // Share still works, since it only needs the APK file.
        assertTrue(menu.findItem(R.id.share).isVisible());
        // del on an archived row deletes the file instead of starting an uninstall.
        tapMenuItem(activity, R.id.del);
        settle();
        assertFalse(archived.exists());
        assertEquals(Arrays.asList("apple"), drawerRows(activity));
    }

    @Test
    public void installedAppWinsAndItsArchiveIsCleared() throws Exception {
        Files.copy(ARCHIVE.toPath(), new File(mContext.getFilesDir(), "com.example.archived.apk").toPath());
        install("com.example.archived");
        MainActivity activity = start();
        // With both the archive and the installed package present, only one row shows, with no
        // archived mark.
        assertEquals(Arrays.asList("com.example.archived"), drawerRows(activity));

        // An archive whose app is not installed stays.
        File other = new File(mContext.getFilesDir(), "other.apk");
        // This file is added after start, so only the clear action below looks at it.
        Files.copy(ARCHIVE.toPath(), other.toPath());

        // Deletes only those archives whose package is installed, which here is one.
        shadowOf(activity).clickMenuItem(R.id.action_clear_installed_archive);
        // The toast reports how many files were deleted.
        assertEquals("1 archived apks deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(mContext.getFilesDir(), "com.example.archived.apk").exists());
        assertTrue(other.exists());
    }
}
