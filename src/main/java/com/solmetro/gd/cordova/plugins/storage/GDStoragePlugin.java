package com.solmetro.gd.cordova.plugins.storage;

import com.solmetro.gd.cordova.plugins.GDBasePlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * The storage plugin: hands every action to the chain of storage handlers, which is built once.
 * An action no handler knows ends at the chain's end as an invalid method name.
 */
public class GDStoragePlugin extends GDBasePlugin {
    private GDStoragePluginHandler handlers;

    @Override
    protected void pluginInitialize() {
        GDLocalFileSystemHandler fileSystem = new GDLocalFileSystemHandler(cordova);
        GDFileWriterHandler fileWriter = new GDFileWriterHandler(cordova);
        GDLocalStorageHandler localStorage = new GDLocalStorageHandler();
        GDLogsHandler logs = new GDLogsHandler();
        fileSystem.setNextHandler(fileWriter);
        fileWriter.setNextHandler(localStorage);
        localStorage.setNextHandler(logs);
        logs.setNextHandler(new GDSQLite3EncImportHelper());
        handlers = fileSystem;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        handlers.handlePluginMethod(action, args, callbackContext);
        return true;
    }
}
