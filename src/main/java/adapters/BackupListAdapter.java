/*
 * Lists backups in item_backup rows; ArrayAdapter's own getView fills each row with the item's
 * toString text.
 */
package adapters;

import android.content.Context;

import com.apk.backup.R;

import models.BackupInfo;

import java.util.List;

public class BackupListAdapter extends SelectableAdapter<BackupInfo> {

    public BackupListAdapter(Context context, List<BackupInfo> backups)
    {
        super(context, R.layout.item_backup, backups);
    }
}
