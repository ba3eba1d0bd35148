/*
 * Creates four tables the first time the database is opened and recreates them empty on any
 * version change. getInstance keeps one helper per application context, which every DAO shares.
 */
package com.fenvirel.taxicom423.driver.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database. The DAOs share this helper and leave the database open.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String NOMBRE_BASE = "nmtaxi.db";
    /**
     * Raising this value runs onUpgrade, which drops every table, so all data on the device is
     * lost.
     */
    private static final int VERSION_BASE = 1;
    private static DataBaseHelper instance;
    private final Context mContext;

    private DataBaseHelper(Context context) {
        super(context, NOMBRE_BASE, null, VERSION_BASE);
        mContext = context;
    }

    public static synchronized DataBaseHelper getInstance(Context context) {
        Context aplicacion = context.getApplicationContext();
        // Keyed on the application context, so each DAO gets the same helper.
        if (instance == null || instance.mContext != aplicacion) {
            instance = new DataBaseHelper(aplicacion);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The logged-in driver is kept as the JSON of its bean in a single row.
        db.execSQL("CREATE TABLE usuario (id INTEGER PRIMARY KEY, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE bahia (id INTEGER PRIMARY KEY, nombre TEXT, latitud REAL, longitud REAL)");
        db.execSQL("CREATE TABLE estado_servicio (id INTEGER PRIMARY KEY, nombre TEXT NOT NULL)");
        // servicioId is the primary key, which lets NotificacionDao replace a service's row on
        // conflict.
        db.execSQL("CREATE TABLE notificacion (servicioId INTEGER PRIMARY KEY, estadoId INTEGER, type INTEGER, "
                + "latitud REAL, longitud REAL, direccion TEXT, reserva INTEGER, informacionReserva TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No data is carried over: the old tables are dropped and onCreate builds them empty.
        db.execSQL("DROP TABLE IF EXISTS usuario");
        db.execSQL("DROP TABLE IF EXISTS bahia");
        db.execSQL("DROP TABLE IF EXISTS estado_servicio");
        db.execSQL("DROP TABLE IF EXISTS notificacion");
        onCreate(db);
    }
}
