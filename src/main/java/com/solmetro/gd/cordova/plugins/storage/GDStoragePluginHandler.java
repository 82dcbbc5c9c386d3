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

/**
 * One link in a chain of handlers. Each subclass either handles an action or passes it on, and the
 * chain ends in a handler that throws for every action.
 */
abstract public class GDStoragePluginHandler {

	private final static InvalidMethodNameHandler DEFAULT_HANDLER = new InvalidMethodNameHandler();
	/**
	 * Without setNextHandler, an unclaimed action goes straight to DEFAULT_HANDLER.
	 */
	private GDStoragePluginHandler nextHandler = DEFAULT_HANDLER;
	protected GDFileSystemDelegate gdFileSystem = new GDFileSystemDelegate();
	
	/**
	 * Sets the next plugin method handler in the chain 
	 * @param nextHandler - Specifies the next handler
	 */
	public void setNextHandler(GDStoragePluginHandler nextHandler) {
		this.nextHandler = nextHandler;
	}
	
	/**
	 * Attempts to handle the Cordova method. Passes it to the next handler in the chain 
	 * if current handle returns false
	 * @param action The action to execute.
	 * @param args JSONArry of arguments for the plugin.
	 * @param callbackContext The callback context used when calling back into 
	 * JavaScript.
	 *
	 */
	public void handlePluginMethod(String action, JSONArray args, CallbackContext callbackContext) {
		// Checked file errors map to FileUtils error codes sent to the callback. Unchecked
		// exceptions, including the unknown-method one from the end of the chain, propagate to the
		// caller. The IOException subclasses are caught first because Java rejects a subclass
		// catch after its superclass, and this order picks the code sent.
		try {
			boolean handled = handle(action, args, callbackContext);
			if (!handled) {
				nextHandler.handlePluginMethod(action, args, callbackContext);
			}
		} catch (UnsupportedEncodingException e) {
			callbackContext.error(FileUtils.ENCODING_ERR);
		} catch (MalformedURLException e) {
			callbackContext.error(FileUtils.ENCODING_ERR);
		} catch (FileNotFoundException e) {
			callbackContext.error(FileUtils.NOT_FOUND_ERR);
		} catch (FileExistsException e) {
			callbackContext.error(FileUtils.PATH_EXISTS_ERR);
		} catch (TypeMismatchException e) {
			callbackContext.error(FileUtils.TYPE_MISMATCH_ERR);
		} catch (IOException e) {
			callbackContext.error(FileUtils.INVALID_MODIFICATION_ERR);
		} catch (InvalidModificationException e) {
			callbackContext.error(FileUtils.INVALID_MODIFICATION_ERR);
		}
	}
	
	/**
	 * Attempts to Handle the Cordova method Action based on Arguments 
	 * @param action The action to execute.
	 * @param args JSONArry of arguments for the plugin.
	 * @param callbackContext The callback context used when calling back into 
	 * JavaScript.
	 * 
	 * @return True if the handler returned true (handled the request), false otherwise.
	 * 
	 * @throws IOException error reading/writing to a file 
	 * @throws TypeMismatchException argument passes does not fit the method requirements
	 * @throws FileExistsException file with same name already exists
	 * @throws InvalidModificationException internal exception
	 */
	abstract protected boolean handle(String action, JSONArray args, CallbackContext callbackContext) throws IOException, 
										TypeMismatchException, FileExistsException, InvalidModificationException;
	
	protected JSONObject createFileEntry(String filePath) throws JSONException {
		JSONObject entry = new JSONObject();
    	File fp = gdFileSystem.createFile(filePath);
    	String absPath = fp.getAbsolutePath();    	
    	// isFile and isDirectory are read after mkdirs(), so they describe the path as it stands
    	// after that call.
    	fp.mkdirs();	
    	
		// Return a JSONObject that represents the File/DirectoryEntry
		entry.put("isFile", fp.isFile());
		entry.put("isDirectory", fp.isDirectory());      
		entry.put("name", fp.getName());
		// Collapses triple slashes, so "/a///b" becomes "/a/b".
		entry.put("fullPath", absPath.replace("///", "/"));
		return entry;
	}	
	
	/**
	 * Terminal link that never returns. Any action no handler claims ends in
	 * InvalidMethodNamePassedException.
	 */
	private static class InvalidMethodNameHandler extends GDStoragePluginHandler {
		@Override
		protected boolean handle(String action, JSONArray args, CallbackContext callbackContext) {
			throw new GDBasePlugin.InvalidMethodNamePassedException();
		}		
	}
}
