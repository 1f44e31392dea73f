/*
 * Exercises the backups tab. Files are written straight into the backup folder, before or after
 * start. The list, the empty view, the options dialog, the selection bar and the refresh button
 * are checked against those files and against the intents started. Shared files are handed out as
 * FileProvider content URIs, which uri builds.
 */
package com.apk.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class BackupsTabTest extends ScreenTest {

    /**
     * The apk MIME type that the install intent must carry.
     */
    private static final String APK = "application/vnd.android.package-archive";

    /**
     * A backup row's text, which is the BackupInfo's file name.
     */
    private String row(int position)
    {
        return list(1).getItemAtPosition(position).toString();
    }

    @Test
    public void listsOnlyApkFilesByName() throws Exception
    {
        backup("b.apk");
        backup("a.apk");
        // notes.txt is skipped, and b.apk, though written first, still comes second: only .apk
        // files are listed, sorted by name.
        backup("notes.txt");
        start(true);

        assertEquals(2, list(1).getCount());
        assertEquals("a.apk", row(0));
        assertEquals("b.apk", row(1));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void showsTheEmptyViewWithoutBackupFolder() throws Exception
    {
        // Nothing is written, so the backup folder does not exist and the empty view shows.
        start(true);

        assertEquals(0, list(1).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void refreshReloadsOrAsksForThePermission() throws Exception
    {
        start(true);
        // The backups tab is selected so the refresh button reaches it; a.apk appears only after
        // the click.
        tabs().getTabAt(1).select();
        backup("a.apk");

        activity.getFloatingView().performClick();
        assertEquals("a.apk", row(0));

        // After a rotation the button reaches the tab's new fragment.
        activity = controller.recreate().get();
        backup("b.apk");
        activity.getFloatingView().performClick();
        assertEquals("b.apk", row(1));

        // With the grant withdrawn, refresh asks for the permission again.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.getFloatingView().performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void backupDialogInstallsSharesAndDeletes() throws Exception
    {
        File a = backup("a.apk");
        backup("b.apk");
        start(true);

        tap(1, 0);
        assertEquals("Backup options", title());
        // The options in order are install, share and delete.
        option(0);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        assertEquals(uri("a.apk"), install.getDataString());
        // The read grant lets the receiving app open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        tap(1, 0);
        option(1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse(uri("a.apk")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        tap(1, 0);
        option(2);
        assertFalse(a.exists());
        assertEquals(1, list(1).getCount());
    }

    private String uri(String name)
    {
        // Provider authority, then the backups path, then the backup folder name with its space
        // encoded.
        return "content://app.apk.backup.provider/backups/APK%20Backup/" + name;
    }

    @Test
    public void selectionBarInstallsAndDeletesEveryBackup() throws Exception
    {
        File a = backup("a.apk");
        File b = backup("b.apk");
        start(true);
        longPress(1, 0);
        tap(1, 1);
        assertEquals("2 selected", mode(1).getTitle());

        menu(1, R.id.menu_install);
        // Latest first, so a.apk's install was started before b.apk's.
        assertEquals(List.of(Intent.ACTION_VIEW + " " + uri("b.apk"), Intent.ACTION_VIEW + " " + uri("a.apk")), started());

        menu(1, R.id.menu_delete);
        assertFalse(a.exists());
        assertFalse(b.exists());
        // Deleting every backup leaves the empty view showing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void closingTheBarDropsItsSelection() throws Exception
    {
        File a = backup("a.apk");
        File b = backup("b.apk");
        start(true);
        longPress(1, 0);
        // Finishing the bar drops row 0, so the later delete removes only b.apk.
        mode(1).finish();
        assertEquals(View.VISIBLE, activity.getFloatingView().getVisibility());

        longPress(1, 1);
        menu(1, R.id.menu_delete);
        assertTrue(a.exists());
        assertFalse(b.exists());
    }
}
