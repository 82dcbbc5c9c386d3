/*
 * Handles the database import call in the storage handler chain. The source and destination names
 * are read from the arguments and passed to GDSQLiteImporterHelper; the reply is either a
 * file-entry-shaped object or an error string. The helper is created once in the constructor and
 * reused for every call.
 */
package com.solmetro.gd.cordova.plugins.storage;

import com.solmetro.gd.cordova.plugins.helpers.GDSQLiteImporterHelper;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves only "sqlite3enc_import", matched exactly and case-sensitively. Other names fall through
 * the chain.
 */
public class GDSQLite3EncImportHelper extends GDStoragePluginHandler
{
    /**
     * Keys of the object sent back after a successful import.
     */
    public static final String FILE_ENTRY_NAME = "name";
    public static final String FILE_ENTRY_FULL_PATH = "fullPath";
    public static final String FILE_ENTRY_IS_DIRECTORY = "isDirectory";
    public static final String FILE_ENTRY_IS_FILE = "isFile";

    private GDSQLiteImporterHelper gdSQLiteImporterHelper;

    public GDSQLite3EncImportHelper()
    {
        gdSQLiteImporterHelper = new GDSQLiteImporterHelper();
    }

    @Override
    protected boolean handle (String methodName, JSONArray arguments, CallbackContext callbackContext)
    {
        if (methodName.equals("sqlite3enc_import"))
        {
            handleSQLite3EncImport(arguments, callbackContext);
            return true;
        }
        return false;
    }

    private void handleSQLite3EncImport (JSONArray arguments, CallbackContext callbackContext)
    {
        try
        {
            // Fewer than two arguments throws JSONException, which is reported as "Malformed
            // params".
            String srcFileName = arguments.getString(0);
            String destFileName = arguments.getString(1);

            boolean isImported = gdSQLiteImporterHelper.importDatabase(srcFileName, destFileName);


            // The success reply uses the same keys as createFileEntry, so JavaScript can treat it
            // as a file entry.
            if(isImported)
            {
                JSONObject responseObject = new JSONObject();

                URI uri = new URI(destFileName);
                String split[] = uri.getPath().split("/");
                String name = split[split.length-1];


                responseObject.put(FILE_ENTRY_NAME, name);
                responseObject.put(FILE_ENTRY_FULL_PATH, destFileName);
                responseObject.put(FILE_ENTRY_IS_DIRECTORY, false);
                responseObject.put(FILE_ENTRY_IS_FILE, true);

                callbackContext.success(responseObject);
            }
            else
            {
                // A false result from the helper is reported as this single generic message,
                // whatever the cause.
                callbackContext.error("Can't import database");
            }
        }
        catch (JSONException e)
        {
            // Errors here are plain strings, not FileUtils codes. JSON and URI errors never reach
            // the base class mapping.
            callbackContext.error("Malformed params");
        }
        catch (URISyntaxException e)
        {
            callbackContext.error("Malformed params");
        }
    }
}
