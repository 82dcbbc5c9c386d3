package com.solmetro.gd.cordova.plugins.policy;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.cordova.plugins.GDBasePlugin;

import java.util.Observable;
import java.util.Observer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDSpecificPoliciesPlugin extends GDBasePlugin {

    private static enum SupportMethods {
        UPDATE_POLICY_METHOD ("updatePolicy");

        private final String methodName;

        private SupportMethods (String methodName) {
            this.methodName = methodName;
        }

        /**
         * Unknown names throw, and execute turns that into a false return for the unsupported
         * action.
         */
        private static SupportMethods getMethodForName(String methodName) {
            for (SupportMethods method : values()) {
                if (method.methodName.equals(methodName)) {
                    return method;
                }
            }
            throw new InvalidMethodNamePassedException();
        }
    }

    /**
     * Execute the requested action
     *
     * @param	action 		    The action that the should be performed
     * @param	args 	        JSONArray of arguments for the plugin.
     * @param	callbackContext	The callback id used when calling back into JavaScript.
     * @return	True if the action was valid, or false if not.
     * @throws	JSONException
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        try {
            SupportMethods method = SupportMethods.getMethodForName(action);
            switch (method) {
                // handle updatePolicy method
                case UPDATE_POLICY_METHOD:
                    handleUpdatePolicyMethod(callbackContext);
                    break;
            }
        } catch (InvalidMethodNamePassedException exception) {
            return false;
        }
        return true;
    }

    private void handleUpdatePolicyMethod(final CallbackContext callbackContext) {
        // Registers the listener that refreshes the model, then observes the model so that each
        // later refresh resends the policy through this same callback. The callback of an earlier
        // call stops receiving updates.
        GDAndroid.getInstance().setGDAppEventListener(new GDEventListener());
        ApplicationPolicyModel.getInstance().deleteObservers();
        ApplicationPolicyModel.getInstance().addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object obj) {
                if (observable == ApplicationPolicyModel.getInstance()) {
                    handlePolicy(callbackContext);
                }
            }
        });
        // Sends the current policy immediately, before any update arrives.
        handlePolicy(callbackContext);
    }

    private void handlePolicy(final CallbackContext callbackContext) {
        try {
            String policy = ApplicationPolicyModel.getInstance().getPolicyString();
            // An empty policy string, as set when not authorized, fails to parse and is reported
            // through the error callback.
            JSONObject jsonResponse = new JSONObject(policy);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonResponse.toString());
            // Keeping the callback open lets the observer deliver later policy updates to the same
            // JavaScript callback.
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (JSONException exception) {
            callbackContext.error(exception.getMessage());
        }
    }
}
