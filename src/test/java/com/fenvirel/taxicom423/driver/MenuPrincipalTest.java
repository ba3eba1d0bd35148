/*
 * Robolectric tests of the driver's main menu. Every test starts with conductor1 signed in and
 * inJornada set. The menu is opened through an ActivityController, so pause and resume can be
 * driven by hand. Tests act through the views: the status SeekBar, the buttons and the
 * NavigationView menu. They then read back the "preferencias" SharedPreferences, the queues of
 * started activities and stopped services, toasts, spoken text, the local daos, and what central
 * holds for driver 1. Reports are sent with ClienteUdp.send, so a status change can be followed
 * from the slider all the way to central.
 */
package com.fenvirel.taxicom423.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.*;
import android.database.DatabaseUtils;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.*;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.*;

import com.fenvirel.taxicom423.driver.actividades.*;
import com.fenvirel.taxicom423.driver.cuenta.LoginActivity;
import com.fenvirel.taxicom423.driver.dao.*;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.servicio.*;
import com.fenvirel.taxicom423.driver.sync.*;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.*;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

public class MenuPrincipalTest extends CentralTestBase {

    private PersonaBean persona;
    private SharedPreferences prefs;
    /**
     * Kept so that tests can pause and resume the same menu. activity is its instance and stays
     * null until abrir runs.
     */
    private ActivityController<MenuPrincipalActivity> menu;
    private MenuPrincipalActivity activity;

    @Before
    public void conductorEnJornada() throws Exception {
        persona = ingresar("conductor1", "clave1");
        prefs = app.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        // commit writes synchronously, so the menu sees the shift as started when it is built.
        prefs.edit().putBoolean("inJornada", true).commit();
    }

    private void abrir() {
        // Tests that need other preferences write them before calling abrir, so the values are in
        // place when the menu is created and resumed.
        menu = Robolectric.buildActivity(MenuPrincipalActivity.class).setup();
        activity = menu.get();
    }

    /** Un arrastre lento del deslizador de 20 a 80 (o al revés), juzgado al levantar el dedo. */
    private void arrastrar(boolean aLaDerecha) {
        SeekBar barra = activity.findViewById(R.id.btnEstadoMenuPrincipal);
        SeekBar.OnSeekBarChangeListener escucha = shadowOf(barra).getOnSeekBarChangeListener();
        // The listener is driven by hand: start, then 61 setProgress steps, then stop, where the
        // activity decides the new status. Going left, 100 - i runs from 80 down to 20.
        escucha.onStartTrackingTouch(barra);
        for (int i = 20; i <= 80; i++)
            barra.setProgress(aLaDerecha ? i : 100 - i);
        escucha.onStopTrackingTouch(barra);
    }

    private String texto(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** La pantalla que abrió la última acción, null si ninguna. */
    private String abierta() {
        // getNextStartedActivity removes the intent it returns, so each call sees only what has
        // been started since the previous one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private Menu opciones() {
        return ((NavigationView) activity.findViewById(R.id.navviewLeft)).getMenu();
    }

    /** El siguiente reporte de un punto, como lo envía LocalizacionService. */
    private String reportar() {
        return ClienteUdp.send(app, persona, punto(4.60971, -74.0817509, 20, 1), ClienteUdp.UDP);
    }

    @Test
    public void laCabeceraMuestraElConductorSuMembresiaYSuFoto() throws Exception {
        // The header loads fotoPerfil/<user>.png under the external files folder, so a 7x7 PNG is
        // written there before the menu opens.
        File carpeta = new File(app.getExternalFilesDir(""), "fotoPerfil");
        carpeta.mkdirs();
        try (FileOutputStream salida = new FileOutputStream(new File(carpeta, "conductor1.png"))) {
            Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        abrir();
        assertEquals("Carlos Rojas", texto(R.id.txtUsuario));
        assertEquals("Móvil 101", texto(R.id.txtRolUsuario));
        assertEquals("ORO", texto(R.id.txtMembresia));
        TextView membresia = activity.findViewById(R.id.txtMembresia);
        assertEquals(Color.BLACK, membresia.getCurrentTextColor());
        assertEquals(Color.parseColor("#FFD700"), ((ColorDrawable) membresia.getBackground()).getColor());
        ImageView foto = activity.findViewById(R.id.profile_image); // la imagen de 7 px escrita arriba
        assertEquals(7, ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void arrastrarCambiaElEstadoYElSiguienteReporteLoLleva() {
        abrir();
        SeekBar barra = activity.findViewById(R.id.btnEstadoMenuPrincipal);
        // Dragging right makes the driver available (status 1) and sets the reportarce flag.
        arrastrar(true);
        assertEquals(1, prefs.getInt("disponibilidad", 0));
        assertTrue(prefs.getBoolean("reportarce", false));
        assertEquals("Disponible", texto(R.id.btnEstadoMenuPrincipal2));
        assertEquals(View.VISIBLE, barra.getVisibility());
        // The bar settles at 85 for available and at 17 for busy, not where the drag stopped (80
        // or 20), and its background drawable changes with it.
        assertEquals(85, barra.getProgress());
        assertEquals(R.drawable.disponiblee, shadowOf(barra.getBackground()).getCreatedFromResId());
        // The next report must carry the new status, which central keeps as 1 here and as 2 after
        // the drag to the left.
        assertEquals("OK", reportar());
        assertEquals(1, central.ultimaTrama(1).estado);

        arrastrar(false);
        assertEquals(2, prefs.getInt("disponibilidad", 0));
        assertEquals("Ocupado", texto(R.id.btnEstadoMenuPrincipal2));
        assertEquals(17, barra.getProgress());
        assertEquals(R.drawable.ocupado, shadowOf(barra.getBackground()).getCreatedFromResId());
        assertEquals("OK", reportar());
        assertEquals(2, central.ultimaTrama(1).estado);
    }

    @Test
    public void alReanudarDibujaSuspendidoBloqueadoEInactivo() {
        abrir();
        // {inJornada, estado guardado}: fuera de jornada solo la suspensión se sigue viendo.
        int[][] casos = {{1, 7}, {1, 21}, {1, 99}, {0, 7}, {0, 1}};
        String[] textos = {"Suspendido", "Bloqueado", "Inactivo", "Suspendido", "Inactivo"};
        for (int i = 0; i < casos.length; i++) {
            // Pausing before the write and resuming after it makes onResume redraw from the stored
            // values.
            menu.pause();
            prefs.edit().putBoolean("inJornada", casos[i][0] == 1).putInt("disponibilidad", casos[i][1]).commit();
            menu.resume();
            assertEquals(textos[i], texto(R.id.btnEstadoMenuPrincipal2));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.btnEstadoMenuPrincipal2).getVisibility());
        }
        // After the last case (off shift, stored status 1) has been resumed, disponibilidad reads
        // 0.
        assertEquals(0, prefs.getInt("disponibilidad", -1));
    }

    @Test
    public void sinInternetOEnServicioElArrastreNoCambiaNada() {
        abrir();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the no-internet case.
        NetworkInfo red = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        arrastrar(true);
        assertEquals("Sin internet", ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(red);
        // With inServicio set, the drag is refused with a different message.
        prefs.edit().putBoolean("inServicio", true).commit();
        arrastrar(true);
        assertEquals("Acción no disponble durante un servicio", ShadowToast.getTextOfLatestToast());
        // Neither refused drag changed the stored status or the reportarce flag.
        assertEquals(0, prefs.getInt("disponibilidad", -1));
        assertFalse(prefs.getBoolean("reportarce", false));
    }

    @Test
    public void losBotonesAbrenSusPantallasSegunElEstado() {
        abrir();
        // {estado guardado, botón, pantalla que abre o aviso dicho en su lugar}
        Object[][] casos = {{0, R.id.imageButton9, BahiaActivity.class}, {0, R.id.imageButton8, ListaServicioActivity.class},
                {0, R.id.imageButton3, AccionesActivity.class}, {0, R.id.imageButton6, "Debes estar disponible"},
                {1, R.id.imageButton6, TurnoActivity.class}, {21, R.id.imageButton3, "Usted se encuentra bloqueado"},
                {7, R.id.imageButton3, "Usted se encuentra suspendido"}};
        for (Object[] caso : casos) {
            // The status is written before each click. The buttons read it when pressed, so no
            // resume is needed.
            prefs.edit().putInt("disponibilidad", (int) caso[0]).commit();
            activity.findViewById((int) caso[1]).performClick();
            // The same button can behave differently: imageButton6 is refused at status 0 but
            // opens TurnoActivity at status 1.
            if (caso[2] instanceof Class) {
                assertEquals(((Class<?>) caso[2]).getName(), abierta());
            } else {
                // A refusal opens nothing. It is shown as a toast and spoken by TextToSpeech with
                // the same text.
                assertNull(abierta());
                assertEquals(caso[2], ShadowToast.getTextOfLatestToast());
                assertEquals(caso[2], shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
            }
        }
    }

    @Test
    public void lasOpcionesDelMenuLateralAbrenSusPantallasYEnlaces() {
        String soporte = "http://127.0.0.1:7917/archivos/soporte.html";
        // The support link is stored before the menu opens, because action_soporte opens the
        // stored URL.
        prefs.edit().putString("linkSoporte", soporte).commit();
        abrir();
        // {opción, enlace que abre o pantalla}
        Object[][] casos = {{R.id.action_calificar_app, "market://details?id=com.fenvirel.taxicom423.driver"},
                {R.id.action_soporte, soporte}, {R.id.action_lista_pagos, PagosActivity.class},
                {R.id.action_lista_deudas, DeudasActivity.class}, {R.id.action_online, MapaActivity.class},
                {R.id.action_mensaje, NotificacionesReporteActivity.class},
                {R.id.action_configuracion, PrefenciaActivity.class}, {R.id.perfil, MiPerfilActivity.class}};
        // The intent is kept after the loop because the last case, the profile, must carry the
        // driver as the userBean extra.
        Intent intent = null;
        for (Object[] caso : casos) {
            // performIdentifierAction runs the item as if it were tapped. Link items are checked
            // as ACTION_VIEW with that data, screens by their class.
            opciones().performIdentifierAction((int) caso[0], 0);
            intent = shadowOf(activity).getNextStartedActivity();
            if (caso[1] instanceof String)
                assertEquals(Intent.ACTION_VIEW + " " + caso[1], intent.getAction() + " " + intent.getDataString());
            else
                assertEquals(((Class<?>) caso[1]).getName(), intent.getComponent().getClassName());
        }
        assertEquals("Carlos Rojas", ((PersonaBean) intent.getSerializableExtra("userBean")).getFullName());
    }

    @Test
    public void laIpDeConfiguracionEsAdondeEnviaClienteUdp() throws Exception {
        EditTextPreference ip = (EditTextPreference) Robolectric.setupActivity(PrefenciaActivity.class).findPreference("ip");
        assertEquals("127.0.0.1", ip.getText());
        ip.setText("127.0.0.2");

        try (DatagramSocket otraCentral = new DatagramSocket(new InetSocketAddress("127.0.0.2", 7916))) {
            // With a 10-second timeout, receive throws if nothing arrives instead of hanging the
            // test.
            otraCentral.setSoTimeout(10000);
            // reportar waits for the reply, so it runs on another thread while this one receives
            // and answers.
            FutureTask<String> envio = new FutureTask<>(this::reportar);
            new Thread(envio).start();
            DatagramPacket trama = new DatagramPacket(new byte[128], 128);
            otraCentral.receive(trama);
            otraCentral.send(new DatagramPacket("OK".getBytes(), 2, trama.getSocketAddress()));
            assertEquals("OK", envio.get());
        }
        // Nothing reached the usual central, so it has no report for driver 1.
        assertNull(central.ultimaTrama(1));
    }

    @Test
    public void cerrarSesionQuitaLaCuentaYElCacheSinBahiasYAbreElIngreso() throws Exception {
        // A bahía row is saved locally first. Logging out must keep it, leaving one row.
        BahiaDao.getInstance(app).insert(NetworkUtilities.getBahias(persona, true).get(0));
        abrir();
        NotificacionDao servicios = NotificacionDao.getInstance(app);
        esperar(() -> servicios.getByServicioId(103) != null); // el servicio pendiente que trae la central
        // Robolectric's ActivityManager reports both services as running, so the logout has
        // something to stop.
        ActivityManager.RunningServiceInfo gps = new ActivityManager.RunningServiceInfo(), mqtt = new ActivityManager.RunningServiceInfo();
        gps.service = new ComponentName(app, LocalizacionService.class);
        mqtt.service = new ComponentName(app, MqttService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(gps, mqtt));

        opciones().performIdentifierAction(R.id.action_cerra_session, 0);
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Desea cerrar la sesión de conductor1?", shadowOf(dialogo).getMessage().toString());
        // Confirming the dialog starts the logout, which ends with the menu finishing.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(activity::isFinishing);
        // From here on, AsyncTasks run inline on the calling thread, so any task the pause below
        // starts has completed before the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        menu.pause(); // tras finish() Android pausa la pantalla, y eso no debe volver a traer el servicio pendiente

        // After logout: the login screen is open, the account is removed, type-2 notifications are
        // cleared, the bahía row is kept, the services are stopped in order (location first, then
        // MQTT), the push code at central is empty, the status is 0 and the shift has ended.
        assertEquals(LoginActivity.class.getName(), abierta());
        assertEquals(0, AccountManager.get(app).getAccountsByType(SyncConstants.ACCOUNT_TYPE).length);
        assertTrue(servicios.getAllByTypeId(2).isEmpty());
        assertEquals(1, DatabaseUtils.queryNumEntries(DataBaseHelper.getInstance(app).getReadableDatabase(), "bahia"));
        assertEquals(gps.service, shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(mqtt.service, shadowOf(app).getNextStoppedService().getComponent());
        assertEquals("", central.codigoGcm(1));
        assertEquals(0, prefs.getInt("disponibilidad", -1));
        assertFalse(prefs.getBoolean("inJornada", true));
    }

    @Test
    public void elTurnoTomadoEnUnaBahiaSeMuestraAlVolverDeVerloHastaPasarAOcupado() throws Exception {
        // The driver is available (status 1) before opening. The menu is then paused while
        // TurnoActivity runs on top of it.
        prefs.edit().putInt("disponibilidad", 1).commit();
        abrir();
        menu.pause();
        // TurnoActivity takes a turn in the first bahía matching "centro". inQuote turning true
        // marks that done, and central then has driver 1 first in that queue.
        Intent pedido = new Intent(app, TurnoActivity.class).putExtra("bahia", NetworkUtilities.getBahias(persona, true, "centro").get(0));
        Robolectric.buildActivity(TurnoActivity.class, pedido).setup();
        esperar(() -> prefs.getBoolean("inQuote", false));
        assertEquals(1, central.turno(1));

        View panel = mostrarPanelDeTurno();
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        Animation latido = panel.getAnimation();
        assertNotNull(latido);
        // After 200 single tasks the panel holds a different Animation object, so the beat keeps
        // being replaced while the turn lasts.
        for (int i = 0; i < 200; i++)
            principal.runOneTask();
        assertNotSame(latido, panel.getAnimation());

        // Tras salir del menú el panel se oculta; su botón de turno lo consulta y lo trae de vuelta.
        menu.pause();
        menu.resume();
        assertEquals(View.GONE, panel.getVisibility());
        activity.findViewById(R.id.imageButton6).performClick();
        // The button's intent is replayed into a new TurnoActivity, as tapping it would.
        Intent verTurno = shadowOf(activity).getNextStartedActivity();
        menu.pause();
        Robolectric.buildActivity(TurnoActivity.class, verTurno).setup();
        esperar(() -> prefs.getBoolean("inQuote", false));
        mostrarPanelDeTurno();

        // Going busy hides the panel. After the following report, central holds no turn for driver
        // 1.
        arrastrar(false);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("Ocupado", texto(R.id.btnEstadoMenuPrincipal2));
        ClienteUdp.send(app, persona, punto(4.60971, -74.0817509, 0, 1), 16, ClienteUdp.UDP);
        assertEquals(0, central.turno(1));
    }

    /** Vuelve al menú hasta ver el panel con el turno 1 en BAHIA CENTRO. */
    private View mostrarPanelDeTurno() throws Exception {
        menu.resume();
        View panel = activity.findViewById(R.id.layoutTurno);
        // El panel se anima sin fin mientras hay turno e idle() no acabaría: las tareas se corren una a una.
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        // Polls every 5 ms, running one task per round, for up to 15 seconds. On timeout the
        // assert fails the test instead of looping forever.
        for (long limite = System.currentTimeMillis() + 15000; panel.getVisibility() != View.VISIBLE; Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < limite);
            principal.runOneTask();
        }
        assertEquals("1", texto(R.id.txtTurno));
        assertEquals("BAHIA CENTRO", texto(R.id.txtNombreBahia));
        return panel;
    }

    @Test
    public void unaVersionNuevaLoAvisaYDosAtrasSeguidosSalen() {
        // A stored versionApk of 2 makes the menu show the new-version dialog as it opens.
        prefs.edit().putInt("versionApk", 2).commit();
        abrir();
        assertEquals("Nueva versión", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The first back press only warns. A second press right after it finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Vuelve a presionar para salir", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
