/*
 * Cordova web view that hands mailto links and the view's context to MailToInterceptor instead of
 * navigating. Any other URL goes through Cordova's normal showWebPage with its flags and params
 * unchanged.
 */
package com.solmetro.gd.cordova.core.mailto;

import android.net.MailTo;

import com.solmetro.gd.cordova.core.gfe.MailToInterceptor;

import java.util.Map;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;

public class BBDCordovaWebViewClient extends CordovaWebViewImpl {
	
	public BBDCordovaWebViewClient(CordovaWebViewEngine cordovaWebViewEngine) {
		super(cordovaWebViewEngine);
	}

	/**
	 * Factory called from GDCordovaActivity.makeWebView.
	 */
	public static BBDCordovaWebViewClient newInstance(CordovaWebViewEngine cordovaWebViewEngine){
		return new BBDCordovaWebViewClient(cordovaWebViewEngine);
	}
	
	@Override
	public void showWebPage(String url, boolean openExternal, boolean clearHistory, Map<String, Object> params) {
		if(MailTo.isMailTo(url)){
			MailToInterceptor.getInstance().interceptMailTo(url, getContext());
			
		}else{
			super.showWebPage(url, openExternal, clearHistory, params);
		}
	}
}
