/*
 * Sets up Robolectric so background loads run synchronously. It provides fixtures that install
 * fake packages and write backup files, and helpers that reach each tab's fragment, list and
 * selection bar, the dialogs, the snackbar and the intents started. Every action helper idles the
 * main looper afterwards, so posted results land before the assertions. Fixtures meant for the
 * first load must come before start, since setup loads the tabs.
 */
package com.apk.backup;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.apk.backup.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Starts MainActivity as the app does and acts on its screen as a user would.
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    /**
     * The Robolectric application, used for permissions and for the shadow package manager.
     */
    protected Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void runTasksInPlace()
    {
        // AsyncTask work runs where it is started; its results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void forgetStorageRoots() throws Exception
    {
        // FileProvider keeps the first test's external storage folder; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so it is reached by reflection and cleared after each
        // test.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    protected void start(boolean granted)
    {
        if( granted )
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup takes the activity through create, start, resume and becoming visible, so
        // onCreate's permission check sees the grant made above.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets loads posted during setup finish, so the lists are filled before the test reads
        // them.
        idle();
    }

    protected File install(String packageName, String label, String version, int flags, byte[] apk) throws Exception
    {
        // A real file serves as the installed apk, so backups copy exactly these bytes.
        File file = File.createTempFile(packageName, ".apk");
        Files.write(file.toPath(), apk);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        // Both source paths name the same temp file.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = file.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        return file;
    }

    protected File backupFolder()
    {
        // Must match the folder that FileUtils derives from the app's name.
        return new File(Environment.getExternalStorageDirectory(), "APK Backup");
    }

    protected File backup(String name) throws Exception
    {
        File file = new File(backupFolder(), name);
        backupFolder().mkdirs();
        // Each file's content is its own name, which is enough to tell files apart.
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    protected TabLayout tabs()
    {
        return activity.findViewById(R.id.tabs);
    }

    protected void idle()
    {
        // Runs the tasks queued on the main looper, such as the results of tasks that ran in
        // place.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment fragment(int tab)
    {
        // Relies on the fragment manager listing the pager's fragments in tab order, apps first.
        return activity.getSupportFragmentManager().getFragments().get(tab);
    }

    protected ListView list(int tab)
    {
        return fragment(tab).getView().findViewById(R.id.list_view);
    }

    protected ActionMode mode(int tab) throws Exception
    {
        // Called by reflection because the helper only knows the fragment as a plain Fragment.
        return (ActionMode) fragment(tab).getClass().getMethod("getActionMode").invoke(fragment(tab));
    }

    // Taps an item of the selection bar.
    protected void menu(int tab, int id) throws Exception
    {
        mode(tab).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    // What ListView does on a long press.
    protected void longPress(int tab, int position) throws Exception
    {
        // performLongPress is not public; called with no child view and an id equal to the
        // position, it checks the row, which in multi-choice mode opens the bar.
        Method method = AbsListView.class.getDeclaredMethod("performLongPress", View.class, int.class, long.class);
        method.setAccessible(true);
        method.invoke(list(tab), null, position, (long) position);
        idle();
    }

    protected void tap(int tab, int position)
    {
        // Passing no view still runs the list's click listener, with an id equal to the position.
        list(tab).performItemClick(null, position, position);
        idle();
    }

    protected Dialog dialog()
    {
        return ShadowDialog.getLatestDialog();
    }

    protected String title()
    {
        // AppCompat's title view inside the latest alert dialog.
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    protected String message()
    {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    // Taps an option of the options dialog on screen.
    protected void option(int position)
    {
        // The options list is the first child of the dialog's custom view.
        ViewGroup custom = dialog().findViewById(androidx.appcompat.R.id.custom);
        ((ListView) custom.getChildAt(0)).performItemClick(null, position, position);
        idle();
    }

    // The action and data of each intent the app started, latest first.
    protected List<String> started()
    {
        List<String> data = new ArrayList<>();
        // Each call removes the intent it returns, so the loop drains the queue and a later call
        // sees only newer intents.
        for( Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            data.add(intent.getAction() + " " + intent.getDataString());
        return data;
    }

    protected String snackbar()
    {
        // Reads the snackbar's text view, so a snackbar must be on screen.
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }
}
