/*
 * Handles two logging calls in the handler chain: exporting the log file and uploading logs, each
 * passed straight to the GD file-system delegate. handle looks the name up in the enum and returns
 * false for unknown names, so the base class forwards the call. Each action reports success with
 * no value as soon as the delegate call returns.
 */
package com.solmetro.gd.cordova.plugins.storage;

import com.solmetro.gd.cordova.plugins.GDBasePlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class GDLogsHandler extends GDStoragePluginHandler
{
    @Override
    protected boolean handle (String methodName, JSONArray arguments, CallbackContext callbackContext)
    {
        SupportMethods method;

        try { method = SupportMethods.getMethodForName(methodName); }
        catch (GDBasePlugin.InvalidMethodNamePassedException e) { return false; }

        switch (method)
        {
            case EXPORT_LOG_FILE_METHOD:
                {
                    handleExportLogFileMethod(callbackContext);
                    break;
                }

            case UPLOAD_LOGS_METHOD:
                {
                    handleUploadLogsMethod(callbackContext);
                    break;
                }
            // Unreachable, because getMethodForName returns only the two constants handled above.
            default: throw new Error("this case is impossible");
        }

        return true;
    }


    private void handleExportLogFileMethod (CallbackContext callbackContext)
    {
        gdFileSystem.exportLogFileToFilesFolder();
        callbackContext.success();
    }


    private void handleUploadLogsMethod (CallbackContext callbackContext)
    {
        gdFileSystem.uploadLogs();
        callbackContext.success();
    }

    private enum SupportMethods
    {
        /**
         * JavaScript calls this action by this exact string, so it is kept as it stands even
         * though the delegate method has a different name.
         */
        EXPORT_LOG_FILE_METHOD ("exportLogFileToDocumentsFolder"),
        UPLOAD_LOGS_METHOD ("uploadLogs");

        private final String methodName;

        SupportMethods (String methodName)
        {
            this.methodName = methodName;
        }


        /**
         * An exact, case-sensitive match is needed; a null or unmatched name throws, and handle
         * turns that into false.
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
