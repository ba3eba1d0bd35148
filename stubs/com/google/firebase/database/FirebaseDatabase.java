/*
 * Stand-in for the Firebase Realtime Database (the library is not available here): keeps in
 * memory, per path ("conductores/ubicaciones/1"), the last value written there. The one addition
 * to the real API is leer(ruta), which reads that value back.
 */
package com.google.firebase.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase instancia = new FirebaseDatabase();
    static final Map<String, Object> valores = new ConcurrentHashMap<>();

    public static FirebaseDatabase getInstance() {
        return instancia;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    /** The value last written under ruta, or null. */
    public static Object leer(String ruta) {
        return valores.get(ruta);
    }
}
