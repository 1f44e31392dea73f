/*
 * Exercises the installed-apps tab end to end. Apps are installed into the shadow package manager
 * as small temp apk files, and the activity is started with or without the storage grant. Rows,
 * dialog options, selection bar items and the refresh button are then driven through ScreenTest.
 * Assertions read the list rows, dialog titles and messages, the snackbar, the intents started and
 * the bytes written to the backup folder. A few cases cover both tabs where the selection bar
 * behaves alike.
 */
package com.apk.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class AppsTabTest extends ScreenTest {

    /**
     * Reads a file the app wrote to the backup folder, to compare it with the bytes that were
     * installed.
     */
    private byte[] backedUp(String name) throws Exception
    {
        return Files.readAllBytes(new File(backupFolder(), name).toPath());
    }

    private void installTwo() throws Exception
    {
        // Two user apps with distinct contents, so each backup file can be told apart: Alpha 1.0
        // holds {1, 2} and Beta 2.0 holds {3}.
        install("org.example.alpha", "Alpha", "1.0", 0, new byte[]{ 1, 2 });
        install("org.example.beta", "Beta", "2.0", 0, new byte[]{ 3 });
    }

    @Test
    public void startsWithTabsAndAsksForThePermission() throws Exception
    {
        installTwo();
        // Without the grant, the tabs and button are built and the permission is asked for, but no
        // list is loaded.
        start(false);

        assertEquals("Installed apps", tabs().getTabAt(0).getText());
        assertEquals("Backups", tabs().getTabAt(1).getText());
        assertEquals("Refresh", ((TextView) activity.getFloatingView()).getText());
        assertArrayEquals(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(list(0).getAdapter());
        assertNull(list(1).getAdapter());
    }

    @Test
    public void listsUserAppsByNameWithoutSystemAppsAndItself() throws Exception
    {
        install("org.example.beta", "beta", "2.0", 0, new byte[]{ 2 });
        install("org.example.alpha", "Alpha", "1.0", 0, new byte[]{ 1 });
        // A FLAG_SYSTEM package, which must be left out; the test app's own package is also
        // absent, so only Alpha and beta remain.
        install("org.example.system", "System", "1.0", ApplicationInfo.FLAG_SYSTEM, new byte[]{ 3 });
        start(true);

        ListView list = list(0);
        assertEquals(2, list.getCount());
        // Alpha comes before beta even though it was installed second, so rows follow names and
        // not install order.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Alpha", ((TextView) row.findViewById(R.id.app_name)).getText());
        assertEquals("1.0", ((TextView) row.findViewById(R.id.app_version)).getText());
        row = list.getAdapter().getView(1, null, list);
        assertEquals("beta", ((TextView) row.findViewById(R.id.app_name)).getText());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_apps).getVisibility());
    }

    @Test
    public void refreshReloadsTheApps() throws Exception
    {
        // Started with nothing installed, so the two apps can only appear through the refresh.
        start(true);
        installTwo();

        activity.getFloatingView().performClick();
        idle();
        assertEquals("Apps refreshed", snackbar());
        assertEquals(2, list(0).getCount());
    }

    @Test
    public void unreadablePackageSaysLoadFailed() throws Exception
    {
        install("org.example.alpha", "Alpha", "1.0", 0, new byte[]{ 1 });
        // A package without applicationInfo makes the load fail.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("org.example.alpha").applicationInfo = null;
        start(true);

        assertEquals("Could not load the apps", snackbar());
    }

    @Test
    public void refreshWhileLoadingSaysLoading()
    {
        start(true);
        // The next load is held before its work starts.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });

        activity.getFloatingView().performClick();
        // The first click starts a load that never runs; the second click finds it still going.
        activity.getFloatingView().performClick();
        idle();
        assertEquals("Loading apps…", snackbar());
    }

    @Test
    public void appDialogBacksUpUninstallsAndOpensSettings() throws Exception
    {
        installTwo();
        start(true);

        // Row 1 is Beta; the options are back up, uninstall and app settings, in that order.
        tap(0, 1);
        assertEquals("App options", title());
        option(0);
        // Backups are named label_version.apk: Beta and 2.0 give Beta_2.0.apk.
        assertArrayEquals(new byte[]{ 3 }, backedUp("Beta_2.0.apk"));

        tap(0, 1);
        option(1);
        tap(0, 1);
        option(2);
        // started() lists the latest intent first, so settings (option 2) comes before the
        // uninstall.
        assertEquals(List.of(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:org.example.beta",
                Intent.ACTION_UNINSTALL_PACKAGE + " package:org.example.beta"), started());
    }

    @Test
    public void selectionBarBacksUpEveryAppAndReloadsOnOk() throws Exception
    {
        installTwo();
        start(true);
        // A long press opens the bar with row 0 checked; the tap then adds row 1.
        longPress(0, 0);
        tap(0, 1);
        menu(0, R.id.menu_backup);

        assertArrayEquals(new byte[]{ 1, 2 }, backedUp("Alpha_1.0.apk"));
        assertArrayEquals(new byte[]{ 3 }, backedUp("Beta_2.0.apk"));
        // The progress dialog reaches 2, one step per app backed up.
        assertEquals(2, ((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getProgress());
        assertEquals("Backup complete", title());
        assertEquals("Saved to " + backupFolder(), message());

        // OK reloads the list, which shows up as a new adapter instance.
        ListAdapter before = list(0).getAdapter();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(before, list(0).getAdapter());
    }

    @Test
    public void unreadableApkShowsBackupFailed() throws Exception
    {
        File apk = install("org.example.alpha", "Alpha", "1.0", 0, new byte[]{ 1 });
        start(true);
        // Deleting the apk after loading makes the copy fail on the app's own source path.
        apk.delete();

        tap(0, 0);
        option(0);
        assertEquals("Backup failed", title());
        assertTrue(message().contains(apk.getPath()));
    }

    @Test
    public void selectionBarUninstallsEveryApp() throws Exception
    {
        installTwo();
        start(true);
        longPress(0, 0);
        tap(0, 1);
        menu(0, R.id.menu_uninstall);

        // Latest first: Alpha's uninstall was started before Beta's.
        assertEquals(List.of(Intent.ACTION_UNINSTALL_PACKAGE + " package:org.example.beta",
                Intent.ACTION_UNINSTALL_PACKAGE + " package:org.example.alpha"), started());
    }

    @Test
    public void selectionBarSelectsAllAndNoneAndClosesClean() throws Exception
    {
        installTwo();
        start(true);

        longPress(0, 1);
        assertEquals("1 selected", mode(0).getTitle());
        // The refresh button is hidden while the bar is open.
        assertEquals(View.GONE, activity.getFloatingView().getVisibility());
        menu(0, R.id.menu_select_all);
        assertEquals("2 selected", mode(0).getTitle());
        // Selecting none unchecks the last row, which closes the bar.
        menu(0, R.id.menu_select_all);
        assertEquals(0, list(0).getCheckedItemCount());
        assertEquals(View.VISIBLE, activity.getFloatingView().getVisibility());
    }

    @Test
    public void selectAllSelectsAllAgainInTheNextBarOfEitherTab() throws Exception
    {
        installTwo();
        backup("a.apk");
        backup("b.apk");
        start(true);

        for( int tab = 0; tab < 2; tab ++ )
        {
            tabs().getTabAt(tab).select();
            longPress(tab, 0);
            menu(tab, R.id.menu_select_all);
            // Finishing the bar and opening a new one checks that select all selects again rather
            // than clearing, on both tabs with two rows each.
            mode(tab).finish();
            longPress(tab, 0);
            menu(tab, R.id.menu_select_all);
            assertEquals(2, list(tab).getCheckedItemCount());
        }
    }

    @Test
    public void switchingTabsClosesTheBarOfTheTabLeft() throws Exception
    {
        installTwo();
        backup("a.apk");
        start(true);

        longPress(0, 0);
        // Leaving a tab finishes its bar and unchecks its rows.
        tabs().getTabAt(1).select();
        assertEquals(0, list(0).getCheckedItemCount());
        longPress(1, 0);
        tabs().getTabAt(0).select();
        assertEquals(0, list(1).getCheckedItemCount());
        assertEquals(View.VISIBLE, activity.getFloatingView().getVisibility());
    }
}
