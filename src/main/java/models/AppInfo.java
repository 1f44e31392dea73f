/*
 * Holds one installed app's label, package name, version name and code, icon and apk file, all
 * filled through setters; getVersion returns the version name.
 */
package models;

import android.graphics.drawable.Drawable;

import java.io.File;

public class AppInfo {

    private String name;
    /**
     * FileUtils.filterApps compares this with the running app's package name to drop the app
     * itself from the list.
     */
    private String packageName;
    private String versionName;
    private int versionCode;
    private Drawable icon;
    /**
     * The app's apk; the tests show that a backup copies its bytes.
     */
    private File file;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public String getVersion()
    {
        return versionName;
    }

    public void setVersionName(String versionName)
    {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode)
    {
        this.versionCode = versionCode;
    }

    public Drawable getIcon()
    {
        return icon;
    }

    public void setIcon(Drawable icon)
    {
        this.icon = icon;
    }

    public File getFile()
    {
        return file;
    }

    public void setFile(File file)
    {
        this.file = file;
    }
}
