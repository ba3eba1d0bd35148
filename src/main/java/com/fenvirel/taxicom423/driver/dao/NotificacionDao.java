/*
 * Writes and reads the notificacion table through the shared database helper. insert replaces a
 * service by its id; the reads go through consultar, which builds beans from the columns in
 * COLUMNAS order and sorts them by servicioId. Every failure is caught and logged: writes drop
 * silently, and reads return what was read before the error, possibly nothing.
 */
package com.fenvirel.taxicom423.driver.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvirel.taxicom423.driver.modelo.NotificacionBean;
import com.fenvirel.taxicom423.driver.utils.Utils;

import java.util.ArrayList;

/**
 * The services stored on the device, one row per servicioId.
 */
public class NotificacionDao {

    private static final String TAG = "NotificacionDao";
    /**
     * The order here is the one consultar reads by index, from 0 for servicioId to 7 for
     * informacionReserva; changing one means changing the other.
     */
    private static final String[] COLUMNAS = {"servicioId", "estadoId", "type", "latitud", "longitud",
            "direccion", "reserva", "informacionReserva"};
    private static NotificacionDao instance;
    private final Context mContext;
    private final DataBaseHelper dataBaseHelper;

    private NotificacionDao(Context context) {
        mContext = context;
        dataBaseHelper = DataBaseHelper.getInstance(context);
    }

    public static synchronized NotificacionDao getInstance(Context context) {
        Context aplicacion = context.getApplicationContext();
        // One instance per application context; a different context replaces it.
        if (instance == null || instance.mContext != aplicacion) {
            instance = new NotificacionDao(aplicacion);
        }
        return instance;
    }

    /**
     * Stores the service, replacing the row of the same servicioId.
     */
    public void insert(NotificacionBean notificacionBean) {
        try {
            ContentValues valores = new ContentValues();
            valores.put("servicioId", notificacionBean.getServicioId());
            valores.put("estadoId", notificacionBean.getEstadoId());
            valores.put("type", notificacionBean.getType());
            valores.put("latitud", notificacionBean.getLatitud());
            valores.put("longitud", notificacionBean.getLongitud());
            valores.put("direccion", notificacionBean.getDireccion());
            // Stored as 1 or 0 and read back as true only for 1.
            valores.put("reserva", notificacionBean.isReserva() ? 1 : 0);
            valores.put("informacionReserva", notificacionBean.getInformacionReserva());
            // REPLACE deletes the old row and inserts this one, so every column comes from the new
            // bean and nothing is kept from the old one.
            dataBaseHelper.getWritableDatabase().insertWithOnConflict("notificacion", null, valores,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
    }

    /**
     * Returns the stored service with this id, or null if there is none.
     */
    public NotificacionBean getByServicioId(long servicioId) {
        // servicioId is the primary key, so there is at most one row to take.
        ArrayList<NotificacionBean> datos = consultar("servicioId = ?", String.valueOf(servicioId));
        return datos.isEmpty() ? null : datos.get(0);
    }

    public ArrayList<NotificacionBean> getAllByTypeId(int type) {
        // Sorted by servicioId; an empty list when no row has this type or the query fails.
        return consultar("type = ?", String.valueOf(type));
    }

    public void deleteAllData() {
        try {
            dataBaseHelper.getWritableDatabase().delete("notificacion", null, null);
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
    }

    private ArrayList<NotificacionBean> consultar(String seleccion, String argumento) {
        ArrayList<NotificacionBean> datos = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = dataBaseHelper.getReadableDatabase().query("notificacion", COLUMNAS, seleccion,
                    new String[]{argumento}, null, null, "servicioId");
            while (cursor.moveToNext()) {
                datos.add(new NotificacionBean(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2),
                        cursor.getDouble(3), cursor.getDouble(4), cursor.getString(5),
                        cursor.getInt(6) == 1, cursor.getString(7)));
            }
        } catch (Exception e) {
            // After a failure mid-read the rows already read are still returned.
            Utils.log(TAG, e);
        } finally {
            // Closed in finally so the cursor is released on error too.
            if (cursor != null)
                cursor.close();
        }
        return datos;
    }
}
