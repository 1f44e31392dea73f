/*
 * Shows the backup APK files returned by FileUtils.getBackups in a list and lets the user install,
 * share or delete them. A tap opens an options dialog for one file, and a long press starts a
 * multi-choice action mode that acts on several files at once. loadBackups rebuilds the adapter
 * from disk on every resume and after each delete, so the list follows the files rather than state
 * kept in memory. Selection lives in two places: the ListView's checked rows set the action mode
 * title, while install and delete act on the adapter's own selected set, so both are updated
 * together.
 */
package fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.apk.backup.activity.MainActivity;

import com.apk.backup.R;

import adapters.BackupListAdapter;

import storage.FileUtils;

import models.BackupInfo;

import utils.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class BackupsFragment extends Fragment {

    private ListView listView;
    private View rootView;
    /**
     * Replaced as a whole by each loadBackups call rather than edited in place.
     */
    private List<BackupInfo> backups = new ArrayList<>();
    private ProgressBar progressBar;
    private LinearLayout emptyView;
    /**
     * A new instance is created on every loadBackups call, and it stays null until the first load
     * that has the storage permission.
     */
    public BackupListAdapter adapter;
    /**
     * Flips on each select-all press and resets when the action mode ends. It records the last
     * toggle, not whether every row is actually checked.
     */
    private boolean allChecked = false;
    /**
     * Set when an action mode is created and returned by getActionMode. It is not reset when the
     * mode ends, so callers get the last mode created.
     */
    private ActionMode actionMode = null;

    /**
     * Files already gone are skipped. The result of delete is ignored, so a file that could not be
     * removed shows up again on the next load.
     */
    private void deleteFiles(List<BackupInfo> list)
    {
        for( BackupInfo info : list )
        {
            if( info.getFile().exists() )
                info.getFile().delete();
        }
    }

    /**
     * The item is looked up once, when the dialog opens, and captured in backupInfo. The click
     * handler's indices 0, 1 and 2 must follow the order of optionItems: install, share, delete.
     */
    private void showItemDialog(final int position)
    {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());
        final BackupInfo backupInfo = adapter.getItem(position);

        builder.setTitle(getString(R.string.text_backup_options));
        ListView options = new ListView(getActivity());
        options.setPadding(25, 25, 25, 25);
        String[] optionItems = {getString(R.string.text_option_install),getString(R.string.text_option_share), getString(R.string.text_option_delete)};
        options.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, optionItems));
        builder.setView(options);
        final AlertDialog dialog = builder.create();
        options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The dialog is closed before any action, so it is not left open over an external
                // activity or a reloaded list.
                dialog.dismiss();
                // A single item is wrapped in a list so it can use the same helpers as the bulk
                // actions.
                List<BackupInfo> selectedBackups = new ArrayList<>();
                selectedBackups.add(backupInfo);

                if( position == 0 )
                {
                    // Install the backup
                    installApks(selectedBackups);
                }
                else if( position == 1 )
                {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    // The authority string must match the FileProvider declared for the app.
                    // Otherwise getUriForFile throws instead of returning a content URI.
                    sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "app.apk.backup.provider", backupInfo.getFile()));
                    sendIntent.setType("*/*");
                    // Without this grant, the receiving app cannot open the content URI.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Both external activity starts in this fragment, share and install, call
                    // onLeavingApp just before startActivity.
                    ActivityUtils.onLeavingApp();
                    startActivity(sendIntent);
                }
                else if( position == 2 )
                {
                    // Delete the backup file
                    deleteFiles(selectedBackups);
                    // Reloading drops the deleted row and updates the empty view.
                    loadBackups();
                }
            }
        });

        dialog.show();

    }

    // Calling showItemDialog method to display the onclick event details of each item

    private void onItemClick(AdapterView adapterView, View v, int i, long l) {
        showItemDialog(i);
    }


    private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.menu_selection_backup, menu);
            String title = getString(R.string.text_menu_backups_delete_subtitle);
            // Shows how many rows are checked at the moment the mode starts.
            mode.setTitle(listView.getCheckedItemCount() + " " + title);
            actionMode = mode;

            // The cast assumes the host activity is MainActivity.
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
            else if( menuItemId == R.id.menu_install )
            {
                installApks(adapter.getSelectedItems());
                return true;
            }
            // This is a plain if rather than else if, but it behaves the same, because the earlier
            // branches return.
            if( menuItemId == R.id.menu_delete )
            {
                deleteFiles(adapter.getSelectedItems());
                loadBackups();
                return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Reset so that the first select-all press in the next action mode checks every row.
            allChecked = false;
            adapter.clearSelection();
            MainActivity activity = (MainActivity) getActivity();
            activity.getFloatingView().setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu inflated in onCreateActionMode is left unchanged.
            return false;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            String title = getString(R.string.text_menu_backups_selected_subtitle);
            mode.setTitle(listView.getCheckedItemCount() + " " + title);
            // Copies the row's check state into the adapter, whose selection is what install and
            // delete read.
            adapter.setItemSelected(position, checked);
        }
    };

    /**
     * Starts one installer activity per backup, in list order. Each start is followed by
     * ActivityUtils.onActionCompleted with the value 333.
     */
    private void installApks(List<BackupInfo> backups)
    {
        for( BackupInfo info : backups )
        {

            Uri apkUri = FileProvider.getUriForFile(getActivity(),"app.apk.backup.provider", info.getFile());
            Intent install = new Intent(Intent.ACTION_VIEW, apkUri);
            // Asks the package installer not to treat the package as coming from an unknown
            // source.
            install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            // Replaces the data set in the constructor and adds the APK MIME type the installer
            // needs in order to resolve the intent.
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // setFlags overwrites any existing flags, so the read grant has to be added after it,
            // not before.
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            ActivityUtils.onLeavingApp();
            startActivity(install);
            ActivityUtils.onActionCompleted((AppCompatActivity) getActivity(), 333);
        }
    }



    /**
     * Example: with 4 rows and allChecked false, one press checks rows 0 to 3 and calls selectAll,
     * and the next press unchecks all 4. Each setItemChecked call also fires
     * onItemCheckedStateChanged, which updates the adapter row by row.
     */
    private void toggleSelectAll()
    {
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view only wires up its widgets here; onResume fills the list.
        rootView = inflater.inflate(R.layout.fragment_backups, container, false);
        listView = rootView.findViewById(R.id.list_view);
        progressBar = rootView.findViewById(R.id.progress_backups);
        emptyView = rootView.findViewById(R.id.empty_view);

        // Open onClick Event for Item with options

        listView.setOnItemClickListener(
                (parent, view, position, id) ->
                        onItemClick(parent,view, position, id));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if( getActivity() != null )
        {
            MainActivity activity = (MainActivity) getActivity();

            // Loading only when the permission is held means loadBackups is never asked to request
            // it from onResume.
            if( activity.permissionHelper.hasPermission() )
            {
                loadBackups();
            }
        }
    }

    public ActionMode getActionMode()
    {
        return actionMode;
    }

    public void loadBackups()
    {
        // Without the permission, the fragment requests it and returns, leaving the current list
        // as it is. Without an activity, it only returns.
        if( getActivity() == null || !((MainActivity) getActivity()).permissionHelper.hasPermission() )
        {
            if( getActivity() != null )
                ((MainActivity) getActivity()).permissionHelper.requestPermission();
            return;
        }

        if( getActivity() != null )
        {
            backups = FileUtils.getBackups(getActivity());

            adapter = new BackupListAdapter(getActivity(), backups);
            // Multi-choice mode and its listener are attached again on each reload, together with
            // the new adapter.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(multiChoiceListener);
            listView.setAdapter(adapter);

            // The empty view is shown exactly when no backup files were found.
            if( backups.size() == 0 )
                emptyView.setVisibility(View.VISIBLE);
            else
                emptyView.setVisibility(View.GONE);
        }

    }
}
