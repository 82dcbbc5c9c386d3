// Stand-in for the runtime's file system calls on its log (the runtime is not part of this
// project). Export writes the runtime's log into the app's files folder; upload hands it to the
// stand-in for the log server, the app's "logserver" folder.
package com.solmetro.gd;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class GDFileSystem {
    public static final String LOG_FILE_NAME = "gd_runtime.log";

    private GDFileSystem() {
    }

    public static void exportLogFileToFilesFolder() {
        write(new File(context().getFilesDir(), LOG_FILE_NAME));
    }

    public static void uploadLogs() {
        write(new File(context().getDir("logserver", Context.MODE_PRIVATE), System.currentTimeMillis() + ".log"));
    }

    private static void write(File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(GDAndroid.getInstance().getLog().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Context context() {
        return GDAndroid.getInstance().getContext();
    }
}
