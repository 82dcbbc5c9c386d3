/*
 * Bridges inter-app messages to JavaScript through one shared instance whose state methods are
 * synchronized on it. init resets all state and registers the instance as the runtime's service
 * listener. onReceiveMessage sorts what arrives: attachments of the transfer-file service go on a
 * file list, and other messages become JSON requests queued under their service and version. Each
 * queue is sent at once when its callback is already registered. Otherwise it is sent later, when
 * a plugin checks needToProceed… and calls the matching proceed… method. Every result keeps its
 * callback so that later arrivals can use it.
 */
package com.solmetro.gd.cordova.plugins.helpers;

import com.solmetro.gd.icc.GDService;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gd.icc.GDServiceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's side of inter-app services: registers the app as a service provider, sends requests to
 * other apps, and hands what arrives to JavaScript. Files received over the transfer-file service
 * and requests for a service are kept until JavaScript is ready for them.
 */
public class CordovaGDServiceHelper implements GDServiceListener {
    private static final String TRANSFER_FILE_SERVICE = "com.solmetro.gdservice.transfer-file";

    private static final CordovaGDServiceHelper instance = new CordovaGDServiceHelper();

    /**
     * Callback for received files; while it is null, files wait in receivedFiles.
     */
    private CallbackContext callbackContext;
    private final List<String> receivedFiles = new ArrayList<String>();
    /**
     * Provider callbacks and pending requests are keyed by service and version joined with "/".
     */
    private final Map<String, CallbackContext> serviceProviders = new HashMap<String, CallbackContext>();
    private final Map<String, List<JSONObject>> pendingRequests = new HashMap<String, List<JSONObject>>();

    public static CordovaGDServiceHelper getInstance() {
        return instance;
    }

    /** Registers the app as a service provider with the runtime; nothing is waiting yet. */
    public synchronized void init() {
        // Clears earlier callbacks and queues before the listener is set, so nothing queued before
        // init is delivered after it.
        callbackContext = null;
        receivedFiles.clear();
        serviceProviders.clear();
        pendingRequests.clear();
        GDService.setServiceListener(this);
    }

    public void sendTo(String address, String service, String version, String method, Object params,
                       String[] attachments) throws GDServiceException {
        GDService.sendTo(address, service, version, method, params, attachments);
    }

    public void bringToFront(String address) throws GDServiceException {
        GDService.bringToFront(address);
    }

    /** The JavaScript callback that received files go to. */
    public synchronized void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public synchronized boolean needToProceedReceivedFiles() {
        return !receivedFiles.isEmpty();
    }

    /** Sends each received file's container path to the callback, which is kept. */
    public synchronized void proceedReceivedFiles(CallbackContext callback) {
        for (String file : receivedFiles) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, file);
            result.setKeepCallback(true);
            callback.sendPluginResult(result);
        }
        receivedFiles.clear();
    }

    /**
     * A later registration for the same key replaces the earlier callback. Requests already
     * pending are not sent until proceedWithService is called.
     */
    public synchronized void addServiceProvider(String service, String version, CallbackContext callback) {
        serviceProviders.put(key(service, version), callback);
    }

    public synchronized boolean needToProceedWithService(String service, String version) {
        List<JSONObject> requests = pendingRequests.get(key(service, version));
        return requests != null && !requests.isEmpty();
    }

    /** Sends the requests kept for that service to its provider's callback, which is kept. */
    public synchronized void proceedWithService(String service, String version) {
        // Expects pending requests and a registered provider for the key, as
        // needToProceedWithService and addServiceProvider establish; the requests are removed
        // before they are sent.
        List<JSONObject> requests = pendingRequests.remove(key(service, version));
        CallbackContext callback = serviceProviders.get(key(service, version));
        for (JSONObject request : requests) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, request);
            result.setKeepCallback(true);
            callback.sendPluginResult(result);
        }
    }

    @Override
    public synchronized void onReceiveMessage(String application, String service, String version, String method,
                                              Object params, String[] attachments, String requestID) {
        // Transfer-file messages carry only files: their attachment paths are kept or sent, and no
        // request object is made.
        if (TRANSFER_FILE_SERVICE.equals(service)) {
            for (String attachment : attachments) {
                receivedFiles.add(attachment);
            }
            if (callbackContext != null) {
                proceedReceivedFiles(callbackContext);
            }
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("applicationId", application);
            request.put("service", service);
            request.put("version", version);
            request.put("method", method);
            // JSONObject.wrap turns maps, collections and arrays in the parameters into JSON
            // values.
            request.put("parameters", JSONObject.wrap(params));
            request.put("attachments", new JSONArray(attachments));
            request.put("requestId", requestID);
        } catch (JSONException e) {
            // A JSON failure is rethrown unchecked, since the listener method declares no
            // exceptions.
            throw new IllegalArgumentException(e);
        }
        String key = key(service, version);
        if (!pendingRequests.containsKey(key)) {
            pendingRequests.put(key, new ArrayList<JSONObject>());
        }
        pendingRequests.get(key).add(request);
        // The new request is queued first, then flushed with any others for the key when a
        // provider is already registered.
        if (serviceProviders.containsKey(key)) {
            proceedWithService(service, version);
        }
    }

    private static String key(String service, String version) {
        return service + "/" + version;
    }
}
