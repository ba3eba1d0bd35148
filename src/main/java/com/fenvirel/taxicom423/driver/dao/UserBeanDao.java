/*
 * Stores the logged-in driver as one row of the "usuario" table, with the whole PersonaBean kept
 * as Gson JSON in the "json" column. insert replaces whatever row was there, getUserBean reads it
 * back, and deleteAllData empties the table. A single shared instance is built on the application
 * context and goes through DataBaseHelper's shared instance. Every database error is logged and
 * swallowed, so callers see null or no change rather than an exception.
 */
package com.fenvirel.taxicom423.driver.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.utils.Utils;
import com.google.gson.Gson;

/**
 * Keeps the one logged-in driver.
 */
public class UserBeanDao {

    private static final String TAG = "UserBeanDao";
    /**
     * Shared instance, rebuilt by getInstance when the application context it holds is no longer
     * the current one.
     */
    private static UserBeanDao instance;
    private final Context mContext;
    private final DataBaseHelper dataBaseHelper;
    private final Gson gson = new Gson();

    private UserBeanDao(Context context) {
        mContext = context;
        dataBaseHelper = DataBaseHelper.getInstance(context);
    }

    public static synchronized UserBeanDao getInstance(Context context) {
        Context aplicacion = context.getApplicationContext();
        // Compares references: a different application context object replaces the instance, and
        // any caller's context resolves to the same application context.
        if (instance == null || instance.mContext != aplicacion) {
            instance = new UserBeanDao(aplicacion);
        }
        return instance;
    }

    /**
     * Returns the stored driver, or null when nobody is logged in.
     */
    public PersonaBean getUserBean() {
        PersonaBean personaBean = null;
        Cursor cursor = null;
        try {
            // The limit "1" returns at most the first row; insert keeps the table to one row
            // anyway.
            cursor = dataBaseHelper.getReadableDatabase().query("usuario", new String[]{"json"},
                    null, null, null, null, null, "1");
            if (cursor.moveToFirst()) {
                // Rebuilds the driver from the stored JSON, so fields added to PersonaBean later
                // read as their defaults from older rows.
                personaBean = gson.fromJson(cursor.getString(0), PersonaBean.class);
            }
        } catch (Exception e) {
            Utils.log(TAG, e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return personaBean;
    }

    /**
     * Stores this driver in place of any previous one.
     */
    public void insert(PersonaBean personaBean) {
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        // The delete and the insert share one transaction, so readers never see an empty table
        // between them.
        db.beginTransaction();
        try {
            db.delete("usuario", null, null);
            ContentValues valores = new ContentValues();
            valores.put("id", personaBean.getId());
            valores.put("json", gson.toJson(personaBean));
            db.insertOrThrow("usuario", null, valores);
            // If anything above throws, this is skipped, endTransaction rolls back the delete, and
            // the previous driver stays stored.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.log(TAG, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the stored driver, after which getUserBean returns null.
     */
    public void deleteAllData() {
        try {
            dataBaseHelper.getWritableDatabase().delete("usuario", null, null);
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
    }
}
