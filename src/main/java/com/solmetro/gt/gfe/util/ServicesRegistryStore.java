package com.solmetro.gt.gfe.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * The class responsible for preserving the Services Registry Entry in local
 * storage and also for restoring it back from local storage. Failures during
 * read and write operations are reported as <code>IOException</code>.
 * <p>
 * The registry file is placed in a directory inside the application files
 * directory. When writing a registry, the following algorithm is used:
 * 1) If both registry file and backup file exist, delete the registry file and
 * create a new one.
 * 2) If registry exists and backup does not exist, rename registry to backup.
 * 3) Write the new registry file.
 * 4) Delete previous backup file.
 * <p>
 * Note: The latest change to the registry is always in the registry file and the
 * backup file is used in case of failure.
 * <p>
 * When reading a registry, the following algorithm is used:
 * 1) If the backup file exists, delete the registry file
 * and rename the backup file to registry file.
 * 2) If the registry file does not exist, return null.
 * 3) Read the registry.
 */

public final class ServicesRegistryStore {

    /**
     * Deletes file.
     *
     * @param file the file to be deleted
     * @return true if deletion succeeded, false otherwise
     */
    private static boolean deleteFile(File file) {
        // try several times with pauses in between
        int triesLeft = WRITE_READ_DELETE_NTIMES;
        // Up to 5 attempts with 200 ms between them, so at most 800 ms of sleeping. A file that
        // does not exist also counts as a failed delete.
        try {
            while (!file.delete()) {
                if (--triesLeft <= 0) {
                    return false;
                }
                Thread.sleep(DELETE_RETRY_PAUSE);
            }
            return true;
        } catch (InterruptedException ie) {
            // Restores the interrupt flag for the caller, which sees only false.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Writes the new registry to local storage.
     *
     * @param context Context from which to retrieve file directories
     * @param regEntry The ServicesRegistryEntry of the application containing
     * the Services and their versions information.
     * @throws IOException
     */
    static void writeRegistry(Context context, ServicesRegistryEntry regEntry)
        throws IOException {

        // The class lock orders reads and writes within this process only. Other apps read the
        // file through readRegistryForPackage without this lock, which is why that method retries.
        synchronized (ServicesRegistryStore.class) {
            // Order matters. Opening moves the old registry to the backup, and the backup is
            // deleted only after the new file is synced. A crash mid-write therefore leaves the
            // backup for readRegistry to restore.
            ensureRegistryDir(context);
            FileOutputStream fos = openRegistryForWrite(context);
            try {
                ServicesRegistryOutputStream oos = new ServicesRegistryOutputStream(fos);
                oos.writeObject(regEntry);
                oos.flush();
            } catch (IOException ex) {
                // Only the stream is closed; a backup stays for readRegistry to restore.
                fos.close();
                throw ex;
            }
            closeRegistry(context, fos);
        }
    }

    /**
     * Reads the last registry from local storage.
     * <p>
     * @param context Context from which to retrieve file directories
     * @return the ServicesRegistryEntry of this application, null if the
     * registry file does not exist
     * @throws IOException
     */

    static ServicesRegistryEntry readRegistry(Context context)
        throws IOException {

        synchronized (ServicesRegistryStore.class) {
            try {
                // May first replace the registry file with the backup. Null means no registry
                // exists.
                FileInputStream fis = openRegistryForRead(context);
                if (fis == null) {
                    return null;
                }
                ServicesRegistryInputStream ois = null;
                try {
                    ois = new ServicesRegistryInputStream(fis);
                    return (ServicesRegistryEntry) ois.readObject();
                } finally {
                    // Close errors are ignored so they cannot replace the result or the original
                    // exception.
                    try {
                        if (ois != null) {
                            ois.close();
                        }
                    } catch (IOException ex) {
                    }
                    try {
                        fis.close();
                    } catch (IOException ex) {
                    }
                }
            } catch (ClassNotFoundException e) {
                // Both failure kinds reach the caller as IOException with the cause attached.
                IOException ioe =
                        new IOException(
                            "Deserialization failure for Services Registry file.");
                ioe.initCause(e);
                throw ioe;
            } catch (IOException ex) {
                IOException ioe =
                        new IOException(
                            "Read failure for Services Registry file.");
                ioe.initCause(ex);
                throw ioe;
            }
        }
    }

    /**
     * Retrieves the services registered by specific app.
     *
     * @param context Context from which to retrieve file directories
     * @param appId package name of the application
     * @return the ServicesRegistryEntry for that package, null if not found
     * @throws IOException
     */
    static ServicesRegistryEntry readRegistryForPackage(Context context,
            String appId) throws IOException {

        if (appId == null) {
            return null;
        }
        Context appContext;
        // Reading another app's files needs its package context. A missing package or a
        // SecurityException yields null rather than an exception.
        try {
            // Get the detailed ServicesRegistryEntry information
            // for specified packageName
            appContext = context.createPackageContext(appId, 0);
        } catch (SecurityException se) {
            return null;
        } catch (PackageManager.NameNotFoundException ne) {
            // The name is NOT in the package list
            return null;
        }

        File sourceFile = getRegistryFile(appContext);
        File bakFile = getBackupFile(appContext);
        File fileToRead = null;   // file to read
        int nTries = READ_WRITE_NTIMES;

        // check to see if we may have race condition
        while (nTries-- > 0) {
            if (sourceFile.exists() || bakFile.exists()) {
                if (!bakFile.exists()) {
                    // backup file did not exist. Read original file
                    fileToRead = sourceFile;
                } else {
                    // The backup itself is never read from here. If only the backup remains after
                    // 5 waits (2.5 s), the result is null.
                    if (!sourceFile.exists()) {
                        try {
                            Thread.sleep(WRITE_READ_DELETE_PAUSE);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            throw new IOException(
                                "Read failure for services registry " +
                                "- operation interrupted");
                        }
                    } else {
                        // source file exists => read it
                        fileToRead = sourceFile;
                        break;
                    }
                }
            } else {
                // file does not exist => return null without retry
                return null;
            }
        }

        if (fileToRead == null) { // withdraw
            return null;
        }

        // I/O errors, such as those from a partly written file, are retried up to 5 times with no
        // pause. A class outside the allow-list fails at once.
        nTries = READ_WRITE_NTIMES;
        while (nTries-- > 0) {
            // A missing file uses up an attempt without reading.
            if (fileToRead.exists()) {
                FileInputStream fis = null;
                ServicesRegistryInputStream ois = null;
                try {
                    fis = new FileInputStream(fileToRead);
                    ois = new ServicesRegistryInputStream(fis);
                    return (ServicesRegistryEntry) ois.readObject();
                } catch (ClassNotFoundException e) {
                    IOException ioe =
                            new IOException("Deserialization failure for "
                                            + "Services Registry file.");
                    ioe.initCause(e);
                    throw ioe;
                } catch (IOException ex) {
                    // race condition, retry
                } finally {
                    if (ois != null) {
                        try {
                            ois.close();
                        } catch (IOException ex) {
                        }
                    } else if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            }
        }

        // Callers treat null as "no registry".
        return null;

    }

    /**
     * Opens registry for reading.
     *
     * @param context Context from which to retrieve file directories
     * @throws IOException on failure to read registry file
     */
    private static FileInputStream openRegistryForRead(Context context)
        throws IOException {
        File file = getRegistryFile(context);
        File fileBak = getBackupFile(context);

        // A surviving backup means the last write did not complete, since closeRegistry deletes
        // it. The registry file, if any, may then be partial and is replaced by the backup.
        if (fileBak.exists()) {
            if (file.exists() && !deleteFile(file)) {
                throw new IOException("Failed to delete services registry file");
            }
            fileBak.renameTo(file);
        }
        if (!file.exists())
            return null;
        else
            return new FileInputStream(file);
    }

    /**
     * A private method to open the registry for writting.
     *
     * @param context Context from which to retrieve file directories
     * @throws IOException on failure to write or to create the registry
     */
    private static FileOutputStream openRegistryForWrite(Context context)
        throws IOException {
        File file = getRegistryFile(context);

        if (file.exists()) {
            File fileBak = getBackupFile(context);
            // Both files present: the backup is the last complete version, so the current registry
            // is dropped and the backup kept. Only the registry present: it becomes the backup.
            // Neither present: a new file is simply created.
            if (fileBak.exists()) {
                if (!deleteFile(file)) {
                    throw new IOException(
                        "Failed to delete services registry file");
                }
            } else {
                file.renameTo(fileBak);
            }

            setFilePermissions(fileBak);
        }
        // Creates the registry file, or truncates it if it still exists.
        return new FileOutputStream(file);

    }

    /**
     * A private method for closing of registry after writing.
     *
     * @param context Context from which to retrieve file directories
     * @param stream registered services stream
     * @throws IOException on failure to stream processing
     */
    private static void closeRegistry(Context context, FileOutputStream stream)
        throws IOException {
        if (stream == null) {
            return;
        }
        stream.flush(); // flush all buffers
        // fsync puts the new data on disk before the backup is deleted below. Without it, a crash
        // could lose both versions.
        stream.getFD().sync();
        stream.close();
        // Permissions are set after close, so other apps can read the finished file.
        setFilePermissions(getRegistryFile(context));
        File ref = getBackupFile(context);

        // delete the old file
        ref.delete();
    }

    /**
     * Ensures that directory to store a registry exists and initializes the
     * appropriate permissions.
     *
     * @param context Context from which to retrieve file directories
     * @throws IOException on failure to create services directory
     */
    private static File ensureRegistryDir(Context context) throws IOException {
        // Make or ensure permissions on the directory
        File dir = getRegistryDir(context);

        if (dir.exists()) {
            // Permissions are reapplied on every write, even for an existing directory.
            setFilePermissions(dir);
        } else {
            // mkdir creates only the last level. Android's getFilesDir() creates the parent, so
            // one level suffices.
            if (!dir.mkdir()) {
                throw new IOException("Failed to create services directory " + dir);
            }
            setFilePermissions(dir);
        }
        return dir;
    }

    /**
     * Sets file permissions for a device based on Android OS version running
     * on that device.
     *
     * @param file the file for which to setup permission
     * @throws IOException on failure to set permission
     */
    private static void setFilePermissions(File file)
        throws IOException {
    	final boolean isDir = file.isDirectory();
        // ownerOnly is false in both calls, so directories become traversable and files readable
        // by every user. This lets other apps read the registry through createPackageContext. The
        // methods are looked up by reflection, so a missing method becomes an IOException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                // use the File permission setters available from API level 9
                Method setMthd;
                if (isDir) {
                    setMthd = File.class.getMethod("setExecutable", boolean.class, boolean.class);
                    setMthd.invoke(file, Boolean.TRUE, Boolean.FALSE);
                } else {
                    setMthd = File.class.getMethod("setReadable", boolean.class, boolean.class);
                    setMthd.invoke(file, Boolean.TRUE, Boolean.FALSE);
                }
            } catch (Throwable  e) {
                IOException exc = new IOException(
                    "Failed to set file permissions.");
                exc.initCause(e);
                throw exc;
            }
        } else {
        	try {
        	 	Class<?> clazz = Class.forName("android.os.FileUtils");
        	 	Method setMthd = clazz.getMethod("setPermissions", String.class, int.class, int.class, int.class);
        	 	// Octal modes. 0711 lets only the owner list the directory while others may
        	 	// traverse it. 0644 lets the owner write and everyone read.
        	 	int mode = isDir ? 0711 : 0644;
		        Object returnVal = setMthd.invoke(null, file.getAbsolutePath(), mode,-1,-1);
		        // A non-zero return from setPermissions is treated as failure.
		        if ((Integer) returnVal != 0) {
		        	throw new IOException();
		        }
        	} catch (Exception e) {
        		throw new IOException("Failed to set file permissions. Exception: "+e.toString());
        	}
        }
    }

    /**
     * Returns registry directory file reference.
     *
     * @param context Context from which to retrieve file directories
     * @return services registry directory file
     */
    private static File getRegistryDir(Context context) {
        return new File(context.getFilesDir(), DIR_NAME);
    }

    /**
     * Returns registry file reference.
     *
     * @param context Context from which to retrieve file directories
     * @return the file reference to the registry
     */
    private static File getRegistryFile(Context context) {
        return new File(getRegistryDir(context), SERVICES_REGISTRY_FILE_NAME);
    }

    /**
     * Returns file reference to backup file.
     *
     * @param context Context from which to retrieve file directories
     * @return the file reference to the backup file
     */
    private static File getBackupFile(Context context) {
        return new File(getRegistryDir(context), SERVICES_REGISTRY_BACKUP_NAME);
    }

    /**
     * A directory where the service registry file is placed.
     */
    private static final String DIR_NAME = ".Dcontainer";

    /**
     * A name for the file where the services registry data is written.
     */
    private static final String SERVICES_REGISTRY_FILE_NAME =
            "ServicesRegistry";

    /**
     * A name for the backup file of the services registry.
     */
    private static final String SERVICES_REGISTRY_BACKUP_NAME =
            "ServicesRegistry.bak";

    /**
     * How many times to try deleting before failing.
     */
    private static final int WRITE_READ_DELETE_NTIMES = 5;

    /**
     * The number of times before failing.
     */
    private static final int READ_WRITE_NTIMES = 5;

    /**
     * Pause in milliseconds between reading retries.
     */
    private static final int WRITE_READ_DELETE_PAUSE = 500;

    /**
     * Pause in milliseconds between deletion retries.
     */
    private static final int DELETE_RETRY_PAUSE = 200;
}
