/*
 * Cordova activity that holds back page loads until onAuthorized is called. onCreate logs the
 * version and calls activityInit on the GDAndroid singleton. Before authorization the loadUrl
 * override only remembers the URL. onAuthorized then sets the flag and replays that URL through
 * loadUrl, which now loads it into the web view. The other listener callbacks are only logged.
 */
package com.solmetro.gd.cordova.core;

import android.os.Bundle;
import android.util.Log;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.cordova.core.utils.AppUtils;

import java.util.Map;

import org.apache.cordova.CordovaActivity;

public class GDCordovaActivity extends CordovaActivity implements GDStateListener{
    private static final String TAG = "GDCordova";

    /**
     * Set only by onAuthorized and never cleared here, so a later onLocked call does not stop
     * loads.
     */
    private boolean authorized = false;
    private Integer lastLoadTime;
    /**
     * Holds only the most recent URL requested before authorization, because each new request
     * overwrites the one before it.
     */
    private String lastLoadedUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "GD PhoneGap Framework startup - version " + AppUtils.VERSION_NAME);

        GDAndroid gdAndroid = GDAndroid.getInstance();
        gdAndroid.activityInit(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume can happen before loadUrl has built the web view, and without a view there is
        // nothing to focus or resume.
        if(appView == null) {
            return;
        }
        getWindow().getDecorView().requestFocus();

        // keepRunning comes from the KeepRunning preference read in loadUrl, which defaults to
        // true.
        appView.handleResume(keepRunning);
    }

    /**
     * Load the specified URL in the Cordova webview, or cache it until the
     * application is authorized.
     *
     * @param url
     *            The URL to load.
     */
    public void loadUrl(String url) {
        // Builds the web view on first use, so both the load path and the caching path leave
        // appView non-null.
        if (appView == null) {
            init();
        }

        keepRunning = preferences.getBoolean("KeepRunning", true);
        if (authorized) {
            appView.loadUrlIntoView(url, true);
        } else {
            // Caching with a null time makes loadLastCachedURL replay this URL through loadUrl
            // once authorized.
            cacheUrlAndTime(url, null);
        }
    }

    /**
     * <p>
     * This function adds an integer property to the activity's Intent object.
     * </p>
     *
     * @param name
     *            <code>String</code>, The name of the extra data.
     * @param value
     *            <code>int</code>, The int value to store.
     */
    public void setIntegerProperty(String name, int value) {
        getIntent().putExtra(name, value);
    }

    private void cacheUrlAndTime(String url, Integer time) {
        this.lastLoadedUrl = url;
        this.lastLoadTime = time;
    }

    private void clearCachedUrl() {
        this.cacheUrlAndTime(null, null);
    }

    /**
     * GDStateListener callbacks
     */
    @Override
    public void onAuthorized() {
        Log.d(TAG, "onAuthorized()");
        this.authorized = true;
        // authorized must be set first, because the replayed loadUrl checks it and would otherwise
        // cache the URL again.
        this.loadLastCachedURL();
    }

    private void loadLastCachedURL() {
        // There is nothing to replay if no load was requested before authorization.
        if (this.lastLoadedUrl == null) return;

        if (this.lastLoadTime == null) {
            this.loadUrl(this.lastLoadedUrl);
        } else {
            this.cacheUrlAndTime(this.lastLoadedUrl, this.lastLoadTime);
        }
    }

    /**
     * The remaining listener callbacks only log; locking, wiping and configuration or policy
     * updates change no state in this activity.
     */
    @Override
    public void onLocked() {
        Log.d(TAG, "onLocked()");
    }

    @Override
    public void onWiped() {
        Log.d(TAG, "onWiped()");
    }

    @Override
    public void onUpdateConfig(Map<String, Object> map) {
        Log.d(TAG, "onUpdateConfig()");
    }

    @Override
    public void onUpdatePolicy(Map<String, Object> map) {
        Log.d(TAG, "onUpdatePolicy()");
    }

    @Override
    public void onUpdateServices() {
        Log.d(TAG, "onUpdateServices()");
    }

    @Override
    public void onUpdateDataPlan() {
        Log.d(TAG, "onUpdateDataPlan()");
    }

    @Override
    public void onUpdateEntitlements() {
        Log.d(TAG, "onUpdateEntitlements()");
    }
}
