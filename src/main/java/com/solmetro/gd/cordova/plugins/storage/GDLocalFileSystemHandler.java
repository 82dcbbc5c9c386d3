/*
 * Serves two Cordova file calls for the Good Dynamics storage plugin: requesting a file system and
 * resolving a local file system URI. handle maps the incoming method name to a SupportMethods
 * constant and dispatches to the matching handler. requestFileSystem checks the type and size,
 * then answers with a JSON object holding a name and a root file entry whose path depends on the
 * type. resolveLocalFileSystemURI decodes the URI and copies the matching bundled www asset into
 * the delegate's file system, then answers with a file entry. Failures are reported to the
 * callback as numeric error codes.
 */
package com.solmetro.gd.cordova.plugins.storage;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import com.solmetro.gd.cordova.core.utils.GDFileUtils;
import com.solmetro.gd.cordova.plugins.GDBasePlugin;
import com.solmetro.gd.cordova.plugins.helpers.delegates.GDFileSystemDelegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.file.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for Good Dynamics LocalFileSystem initialization logic.
 *
 * @see GDStoragePluginHandler
 */
public class GDLocalFileSystemHandler extends GDStoragePluginHandler {

    /**
     * Name reported for type 0 file systems; every other valid type gets GD_FILE_SYSTEM.
     */
    private static final String GD_FILE_SYSTEM_TMP = "GDFileSystemTmp";
    private static final String GD_FILE_SYSTEM = "GDFileSystem";
    /**
     * The leading and trailing slashes let it be appended straight onto a cache directory path.
     */
    private static final String GD_DOCUMENTS_FOLDER = "/GDDocuments/";

    /**
     * Type codes sent by the caller; isTypeValid treats the range TEMPORARY..PERSISTENT, that is
     * 0..1, as the valid set.
     */
    private static final int PERSISTENT = 1;
    private static final int TEMPORARY = 0;

    /**
     * Error codes returned to the callback as plain ints.
     */
    private static final int FILE_NOT_FOUND_EXCEPTION = 1;
    private static final int INVALID_MODIFICATION_ERROR = 9;

    private static final int ENCODING_ERR = 5;

    /**
     * Asset folder holding the bundled web content; resolved URIs are read relative to it.
     */
    private static final String ANDROID_ASSET_WWW_PATH = "www";


    /**
     * Supplies the activity used for assets, cache directories and real path resolution.
     */
    private final CordovaInterface cordova;

    // GDFileSystem Delegate, is used for getting access to the GDFileSystem.
    private GDFileSystemDelegate gdFileSystemDelegate = new GDFileSystemDelegate();

    public GDLocalFileSystemHandler(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    /**
     * Returns false only when the name matches no SupportMethods constant, so the call counts as
     * not handled; the default branch cannot be reached because every constant has a case.
     */
    @Override
    protected boolean handle(String methodName, JSONArray inputArguments, CallbackContext callbackContext)
            throws FileNotFoundException, UnsupportedEncodingException, MalformedURLException {
        SupportMethods methodToInvoke;
        try {
            methodToInvoke = SupportMethods.getMethodForName(methodName);
        } catch (GDBasePlugin.InvalidMethodNamePassedException ime) {
            return false;
        }

        switch (methodToInvoke) {
            case REQUEST_FILESYSTEM_METHOD:
                handleRequestFileSystemMethod(inputArguments, callbackContext);
                break;
            case RESOLVE_LFS_URI_METHOD:
                handleResolveLFSUriMethod(inputArguments, callbackContext);
                break;
            default:
                throw new Error("this case is impossible");
        }
        return true;
    }

    private void handleRequestFileSystemMethod(JSONArray inputArguments, CallbackContext callbackContext) {
        // Arguments are [type, size], e.g. [1, 1048576] asks for a persistent file system of 1
        // MiB.
        int fsType = 0;
        long size = 0;

        try {
            fsType = inputArguments.getInt(0);
            size = inputArguments.getLong(1);

            // Each validator sends its own error before returning false, so this method only has
            // to return. Because of short-circuiting, a bad type reports NOT_FOUND_ERR and the
            // size is never checked.
            if (!isTypeValid(fsType, callbackContext) || !isSizeValid(size, callbackContext)) return;

            JSONObject fileSystem = new JSONObject();
            // Validation above leaves only 0 or 1, so anything other than 0 here is persistent.
            fileSystem.put("name", fsType == TEMPORARY ? GD_FILE_SYSTEM_TMP : GD_FILE_SYSTEM);

            String path = createFileEntryPath(fsType);

            JSONObject fileEntry = createFileEntry(path);
            fileSystem.put("root", fileEntry);
            callbackContext.success(fileSystem);
        } catch (JSONException e) {
            // Missing or non-numeric arguments surface as an exception rather than an error
            // callback.
            throw new GDBasePlugin.InvalidArgumentPassedException();
        }
    }

    private void handleResolveLFSUriMethod(JSONArray inputArguments, CallbackContext callbackContext)
            throws UnsupportedEncodingException, MalformedURLException, FileNotFoundException {
        AssetManager assetManager = cordova.getActivity().getAssets();
        String[] files = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        String gdFileSystemUri = null;
        String androidReadUri = null;

        try {
            // A "+" is kept as a plus, not read as a space.
            gdFileSystemUri = URLDecoder.decode(inputArguments.getString(0).replace("+", "%2B"), "UTF-8");
            // A URI with a ".." segment, such as "img/../x.png", gets ENCODING_ERR before any
            // asset or file is touched.
            if (hasParentSegment(gdFileSystemUri)) {
                callbackContext.error(ENCODING_ERR);
                return;
            }
            androidReadUri = ANDROID_ASSET_WWW_PATH + "/" + gdFileSystemUri;
            // A non-empty listing means the URI names an asset folder, which cannot be copied as a
            // single file.
            files = assetManager.list(androidReadUri);
            if (files != null && files.length > 0) {
                callbackContext.error(INVALID_MODIFICATION_ERROR);
            } else {
                // If no such asset file exists, open throws an IOException, which is reported
                // below as FILE_NOT_FOUND_EXCEPTION.
                inputStream = assetManager.open(androidReadUri);
                // The destination is the real path of the same URI in the delegate file system;
                // e.g. "css/app.css" copies www/css/app.css. Parent directories are created first
                // so that createNewFile can succeed.
                File file = gdFileSystemDelegate.createFile(GDFileUtils.getRealPath(gdFileSystemUri, cordova));
                String parent = file.getParent();
                if (parent != null) {
                    gdFileSystemDelegate.createFile(GDFileUtils.getRealPath(parent, cordova)).mkdirs();
                }
                // createNewFile returns false when the file already exists, so success is judged
                // by the exists check instead, which accepts a file that was already there.
                file.createNewFile();
                if (!file.exists()) {
                    callbackContext.error(FILE_NOT_FOUND_EXCEPTION);
                    return;
                }
                final String absolutePath = file.getAbsolutePath();
                outputStream = gdFileSystemDelegate.openFileOutput(absolutePath, Context.MODE_PRIVATE);
                copyFile(inputStream, outputStream);
                // The entry is built from the decoded URI, not from the absolute destination path.
                callbackContext.success(createFileEntry(gdFileSystemUri));
            }
        } catch (JSONException e) {
            callbackContext.error(ENCODING_ERR);
        } catch (IOException e) {
            callbackContext.error(FILE_NOT_FOUND_EXCEPTION);
        } finally {
            // Streams are closed here whether the copy succeeded or failed part way.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    callbackContext.error(e.getMessage());

                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    callbackContext.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Splits on both slash and backslash, so "a\\..\\b" is caught too; only an exact ".." segment
     * matches, so "..foo" passes.
     */
    private static boolean hasParentSegment(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) return true;
        }
        return false;
    }

    /**
     * Throws for any type other than 0 or 1, though the caller has already validated the type.
     */
    private String createFileEntryPath(int type) throws JSONException {
        String path;
        switch (type) {
            case TEMPORARY:
                // For temporary storage, the external cache is used when external storage is
                // mounted; otherwise the internal cache plus GD_DOCUMENTS_FOLDER is used.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    path = cordova.getActivity().getExternalCacheDir().getAbsolutePath();
                } else {
                    path = cordova.getActivity().getCacheDir().getAbsolutePath() + GD_DOCUMENTS_FOLDER;
                }
                break;
            case PERSISTENT:
                // The persistent root comes from the inherited gdFileSystem, under
                // GD_DOCUMENTS_FOLDER.
                path = gdFileSystem.getAbsoluteEncryptedPath(GD_DOCUMENTS_FOLDER);
                break;
            default:
                throw new GDBasePlugin.InvalidArgumentPassedException();
        }
        return path;
    }

    private boolean isTypeValid(int type, CallbackContext callbackContext) {
        if (type < TEMPORARY || type > PERSISTENT) {
            callbackContext.error(FileUtils.NOT_FOUND_ERR);
            return false;
        } else {
            return true;
        }
    }

    private boolean isSizeValid(long size, CallbackContext callbackContext) {
        // A negative size, or one larger than the free space, gives QUOTA_EXCEEDED_ERR; a size of
        // 0 always passes.
        if (size < 0 || size > getFreeSpace()) {
            callbackContext.error(FileUtils.QUOTA_EXCEEDED_ERR);
            return false;
        } else {
            return true;
        }
    }

    private long getFreeSpace() {
        // Free space is measured on external storage when it is mounted, otherwise on the root
        // filesystem "/".
        String external = Environment.getExternalStorageState();
        String homePath;
        if (external.equals(Environment.MEDIA_MOUNTED)) {
            homePath = Environment.getExternalStorageDirectory().getPath();
        } else {
            homePath = "/";
        }
        return freeSpaceCalculation(homePath);
    }

    private long freeSpaceCalculation(String path) {
        StatFs stat;
        long blockSize;
        long availableBlocks;

        stat = new StatFs(path);
        blockSize = stat.getBlockSize();
        availableBlocks = stat.getAvailableBlocks();
        // Both values are already longs, so the product is computed in long; e.g. 1000 free blocks
        // of 4096 bytes give 4,096,000 bytes.
        return availableBlocks * blockSize;
    }

    /**
     * Enum class which is used for method name specification and detection of the method names.
     */
    private enum SupportMethods {
        REQUEST_FILESYSTEM_METHOD("requestFileSystem"),
        RESOLVE_LFS_URI_METHOD("resolveLocalFileSystemURI");

        private final String methodName;

        SupportMethods(final String methodName) {
            this.methodName = methodName;
        }

        /**
         * Scans the constants for an exact, case-sensitive match; an unknown name throws, which
         * handle turns into false.
         */
        private static SupportMethods getMethodForName(String methodNameToFind) {
            for (SupportMethods value : values()) {
                if (value.methodName.equals(methodNameToFind)) return value;
            }
            throw new GDBasePlugin.InvalidMethodNamePassedException();
        }
    }

    /**
     * Copies in 1024-byte chunks while available() reports pending bytes, writes only the count
     * each read returned, then flushes.
     */
    private void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        final int BUF_SIZE = 1024;
        byte[] buf = new byte[BUF_SIZE];
        int len;
        while (inputStream.available() > 0) {
            len = inputStream.read(buf);
            if (len > 0) {
                outputStream.write(buf, 0, len);
            }
        }

        outputStream.flush();
    }
}
