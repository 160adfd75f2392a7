// Stand-in for Google Cloud Messaging's client (not served by the registry). getInstance(Context)
// gives the process-wide instance; register(senderId) registers: the first call for a sender makes
// a random registration id, kept in the app's preferences and given again on later calls;
// getMessageType(Intent) gives the type of a received message, MESSAGE_TYPE_MESSAGE ("gcm") for a
// data message (the push receive action).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.security.SecureRandom;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFS = "gcm_standin";
    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    /** Registers the app with the sender and returns its registration id. */
    public synchronized String register(String senderId) {
        String key = "reg_" + senderId;
        String id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
        if (id == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, id).commit();
        }
        return id;
    }

    /** The type of a received message: "gcm" for a data message, null for any other intent. */
    public String getMessageType(Intent intent) {
        return intent != null && RECEIVE_ACTION.equals(intent.getAction()) ? MESSAGE_TYPE_MESSAGE : null;
    }
}
