/*
 * Cordova plugin with a single action, getGDAppDetails, that asks the GDAndroid singleton for the
 * apps offering a given service ID and version and returns them as a JSON array. It runs on the
 * calling thread and sends its result before execute returns.
 */
package com.solmetro.gd.cordova.plugins;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppDetail;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDInterAppCommunicationPlugin extends GDBasePlugin {
    private static final String GET_GD_APP_DETAILS_METHOD = "getGDAppDetails";
    public static final int SERVICE_ID_INDEX = 0;
    public static final int VERSION_INDEX = 1;

    private GDAndroid gdAndroid = GDAndroid.getInstance();

    @Override
    public boolean execute (String action, JSONArray arguments, CallbackContext callbackContext) throws JSONException {
        // The result of the base call is ignored; only the action check below decides whether the
        // call goes on.
        super.execute(action, arguments, callbackContext);
        if (!GET_GD_APP_DETAILS_METHOD.equals(action)){
            throw new InvalidMethodNameError();
        }
        handleGetGDAppDetailsMethod(arguments, callbackContext);

        return true;
    }

    private void handleGetGDAppDetailsMethod(JSONArray arguments, CallbackContext callbackContext) {
        try {
            // Arguments are read by the index constants, with 0 the service ID and 1 the version;
            // a missing one throws JSONException, which the catch-all passes to handleException.
            String serviceID = arguments.getString(SERVICE_ID_INDEX);
            String version = arguments.getString(VERSION_INDEX);

            List<GDAppDetail> gdAppDetails = gdAndroid.getApplicationDetailsForService(serviceID, version);
            JSONArray appDetailsJSONArray = new JSONArray();
            // Each detail becomes an object with applicationId, name, address and versionId, and
            // an empty list yields an empty array.
            for (GDAppDetail appDetail : gdAppDetails) {
                JSONObject appDetailJSONHolder = new JSONObject();
                appDetailJSONHolder.put("applicationId", appDetail.getApplicationId());
                appDetailJSONHolder.put("name", appDetail.getName());
                appDetailJSONHolder.put("address", appDetail.getAddress());
                appDetailJSONHolder.put("versionId", appDetail.getVersionId());

                appDetailsJSONArray.put(appDetailJSONHolder);
            }

            callbackContext.success(appDetailsJSONArray);
        } catch (Exception exception) {
            handleException(exception, callbackContext);
        }
    }
}
