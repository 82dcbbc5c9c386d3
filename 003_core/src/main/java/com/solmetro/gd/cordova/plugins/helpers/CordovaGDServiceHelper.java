package com.solmetro.gd.cordova.plugins.helpers;

import com.solmetro.gd.icc.GDService;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gd.icc.GDServiceListener;

/**
 * The app's side of inter-app services: registers the app as a service provider and sends requests
 * to other apps.
 */
public class CordovaGDServiceHelper implements GDServiceListener {
    private static final CordovaGDServiceHelper instance = new CordovaGDServiceHelper();

    public static CordovaGDServiceHelper getInstance() {
        return instance;
    }

    /** Registers the app as a service provider with the runtime. */
    public void init() {
        GDService.setServiceListener(this);
    }

    public void sendTo(String address, String service, String version, String method, Object params,
                       String[] attachments) throws GDServiceException {
        GDService.sendTo(address, service, version, method, params, attachments);
    }

    @Override
    public void onReceiveMessage(String application, String service, String version, String method, Object params,
                                 String[] attachments, String requestID) {
    }
}
