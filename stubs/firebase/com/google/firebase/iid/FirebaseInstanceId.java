// Stand-in for Google's push service (Firebase Cloud Messaging): not the real library.
package com.google.firebase.iid;

import java.util.UUID;

/** Hands out this device's push token, made once per process. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
