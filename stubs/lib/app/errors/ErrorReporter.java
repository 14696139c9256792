// Stand-in for the web view plugin's error reporting (a library that can't be had here): logs it.
package app.errors;

import android.util.Log;

public final class ErrorReporter {
    public static void report(String code, String message, String details) {
        Log.e("ErrorReporter", code + ": " + message + (details.isEmpty() ? "" : " (" + details + ")"));
    }
}
