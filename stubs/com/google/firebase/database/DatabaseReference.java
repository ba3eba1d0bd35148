/*
 * Stand-in for Firebase's DatabaseReference (the library is not available here): a path in the
 * in-memory database of FirebaseDatabase; setValue keeps the value under that path.
 */
package com.google.firebase.database;

public class DatabaseReference {

    private final String ruta;

    DatabaseReference(String ruta) {
        this.ruta = ruta;
    }

    public DatabaseReference child(String hijo) {
        return new DatabaseReference(ruta.isEmpty() ? hijo : ruta + "/" + hijo);
    }

    /** Like the real one, a null value removes what the path held. */
    public void setValue(Object valor) {
        if (valor == null)
            FirebaseDatabase.valores.remove(ruta);
        else
            FirebaseDatabase.valores.put(ruta, valor);
    }
}
