/*
 * Hosts a Cordova web view in an activity registered with GDAndroid, and holds back page loads
 * until the GDStateListener reports authorization. Before then loadUrl only stores the URL in
 * lastLoadedUrl with isLoaded false. onAuthorized sets the authorized flag, replays that URL
 * through loadUrl, then marks it loaded. makeWebView supplies BBDCordovaWebViewClient, and the
 * remaining state callbacks only log.
 */
package com.solmetro.gd.cordova.core;

import android.os.Bundle;
import android.util.Log;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.cordova.core.mailto.BBDCordovaWebViewClient;

import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

public class GDCordovaActivity extends CordovaActivity implements GDStateListener {
	private static final String TAG = "GDCordova";
	
	private String lastLoadedUrl;	
	private Boolean isLoaded =false;
	private boolean authorized =false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		Log.i(TAG, "BlackBerry Dynamics SDK for Cordova - version 4.0.0.182");
		
		GDAndroid gdAndroid = GDAndroid.getInstance();
		// Registers this activity with the GDAndroid singleton after Cordova's own setup has run.
		gdAndroid.activityInit(this);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		if(appView == null) {
			return;
		}

		this.getWindow().getDecorView().requestFocus();
		appView.handleResume(this.keepRunning);
	}
	
	@Override
    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }

        // KeepRunning defaults to true when the preference is absent; onResume passes it to
        // handleResume.
        this.keepRunning = preferences.getBoolean("KeepRunning", true);
        	// Until authorized, the URL is only cached and loaded later in onAuthorized()
        	if(authorized){
        		
        		appView.loadUrlIntoView(url, true);
        		
        	}else{
        		 cacheUrl(url, false);
        	}
      
    }
	
	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	
	private void cacheUrl(String url,Boolean isLoaded){
		this.lastLoadedUrl =  url;
		this.isLoaded = isLoaded;
	}
	
	private void clearCachedUrl(){
		cacheUrl(null, false);
	}	
	
	@Override
	public void onAuthorized() {
		Log.d(TAG, "onAuthorized()");
		// Must be set before the replay below, otherwise loadUrl would just cache the URL again.
		// Example: loadUrl("index.html") before authorization stores it unloaded, and here it is
		// loaded and then marked loaded.
		this.authorized= true;
		loadLastCachedURL();
		cacheUrl(lastLoadedUrl, true);
	}
	
	private void loadLastCachedURL(){
		
		if(lastLoadedUrl==null)
			return;
		
		// A URL already marked loaded is left as is, so a repeated onAuthorized does not reload
		// it.
		if(isLoaded==false)
		{
			loadUrl(lastLoadedUrl);
		}else 
			cacheUrl(lastLoadedUrl, isLoaded);
	}

	@Override
	protected CordovaWebView makeWebView() {
		return BBDCordovaWebViewClient.newInstance(makeWebViewEngine());
	}
	
	@Override
	public void onLocked() {
		Log.d(TAG, "onLocked()");
	}

	@Override
	public void onWiped() {
		Log.d(TAG, "onWiped()");
	}

	@Override
	public void onUpdateConfig(Map<String, Object> config) {
		Log.d(TAG, "onUpdateConfig()");
	}

	@Override
	public void onUpdatePolicy(Map<String, Object> policy) {
		Log.d(TAG, "onUpdatePolicy()");
	}

	@Override
	public void onUpdateServices() {
		Log.d(TAG, "onUpdateServices()");
	}

	@Override
	public void onUpdateEntitlements() {
		Log.d(TAG, "onUpdateEntitlements()");
	}
	
}
