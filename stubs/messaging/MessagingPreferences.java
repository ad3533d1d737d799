// Stand-in for Firebase Messaging's ProxyNotificationPreferences (messaging.MessagingPreferences).
package messaging;

import android.content.Context;
import android.content.SharedPreferences;

public final class MessagingPreferences {
    private MessagingPreferences() {
    }

    /** The messaging library's own preferences file. */
    public static SharedPreferences getPreferences(Context context) {
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }
}
