/*
 * WebView client that passes mailto links, together with the Cordova activity, to the shared
 * MailToInterceptor instead of loading them, and leaves every other URL to the inherited handling.
 */
package com.solmetro.gd.cordova.core.gfe;

import android.net.MailTo;
import android.webkit.WebView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.IceCreamCordovaWebViewClient;

public class GDIceCreameCordovaWebViewClient extends IceCreamCordovaWebViewClient {

    private final CordovaInterface cordova;

    public GDIceCreameCordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        super(cordova, view);
        this.cordova = cordova;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true reports the URL as handled, so the WebView does not navigate to the
        // mailto link itself.
        if (MailTo.isMailTo(url)) {
            MailToInterceptor.getInstance().interceptMailTo(url, this.cordova.getActivity());
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
