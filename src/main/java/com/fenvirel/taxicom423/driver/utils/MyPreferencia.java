/*
 * Wraps one SharedPreferences file in a process-wide singleton whose getters and setters each read
 * or write a single key, returning 0 or false when the key is absent. getInstance binds the
 * instance to the application context, so callers may pass any Context, and a different
 * application object replaces the instance. Some accessors use keys that differ from their names,
 * so code that reads the file directly must use the key strings, such as "inQuote" for inTurno and
 * "disponibilidad" for the button state.
 */
package com.fenvirel.taxicom423.driver.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app state kept in the "preferencias" file, the same file ClienteUdp and the screens use.
 * Writes use commit so other threads and components read the value at once.
 */
public class MyPreferencia {

    /**
     * Shared by every caller and replaced only inside the synchronized getInstance.
     */
    private static MyPreferencia instance;
    private final Context mContext;
    private final SharedPreferences preferencias;

    private MyPreferencia(Context context) {
        mContext = context;
        preferencias = context.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
    }

    public static synchronized MyPreferencia getInstance(Context context) {
        Context aplicacion = context.getApplicationContext();
        // The identity check rebuilds the instance when the application object changes, so
        // preferences bound to an earlier application are not reused.
        if (instance == null || instance.mContext != aplicacion) {
            instance = new MyPreferencia(aplicacion);
        }
        return instance;
    }

    public int getEstadoBoton() {
        return preferencias.getInt("disponibilidad", 0);
    }

    public void setEstadoBoton(int estado) {
        preferencias.edit().putInt("disponibilidad", estado).commit();
    }

    public boolean hasReportarce() {
        return preferencias.getBoolean("reportarce", false);
    }

    public void reportarce(boolean reportarce) {
        preferencias.edit().putBoolean("reportarce", reportarce).commit();
    }

    public boolean inTurno() {
        // Stored under "inQuote", not "inTurno".
        return preferencias.getBoolean("inQuote", false);
    }

    public void setInTurno(boolean inTurno) {
        preferencias.edit().putBoolean("inQuote", inTurno).commit();
    }

    public boolean inJornada() {
        return preferencias.getBoolean("inJornada", false);
    }

    public void setInJornada(boolean inJornada) {
        preferencias.edit().putBoolean("inJornada", inJornada).commit();
    }

    public boolean inServicio() {
        return preferencias.getBoolean("inServicio", false);
    }

    public void setServicio(boolean inServicio) {
        preferencias.edit().putBoolean("inServicio", inServicio).commit();
    }

    public void verBotonCancelarServicio(boolean ver) {
        preferencias.edit().putBoolean("verBotonCancelarServicio", ver).commit();
    }

    public boolean isTransmisionFirebaseGps() {
        return preferencias.getBoolean("transmisionFirebaseGps", false);
    }
}
