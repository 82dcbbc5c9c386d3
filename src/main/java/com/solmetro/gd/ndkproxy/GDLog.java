package com.solmetro.gd.ndkproxy;

import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * The log of the runtime's user interface layer; levels as GTLog's.
 */
public final class GDLog {
    private static final String TAG = "GD";

    private GDLog() {
    }

    public static void log(int level, String message) {
        GTLog.log(level, TAG, message);
    }
}
