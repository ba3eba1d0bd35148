/*
 * Writes the bahía rows through the shared database helper, one at a time or as a whole list, and
 * clears the table. Every write catches its own failure and logs it, so callers never see an
 * exception.
 */
package com.fenvirel.taxicom423.driver.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fenvirel.taxicom423.driver.modelo.BahiasBean;
import com.fenvirel.taxicom423.driver.utils.Utils;

import java.util.ArrayList;

/**
 * The company's bahías. An insert adds rows only; the callers clear the table first.
 */
public class BahiaDao {

    private static final String TAG = "BahiaDao";
    private static BahiaDao instance;
    private final Context mContext;
    private final DataBaseHelper dataBaseHelper;

    private BahiaDao(Context context) {
        mContext = context;
        dataBaseHelper = DataBaseHelper.getInstance(context);
    }

    public static synchronized BahiaDao getInstance(Context context) {
        Context aplicacion = context.getApplicationContext();
        // One instance per application context; a different context replaces it.
        if (instance == null || instance.mContext != aplicacion) {
            instance = new BahiaDao(aplicacion);
        }
        return instance;
    }

    public void insert(ArrayList<BahiasBean> bahiasBeans) {
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        // All rows are stored or none: a repeated id throws in insertOrThrow, so the transaction
        // is never marked successful and endTransaction rolls everything back. For example, a list
        // of three whose second id is already stored leaves the table as it was.
        db.beginTransaction();
        try {
            for (BahiasBean bahiasBean : bahiasBeans) {
                db.insertOrThrow("bahia", null, valores(bahiasBean));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.log(TAG, e);
        } finally {
            db.endTransaction();
        }
    }

    public void insert(BahiasBean bahiasBean) {
        try {
            // Outside a transaction: a repeated id is logged and just this row is dropped.
            dataBaseHelper.getWritableDatabase().insertOrThrow("bahia", null, valores(bahiasBean));
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
    }

    public void deleteAllData() {
        try {
            // Removes every row; the table itself stays.
            dataBaseHelper.getWritableDatabase().delete("bahia", null, null);
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
    }

    private ContentValues valores(BahiasBean bahiasBean) {
        ContentValues valores = new ContentValues();
        valores.put("id", bahiasBean.getId());
        valores.put("nombre", bahiasBean.getNombre());
        valores.put("latitud", bahiasBean.getLatitud());
        valores.put("longitud", bahiasBean.getLongitud());
        return valores;
    }
}
