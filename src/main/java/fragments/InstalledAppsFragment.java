/*
 * Lists installed apps whose system flag is not set and lets the user back up, uninstall or open
 * the settings page for them. This works for one app through a tap dialog, or for several through
 * a multi-choice action mode. loadApps starts LoadAppsTask, which queries PackageManager on a
 * background thread and passes control back through publishProgress. Its onProgressUpdate then
 * sorts and filters the apps, builds a new adapter and turns on multi-choice mode. BackupTask
 * copies each chosen app's APK into the folder from FileUtils.getBackupFolder, advances a progress
 * dialog and, once the user confirms success, reloads the list. The loading flag, shared by
 * loadApps and LoadAppsTask, stops a second scan from starting while one is running.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.apk.backup.activity.MainActivity;
import com.google.android.material.snackbar.Snackbar;

import com.apk.backup.R;

import adapters.AppListAdapter;

import storage.FileUtils;

import models.AppInfo;

import utils.ActivityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstalledAppsFragment extends Fragment {

    private View rootView;
    private ListView listView;
    /**
     * Set in onCreateView from the application context and then read on LoadAppsTask's background
     * thread, so onCreateView must have run before any load.
     */
    private PackageManager packageManager;
    private ProgressBar progressBar;
    /**
     * A new instance is created after each successful scan, and it stays null until the first one
     * finishes.
     */
    public AppListAdapter adapter;
    /**
     * True from LoadAppsTask.onPreExecute until its onProgressUpdate. Both run on the main thread,
     * as does loadApps, which reads it.
     */
    private boolean loading = false;
    private boolean allChecked = false;
    private ActionMode actionMode = null;


    // Handling onClick from dialog options

    private void showItemDialog(final int position)
    {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(getActivity());
        // The app is captured when the dialog opens. The click indices 0, 1 and 2 must follow the
        // order of optionItems: backup, uninstall, settings.
        final AppInfo app = adapter.getItem(position);

        builder.setTitle(getString(R.string.text_app_options));
        ListView options = new ListView(getActivity());
        options.setPadding(25, 25, 25, 25);
        String[] optionItems = {getString(R.string.text_option_backup),getString(R.string.text_option_uninstall), getString(R.string.text_option_app_settings)};
        options.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, optionItems));
        builder.setView(options);
        final AlertDialog dialog = builder.create();
        options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A single app is wrapped in a list so it can go through the same backup and
                // uninstall paths as a multi-selection.
                dialog.dismiss();
                List<AppInfo> selectedApps = new ArrayList<>();
                selectedApps.add(app);

                if( position == 0 )
                {
                    // Backupping the item
                    new BackupTask(selectedApps).execute();
                }
                else if( position == 1 )
                {
                    // Uninstall the App
                    uninstallApps(selectedApps);
                }
                else if( position == 2 )
                {
                    // Show app settings
                    openAppSettings(app.getPackageName());
                }
            }
        });

        dialog.show();
    }

    // onItemClick Method to call dialog on single item click

    private void onItemClick(AdapterView adapterView, View v, int i, long l) {
        showItemDialog(i);
    }

    // Enable Multichoice Mode Listener

    private void enableMultiChoice()
    {
        // Called only after a new adapter is set, so the action mode always works on the current
        // list.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(multiChoiceListener);
    }

    private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.menu_selection, menu);
            actionMode = mode;
            mode.setTitle(listView.getCheckedItemCount() + " conversation selected");

            MainActivity activity = (MainActivity) getActivity();
            activity.getFloatingView().setVisibility(View.GONE);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            int menuItemId = item.getItemId();

            if( menuItemId == R.id.menu_select_all )
            {
                toggleSelectAll();
                return true;
            }
            else if( menuItemId == R.id.menu_backup )
            {
                new BackupTask( adapter.getSelectedItems() ).execute();
                return true;
            }
            else if( menuItemId == R.id.menu_uninstall )
            {
                uninstallApps( adapter.getSelectedItems() );
                return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            allChecked = false;
            // Clears the adapter's selection when the mode ends, whether it ended by a back press
            // or by an action.
            adapter.clearSelection();
            MainActivity activity = (MainActivity) getActivity();
            activity.getFloatingView().setVisibility(View.VISIBLE);

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Uses the ListView's checked count for the title and mirrors the row into the
            // adapter, whose selection the backup and uninstall actions read.
            mode.setTitle(listView.getCheckedItemCount() + " selected");

            adapter.setItemSelected(position, checked);
        }
    };

    // Method to open the selected apps in settings app

    private void openAppSettings(String packageName)
    {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The details settings screen expects a package: URI naming the app, for example package:
        // followed by the package name.
        Uri uri = Uri.parse("package:" + packageName);
        settingsIntent.setData(uri);

        ActivityUtils.onLeavingApp();
        startActivity(settingsIntent);
    }

    // Method to handle select all and unselect all item actions

    private void toggleSelectAll()
    {
        // As with backups, the flag flips on each press. Every setItemChecked call also fires
        // onItemCheckedStateChanged, so the adapter is updated row by row before selectAll or
        // clearSelection sets it as a whole.
        allChecked = !allChecked;
        for( int i = 0; i < adapter.getCount(); i ++ )
        {
            listView.setItemChecked(i, allChecked);
        }

        if( allChecked )
        {
            adapter.selectAll();
        }
        else
        {
            adapter.clearSelection();
        }
    }

    // Method to uninstall applications

    private void uninstallApps(List<AppInfo> apps)
    {
        // Starts one system uninstall request per app, immediately one after another. The list is
        // not reloaded here; onResume reloads it when the user returns, provided the permission is
        // held.
        for( final AppInfo info : apps )
        {
            Uri packageUri = Uri.parse("package:" + info.getPackageName());
            Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);

            ActivityUtils.onLeavingApp();
            startActivity(uninstallIntent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_installed_apps, container, false);
        listView = rootView.findViewById(R.id.list_view);
        progressBar = rootView.findViewById(R.id.progress_apps);

        // Open onClick Event for Item with options

        listView.setOnItemClickListener(
                (parent, view, position, id) ->
                        onItemClick(parent,view, position, id));

        // Assumes the fragment is attached while its view is created, since getActivity is
        // dereferenced without a check.
        packageManager = getActivity().getApplicationContext().getPackageManager();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if( getActivity() != null )
        {
            MainActivity activity = (MainActivity) getActivity();

            // Loads without a result message, so returning to the fragment refreshes quietly.
            if( activity.permissionHelper.hasPermission() )
            {
                loadApps(false);
            }
        }
    }

    public ActionMode getActionMode()
    {
        return actionMode;
    }

    public void loadApps(boolean showResultMessage)
    {
        // While a scan is running, a second call only shows a notice. For example, loadApps(true)
        // pressed twice quickly starts one task and shows the loading snackbar once.
        if( loading )
        {
            Snackbar.make(rootView, getString(R.string.text_loading_apps),  Snackbar.LENGTH_SHORT).show();
            return;
        }

        // A new task object is needed for each load, because an AsyncTask instance can be executed
        // only once.
        new LoadAppsTask(showResultMessage).execute();
    }

    private class LoadAppsTask extends AsyncTask<String, String, String> {

        /**
         * When true, a refreshed snackbar is shown after the scan, even if the scan failed.
         */
        private boolean showResultMessage = false;
        /**
         * Written on the background thread and read in onProgressUpdate. Only the values success
         * and failed are compared.
         */
        private String status = "";
        private List<AppInfo> apps = new ArrayList<>();

        public LoadAppsTask(boolean showResult)
        {
            this.showResultMessage = showResult;
        }

        // Collects the installed non-system apps
        @Override
        protected String doInBackground(String... params) {

            try
            {
                // Flags of 0 request basic package info, which includes the applicationInfo read
                // below.
                List<PackageInfo> packs = packageManager.getInstalledPackages(0);

                for(int i=0;i < packs.size();i++)
                {
                    PackageInfo packInfo = packs.get(i);

                    // Keeps only packages whose FLAG_SYSTEM bit is clear, so apps that ship as
                    // part of the system image are left out.
                    if (( packInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) == 0)
                    {

                        AppInfo app = new AppInfo();
                        app.setName(packInfo.applicationInfo.loadLabel(packageManager).toString());
                        app.setPackageName(packInfo.packageName);
                        app.setVersionName(packInfo.versionName);
                        app.setVersionCode(packInfo.versionCode);
                        app.setIcon(packInfo.applicationInfo.loadIcon(packageManager));
                        // publicSourceDir is the path of the installed APK, and BackupTask later
                        // copies from this file.
                        app.setFile(new File(packInfo.applicationInfo.publicSourceDir));
                        apps.add(app);
                    }
                }

                status = "success";
            }
            catch (Exception ex)
            {
                // Any exception during the scan discards the whole result, because the failure
                // path never reads apps.
                status = "failed";
            }

            // Called with no values just to run onProgressUpdate on the main thread. onPostExecute
            // is not overridden, so all UI work for a scan happens there.
            publishProgress();

            return null;
        }

        // Hides the progress bar
        // Shows result message
        // Sorts apps by name
        @Override
        protected void onProgressUpdate(String... values) {
            try
            {
                // Cleared before the activity check, so a scan that finishes after the fragment
                // detaches does not block later loads.
                loading = false;
                if (getActivity() != null)
                {
                    progressBar.setVisibility(View.GONE);

                    if (status.equals("success"))
                    {
                        // Sort apps by name
                        Collections.sort(apps, (a1, b1) -> a1.getName().toLowerCase().compareTo(b1.getName().toLowerCase()));

                        // Filtering runs after sorting, and the adapter is built from whatever
                        // list filterApps returns.
                        apps = FileUtils.filterApps(apps, getActivity());

                        adapter = new AppListAdapter(getActivity(), apps);
                        listView.setAdapter(adapter);
                        enableMultiChoice();
                    }
                    else
                    {
                        Snackbar.make(rootView, getString(R.string.text_load_apps_failed), Snackbar.LENGTH_SHORT).show();
                    }

                    // Checked separately from status, so a requested refreshed message also
                    // appears after a failure message.
                    if (showResultMessage)
                        Snackbar.make(rootView, getString(R.string.text_apps_refreshed), Snackbar.LENGTH_SHORT).show();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            loading = true;
            apps.clear();

            // The progress bar is null if the task starts before onCreateView has run.
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }
    }


    /**
     * Copies each app's APK file and reports the count of copies done to a horizontal progress
     * dialog, then shows a success or error dialog.
     */
    private class BackupTask extends AsyncTask<Void, Integer, BackupResult>
    {

        private List<AppInfo> apps;
        private ProgressDialog progressDialog;

        public BackupTask(List<AppInfo> apps)
        {
            this.apps = apps;
        }

//        Dialog initialization
//        Starting the progressbar


        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.text_backup_in_progress));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum equals the number of apps, so the progress values 1 to n published after
            // each copy fill the bar.
            progressDialog.setMax(apps.size());
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

//        Copies each selected APK into the backup folder

        @Override
        protected BackupResult doInBackground(Void... params)
        {
            BackupResult result = new BackupResult();
            File folder = null;

            for(int i=0;apps.size()>i;i++)
            {
                String filename;
                // The name is built from the app name and getVersion. For example, an app named
                // Notes whose getVersion returns 2.1 gives Notes_2.1.apk, and a second backup of
                // the same version reuses that name.
                filename = apps.get(i).getName()+"_"+apps.get(i).getVersion()+".apk";
                folder = FileUtils.getBackupFolder(getActivity());
                // The result of mkdirs is not checked. If the folder still does not exist, the
                // copy below fails with an IOException that is recorded in the result.
                if(!folder.exists())
                    folder.mkdirs();
                File apkFile = new File(folder.getPath()+"/"+filename);
                try
                {
                    // createNewFile returns false when the file already exists. FileOutputStream
                    // then truncates it, so an older backup with the same name is overwritten.
                    apkFile.createNewFile();
                    // try-with-resources closes both streams, even when a write fails partway
                    // through.
                    try (InputStream in = new FileInputStream(apps.get(i).getFile());
                         OutputStream out = new FileOutputStream(apkFile))
                    {
                        // Transfer bytes from in to out
                        byte[] buf = new byte[1024];
                        int len;
                        // read returns -1 at end of file, which ends the copy loop. It copies 1024
                        // bytes at a time.
                        while ((len = in.read(buf)) > 0)
                        {
                            out.write(buf, 0, len);
                        }
                    }
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    // A failure does not stop the loop, and each error overwrites the last one, so
                    // only the message from the last failing copy is kept.
                    result.error = e.getMessage();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    result.error = e.getMessage();
                }

                // Publishes the number of copies done. With 3 apps the bar receives 1, 2 and 3
                // against a max of 3.
                publishProgress(i + 1);
            }

            // Holds the folder from the last iteration, and stays null when the list of apps is
            // empty.
            result.file = folder;
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // Receives the value published after each copy, for example 2 after the second of
            // three apps.
            progressDialog.setProgress(values[0]);
        }

        /**
         * Runs when OK is pressed after a successful backup. It clears the selection, reloads the
         * list, closes the dialog and, if still attached, calls ActivityUtils.onActionCompleted
         * with the value 555.
         */
        private void onBackupConfirmed(DialogInterface dialog, int id)
        {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
            loadApps(false);
            dialog.dismiss();

            if (getActivity() != null)
            {
                ActivityUtils.onActionCompleted((AppCompatActivity) getActivity(), 555);
            }
        }

        @Override
        protected void onPostExecute(BackupResult result)
        {
            // If the fragment has detached, no dialogs are touched or shown.
            if( getActivity() == null )
                return;

            // The progress dialog is dismissed only while the activity is not finishing.
            if( !getActivity().isFinishing() )
            {
                if( progressDialog != null )
                {
                    progressDialog.dismiss();
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            // An empty error means no copy threw an exception. The success message appends the
            // backup folder's path to the saved-to text.
            if( result.error.isEmpty() )
            {
                builder.setTitle(getString(R.string.text_backup_success));
                builder.setMessage(getString(R.string.text_backup_saved_to)+FileUtils.getBackupFolder(getActivity()));
                builder.setPositiveButton(getString(R.string.text_ok), this::onBackupConfirmed);
            }
            else
            {
                builder.setTitle(R.string.text_backup_error);
                builder.setMessage(result.error);
                // A null listener lets the OK button just close the dialog, without the reload
                // that the success path performs.
                builder.setPositiveButton(getString(R.string.text_ok), null);
            }

            builder.show();
        }
    }

    /**
     * Starts with no file and an empty error. doInBackground fills both in, and onPostExecute
     * tests error.isEmpty() to choose between the success and error dialogs.
     */
    private class BackupResult
    {
        public File file;
        public String error;

        public BackupResult()
        {
            file = null;
            error = "";
        }
    }
}
