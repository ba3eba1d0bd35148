/*
 * Application subclass that stores itself in a static field when created, so that static helpers
 * can reach the application context, the data directory, the device ANDROID_ID, the first account
 * of the sync account type and the version code and name. It also holds two pieces of process-wide
 * static state: the last GPS point, which is also written to the "preferencias" shared
 * preferences, and the activity registered as current. Each helper that goes through instance or
 * getContext depends on onCreate having run first; before that, instance is null and the call
 * throws a NullPointerException. attachBaseContext installs MultiDex before onCreate runs.
 */
package com.fenvirel.taxicom423.driver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;

import com.fenvirel.taxicom423.driver.modelo.GpsPointBean;
import com.fenvirel.taxicom423.driver.sync.SyncConstants;
import com.fenvirel.taxicom423.driver.utils.Utils;

public class NMTaxiApp extends MultiDexApplication {

    private static final String TAG = "NMTaxiApp";
    private static NMTaxiApp instance;
    private static GpsPointBean gpsPointBean;
    private static Activity mCurrentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first in the application's life, so later static calls from activities and
        // services find a context.
        instance = this;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /**
     * Reads dataDir from this package's own PackageInfo; if the lookup throws
     * NameNotFoundException it is logged and the empty string is returned.
     */
    public static String getAppDirectory() {
        String appPath = "";
        try {
            PackageManager packageManager = instance.getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(instance.getPackageName(), 0);
            appPath = packageInfo.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.log(TAG, e);
        }
        return appPath;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns an empty string when AccountManager is null, when GET_ACCOUNTS is not granted, when
     * no account of the sync type exists, or when any call throws.
     */
    public static String getUsername() {
        String username = "";
        try {
            AccountManager accountManager = AccountManager.get(instance.getApplicationContext());
            if (accountManager != null) {
                if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    return username;
                }
            } else {
                return username;
            }

            Account[] accounts = accountManager.getAccountsByType(SyncConstants.ACCOUNT_TYPE);
            // Only the first account of the type is taken; any others are ignored.
            if (accounts != null && accounts.length > 0) {
                username = accounts[0].name;
            }
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
        return username;
    }

    /**
     * Unlike getAppDirectory, these two pass NameNotFoundException to the caller instead of
     * catching it.
     */
    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static GpsPointBean getGpsPointBean() {
        return gpsPointBean;
    }

    public static void setGpsPointBean(GpsPointBean gpsPointBean) {
        // The static field is set before the preferences write, so it keeps the new point even if
        // the write below throws; a null point is stored here and then fails in the getters, which
        // the catch only logs.
        NMTaxiApp.gpsPointBean = gpsPointBean;
        try {
            SharedPreferences.Editor editor = getContext().getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit();
            // The doubles are narrowed to float because SharedPreferences has putFloat but no
            // putDouble; commit writes synchronously on the calling thread.
            editor.putFloat("lastLatitud", (float) gpsPointBean.getmLatitude());
            editor.putFloat("lastLongitud", (float) gpsPointBean.getmLongitude());
            editor.commit();
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public static void setCurrentActivity(Activity mCurrentActivity) {
        // The activity passed in is held in a static field until another call replaces it.
        NMTaxiApp.mCurrentActivity = mCurrentActivity;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded once the application starts running.
        MultiDex.install(this);
    }
}
