// Stand-in for the map renderer's logger (a library that can't be had here): writes to logcat.
package org.maplibre.android.log;

import android.util.Log;

public final class Logger {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
