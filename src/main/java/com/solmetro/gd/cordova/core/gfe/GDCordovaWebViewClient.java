/*
 * Routes Cordova page loads by URL scheme: mailto links go to the shared MailToInterceptor with
 * this view's context, and every other URL takes Cordova's normal page-loading path.
 */
package com.solmetro.gd.cordova.core.gfe;

import android.net.MailTo;

import java.util.Map;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;

/**
 * Custom Cordova web view that intercepts mailTo links for GFE.
 */
public class GDCordovaWebViewClient extends CordovaWebViewImpl {
    public GDCordovaWebViewClient(CordovaWebViewEngine cordovaWebViewEngine) {
        super(cordovaWebViewEngine);
    }

    /**
     * Obtain a reference to a new GDCordovaWebViewClient.
     */
    public static GDCordovaWebViewClient newInstance(CordovaWebViewEngine cordovaWebViewEngine) {
        return new GDCordovaWebViewClient(cordovaWebViewEngine);
    }

    @Override
    public void showWebPage(String url, boolean openExternal, boolean clearHistory, Map<String, Object> params) {
        // MailTo.isMailTo only checks that the URL starts with the mailto: scheme.
        if (MailTo.isMailTo(url)) {
            // A mailto URL is never loaded into the web view, and openExternal, clearHistory and
            // params go unused here.
            MailToInterceptor.getInstance().interceptMailTo(url, getContext());
        } else {
            super.showWebPage(url, openExternal, clearHistory, params);
        }
    }
}
