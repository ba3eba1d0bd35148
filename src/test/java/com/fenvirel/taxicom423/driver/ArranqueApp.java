/*
 * Drives the app through its startup path under Robolectric and prints each screen: the launcher
 * splash, the authenticator's login screen, a second splash after login, and the main menu. It
 * reaches the login screen the way AccountManager would, by binding AccountAuthenticationService
 * and calling addAccount on its binder, then opening the returned KEY_INTENT. Each later screen is
 * opened from the intent the previous one started, and the inherited esperar helper waits until
 * the asynchronous answers from the central have arrived. It ends by asserting that the last
 * screen is MenuPrincipalActivity.
 */
package com.fenvirel.taxicom423.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvirel.taxicom423.driver.actividades.MenuPrincipalActivity;
import com.fenvirel.taxicom423.driver.servicio.AccountAuthenticationService;
import com.fenvirel.taxicom423.driver.sync.SyncConstants;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The README's start: `mvn -B -q test -Dtest=ArranqueApp` (not in the normal suite). With the central stand-in
 * running, launches the app as a user would, logs in as conductor1 and prints each screen up to the main menu.
 */
public class ArranqueApp extends CentralTestBase {

    /**
     * Throws ClassCastException if the view is not a TextView and NullPointerException if the id
     * is absent from the screen.
     */
    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pantalla(Activity activity, String... lineas) {
        System.out.println("== Pantalla: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        for (String linea : lineas)
            System.out.println("   " + linea);
    }

    /** Opens the activity the intent names, as Android would. */
    private static Activity abrir(Intent intent) throws Exception {
        // The class is loaded by the name in the intent and checked to be an Activity; an intent
        // without an explicit component throws NullPointerException here.
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the screen is laid out
        // before its views are read.
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    private static Activity siguiente(Activity anterior) throws Exception {
        // getNextStartedActivity consumes the queued intent; if nothing was started it returns
        // null and abrir fails.
        return abrir(shadowOf(anterior).getNextStartedActivity());
    }

    private static void esperarSplash(Activity splash) throws Exception {
        pantalla(splash, texto(splash, R.id.txtVersion));
        // Moves the main looper's clock forward 4 s so the delayed work the splash posted within
        // that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
    }

    @Test
    public void arrancarLaAppHastaElMenuPrincipal() throws Exception {
        esperarSplash(abrir(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));

        // No account yet: AccountManager asks the app's authenticator for its add-account screen.
        System.out.println("   (sin cuenta: AccountManager abre la pantalla de ingreso del autenticador)");
        // The authenticator binder is called directly, so the permission AccountManager would hold
        // is granted to the app first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // The same action intent AccountManager binds with.
        Intent enlace = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        IAccountAuthenticator autenticador = IAccountAuthenticator.Stub.asInterface(Robolectric
                .buildService(AccountAuthenticationService.class, enlace).create().get().onBind(enlace));
        // One-slot array so the anonymous callback can hand back its bundle; Stub.asInterface on a
        // local binder returns the object itself, so addAccount runs on this thread.
        Bundle[] agregar = new Bundle[1];
        autenticador.addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) {
                // A bundle with KEY_INTENT carries the screen to open; any other bundle means the
                // account was added at once, and only its name is printed.
                if (value.containsKey(AccountManager.KEY_INTENT))
                    agregar[0] = value;
                else
                    System.out.println("   (AccountManager recibe la cuenta " + value.getString(AccountManager.KEY_ACCOUNT_NAME) + ")");
            }
            public void onRequestContinued() { }
            public void onError(int code, String message) { }
        }, SyncConstants.ACCOUNT_TYPE, SyncConstants.AUTHTOKEN_TYPE, null, new Bundle());
        // Fails with NullPointerException if the authenticator answered without an intent.
        Activity login = abrir(agregar[0].getParcelable(AccountManager.KEY_INTENT));

        ((EditText) login.findViewById(R.id.txtLoginUsuario)).setText("conductor1");
        ((EditText) login.findViewById(R.id.txtLoginPassword)).setText("clave1");
        // replaceAll(".", "*") turns each character of the password into a star for the printout.
        pantalla(login, "Usuario: " + texto(login, R.id.txtLoginUsuario),
                "Contraseña: " + texto(login, R.id.txtLoginPassword).replaceAll(".", "*"), "[" + texto(login, R.id.btnIngresar) + "]");
        login.findViewById(R.id.btnIngresar).performClick();
        // The login answer arrives asynchronously; the next splash is started by the time the
        // login screen is finishing.
        esperar(login::isFinishing);

        Activity splash2 = siguiente(login);
        esperarSplash(splash2);
        // The second splash starts the menu only after its wait and its own work, so this peeks
        // without consuming until an activity is queued.
        esperar(() -> shadowOf(splash2).peekNextStartedActivity() != null);

        Activity menu = siguiente(splash2);
        View cabecera = ((NavigationView) menu.findViewById(R.id.navviewLeft)).getHeaderView(0);
        // The header's driver name is filled in asynchronously, so empty text means it has not
        // arrived.
        esperar(() -> !((TextView) cabecera.findViewById(R.id.txtUsuario)).getText().toString().isEmpty());
        pantalla(menu, "Estado: " + texto(menu, R.id.btnEstadoMenuPrincipal2),
                "Conductor: " + ((TextView) cabecera.findViewById(R.id.txtUsuario)).getText(),
                ((TextView) cabecera.findViewById(R.id.txtRolUsuario)).getText().toString(),
                "Membresía: " + ((TextView) cabecera.findViewById(R.id.txtMembresia)).getText());
        assertEquals(MenuPrincipalActivity.class, menu.getClass());
    }
}
