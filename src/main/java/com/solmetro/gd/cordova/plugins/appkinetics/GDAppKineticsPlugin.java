/*
 * Bridges JavaScript actions to secure-container file operations and inter-app service calls. The
 * action name is mapped through SupportMethods to one handler, and each handler reports back
 * through the CallbackContext. The copy action walks the bundled assets under www/data and writes
 * every file into the secure filesystem under data. The send and call actions resolve attachment
 * paths and hand them to the shared CordovaGDServiceHelper singleton. The receive and provide
 * actions register their callback with that helper and keep it open until the helper delivers.
 */
package com.solmetro.gd.cordova.plugins.appkinetics;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppDetail;
import com.solmetro.gd.cordova.core.utils.GDFileUtils;
import com.solmetro.gd.cordova.plugins.GDBasePlugin;
import com.solmetro.gd.cordova.plugins.helpers.CordovaGDServiceHelper;
import com.solmetro.gd.cordova.plugins.helpers.delegates.GDFileSystemDelegate;
import com.solmetro.gd.icc.GDServiceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDAppKineticsPlugin extends GDBasePlugin {

	/**
	 * Asset paths are mapped onto secure paths by cutting at the first "data". For example,
	 * "www/data/img/a.png" has "data" at index 4, so it becomes "data/img/a.png".
	 */
	private static final String ASSETS_DATA_FOLDER_PATH = "www/data";
	private static final String GD_DATA_FOLDER_PATH = "data";

	private GDAndroid gdAndroid = GDAndroid.getInstance();
	private GDFileSystemDelegate gdFileSystemDelegate = new GDFileSystemDelegate();
	/**
	 * The helper is a process-wide singleton. It holds the registered callbacks and the pending
	 * received files across separate execute calls.
	 */
	private CordovaGDServiceHelper serviceHelper = CordovaGDServiceHelper
			.getInstance();

	/**
	 * Returns true for every resolved action, so failures reach JavaScript only through the
	 * callback and never through the return value.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// The lookup runs before the try block. An unknown or null action therefore throws out of
		// execute and is not turned into a callback error.
		SupportMethods method = SupportMethods.getMethodForName(action);

		try {
			switch (method) {
			case COPY_ALL_BUNDLED_FILES_TO_SECURE_FILESYSTEM_METHOD:
				handleCopyAllBundledFilesToSecureFilesystemMethod(callbackContext);
				break;
			case BRING_APP_TO_FRONT_METHOD:
				handleBringAppToFrontMethod(args, callbackContext);
				break;
			case SEND_FILE_TO_APP_METHOD:
				handleSendFileToAppMethod(args, callbackContext);
				break;
			case RETRIEVE_FILES_METHOD:
				handleRetrieveFilesMethod(callbackContext);
				break;
			case READY_TO_RECEIVE_FILE_METHOD:
				handleReadyToReceiveFileMethod(callbackContext);
				break;
			case CALL_APP_KINETICS_SERVICE_METHOD:
				handleCallAppKineticsServiceMethod(args, callbackContext);
				break;
			case READY_TO_PROVIDE_SERVICE_METHOD:
				handleReadyToProvideServiceMethod(args, callbackContext);
				break;
			default:
				throw new InvalidMethodNamePassedException();
			}
		} catch (JSONException jsonExp) {
			// Both JSON parsing errors and file errors from the handlers are passed with the
			// callback to the base class's handleException. This includes a FileNotFoundException
			// raised for a missing attachment.
			handleException(jsonExp, callbackContext);
		} catch (IOException ioExp) {
			handleException(ioExp, callbackContext);
		}
		return true;
	}

	private void handleCopyAllBundledFilesToSecureFilesystemMethod(
			CallbackContext callbackContext) throws JSONException, IOException {
		// The walk creates each folder below "data" before its files, so "data" itself comes first.
		gdFileSystemDelegate.createFile(GD_DATA_FOLDER_PATH).mkdir();
		// The count starts at 0 and only files are counted, not folders. For example, www/data
		// holding a.txt and sub/b.txt reports 2.
		int filesCopied = copyBundledFilesToSecureFilesystemRecursive(
				ASSETS_DATA_FOLDER_PATH, 0);
		callbackContext.success(filesCopied);
	}

	private int copyBundledFilesToSecureFilesystemRecursive(
			String assetCurrentPath, int count) throws JSONException,
			IOException {
		AssetManager assetsManager = cordova.getActivity().getAssets();
		String[] files = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			// The listing returns bare names, so each one is joined back onto the current asset
			// path.
			files = assetsManager.list(assetCurrentPath);
			for (String file : files) {
				String assetsFile = assetCurrentPath + File.separator + file;
				// path inside the secure container, starting at the "data" folder
				String gdDataPathFolder = assetsFile.substring(assetsFile
						.indexOf(GD_DATA_FOLDER_PATH));
				// Assets offer no directory test, so a non-empty listing is taken to mean a
				// folder. Anything else is copied as a file.
				String[] childFiles = assetsManager.list(assetsFile);
				if (childFiles != null && childFiles.length > 0) {
					gdFileSystemDelegate.createFile(gdDataPathFolder).mkdir();
					// The running count is passed down and returned, so the top call receives the
					// total across every level.
					count = copyBundledFilesToSecureFilesystemRecursive(
							assetsFile, count);
				} else {
					gdFileSystemDelegate.createFile(gdDataPathFolder)
							.createNewFile();
					out = gdFileSystemDelegate.openFileOutput(gdDataPathFolder,
							Context.MODE_PRIVATE);
					in = assetsManager.open(assetsFile);
					copyFile(in, out);
					// Each stream is closed and nulled right after its file is copied. This way
					// the finally block only closes a stream left open when an exception
					// interrupted a copy.
					in.close();
					in = null;
					out.close();
					out = null;
					count++;
				}
			}
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
		return count;
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read = 0;
		// Reads chunks of up to 1024 bytes until the stream reports zero bytes available, flushing
		// after each write.
		while (in.available() > 0) {
			read = in.read(buffer);
			if (read > 0) {
				out.write(buffer, 0, read);
				out.flush();
			}
		}
	}

	private void handleBringAppToFrontMethod(JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		String applicationId = args.getString(0);

		try {
			serviceHelper.bringToFront(applicationId);
			// On success, the application ID is echoed back to JavaScript.
			callbackContext.success(applicationId);
		} catch (GDServiceException e) {
			callbackContext
					.error("Error from GDService bringToFront - ApplicationId - "
							+ applicationId + ", error -" + e.getMessage());
		}
	}

	private void handleSendFileToAppMethod(JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		String applicationId = args.getString(0);

		// The path is tried first as resolved here, then as the container's absolute encrypted
		// path. Whichever exists becomes the attachment.
		String filePath = GDFileUtils.getRealPath(args.getString(1), cordova);
		File sendFile = gdFileSystemDelegate.createFile(filePath);

		if (!sendFile.exists()) {
			filePath = gdFileSystemDelegate.getAbsoluteEncryptedPath(filePath);
			sendFile = gdFileSystemDelegate.createFile(filePath);

			if (!sendFile.exists()) {
				callbackContext.error("File does not exist!");
				return;
			}
		}

		// This file transfer uses a fixed service identifier, version and action, and it sends no
		// parameters (null).
		String service = "com.solmetro.gdservice.transfer-file";
		String version = "1.0.0.0";
		String action = "transferFile";

		String[] attachments = new String[] { filePath };

		try {
			serviceHelper.sendTo(applicationId, service, version, action, null,
					attachments);
		} catch (GDServiceException e) {
			callbackContext.error("Error " + e + "application did not accept");
			return;
		}
		callbackContext.success("Send complete");
	}

	private void handleRetrieveFilesMethod(CallbackContext callbackContext)
			throws JSONException {
		// Files are delivered only when the helper reports pending received files. Otherwise the
		// call fails at once.
		if (!serviceHelper.needToProceedReceivedFiles()) {
			callbackContext.error("Error - files waiting");
			return;
		}
		serviceHelper.proceedReceivedFiles(callbackContext);
	}

	private void handleReadyToReceiveFileMethod(CallbackContext callbackContext)
			throws JSONException {
		// The callback is stored before the check, so files that arrive later can be delivered to
		// it.
		serviceHelper.setCallbackContext(callbackContext);
		if (serviceHelper.needToProceedReceivedFiles()) {
			serviceHelper.proceedReceivedFiles(callbackContext);
			return;
		}
		// An OK result with keepCallback leaves the JavaScript callback open for the results the
		// helper sends later.
		PluginResult tmpClbck = new PluginResult(PluginResult.Status.OK);
		tmpClbck.setKeepCallback(true);
		callbackContext.sendPluginResult(tmpClbck);
	}

	@SuppressWarnings("deprecation")
	private void handleCallAppKineticsServiceMethod(JSONArray args,
			CallbackContext callbackContext) throws JSONException,
			FileNotFoundException, IOException {
		String applicationId = args.getString(0);
		String service = args.getString(1);
		String version = args.getString(2);
		String action = args.getString(3);
		// Index 4 must be a JSON object and getJSONObject throws if it is absent. The attachments
		// at index 5 are optional and are skipped when empty.
		Object bareData = getMapFromJSON(args.getJSONObject(4));
		JSONArray fromattachments = args.optJSONArray(5);
		String[] attachments = null;
		if (fromattachments != null && fromattachments.length() > 0)
			attachments = getAttachmentsArray(fromattachments);
		callAppKineticsForApplication(applicationId, service, version, action,
				bareData, attachments, callbackContext);
	}

	/**
	 * Copies only the top-level keys, so nested values stay JSONObject or JSONArray. For example,
	 * {"a":1} becomes {a=1}. An object with no names yields null instead of an empty map.
	 */
	private Object getMapFromJSON(JSONObject results) throws JSONException {
		Map<String, Object> rootMap = new HashMap<String, Object>();
		if (results != null) {
			JSONArray names = results.names();
			if (names != null) {
				for (int i = 0; i < names.length(); i++) {
					rootMap.put(names.getString(i),
							results.get(names.getString(i)));
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
		return rootMap;
	}

	private void callAppKineticsForApplication(String applicationId,
			String service, String version, String action, Object bareData,
			String[] attachments, CallbackContext callbackContext) {
		// An empty application ID is replaced by the address of the first app offering this
		// service and version. If none is found, it stays empty and goes to sendTo as is.
		if (TextUtils.isEmpty(applicationId)) {
			List<GDAppDetail> gdAppDetails = gdAndroid
					.getApplicationDetailsForService(service, version);
			if (!gdAppDetails.isEmpty()) {
				applicationId = gdAppDetails.get(0).getAddress();
			}
		}
		try {
			serviceHelper.sendTo(applicationId, service, version, action,
					bareData, attachments);
		} catch (GDServiceException e) {
			callbackContext.error("Error " + e + "application did not accept");
			return;
		}
		callbackContext.success("Send complete");
	}

	/**
	 * Resolves every path the same way as sendFileToApp. It stops with FileNotFoundException at
	 * the first path that exists in neither form.
	 */
	private String[] getAttachmentsArray(JSONArray attachments)
			throws JSONException, FileNotFoundException, IOException {
		String[] resultAttachments = new String[attachments.length()];

		for (int i = 0; i < attachments.length(); i++) {
			String filePath = attachments.getString(i);
			File file = gdFileSystemDelegate.createFile(filePath);

			if (!file.exists()) {
				filePath = gdFileSystemDelegate
						.getAbsoluteEncryptedPath(filePath);
				file = gdFileSystemDelegate.createFile(filePath);

				if (!file.exists()) {
					throw new FileNotFoundException();
				}
			}

			resultAttachments[i] = filePath;
		}

		return resultAttachments;
	}

	private void handleReadyToProvideServiceMethod(JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		String service = args.getString(0);
		String version = args.getString(1);
		// The provider is registered first, so a request already waiting for this service and
		// version can be handed to this callback. Otherwise the callback is kept open.
		serviceHelper.addServiceProvider(service, version, callbackContext);
		if (serviceHelper.needToProceedWithService(service, version)) {
			serviceHelper.proceedWithService(service, version);
			return;
		}
		PluginResult tmpClbck = new PluginResult(PluginResult.Status.OK);
		tmpClbck.setKeepCallback(true);
		callbackContext.sendPluginResult(tmpClbck);
	}

	/**
	 * Maps each JavaScript action string to the handler chosen in execute.
	 */
	private enum SupportMethods {
		COPY_ALL_BUNDLED_FILES_TO_SECURE_FILESYSTEM_METHOD(
				"copyAllBundledFilesToSecureFileSystem"), BRING_APP_TO_FRONT_METHOD(
				"bringAppToFront"), SEND_FILE_TO_APP_METHOD("sendFileToApp"), RETRIEVE_FILES_METHOD(
				"retrieveFiles"), READY_TO_RECEIVE_FILE_METHOD(
				"readyToReceiveFile"), CALL_APP_KINETICS_SERVICE_METHOD(
				"callAppKineticsService"), READY_TO_PROVIDE_SERVICE_METHOD(
				"readyToProvideService");

		private final String methodName;

		private SupportMethods(String methodName) {
			this.methodName = methodName;
		}

		/**
		 * Performs a linear, case-sensitive exact match. Because equals(null) is false, a null
		 * name throws the same exception as an unknown one.
		 */
		private static SupportMethods getMethodForName(String searchedMethod) {
			for (SupportMethods methodEnum : SupportMethods.values()) {
				if (methodEnum.methodName.equals(searchedMethod)) {
					return methodEnum;
				}
			}
			throw new InvalidMethodNamePassedException();
		}
	}

}
