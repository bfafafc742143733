package utils;

import java.util.List;

/**
 * Answer of a server request: the response, or the error (null when it went well).
 */
public abstract class ServiceCallback {
    public abstract void onResult(String response, String error, List args);
}
