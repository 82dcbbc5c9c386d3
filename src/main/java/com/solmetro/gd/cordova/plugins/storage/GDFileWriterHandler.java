/*
 * Handles the Cordova "write" and "truncate" file actions as one link in the storage handler
 * chain. handle maps the action string to an enum value. An unknown name returns false, so the
 * base class passes the request to the next handler. JSON errors become an invalid-argument
 * exception. Both actions reject content URIs, resolve the path through GDFileUtils, and do their
 * file work through the inherited gdFileSystem delegate before replying on the callback context.
 */
package com.solmetro.gd.cordova.plugins.storage;

import android.content.Context;
import android.util.Base64;

import com.solmetro.gd.cordova.core.utils.GDFileUtils;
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

public class GDFileWriterHandler extends GDStoragePluginHandler {

	private final CordovaInterface cordova;

	public GDFileWriterHandler(CordovaInterface cordova) {
		this.cordova = cordova;
	}
	
	@Override
	protected boolean handle(String action, JSONArray args,
			CallbackContext callbackContext) throws IOException,
			InvalidModificationException {
		SupportMethods method;
		try {
			// Only "write" and "truncate" resolve. Any other name throws.
			method = SupportMethods.getMethodForName(action);
		} catch (GDBasePlugin.InvalidMethodNamePassedException exception) {
			// Not a writer method; let the next handler in the chain try it
			return false;
		}
		try {
			switch (method) {
			case WRITE_METHOD:
				handleWriteMethod(args, callbackContext);
				break;
			case TRUNCATE_METHOD:
				handleTruncateMethod(args, callbackContext); 
				break;
			default:
				throw new GDBasePlugin.InvalidMethodNamePassedException();
			}	
		} catch (JSONException exception) {
			// A missing or mistyped argument, such as a string at the position index, makes the
			// JSONArray getters throw and ends up here.
			throw new GDBasePlugin.InvalidArgumentPassedException();
		}
		return true;
	}
	
	private void handleWriteMethod(JSONArray args, CallbackContext callbackContext) throws IOException, JSONException, InvalidModificationException {
		// Arguments are path, data, position and isBinary. The unresolved path is checked before
		// GDFileUtils turns it into a real path.
		validateFileName(args.getString(0));
		String fileName = GDFileUtils.getRealPath(args.getString(0),cordova);  		
		
		String dataString = args.getString(1);
		int position = args.getInt(2); 
		boolean isBinary = args.getBoolean(3);

		byte[] rawData = dataString.getBytes();

		// Write never creates the file. A missing file throws FileNotFoundException, which the
		// base handler reports as NOT_FOUND_ERR.
		File fp = gdFileSystem.createFile(fileName);
		if (!fp.exists()) {
			throw new FileNotFoundException("Can't find file");
		}	

		// 0 opens with mode 0, which empties the file. Any positive value, say 5, first cuts the
		// file to that length and then opens with MODE_APPEND, so the data goes in at the offset.
		int mode = Context.MODE_PRIVATE;
		// A negative position skips truncation and keeps mode 0, so it behaves like 0.
		if(position > 0) {
			try (RandomAccessFile raf = gdFileSystem.getRandomAccessFile(fp.getAbsolutePath(), "rw")) {
				raf.setLength(position);
			}
			mode = Context.MODE_APPEND;
		}
		
		FileOutputStream fos = gdFileSystem.openFileOutput(fp.getAbsolutePath(), mode);
		// Binary data arrives as Base64 text and is decoded first, and the decoded bytes are what
		// is reported. Text is written as getBytes() encodes it in the default charset.
		try {
			if (isBinary) {
				rawData = Base64.decode(rawData, Base64.DEFAULT);
				fos.write(rawData, 0, rawData.length);
			} else {
				fos.write(rawData, 0, rawData.length);
			}
		} finally {
			fos.close();
		}

		// The count is in bytes, not characters, so multi-byte text reports more than its string
		// length.
		callbackContext.success(rawData.length);
	}
	
	private void handleTruncateMethod(JSONArray args, CallbackContext callbackContext) throws IOException, JSONException, InvalidModificationException {
		// Arguments are path and new length. Here the path is validated only after both arguments
		// are read.
		String filename = args.getString(0);
		int size = args.getInt(1);
		
		validateFileName(filename);
		String fileName = GDFileUtils.getRealPath(filename,cordova); 
	    RandomAccessFile raf = null;
	    try { 
	        raf = gdFileSystem.getRandomAccessFile(fileName, "rw");
	        raf.setLength(size);
	    } finally {
	        if (raf != null) {
	            raf.close();
	        }
	    }
	    // Success carries no value, unlike write, which reports a byte count.
	    callbackContext.success();
	}
	
	private void validateFileName(String filename)
			throws InvalidModificationException {
		if (filename.startsWith("content://")) {
			throw new InvalidModificationException(
					"Couldn't truncate file given its content URI");
		}
	}
	
	private enum SupportMethods {
		WRITE_METHOD("write"),
		TRUNCATE_METHOD("truncate");

		private final String methodName;

		private SupportMethods(String methodName) {
			this.methodName = methodName;
		}

		private static SupportMethods getMethodForName(String method) {
			for (SupportMethods supportMethod : values()) {
				// The match is exact and case-sensitive, so "Write" is not recognised.
				if (supportMethod.methodName.equals(method)) {
					return supportMethod;
				}
			}
			throw new GDBasePlugin.InvalidMethodNamePassedException();
		}
	}	
}
