/*
 * Looks up application-type service providers for a service ID and version, and returns them to
 * the JavaScript caller as a JSON array string. execute sends the one supported action to the
 * handler, and any other action name throws. The handler reads both arguments, builds one JSON
 * object per provider and reports success.
 */
package com.solmetro.gd.cordova.plugins;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDServiceProvider;
import com.solmetro.gd.GDServiceType;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDInterAppCommunicationPlugin extends GDBasePlugin {

    /* Plugin methods */

    private static final String GET_GD_APP_DETAILS_METHOD                = "getGDAppDetails";

    /**
     * Positions in the Cordova args array: args[0] holds the service ID and args[1] the version.
     */
    public static final int SERVICE_ID_INDEX      = 0;
    public static final int VERSION_INDEX         = 1;


    private GDAndroid gdAndroid = GDAndroid.getInstance();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        super.execute(action, args, callbackContext);
        if (GET_GD_APP_DETAILS_METHOD.equals(action)) {
            handleGetGDAppDetailsMethod(args, callbackContext);
        } else {
            // Unknown action names throw instead of returning false.
            throw new InvalidMethodNameError();
        }
        return true;
    }

    private void handleGetGDAppDetailsMethod(JSONArray args, CallbackContext callbackContext){

        try {

            // getString throws JSONException when an index is missing, and the catch below handles
            // it.
            String serviceID = args.getString(SERVICE_ID_INDEX);
            String version = args.getString(VERSION_INDEX);


            List<GDServiceProvider> serviceProviders =
                    gdAndroid.getServiceProvidersFor(serviceID, version, GDServiceType.GD_SERVICE_TYPE_APPLICATION);

            // An empty provider list still succeeds, with "[]".
            JSONArray serviceProvidersJSONArray = new JSONArray();
            for (GDServiceProvider serviceProvider : serviceProviders) {
                JSONObject serviceProviderJSONHolder = new JSONObject();

                serviceProviderJSONHolder.put("applicationId",serviceProvider.getIdentifier());
                serviceProviderJSONHolder.put("name", serviceProvider.getName());
                serviceProviderJSONHolder.put("address", serviceProvider.getAddress());
                serviceProviderJSONHolder.put("versionId", serviceProvider.getVersion());
                serviceProvidersJSONArray.put(serviceProviderJSONHolder);

            }

            // Success carries the array serialized to a string, not as a JSONArray.
            callbackContext.success(serviceProvidersJSONArray.toString());

        } catch (Exception exception) {
            // Any failure, including a missing argument, goes to the inherited handleException
            // instead of escaping execute.
            handleException(exception, callbackContext);
        }
    }


}
