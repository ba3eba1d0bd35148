/*
 * Static helpers used across the app: logging, checks for a running service and for connectivity,
 * clearing the stored driver and notifications, loading a bitmap from disk, a random integer in an
 * inclusive range, timestamp formatting and a check for a shown screen. The only state is one
 * Random shared by all calls.
 */
package com.fenvirel.taxicom423.driver.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.fenvirel.taxicom423.driver.NMTaxiApp;
import com.fenvirel.taxicom423.driver.dao.NotificacionDao;
import com.fenvirel.taxicom423.driver.dao.UserBeanDao;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Utils {

    private static final String TAG = "Utils";
    /**
     * One shared Random, so calls do not each create and seed a new generator.
     */
    private static final Random random = new Random();

    public static void log(String tag, Exception e) {
        // String.valueOf turns a null exception message into the text "null", and the stack trace
        // is still logged.
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Matches on the fully qualified class name; on newer Android versions
            // getRunningServices lists only the caller's own services.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that exists but is not yet connected counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Drops the stored driver and services; the bahías stay.
     */
    public static void limpiarCacheSinBahia(Context context) {
        try {
            // If this delete throws, the notification delete never runs and the notifications
            // stay; the error is only logged.
            UserBeanDao.getInstance(context).deleteAllData();
            NotificacionDao.getInstance(context).deleteAllData();
        } catch (Exception e) {
            log(TAG, e);
        }
    }

    /**
     * Returns the image at path, or null if the file is missing or is no image.
     */
    public static Bitmap getBitMap(String path) {
        try {
            // isFile rejects missing paths and directories before decoding; a null path throws
            // inside the try, so the method logs it and returns null.
            if (new File(path).isFile())
                return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            log(TAG, e);
        }
        return null;
    }

    /**
     * Returns a number from min to max, both included.
     */
    public static int getRandomNumberFrom(int min, int max) {
        // The bound is the count of values in the range: min 3 and max 5 give nextInt(3), so 0..2
        // plus 3 yields 3..5. max must be at least min, or the bound is not positive and nextInt
        // throws IllegalArgumentException.
        return random.nextInt(max - min + 1) + min;
    }

    public static String dateToString(Date date) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe; Locale.US keeps
        // the digits ASCII whatever the device locale, and the default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * True while one of the app's screens shows.
     */
    public static boolean isVentanaServicioActivaOferta() {
        return NMTaxiApp.getCurrentActivity() != null;
    }
}
