// Stand-in for the app's hand-over to its ad service, which is not rebuilt here: the fragments
// call it when they send the user to another app and after a finished action, and it does nothing.
package utils;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityUtils {

    public static void onLeavingApp()
    {
    }

    public static void onActionCompleted(AppCompatActivity activity, int requestCode)
    {
    }
}
