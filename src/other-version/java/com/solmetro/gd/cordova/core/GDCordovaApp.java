/*
 * Application subclass that initializes the CordovaGDServiceHelper singleton once per process,
 * right after base Application setup.
 */
package com.solmetro.gd.cordova.core;

import android.app.Application;

import com.solmetro.gd.cordova.plugins.appkinetics.CordovaGDServiceHelper;

public class GDCordovaApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CordovaGDServiceHelper.getInstance().init();
    }
}
