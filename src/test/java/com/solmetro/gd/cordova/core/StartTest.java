/*
 * Robolectric tests of the example app's start-up. App.start yields the loaded start URL and the
 * web view client in use. A freshly created MainActivity holds back its start page until queued
 * main-looper work has run. GDCordovaHelper.doAuthorize reports to its observer only through that
 * same main looper.
 */
package com.solmetro.gd.cordova.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.solmetro.gd.cordova.example.App;
import com.solmetro.gd.cordova.example.MainActivity;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsTheStartUrlThroughTheMailToWebView() throws Exception {
        App app = App.start();
        assertEquals("file:///android_asset/www/index.html", app.loadedUrl());
        assertTrue(app.webView() instanceof com.solmetro.gd.cordova.core.mailto.BBDCordovaWebViewClient);
    }

    @Test
    public void startUrlIsHeldUntilAuthorized() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // CordovaActivity keeps its web view in a private field, so reflection is the only way
        // here to reach the Android WebView behind it.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        WebView view = (WebView) ((CordovaWebView) field.get(activity)).getView();
        // Right after create nothing has been loaded, because authorization is still waiting in
        // the main looper's queue.
        assertNull(shadowOf(view).getLastLoadedUrl());

        // Running the queued main-thread tasks completes authorization, and only then is the start
        // page loaded into the view.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void doAuthorizeTellsTheObserverOnceAuthorized() throws Exception {
        App.start();
        // A one-element array lets the anonymous observer set a flag that the test method can read
        // afterwards.
        final boolean[] told = new boolean[1];
        GDCordovaHelper helper = GDCordovaHelper.getInstance();
        helper.setObserver(new GDCordovaHelper.GDAuthorizationObserver() {
            public void authorized() {
                told[0] = true;
            }
        });
        // The first call answers true, but the observer is told from posted main-thread work,
        // which is why the looper is idled before told[0] is checked.
        assertTrue(helper.doAuthorize());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(told[0]);
        // Once authorized, a further doAuthorize answers false.
        assertFalse(helper.doAuthorize());
    }
}
