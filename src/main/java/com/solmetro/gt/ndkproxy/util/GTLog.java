/*
 * Writes log lines through android.util.Log, turning the runtime's numeric levels into Android
 * priorities; the two-argument form always uses the tag "GT".
 */
package com.solmetro.gt.ndkproxy.util;

import android.util.Log;

/**
 * The runtime's log over android.util.Log. Levels: 12 error, 13 warning, 14 information, 16 and
 * others debug.
 */
public final class GTLog {
    private static final String TAG = "GT";

    private GTLog() {
    }

    public static void log(int level, String tag, String message) {
        Log.println(priority(level), tag, message);
    }

    public static void log(int level, String message) {
        log(level, TAG, message);
    }

    private static int priority(int level) {
        switch (level) {
            case 12:
                return Log.ERROR;
            case 13:
                return Log.WARN;
            case 14:
                return Log.INFO;
            // Any level other than 12, 13 or 14, such as 0 or 16, logs at DEBUG rather than
            // failing.
            default:
                return Log.DEBUG;
        }
    }
}
