/*
 * Cordova plugin that answers three JavaScript actions by querying the GDAndroid singleton: it
 * returns the library version, returns the application configuration as a JSON string, or opens
 * the change-password screen. execute maps the action name to a SupportMethods constant and then
 * dispatches to one handler. Each handler finishes the callback synchronously on the calling
 * thread and returns true. Library Errors and JSON failures go to the inherited handleException,
 * and its return value becomes the result of execute.
 */
package com.solmetro.gd.cordova.plugins;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppServer;

import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDApplicationPlugin extends GDBasePlugin {

    private GDAndroid gdAndroid = GDAndroid.getInstance();

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Unknown or null action names never reach the switch, because getMethodForName throws
        // InvalidMethodNamePassedException first.
        GDApplicationPlugin.SupportMethods method = SupportMethods.getMethodForName(action);

        switch (method){
            case GET_VERSION_METHOD:
                return handleGetVersionMethod(callbackContext);
            case GET_APPLICATION_CONFIG_METHOD:
                return handleGetApplicationConfig(callbackContext);
            case SHOW_PREFERENCE_UI_METHOD:
                return handleShowPreferenceUIMethod(callbackContext);
        }

        // Reached only if a SupportMethods constant is added without a matching case, since every
        // current constant returns above.
        throw new Error("This case is impossible");
    }

    private boolean handleGetVersionMethod(CallbackContext callbackContext) {
        callbackContext.success(GDAndroid.getVersion());
        return true;
    }

    private boolean handleGetApplicationConfig(CallbackContext callbackContext) {
        Map<String, Object> applicationConfig;
        try {
            applicationConfig = gdAndroid.getApplicationConfig();
        } catch (Error error) {
            return handleException(error, callbackContext);
        }

        JSONObject result = new JSONObject();
        // Values are copied as they are, except appServers, whose GDAppServer list is rebuilt as
        // an array of objects with server, port and priority keys.
        for (String key : applicationConfig.keySet()) {
            try {
                Object value = applicationConfig.get(key);
                if ("appServers".equals(key)) {
                    value = parseGDAppServers(value);
                }
                result.put(key, value);
            } catch (JSONException exception) {
                // A failed put ends the loop and reports the error, so no partial configuration is
                // sent.
                return handleException(exception, callbackContext);
            }
        }

        // The configuration is delivered as a JSON string rather than an object, so the JavaScript
        // side must parse it.
        callbackContext.success(result.toString());

        return true;
    }

    private JSONArray parseGDAppServers(Object serversContainer) throws JSONException {
        // Assumes the appServers value is a List of GDAppServer; element order is kept, and an
        // empty list yields an empty array.
        List<GDAppServer> servers = (List<GDAppServer>) serversContainer;
        JSONArray serversValue = new JSONArray();
        for (GDAppServer server : servers) {
            JSONObject serverObject = new JSONObject();
            serverObject.put("server", server.server);
            serverObject.put("port", server.port);
            serverObject.put("priority", server.priority);
            serversValue.put(serverObject);
        }

        return serversValue;
    }

    private boolean handleShowPreferenceUIMethod(CallbackContext callbackContext) {
        try {
            if (GDAndroid.getInstance().openChangePasswordUI()) {
                callbackContext.success();
            } else {
                // A false return from openChangePasswordUI is reported as an authorization
                // failure, while a thrown Error goes to handleException instead.
                callbackContext.error("Application is not authorized");
            }

            return true;
        } catch (Error error) {
            return handleException(error, callbackContext);
        }
    }

    private enum SupportMethods {
        GET_VERSION_METHOD("getVersion"),
        GET_APPLICATION_CONFIG_METHOD("getApplicationConfig"),
        SHOW_PREFERENCE_UI_METHOD("showPreferenceUI");

        private final String methodName;

        private SupportMethods(String methodName) {
            this.methodName = methodName;
        }

        private static SupportMethods getMethodForName(String methodName) {
            for (SupportMethods method : SupportMethods.values()) {
                if (method.methodName.equals(methodName)) {
                    return method;
                }
            }

            throw new InvalidMethodNamePassedException();
        }
    }
}
