package utils;

import android.util.Log;

/**
 * The service's message log, kept in the system log under its own tag.
 */
public class ServiceLog {
    public static final String TAG = "ServiceLog";

    public static void write(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
