// Stand-in for AppAuth's Logger (obfuscated name g8.c_2): only the members the app calls, writing to
// android.util.Log under the tag "AppAuth".
package g8;

import android.util.Log;

public final class c_2 {
    private static final String TAG = "AppAuth";
    private static final c_2 INSTANCE = new c_2();

    private c_2() {}

    /** The shared logger. */
    public static c_2 f() {
        return INSTANCE;
    }

    /** Logs a debug message. */
    public static void e(String message) {
        INSTANCE.g(Log.DEBUG, null, message, null);
    }

    /** Logs at the android.util.Log level; args, when given, format the message. */
    public void g(int level, Throwable error, String message, Object[] args) {
        String text = args == null || args.length == 0 ? message : String.format(message, args);
        if (error != null) {
            text = text + "\n" + Log.getStackTraceString(error);
        }
        Log.println(level, TAG, text);
    }
}
