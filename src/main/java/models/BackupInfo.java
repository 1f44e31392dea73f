package models;

import java.io.File;

public class BackupInfo {

    private File file;

    public BackupInfo(File file)
    {
        this.file = file;
    }

    public File getFile()
    {
        return file;
    }

    // The backup list shows each row as its file name.
    @Override
    public String toString()
    {
        return file.getName();
    }
}
