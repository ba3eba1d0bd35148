/*
 * Writes the fixed service state rows through the shared helper inside one transaction; a failure
 * is logged, and the transaction is then not committed.
 */
package com.fenvirel.taxicom423.driver.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fenvirel.taxicom423.driver.utils.Utils;

/**
 * The service states the app names.
 */
public class EstadoServicioDao {

    private static final String TAG = "EstadoServicioDao";
    private static EstadoServicioDao instance;
    private final Context mContext;
    private final DataBaseHelper dataBaseHelper;

    private EstadoServicioDao(Context context) {
        mContext = context;
        dataBaseHelper = DataBaseHelper.getInstance(context);
    }

    public static synchronized EstadoServicioDao getInstance(Context context) {
        Context aplicacion = context.getApplicationContext();
        // One instance per application context; a different context replaces it.
        if (instance == null || instance.mContext != aplicacion) {
            instance = new EstadoServicioDao(aplicacion);
        }
        return instance;
    }

    /**
     * Seeds the states 4 (accepted, also a reservation that starts), 6 (finished) and 26
     * (reservation). A state already stored is left as it is, so a second call adds nothing.
     */
    public void dummyData() {
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        // The three inserts are committed together; if one throws, none is kept.
        db.beginTransaction();
        try {
            insertar(db, 4, "Aceptado");
            insertar(db, 6, "Finalizado");
            insertar(db, 26, "Reserva");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.log(TAG, e);
        } finally {
            db.endTransaction();
        }
    }

    private void insertar(SQLiteDatabase db, int id, String nombre) {
        ContentValues valores = new ContentValues();
        valores.put("id", id);
        valores.put("nombre", nombre);
        // On a repeated id CONFLICT_IGNORE returns -1 without throwing, so the transaction still
        // commits and a stored name, say another name under 6, is kept instead of "Finalizado".
        db.insertWithOnConflict("estado_servicio", null, valores, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
