/*
 * Stand-in for Firebase Instance ID, which no registry here serves: it hands out one token per
 * process, as the app's callers (MainActivity, MyFireBaseInstanceIDService) read it.
 */
package com.google.firebase.iid;

import java.util.UUID;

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
