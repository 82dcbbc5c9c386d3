/*
 * Keeps a string key-value store as one JSON object, cached in memory and saved as a single file
 * through the GD file system. handle turns the JavaScript method name into an enum constant and
 * dispatches on it; an unknown name returns false so the base class passes the call down the
 * chain. Set and remove load the cache through getStorageHolder, change it, rewrite the whole file
 * and then report success. getDictionary answers from the cache, and clearStorage replaces the
 * cache with an empty object without reading the file.
 */
package com.solmetro.gd.cordova.plugins.storage;

import android.content.Context;
import android.util.Log;

import com.solmetro.gd.cordova.plugins.GDBasePlugin;
import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gd.file.FileOutputStream;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDLocalStorageHandler extends GDStoragePluginHandler
{
    private static final String LOG_TAG = "GDLocalStorage";

    private static final String STORAGE_FILE_NAME = "GDLocalStorage";

    /**
     * Null until the first call that needs it; after that this object is what gets read and
     * rewritten, so the file is read at most once per handler instance.
     */
    private JSONObject storageHolder;


    @Override
    protected boolean handle (String methodName, JSONArray arguments, CallbackContext callbackContext)
            throws IOException
    {
        SupportMethods method;
        // A name that matches no constant makes this handler decline, so the next handler in the
        // chain gets the call.
        try { method = SupportMethods.getMethodForName(methodName); }
        catch (GDBasePlugin.InvalidMethodNamePassedException e) { return false; }

        switch (method)
        {
            case SET_ITEM_METHOD:
                {
                    handleSetItemMethod(arguments, callbackContext);
                    break;
                }
            case REMOVE_STORAGE_ITEM_METHOD:
                {
                    handleRemoveStorageMethod(arguments, callbackContext);
                    break;
                }
            case GET_DICTIONARY_METHOD:
                {
                    handleGetDictionaryMethod(callbackContext);
                    break;
                }
            case CLEAR_STORAGE_METHOD:
                {
                    handleClearStorageMethod(callbackContext);
                    break;
                }
            // Unreachable, because getMethodForName returns only one of the four constants handled
            // above.
            default: throw new Error("This case is impossible");
        }

        return true;
    }


    private void handleSetItemMethod (JSONArray arguments, CallbackContext callbackContext) throws IOException
    {
        try
        {
            // A missing or unreadable argument raises JSONException, which the catch below
            // rethrows as an unchecked InvalidArgumentPassedException.
            String key = arguments.getString(0);
            String value = arguments.getString(1);

            storageHolder = getStorageHolder();
            // put replaces any value already stored under the same key, so keys stay unique.
            storageHolder.put(key, value);

            writeStorageHolder(storageHolder);
            callbackContext.success();
        }
        catch (JSONException e) { throw new GDBasePlugin.InvalidArgumentPassedException(); }
    }


    private void handleRemoveStorageMethod (JSONArray arguments, CallbackContext callbackContext) throws IOException
    {
        try
        {
            String key = arguments.getString(0);

            storageHolder = getStorageHolder();
            storageHolder.remove(key);

            writeStorageHolder(storageHolder);

            callbackContext.success();
        }
        catch (JSONException e) { throw new GDBasePlugin.InvalidArgumentPassedException(); }
    }


    private void handleGetDictionaryMethod (CallbackContext callbackContext)
    {
        storageHolder = getStorageHolder();
        // Sends the cached object itself, which is an empty object when the file was missing or
        // could not be parsed.
        callbackContext.success(storageHolder);
    }


    private void handleClearStorageMethod (CallbackContext callbackContext) throws IOException
    {
        // Skips reading the file, so even a file that cannot be parsed is overwritten with "{}".
        storageHolder = new JSONObject();
        writeStorageHolder(storageHolder);

        callbackContext.success();
    }


    private JSONObject getStorageHolder ()
    {
        // Once filled, the cache is never read from the file again, so changes made to the file by
        // other code are not seen here.
        if (storageHolder == null) { storageHolder = readStorageHolder(); }

        return storageHolder;
    }


    private JSONObject readStorageHolder ()
    {
        try (FileInputStream inputStream = gdFileSystem.openFileInput(STORAGE_FILE_NAME))
        {
            // available() is taken as the whole file size and read in one call. A short read
            // throws Error, which is not caught here (the stream is still closed).
            int fileSize = inputStream.available();
            byte[] fileData = new byte[fileSize];

            if (inputStream.read(fileData) != fileSize)
            {
                throw new Error("Something wrong in GD framework");
            }

            // new String uses the platform default charset, the same one getBytes uses when the
            // file is written.
            return new JSONObject(new String(fileData));
        }
        catch (IOException e) { Log.w(LOG_TAG, "received: " + e.getMessage(), e); }
        catch (JSONException e) { Log.w(LOG_TAG, "received: " + e.getMessage(), e); }

        // An absent or unparsable file gives an empty store, so the next write replaces whatever
        // the file held.
        return new JSONObject();
    }


    /**
     * Failures are logged and thrown on, so the caller reports an error. The cached object keeps
     * the change.
     */
    private void writeStorageHolder (JSONObject storageHolder) throws IOException
    {
        // MODE_PRIVATE overwrites the file, so after each write it holds the complete serialized
        // store and nothing older.
        try (FileOutputStream outputStream = gdFileSystem.openFileOutput(STORAGE_FILE_NAME, Context.MODE_PRIVATE))
        {
            outputStream.write(storageHolder.toString().getBytes());
            outputStream.flush();
        }
        catch (IOException e) { Log.w(LOG_TAG, "received: " + e.getMessage(), e); throw e; }
    }


    private enum SupportMethods
    {
        SET_ITEM_METHOD ("setItem"),
        REMOVE_STORAGE_ITEM_METHOD ("removeStorageItem"),
        GET_DICTIONARY_METHOD ("getDictionary"),
        CLEAR_STORAGE_METHOD ("clearStorage");

        private final String methodName;

        SupportMethods (String methodName)
        {
            this.methodName = methodName;
        }


        /**
         * Linear scan with an exact, case-sensitive match; a null or unknown name matches nothing
         * and throws, which handle turns into false.
         */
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
