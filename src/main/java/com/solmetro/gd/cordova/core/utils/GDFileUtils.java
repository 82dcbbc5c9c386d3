package com.solmetro.gd.cordova.core.utils;

import android.net.Uri;

import org.apache.cordova.CordovaInterface;

public class GDFileUtils {

    /**
     * The container path of a Cordova file URL ("file://..."), or the path itself when it is one.
     */
    public static String getRealPath(String uriOrPath, CordovaInterface cordova) {
        if (uriOrPath.startsWith("file:")) {
            return Uri.parse(uriOrPath).getPath();
        }
        return uriOrPath;
    }
}
