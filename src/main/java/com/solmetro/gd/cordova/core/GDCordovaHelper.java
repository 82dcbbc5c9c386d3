/*
 * Runs GD authorization through one shared instance: doAuthorize registers a single event listener
 * with GDAndroid and starts authorization. The listener answers a not-authorized event by calling
 * doAuthorize again, and an authorized event by setting the authorized flag and notifying the
 * observer. The observer is called without a null check, so setObserver must come before
 * authorization completes.
 */
package com.solmetro.gd.cordova.core;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppEvent;
import com.solmetro.gd.GDAppEventListener;
import com.solmetro.gd.GDAppEventType;

/**
 * GDCordovaHelper provides GD authorization helper functionality
 */
public class GDCordovaHelper {
    private static final GDCordovaHelper _instance = new GDCordovaHelper();

    public static synchronized GDCordovaHelper getInstance() {
        return _instance;
    }

    private final GDAndroid mGDAndroid = GDAndroid.getInstance();

    private final GDAppEventListener gdAppEventListener = new GDAppEventListener() {

        @Override
        public void onGDEvent(GDAppEvent gdAppEvent) {
            GDAppEventType eventType = gdAppEvent.getEventType();

            if (eventType == GDAppEventType.GDAppEventNotAuthorized) {
                doAuthorize();
            } else if (eventType == GDAppEventType.GDAppEventAuthorized) {
                authorized = true;
                observer.authorized();
            }
        }
    };

    private GDAuthorizationObserver observer;

    public interface GDAuthorizationObserver {
        void authorized();
    }

    public void setObserver(GDAuthorizationObserver observer) {
        this.observer = observer;
    }

    /**
     * Set only by the listener; once true, doAuthorize returns false and makes no further GD
     * calls.
     */
    private boolean authorized = false;

    /*
     * Authorize application with GD services.
     */
    public boolean doAuthorize() {
        if (authorized) {
            return false;
        }

        mGDAndroid.setGDAppEventListener(gdAppEventListener);
        mGDAndroid.authorize(gdAppEventListener);

        return true;
    }
}
