package com.solmetro.gd.cordova.plugins.helpers.delegates;

import android.content.Context;

import com.solmetro.gd.GDFileSystem;
import com.solmetro.gd.file.File;
import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gd.file.FileOutputStream;
import com.solmetro.gd.file.RandomAccessFile;

import java.io.FileNotFoundException;

/**
 * Access to the secure container's file system: files, streams and the runtime's log.
 */
public class GDFileSystemDelegate {

    public File createFile(String path) {
        return new File(path);
    }

    public FileInputStream openFileInput(String path) throws FileNotFoundException {
        return new FileInputStream(createFile(path));
    }

    /** Opens for writing; mode is Context.MODE_PRIVATE (from the start) or Context.MODE_APPEND. */
    public FileOutputStream openFileOutput(String path, int mode) throws FileNotFoundException {
        return new FileOutputStream(createFile(path), (mode & Context.MODE_APPEND) != 0);
    }

    public RandomAccessFile getRandomAccessFile(String path, String mode) throws FileNotFoundException {
        return new RandomAccessFile(createFile(path), mode);
    }

    /** The path of that container file on disk. */
    public String getAbsoluteEncryptedPath(String path) {
        return createFile(path).getAbsolutePath();
    }

    public void exportLogFileToFilesFolder() {
        GDFileSystem.exportLogFileToFilesFolder();
    }

    public void uploadLogs() {
        GDFileSystem.uploadLogs();
    }
}
