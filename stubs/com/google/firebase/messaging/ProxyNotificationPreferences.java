// Stand-in for Firebase Messaging's com.google.firebase.messaging.ProxyNotificationPreferences:
// only its preferences file.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

public final class ProxyNotificationPreferences {
    private ProxyNotificationPreferences() {
    }

    /** The messaging library's own preferences file. */
    public static SharedPreferences getPreference(Context context) {
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }
}
