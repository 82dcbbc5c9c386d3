/*
 * Holds the version string logged at activity startup, and checks build properties to guess
 * whether the code runs on an emulator.
 */
package com.solmetro.gd.cordova.core.utils;

import android.os.Build;

public class AppUtils {
    public static final String VERSION_NAME = "2.1.106010";

    public static boolean isEmulator() {
        return "google_sdk".equals(Build.PRODUCT)
                || Build.MODEL.contains("Emulator")
                || Build.FINGERPRINT.startsWith("generic");
    }

}
