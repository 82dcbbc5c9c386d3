/*
 * Extends CordovaWebViewClient so that any mailto URL goes with the current Cordova activity to
 * MailToInterceptor and is not loaded, while other URLs follow the base class path.
 */
package com.solmetro.gd.cordova.core.gfe;

import android.net.MailTo;
import android.webkit.WebView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class GDCordovaWebViewClient extends CordovaWebViewClient {

    private final CordovaInterface cordova;

    public GDCordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        super(cordova, view);
        this.cordova = cordova;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The cordova reference kept by the constructor supplies the activity, and returning true
        // stops the WebView from loading the link.
        if (MailTo.isMailTo(url)) {
            MailToInterceptor.getInstance().interceptMailTo(url, this.cordova.getActivity());
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
