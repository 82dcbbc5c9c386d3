/*
 * Carries out write and truncate on files through the GD file system, as one link in the handler
 * chain. handle resolves the name and dispatches; a JSONException from reading arguments becomes
 * an unchecked InvalidArgumentPassedException. IOException and InvalidModificationException pass
 * to the base class, which turns them into Cordova error codes. Both actions reject content URIs,
 * resolve the path with GDFileUtils.getRealPath and the Cordova interface, and then work through
 * the delegate's RandomAccessFile or output stream.
 */
package com.solmetro.gd.cordova.plugins.storage;

import android.content.Context;

import com.solmetro.gd.cordova.plugins.GDBasePlugin;
import com.solmetro.gd.file.FileOutputStream;
import com.solmetro.gd.file.RandomAccessFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.file.InvalidModificationException;
import org.json.JSONArray;
import org.json.JSONException;

public class GDFileWriterHandler extends GDStoragePluginHandler
{
    /**
     * Used only to resolve incoming paths through GDFileUtils.getRealPath.
     */
    private final CordovaInterface cordova;

    public GDFileWriterHandler (CordovaInterface cordova)
    {
        this.cordova = cordova;
    }


    @Override
    protected boolean handle (String methodName, JSONArray arguments, CallbackContext callbackContext)
            throws IOException, InvalidModificationException
    {
        SupportMethods method;

        try { method = SupportMethods.getMethodForName(methodName); }
        catch (GDBasePlugin.InvalidMethodNamePassedException e) { return false; }

        try
        {
            switch (method)
            {
                case WRITE_METHOD:
                    {
                        handleWriteMethod(arguments, callbackContext);
                        break;
                    }
                case TRUNCATE_METHOD:
                    {
                        handleTruncateMethod(arguments, callbackContext);
                        break;
                    }
                default:
                    {
                        // Unreachable, because getMethodForName returns only the two constants
                        // handled above.
                        throw new GDBasePlugin.InvalidMethodNamePassedException();
                    }
            }
        }
        catch (JSONException e) { throw new GDBasePlugin.InvalidArgumentPassedException(); }

        return true;
    }


    private void handleWriteMethod (JSONArray arguments, CallbackContext callbackContext)
            throws IOException, JSONException, InvalidModificationException
    {
        // may be storage uri

        validateFileName(arguments.getString(0));

        String filePath = GDFileUtils.getRealPath(arguments.getString(0), cordova);
        String data = arguments.getString(1);
        int offset = arguments.getInt(2);

        byte[] rawData = data.getBytes();
        // write never creates a file: a path that does not exist ends as FileNotFoundException,
        // which the base class reports as NOT_FOUND_ERR.
        File file = gdFileSystem.createFile(filePath);

        if (! file.exists())
        {
            throw new FileNotFoundException("Can't find file");
        }

        // Zero or negative uses MODE_PRIVATE, which empties the file. A positive offset first cuts
        // the file to that length and then appends, so the data goes in at the offset.
        int mode = (offset > 0) ? Context.MODE_APPEND : Context.MODE_PRIVATE;
        // Example: with offset 4, a 10-byte file and data "ab", setLength(4) keeps 4 bytes and the
        // append leaves a 6-byte file with "ab" at positions 4 and 5.
        if (offset > 0)
        {
            try (RandomAccessFile raf = gdFileSystem.getRandomAccessFile(file.getAbsolutePath(), "rw"))
            { raf.setLength(offset); }
        }
        FileOutputStream os = gdFileSystem.openFileOutput(file.getAbsolutePath(), mode);

        // Closing in finally releases the stream even when write throws.
        try { os.write(rawData, 0, rawData.length); }
        finally { os.close(); }

        // Reports bytes, not characters: in a UTF-8 default charset, "é" counts as 2.
        callbackContext.success(rawData.length);
    }

    private void handleTruncateMethod (JSONArray arguments, CallbackContext callbackContext)
            throws IOException, JSONException, InvalidModificationException
    {
        String fileName = arguments.getString(0);
        // getInt throws JSONException for a missing or non-numeric size, before the file is
        // touched.
        int size = arguments.getInt(1);
        validateFileName(fileName);

        String fullFilePath = GDFileUtils.getRealPath(fileName, cordova);

        RandomAccessFile raf = null;

        // raf stays null when opening fails, so the finally block only closes a file that was
        // actually opened.
        try { raf = gdFileSystem.getRandomAccessFile(fullFilePath, "rw"); raf.setLength(size); }
        finally { if (raf != null) { raf.close(); } }

        callbackContext.success();
    }


    private void validateFileName (String fileName) throws InvalidModificationException
    {
        // Content URIs have no path that getRealPath and the delegate can open, so both write and
        // truncate stop here with INVALID_MODIFICATION_ERR.
        if (fileName.startsWith("content://"))
        {
            throw new InvalidModificationException("Couldn't truncate file given its content URI");
        }
    }


    private enum SupportMethods
    {
        WRITE_METHOD ("write"),
        TRUNCATE_METHOD ("truncate");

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
