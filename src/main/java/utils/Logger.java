package utils;

import android.util.Log;

/**
 * Logging of the service: debug lines only while the debug mode is on.
 */
public class Logger {
    private static volatile boolean debugMode;

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void debug(String tag, String message) {
        if (debugMode) {
            Log.d(tag, message);
        }
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }
}
