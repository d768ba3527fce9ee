/*
 * Writes each message to the Android log at info level under the given tag.
 */
package logging;

import android.util.Log;

/**
 * Logging through android.util.Log.
 */
public abstract class Logger {

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
