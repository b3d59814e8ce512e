/*
 * Stand-in for Google Cloud Messaging, whose package (play-services-gcm) no registry here serves
 * and whose push server can't be had. It holds only what PushToken calls. register issues a
 * registration id for the sender and keeps it for this install, in the app's preferences, giving
 * the same id again for the same sender until unregister() drops it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final SharedPreferences registrations;

    private GoogleCloudMessaging(Context context) {
        registrations = context.getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("MISSING_SENDER");
        }
        String sender = String.join(",", senderIds);
        String registrationId = registrations.getString(sender, null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            registrations.edit().putString(sender, registrationId).commit();
        }
        return registrationId;
    }

    public void unregister() throws IOException {
        registrations.edit().clear().commit();
    }
}
