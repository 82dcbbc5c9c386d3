package com.solmetro.gd.cordova.core;

/**
 * Deprecated, please use com.solmetro.gd.cordova.core.GDCordovaActivity
 */
@Deprecated
public class GDCordovaSupportActivity extends GDCordovaActivity {
}
