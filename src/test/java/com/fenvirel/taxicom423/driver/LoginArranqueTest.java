/*
 * Robolectric tests of the driver's sign-in and start-up. They type credentials into LoginActivity
 * and click its button, launch SplashScreenActivity with the package's launch intent, and bind
 * AccountAuthenticationService to ask it for tokens. The results are then read back from
 * AccountManager, UserBeanDao, the started-activity queue, the external files folder, the database
 * and the "preferencias" SharedPreferences. app, ingresar and esperar come from CentralTestBase.
 * Where background work decides the outcome, a test waits with esperar on a condition that work
 * makes true before it asserts.
 */
package com.fenvirel.taxicom423.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvirel.taxicom423.driver.actividades.MenuPrincipalActivity;
import com.fenvirel.taxicom423.driver.actividades.SplashScreenActivity;
import com.fenvirel.taxicom423.driver.cuenta.LoginActivity;
import com.fenvirel.taxicom423.driver.dao.DataBaseHelper;
import com.fenvirel.taxicom423.driver.dao.UserBeanDao;
import com.fenvirel.taxicom423.driver.servicio.AccountAuthenticationService;
import com.fenvirel.taxicom423.driver.sync.SyncConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class LoginArranqueTest extends CentralTestBase {

    private AccountManager cuentas() {
        return AccountManager.get(app);
    }

    private LoginActivity ingresarEnPantalla(String usuario, String clave) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled. The method returns right after the click. Callers that need an
        // outcome which arrives later wait for it themselves.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtLoginUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.txtLoginPassword)).setText(clave);
        login.findViewById(R.id.btnIngresar).performClick();
        return login;
    }

    private SplashScreenActivity abrirSplash() {
        // The launcher intent is the one the home screen would send, so the splash starts as it
        // would on a real launch.
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, lanzador).setup().get();
        // The main looper is paused, so posts delayed up to 4 seconds run only when it is advanced
        // here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        return splash;
    }

    @Test
    public void unIngresoValidoGuardaLaCuentaConElTokenYElConductor() throws Exception {
        LoginActivity login = ingresarEnPantalla("conductor1", "clave1");
        // The login finishes only once sign-in has succeeded, so waiting on it puts every check
        // below after the background work.
        esperar(() -> login.isFinishing());

        // Exactly one account of the app's type must exist, named after the user, holding the
        // typed password and, under AUTHTOKEN_TYPE, the token given for conductor1.
        Account[] registradas = cuentas().getAccountsByType(SyncConstants.ACCOUNT_TYPE);
        assertEquals(1, registradas.length);
        assertEquals("conductor1", registradas[0].name);
        assertEquals("clave1", cuentas().getPassword(registradas[0]));
        assertEquals("c1-5e2a9d70", cuentas().peekAuthToken(registradas[0], SyncConstants.AUTHTOKEN_TYPE));
        assertEquals(1, UserBeanDao.getInstance(app).getUserBean().getId());
        // A successful sign-in hands over to the splash, not straight to the menu.
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unaClaveRechazadaOUnCampoVacioNoDejanCuenta() throws Exception {
        ingresarEnPantalla("conductor1", "mala");
        // The wrong password is only rejected after an asynchronous check, hence the wait for a
        // toast.
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());

        // An empty password is refused on the spot with an error on that field. The filled user
        // field gets no error.
        LoginActivity vacio = ingresarEnPantalla("conductor1", "");
        assertEquals("Ingrese la contraseña", ((EditText) vacio.findViewById(R.id.txtLoginPassword)).getError().toString());
        assertNull(((EditText) vacio.findViewById(R.id.txtLoginUsuario)).getError());
        // Sleeping and then draining the main looper gives any late callback of the second attempt
        // the chance to post a toast. The count stays 1, so only the rejected password produced
        // one.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        // The second attempt opened no screen, and neither attempt left an account.
        assertNull(shadowOf(vacio).getNextStartedActivity());
        assertEquals(0, cuentas().getAccountsByType(SyncConstants.ACCOUNT_TYPE).length);
    }

    @Test
    public void elArranqueConLaCuentaDescargaRecursosGuardaParametrosYAbreElMenu() throws Exception {
        // The driver signs in first, so the splash starts with an account in place.
        ingresar("conductor1", "clave1");
        SplashScreenActivity splash = abrirSplash();
        assertEquals("Versión 1.0, R" + app.getString(R.string.versionRepositorio),
                ((TextView) splash.findViewById(R.id.txtVersion)).getText().toString());

        ShadowActivity sombra = shadowOf(splash);
        // The splash moves on only after its start-up work, so the test peeks until an activity is
        // queued and only then takes it.
        esperar(() -> sombra.peekNextStartedActivity() != null);
        assertEquals(MenuPrincipalActivity.class.getName(), sombra.getNextStartedActivity().getComponent().getClassName());

        File empresa = app.getExternalFilesDir("empresa");
        String[] archivos = {"ring_solicitud_servicio.mp3", "ring_servicio_reserva.mp3", "app_logo.png"};
        // Each file is waited for separately, so the three downloads may finish in any order. A
        // file must also be non-empty to count.
        for (String archivo : archivos)
            esperar(() -> new File(empresa, archivo).length() > 0);
        assertEquals(3, DatabaseUtils.queryNumEntries(
                DataBaseHelper.getInstance(app).getReadableDatabase(), "estado_servicio"));

        // Each getter's default (false, 0, null or empty) differs from the expected value, so a
        // key that was never written fails its assert.
        SharedPreferences preferencias = app.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        assertTrue(preferencias.getBoolean("pointRotate", false));
        assertTrue(preferencias.getBoolean("transmisionFirebaseGps", false));
        assertEquals(17, preferencias.getInt("reporteZoom", 0));
        assertEquals(15, preferencias.getInt("servicioTiempoAceptar", 0));
        assertEquals("ring_cliente.mp3", preferencias.getString("sonidoAppCliente", null));
        assertEquals("ring_solicitud_servicio.mp3", preferencias.getString("sonidoAppServicio", null));
        assertEquals("http://127.0.0.1:7917/archivos/soporte.html", preferencias.getString("linkSoporte", ""));
        assertEquals("http://127.0.0.1:7917/archivos/noticias.html?empresa=1&userId=1",
                preferencias.getString("urlNoticias", ""));
    }

    @Test
    public void unPermisoRechazadoMuestraAccesoDenegado() {
        // Because the camera is denied before the splash starts, the splash has to request it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        SplashScreenActivity splash = abrirSplash();

        ShadowActivity.PermissionsRequest pedido = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, pedido.requestedPermissions[0]);
        // Robolectric only records the request. The test answers it by calling the result callback
        // itself with the recorded code and a denial.
        splash.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Acceso denegado", shadowOf(dialogo).getTitle().toString());
    }

    /** The token as AccountManager asks it of the authenticator: through its binder. */
    private String token(IAccountAuthenticator autenticador, Account cuenta) throws Exception {
        // A one-slot array lets the anonymous callback hand its Bundle back. The reply comes
        // through onResult before getAuthToken returns. onError stores an empty Bundle, so a
        // failure yields a null token rather than an exception.
        Bundle[] respuesta = new Bundle[1];
        autenticador.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) { respuesta[0] = value; }
            public void onRequestContinued() { }
            public void onError(int code, String message) { respuesta[0] = new Bundle(); }
        }, cuenta, SyncConstants.AUTHTOKEN_TYPE, new Bundle());
        return respuesta[0].getString(AccountManager.KEY_AUTHTOKEN);
    }

    @Test
    public void elAutenticadorDaNokSiLaCentralRechazaYSinoElTokenGuardado() throws Exception {
        // The authenticator's binder checks that its caller holds ACCOUNT_MANAGER, so the
        // permission is granted before any call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        // The service is created and bound with the authenticator action. asInterface on this
        // in-process binder returns the authenticator itself.
        IAccountAuthenticator autenticador = IAccountAuthenticator.Stub.asInterface(Robolectric
                .buildService(AccountAuthenticationService.class, intent).create().get().onBind(intent));

        Account cuenta = new Account("conductor2", SyncConstants.ACCOUNT_TYPE);
        // The account has a wrong password and no stored token, so the authenticator must sign in,
        // and the expected answer is the literal "NOK".
        cuentas().addAccountExplicitly(cuenta, "mala", null);
        assertEquals("NOK", token(autenticador, cuenta));

        // With the right password, the new token is both returned and stored on the account.
        cuentas().setPassword(cuenta, "clave2");
        assertEquals("c2-8b41f3c6", token(autenticador, cuenta));
        assertEquals("c2-8b41f3c6", cuentas().peekAuthToken(cuenta, SyncConstants.AUTHTOKEN_TYPE));

        // A stored token comes back as is: "guardado" is returned even though it differs from
        // c2-8b41f3c6.
        cuentas().setAuthToken(cuenta, SyncConstants.AUTHTOKEN_TYPE, "guardado");
        assertEquals("guardado", token(autenticador, cuenta));
    }
}
