/*
 * Stand-in for Firebase Instance ID (the library is not available here): the push token is made on
 * this device (a random UUID) the first time it is asked for and kept for the life of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instancia = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instancia;
    }

    public synchronized String getToken() {
        if (token == null)
            token = UUID.randomUUID().toString();
        return token;
    }
}
