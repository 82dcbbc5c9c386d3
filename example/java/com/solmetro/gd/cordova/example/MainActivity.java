package com.solmetro.gd.cordova.example;

import android.os.Bundle;

import com.solmetro.gd.cordova.core.GDCordovaActivity;

/** The example app's launcher activity, as the Cordova template writes it. */
public class MainActivity extends GDCordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
