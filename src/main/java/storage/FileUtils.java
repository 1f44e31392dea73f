package storage;

import android.content.Context;
import android.os.Environment;

import com.apk.backup.R;

import models.AppInfo;
import models.BackupInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

    // The backup folder is named after the app, on shared external storage.
    public static File getBackupFolder(Context context)
    {
        return new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
    }

    // The .apk files in the backup folder, sorted by name. A missing folder has none.
    public static List<BackupInfo> getBackups(Context context)
    {
        List<BackupInfo> backups = new ArrayList<>();
        File[] files = getBackupFolder(context).listFiles((dir, name) -> name.endsWith(".apk"));

        if( files != null )
        {
            Arrays.sort(files);
            for( File file : files )
            {
                backups.add(new BackupInfo(file));
            }
        }
        return backups;
    }

    // Leaves this app itself out of the list.
    public static List<AppInfo> filterApps(List<AppInfo> apps, Context context)
    {
        List<AppInfo> filtered = new ArrayList<>();
        for( AppInfo app : apps )
        {
            if( !app.getPackageName().equals(context.getPackageName()) )
                filtered.add(app);
        }
        return filtered;
    }
}
