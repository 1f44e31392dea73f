/*
 * Checks and requests the external storage write permission on behalf of one activity.
 */
package utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionHelper {

    /**
     * Returned with the user's answer to the activity's permission result callback.
     */
    private static final int REQUEST_STORAGE = 1;
    private Activity activity;

    public PermissionHelper(Activity activity)
    {
        this.activity = activity;
    }

    public boolean hasPermission()
    {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission()
    {
        // Asynchronous: hasPermission called right after still reports the old state until the
        // user answers.
        ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE);
    }
}
