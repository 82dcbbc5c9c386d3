/*
 * Initializes the CordovaGDServiceHelper singleton when the Application is created.
 */
package com.solmetro.gd.cordova.core;

import android.app.Application;

import com.solmetro.gd.cordova.plugins.helpers.CordovaGDServiceHelper;

public class GDCordovaApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CordovaGDServiceHelper.getInstance().init();
    }
}
