package com.fenvirel.taxicom423.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fenvirel.taxicom423.driver.dao.UserBeanDao;
import com.fenvirel.taxicom423.driver.modelo.GpsPointBean;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.sync.NetworkUtilities;
import com.fenvirel.taxicom423.driver.sync.SyncConstants;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.Callable;

import central.CentralStandIn;

/**
 * Starts the central stand-in on the app's fixed ports (HTTP 7917, UDP 7916) for each test and
 * grants what Android would ask the user for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CentralTestBase.CuentasDelDispositivo.class)
public abstract class CentralTestBase {

    /**
     * What Android's AccountManager.getAuthTokenByFeatures does: with an account of the type, its
     * token; with none, it adds one through the authenticator. Robolectric 4.18.1 leaves it to the
     * real code, which fails on SDK 35 (its AccountManager has no context nor main handler).
     */
    @Implements(AccountManager.class)
    public static class CuentasDelDispositivo extends ShadowAccountManager {
        @Implementation
        protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String tipo, String tipoToken, String[] features,
                Activity activity, Bundle opcionesCuenta, Bundle opcionesToken, AccountManagerCallback<Bundle> callback,
                Handler handler) {
            Account[] cuentas = getAccountsByType(tipo);
            if (cuentas.length == 0)
                return addAccount(tipo, tipoToken, features, opcionesCuenta, activity, callback, handler);
            return getAuthToken(cuentas[0], tipoToken, opcionesToken, activity, callback, handler);
        }
    }

    protected CentralStandIn central;
    protected Application app;

    @Before
    public void iniciarCentral() throws Exception {
        central = CentralStandIn.iniciar(7917, 7916);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
    }

    @After
    public void detenerCentral() {
        central.detener();
    }

    /** Logs in at the central as LoginActivity does: stores the driver and adds the account with its token. */
    protected PersonaBean ingresar(String usuario, String password) throws Exception {
        JSONObject json = NetworkUtilities.login(usuario, password);
        PersonaBean persona = new Gson().fromJson(json.getJSONObject("persona").toString(), PersonaBean.class);
        UserBeanDao.getInstance(app).insert(persona);
        AccountManager accountManager = AccountManager.get(app);
        Account account = new Account(usuario, SyncConstants.ACCOUNT_TYPE);
        accountManager.addAccountExplicitly(account, password, null);
        accountManager.setAuthToken(account, SyncConstants.AUTHTOKEN_TYPE, json.getString("token"));
        return persona;
    }

    protected static Location ubicacion(double latitud, double longitud, float velocidad) {
        Location location = new Location("gps");
        location.setLatitude(latitud);
        location.setLongitude(longitud);
        location.setSpeed(velocidad);
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    protected static GpsPointBean punto(double latitud, double longitud, float velocidad, long conductorId) {
        return new GpsPointBean(ubicacion(latitud, longitud, velocidad), conductorId);
    }

    /** Runs the main looper (AsyncTask results, posted callbacks) until the condition holds, at most 15 s. */
    protected static void esperar(Callable<Boolean> condicion) throws Exception {
        long limite = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.call())
                return;
            assertTrue("la condición no se cumplió a tiempo", System.currentTimeMillis() < limite);
            Thread.sleep(50);
        }
    }
}
