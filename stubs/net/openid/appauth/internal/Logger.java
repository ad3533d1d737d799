// Stand-in for AppAuth's Logger: only the members the app calls, writing to android.util.Log under
// the tag "AppAuth".
package net.openid.appauth.internal;

import android.util.Log;

public final class Logger {
    private static final String TAG = "AppAuth";
    private static final Logger INSTANCE = new Logger();

    private Logger() {}

    /** The shared logger. */
    public static Logger getInstance() {
        return INSTANCE;
    }

    /** Logs a debug message. */
    public static void debug(String message) {
        INSTANCE.log(Log.DEBUG, null, message);
    }

    /** Logs at the android.util.Log level; args, when given, format the message. */
    public void log(int level, Throwable error, String message, Object... args) {
        String text = args == null || args.length == 0 ? message : String.format(message, args);
        if (error != null) {
            text = text + "\n" + Log.getStackTraceString(error);
        }
        // This stub always writes, where AppAuth's Logger first checks Log.isLoggable for the
        // AppAuth tag and level.
        Log.println(level, TAG, text);
    }
}
