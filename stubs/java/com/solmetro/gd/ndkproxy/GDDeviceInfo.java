// Stand-in for the runtime's device information (the runtime is not part of this project): the
// client library's version is the runtime's version from the runtime stand-in's settings.
package com.solmetro.gd.ndkproxy;

import com.solmetro.gd.GDAndroid;

public final class GDDeviceInfo {
    private GDDeviceInfo() {
    }

    public static String getClientVersion() {
        return GDAndroid.getVersion();
    }
}
