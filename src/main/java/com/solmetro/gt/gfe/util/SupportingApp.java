package com.solmetro.gt.gfe.util;

import android.content.pm.ApplicationInfo;

/**
 * An App that registered a service: its ApplicationInfo and its registered address.
 */
public class SupportingApp {

    private final ApplicationInfo applicationInfo;
    private final String appAddress;

    public SupportingApp(ApplicationInfo applicationInfo, String appAddress) {
        this.applicationInfo = applicationInfo;
        this.appAddress = appAddress;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public String getAppAddress() {
        return appAddress;
    }
}
