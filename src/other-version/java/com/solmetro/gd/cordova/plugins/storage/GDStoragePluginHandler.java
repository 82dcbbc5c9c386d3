/*
 * Base of a chain of responsibility for storage plugin calls. handlePluginMethod asks this
 * handler's handle first; when it returns false, the call goes to nextHandler. The default
 * nextHandler is a shared end handler that throws InvalidMethodNamePassedException. Checked
 * exceptions from any handler in the chain are turned here into Cordova FileUtils error codes sent
 * through the callback. Each handler instance has its own GDFileSystemDelegate and shares
 * createFileEntry for describing paths.
 */
package com.solmetro.gd.cordova.plugins.storage;

import com.solmetro.gd.cordova.plugins.GDBasePlugin;
import com.solmetro.gd.cordova.plugins.helpers.delegates.GDFileSystemDelegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.file.FileExistsException;
import org.apache.cordova.file.FileUtils;
import org.apache.cordova.file.InvalidModificationException;
import org.apache.cordova.file.TypeMismatchException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GDStoragePluginHandler
{
    /**
     * One instance ends every chain that is not extended; its handle always throws, so it never
     * reaches a next handler of its own.
     */
    private static final InvalidMethodNameHandler DEFAULT_HANDLER = new InvalidMethodNameHandler();
    protected GDFileSystemDelegate gdFileSystem = new GDFileSystemDelegate();
    private GDStoragePluginHandler nextHandler = DEFAULT_HANDLER;

    /**
     * Must be called while the chain is built and before calls arrive; without it, a declined call
     * ends at the shared end handler.
     */
    public void setNextHandler (GDStoragePluginHandler nextHandler)
    {
        this.nextHandler = nextHandler;
    }


    public void handlePluginMethod (String methodName, JSONArray arguments, CallbackContext callbackContext)
    {
        try
        {
            if (! handle(methodName, arguments, callbackContext) )
            {
                // Recursion walks the chain, and an exception from any later handler is caught by
                // the earliest handlePluginMethod on the stack.
                nextHandler.handlePluginMethod(methodName, arguments, callbackContext);
            }
        }
        catch (UnsupportedEncodingException e) { callbackContext.error(FileUtils.ENCODING_ERR); }
        catch (MalformedURLException e) {callbackContext.error(FileUtils.ENCODING_ERR); }
        catch (FileNotFoundException e) { callbackContext.error(FileUtils.NOT_FOUND_ERR); }
        catch (FileExistsException e) { callbackContext.error(FileUtils.PATH_EXISTS_ERR); }
        catch (TypeMismatchException e) { callbackContext.error(FileUtils.TYPE_MISMATCH_ERR); }
        catch (IOException e) { callbackContext.error(FileUtils.INVALID_MODIFICATION_ERR);}
        catch (InvalidModificationException e) { callbackContext.error(FileUtils.INVALID_MODIFICATION_ERR);}
    }


    protected abstract boolean handle (String methodName, JSONArray arguments, CallbackContext callbackContext)
            throws IOException, TypeMismatchException, FileExistsException, InvalidModificationException;


    protected JSONObject createFileEntry (String path) throws JSONException
    {
        JSONObject entry = new JSONObject();

        File file = gdFileSystem.createFile(path);

        // A path that does not exist is created as directories, so for a new "/a/b" the entry
        // reports isDirectory true and isFile false.
        file.mkdirs();

        entry.put("isFile", file.isFile());
        entry.put("isDirectory", file.isDirectory());
        entry.put("name", file.getName());
        entry.put("fullPath", "file://" + file.getAbsolutePath());

        return entry;
    }


    private static class InvalidMethodNameHandler extends GDStoragePluginHandler
    {
        @Override
        protected boolean handle (String methodName, JSONArray arguments, CallbackContext callbackContext)
        {
            throw new GDBasePlugin.InvalidMethodNamePassedException();
        }
    }
}
