/*
 * Answers Cordova's requestFileSystem and resolveLocalFileSystemURI calls with JSON descriptions
 * of file systems and entries. requestFileSystem checks the type (0 temporary, 1 persistent) and
 * the requested size against free space; on failure it reports the error through the callback and
 * returns early. Otherwise it builds a {name, root} object whose root comes from createFileEntry
 * on a directory chosen by type. resolveLocalFileSystemURI decodes the URL path, checks through
 * the delegate that the file exists and returns its entry, and the base class turns checked
 * exceptions into error codes.
 */
package com.solmetro.gd.cordova.plugins.storage;

import android.os.Environment;
import android.os.StatFs;

import com.solmetro.gd.cordova.plugins.GDBasePlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.file.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDLocalFileSystemHandler extends GDStoragePluginHandler
{
    private static final String GD_FILE_SYSTEM = "GDFileSystem";
    private static final String GD_FILE_SYSTEM_TMP = "GDFileSystemTmp";
    private static final String GD_DOCUMENTS_FOLDER = "/GDDocuments/";

    /**
     * Type codes sent from JavaScript; isTypeValid relies on them being the bounds of one range, 0
     * to 1.
     */
    private static final int TEMPORARY = 0;
    private static final int PERSISTENT = 1;

    private final CordovaInterface cordova;


    public GDLocalFileSystemHandler (CordovaInterface cordova)
    {
        this.cordova = cordova;
    }


    @Override
    protected boolean handle (String methodName, JSONArray arguments, CallbackContext callbackContext)
            throws UnsupportedEncodingException, MalformedURLException, FileNotFoundException
    {
        SupportMethods method;
        try { method = SupportMethods.getMethodForName(methodName); }
        catch (GDBasePlugin.InvalidMethodNamePassedException e) { return false; }

        switch (method)
        {
            case REQUEST_FILESYSTEM_METHOD:
                {
                    handleRequestFileSystemMethod(arguments, callbackContext);
                    break;
                }
            case RESOLVE_LFS_URI_METHOD:
                {
                    handleResolveLFSUriMethod(arguments, callbackContext);
                    break;
                }
            default: throw new Error("this case is impossible");
        }

        return true;
    }


    private void handleRequestFileSystemMethod (JSONArray arguments, CallbackContext callbackContext)
    {
        int type;
        long size;

        try {type = arguments.getInt(0); size = arguments.getLong(1); }
        catch (JSONException e) { throw new GDBasePlugin.InvalidArgumentPassedException(); }

        // Short-circuits, so an invalid type skips the size check and the callback receives only
        // one error.
        if (! isTypeValid(type, callbackContext) || ! isSizeValid(size, callbackContext))
        {
            return;
        }

        try
        {
            // Initialize the filesystem
            JSONObject fileSystem = new JSONObject();

            // Once the type is valid, any value other than TEMPORARY can only be PERSISTENT.
            String fsName = (type == TEMPORARY) ? GD_FILE_SYSTEM_TMP: GD_FILE_SYSTEM;

            fileSystem.put("name", fsName);

            // createFileEntry runs mkdirs, so the root directory is created on first request if it
            // is missing.
            JSONObject fileEntry = createFileEntry(createFileEntryPath(type));
            fileSystem.put("root", fileEntry);

            callbackContext.success(fileSystem);
        }
        catch (JSONException e) { throw new GDBasePlugin.InvalidArgumentPassedException(); }
    }


    private void handleResolveLFSUriMethod (JSONArray arguments, CallbackContext callbackContext)
            throws UnsupportedEncodingException, MalformedURLException, FileNotFoundException
    {
        String fileUrl;
        // The URL is parsed first and only its path is decoded, so an encoded "#" or "?" stays in
        // the path and "+" stays a plus. A bad encoding or URL reaches JavaScript as ENCODING_ERR
        // through the base class.
        try { fileUrl = arguments.getString(0); }
        catch (JSONException e) { throw new GDBasePlugin.InvalidArgumentPassedException(); }

        URL url = new URL(fileUrl);
        String path = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");

        File file = gdFileSystem.createFile(path);

        if (! file.exists()) { throw new FileNotFoundException(); }

        // The file already exists, so the mkdirs inside createFileEntry does not turn it into a
        // directory.
        try { callbackContext.success(createFileEntry(path)); }
        catch (JSONException e) { throw new GDBasePlugin.InvalidArgumentPassedException(); }
    }


    private String createFileEntryPath (int type) throws JSONException
    {
        String path;

        switch (type)
        {
            case TEMPORARY:
            {
                // Temporary storage uses the external cache directory as it is when external
                // storage is mounted; otherwise it uses the internal cache plus "/GDDocuments/".
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    path = cordova.getActivity().getExternalCacheDir().getAbsolutePath();
                }
                else
                {
                    path = cordova.getActivity().getCacheDir().getAbsolutePath() + GD_DOCUMENTS_FOLDER;
                }

                break;
            }
            case PERSISTENT:
            {
                // Persistent storage lives at the delegate's encrypted path for the documents
                // folder.
                path = gdFileSystem.getAbsoluteEncryptedPath(GD_DOCUMENTS_FOLDER);

                break;
            }
            default:
            {
                // Unreachable from requestFileSystem, because isTypeValid has already rejected
                // anything outside 0 to 1.
                throw new GDBasePlugin.InvalidArgumentPassedException();
            }
        }

        return path;
    }


    private boolean isTypeValid (int type, CallbackContext callbackContext)
    {
        boolean result = true;

        // Example: type 2 fails this check and JavaScript receives NOT_FOUND_ERR.
        if (type < TEMPORARY || type > PERSISTENT)
        {
            callbackContext.error(FileUtils.NOT_FOUND_ERR);

            result = false;
        }

        return result;
    }


    private boolean isSizeValid (long size, CallbackContext callbackContext)
    {
        boolean result = true;

        // Size 0 passes, while a negative size or one larger than the free space gives
        // QUOTA_EXCEEDED_ERR.
        if (size < 0 || size > getFreeSpace())
        {
            callbackContext.error(FileUtils.QUOTA_EXCEEDED_ERR);

            result = false;
        }

        return result;
    }


    private long getFreeSpace ()
    {
        // Free space is measured on external storage when it is mounted and on "/" otherwise,
        // whichever file-system type was asked for.
        String status = Environment.getExternalStorageState();
        String path;

        if (status.equals(Environment.MEDIA_MOUNTED))
        { path = Environment.getExternalStorageDirectory().getPath(); }
        else
        { path = "/"; }

        return freeSpaceCalculation(path);
    }


    private long freeSpaceCalculation (String path)
    {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both values are longs, so the product does not overflow int: 1000 blocks of 4096 bytes
        // give 4096000.
        return availableBlocks * blockSize;
    }


    private enum SupportMethods
    {
        REQUEST_FILESYSTEM_METHOD ("requestFileSystem"),
        RESOLVE_LFS_URI_METHOD ("resolveLocalFileSystemURI");

        private final String methodName;

        SupportMethods (String methodName)
        {
            this.methodName = methodName;
        }


        private static SupportMethods getMethodForName (String methodName)
        {
            SupportMethods methods[] = values();

            for (SupportMethods method : methods)
            {
                if (method.methodName.equals(methodName)) { return method; }
            }

            throw new GDBasePlugin.InvalidMethodNamePassedException();
        }
    }
}
