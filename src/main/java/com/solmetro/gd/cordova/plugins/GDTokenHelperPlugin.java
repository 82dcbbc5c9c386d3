/*
 * Routes the Cordova action "getGDAuthToken" to a token delegate. execute resolves the action
 * name, reads a challenge and a server name from the arguments, and passes the delegate's
 * asynchronous token or error message back to the JavaScript callback. Unknown action names make
 * execute return false.
 */
package com.solmetro.gd.cordova.plugins;

import com.solmetro.gd.cordova.plugins.helpers.delegates.GDTokenDelegate;
import com.solmetro.gd.utility.GDAuthTokenCallback;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Plugin for the Token Helper component. Supported method: getGDAuthToken
 */
public class GDTokenHelperPlugin extends GDBasePlugin {
	private GDTokenDelegate gdTokenDelegate;

	private enum SupportMethods {
		GET_GD_AUTH_TOKEN_METHOD("getGDAuthToken");

		private final String methodName;

		SupportMethods(String aName) {
			methodName = aName;
		}

		/**
		 * Uses a linear match over the enum values, and throws instead of returning null so that
		 * execute can report the action as unsupported.
		 */
		private static SupportMethods getMethodForName(String aMethodName) {
			for (SupportMethods method : SupportMethods.values()) {
				if (method.methodName.equals(aMethodName))
					return method;
			}
			throw new InvalidMethodNamePassedException();
		}
	}

	public GDTokenHelperPlugin() {
		super();
		gdTokenDelegate = new GDTokenDelegate();
	}

	@Override
	public boolean execute(String aMethodName, JSONArray aArray, final CallbackContext aCallback) {
		SupportMethods method;
		try {
			method = SupportMethods.getMethodForName(aMethodName);
		} catch (InvalidMethodNamePassedException e) {
			return false;
		}
		try {
			switch (method) {
			case GET_GD_AUTH_TOKEN_METHOD:
				handleGetGDAuthToken(aArray, aCallback);
				break;
			default:
				throw new Error("This case is impossible");
			}
			// Returns true once the request is handed off, because the token arrives later through
			// the callback.
			return true;
		} catch (JSONException e) {
			throw new InvalidArgumentPassedException();
		}
	}

	private void handleGetGDAuthToken(JSONArray aArray, final CallbackContext aCallback) throws JSONException {
		// A missing argument at index 0 or 1 throws JSONException, which execute turns into
		// InvalidArgumentPassedException.
		String challenge = aArray.getString(0);
		String serverName = aArray.getString(1);

		gdTokenDelegate.getGDAuthToken(challenge, serverName, new GDAuthTokenCallback() {

			@Override
			public void onGDAuthTokenSuccess(String aToken) {
				aCallback.success(aToken);
			}

			@Override
			public void onGDAuthTokenFailure(int aErrorCode, String aErrorMessage) {
				// Only the message reaches JavaScript, and the error code is dropped.
				aCallback.error(aErrorMessage);
			}
		});

	}
}
