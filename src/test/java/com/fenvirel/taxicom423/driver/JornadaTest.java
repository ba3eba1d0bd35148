/*
 * Drives the driver's working day (jornada) under Robolectric, against the central that
 * CentralTestBase starts. It acts through AccionesActivity, the location, GPS and messaging
 * services, boot and provider-change broadcasts and the Firebase token service. Tests seed state
 * through MyPreferencia and the "preferencias" file, act by clicks, broadcasts or direct service
 * calls, then poll with esperar until a toast, a frame at the central or a stored value appears.
 * Started and stopped services are read one at a time from Robolectric's queues, so each
 * siguienteServicio or siguienteDetenido call consumes an entry, and a null means nothing more was
 * started. LocalizacionService's controller is kept so that its clock thread is destroyed after
 * each test.
 */
package com.fenvirel.taxicom423.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.fenvirel.taxicom423.driver.actividades.AccionesActivity;
import com.fenvirel.taxicom423.driver.modelo.GpsPointBean;
import com.fenvirel.taxicom423.driver.modelo.GpsPointFirebase;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.servicio.GpsServices;
import com.fenvirel.taxicom423.driver.servicio.LocalizacionService;
import com.fenvirel.taxicom423.driver.servicio.MqttService;
import com.fenvirel.taxicom423.driver.servicio.MyFirebaseInstanceIDService;
import com.fenvirel.taxicom423.driver.servicio.ValidaGpsService;
import com.fenvirel.taxicom423.driver.sync.NetworkUtilities;
import com.fenvirel.taxicom423.driver.utils.MyPreferencia;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import central.CentralStandIn;

public class JornadaTest extends CentralTestBase {

    /**
     * Toast text shown when a jornada button is pressed while a service is in progress. It is
     * compared character for character.
     */
    private static final String DURANTE_SERVICIO = "Acción no disponble durante un servicio";
    /**
     * Class names compared with the component of each started or stopped service intent.
     */
    private static final String LOCALIZACION = LocalizacionService.class.getName(), GPS = GpsServices.class.getName(),
            MQTT = MqttService.class.getName();

    /**
     * Set by iniciarLocalizacion, and null when a test never started the service.
     */
    private ServiceController<LocalizacionService> localizacion;

    @Test
    public void inicioDeJornadaEnviaElTokenYArrancaLaLocalizacion() throws Exception {
        ingresar("conductor1", "clave1");
        AccionesActivity activity = acciones();

        // The start and the token go out asynchronously, so the test waits for the success toast
        // and then for the central to hold the token, instead of asserting at once.
        activity.findViewById(R.id.btnInicioTurno).performClick();
        esperar(() -> "Jornada iniciada, buen turno".equals(ShadowToast.getTextOfLatestToast()));

        // The token the central received for driver 1 must be the same one saved locally as
        // registration_id.
        String token = FirebaseInstanceId.getInstance().getToken();
        esperar(() -> token.equals(central.codigoGcm(1)));
        assertEquals(token, preferencias().getString("registration_id", null));
        assertTrue(central.enJornada(1));
        assertEquals(AccionesActivity.DISPONIBLE, estado().getEstadoBoton());
        assertTrue(estado().inJornada());
        // Starting the jornada makes LocalizacionService the first service started after setup.
        assertEquals(LOCALIZACION, siguienteServicio());

        // The central refuses a second start; the stored state stays as it was.
        estado().setEstadoBoton(AccionesActivity.OCUPADO);
        // OCUPADO was set first so the refusal can be seen to leave it untouched. The assertNull
        // below shows that no service was started again.
        activity.findViewById(R.id.btnInicioTurno).performClick();
        esperar(() -> "Ya tiene una jornada iniciada".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AccionesActivity.OCUPADO, estado().getEstadoBoton());
        assertNull(siguienteServicio());
    }

    @Test
    public void finDeJornadaEnviaElUltimoPuntoYDetieneLaLocalizacion() throws Exception {
        PersonaBean persona = ingresar("conductor1", "clave1");
        // The central's jornada is opened directly and the local state is set to match, so only
        // the end path is exercised.
        NetworkUtilities.setInicioTurno(persona);
        estado().setInJornada(true);
        estado().setEstadoBoton(AccionesActivity.DISPONIBLE);
        // The held point, whose latitude is the one the final frame must carry.
        LocalizacionService.setGpsPointBean(punto(4.702045, -74.041983, 12, 1));
        // Reported as running so that the end path has a LocalizacionService to stop.
        servicioCorriendo(LocalizacionService.class);
        AccionesActivity activity = acciones();

        activity.findViewById(R.id.btnFinTurno).performClick();
        esperar(() -> "Jornada finalizada".equals(ShadowToast.getTextOfLatestToast()) && enviado(4.702045));

        // The last frame still carries DISPONIBLE, the state before the end. Afterwards the local
        // state is SIN_ESTADO.
        assertEquals(AccionesActivity.DISPONIBLE, central.ultimaTrama(1).estado);
        assertFalse(central.enJornada(1));
        assertEquals(AccionesActivity.SIN_ESTADO, estado().getEstadoBoton());
        assertFalse(estado().inJornada());
        assertEquals(LOCALIZACION, siguienteDetenido());
    }

    @Test
    public void laJornadaNoCambiaDuranteUnServicio() throws Exception {
        ingresar("conductor1", "clave1");
        // Marks a service in progress. Both buttons then refuse synchronously, which is why the
        // toasts are checked without waiting.
        estado().setServicio(true);
        LocalizacionService.setGpsPointBean(punto(4.702045, -74.041983, 12, 1));
        AccionesActivity activity = acciones();

        activity.findViewById(R.id.btnInicioTurno).performClick();
        assertEquals(DURANTE_SERVICIO, ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnFinTurno).performClick();
        assertEquals(DURANTE_SERVICIO, ShadowToast.getTextOfLatestToast());

        // Exactly two toasts, one per click, and after a second nothing has reached the central.
        assertEquals(2, ShadowToast.shownToastCount());
        sinEnvios();
        assertFalse(central.enJornada(1));
    }

    @Test
    public void elMenuReiniciaLosServiciosSoloEnJornada() throws Exception {
        ingresar("conductor1", "clave1");
        AccionesActivity activity = acciones();

        // Outside a jornada the reset only warns and starts nothing.
        shadowOf(activity).clickMenuItem(R.id.action_resetar_gps_service);
        assertEquals("Debe iniciar Jornada", ShadowToast.getTextOfLatestToast());
        assertNull(siguienteServicio());

        estado().setInJornada(true);
        shadowOf(activity).clickMenuItem(R.id.action_resetar_gps_service);
        // Inside a jornada, with nothing running, both services start in this order.
        assertEquals(LOCALIZACION, siguienteServicio());
        assertEquals(MQTT, siguienteServicio());

        // Running services are stopped and started again 3 s later.
        servicioCorriendo(LocalizacionService.class, MqttService.class);
        shadowOf(activity).clickMenuItem(R.id.action_resetar_gps_service);
        // The stops happen at once, while the starts wait on the main looper. Advancing it 3.1 s,
        // just past the 3 s delay, releases them.
        assertEquals(LOCALIZACION, siguienteDetenido());
        assertEquals(MQTT, siguienteDetenido());
        assertNull(siguienteServicio());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(LOCALIZACION, siguienteServicio());
        assertEquals(MQTT, siguienteServicio());
    }

    @Test
    public void laLocalizacionDifundeYEnviaCadaUbicacionConElAvisoArriba() throws Exception {
        ingresar("conductor1", "clave1");
        estado().setInJornada(true);
        estado().setEstadoBoton(AccionesActivity.DISPONIBLE);
        // Turns Firebase transmission on. The driver's location path is cleared so that a value
        // left by another test cannot satisfy the check below.
        preferencias().edit().putBoolean("transmisionFirebaseGps", true).commit();
        FirebaseDatabase.getInstance().getReference().child("conductores/ubicaciones/1").setValue(null);
        List<GpsPointBean> difundidos = new ArrayList<>();
        // Collects every point broadcast under SERVICE_RESULT, with the receiver not exported.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                difundidos.add(intent.getParcelableExtra(LocalizacionService.SERVICE_RESULT));
            }
        }, new IntentFilter(LocalizacionService.SERVICE_RESULT), Context.RECEIVER_NOT_EXPORTED);

        LocalizacionService.setGpsPointBean(punto(4.702045, -74.041983, 0, 1));
        LocalizacionService service = iniciarLocalizacion().get();
        // The foreground notification starts with the sending icon, and the service registers
        // itself as the GPS provider's listener.
        assertEquals(R.drawable.ic_conection_send, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(service));
        // The start's report leaves with the clock's first tick; then a screen raises the flag again.
        esperar(() -> enviado(4.702045) && iconoNotificacion() == R.drawable.ic_conection_ok);
        // Raising the flag here makes the next fix reportable.
        estado().reportarce(true);

        // The fix is delivered directly to the service. The icon switches to sending at once and
        // returns to ok once the central has the frame.
        service.onLocationChanged(ubicacion(4.6097100, -74.0817509, 30));
        assertEquals(R.drawable.ic_conection_send, iconoNotificacion());
        esperar(() -> enviado(4.60971) && iconoNotificacion() == R.drawable.ic_conection_ok);

        // Only this fix was broadcast, not the start's held point. Its speed 30 reaches both the
        // broadcast and the central.
        assertEquals(1, difundidos.size());
        assertEquals(30, difundidos.get(0).getmSpeed(), 0);
        assertEquals(30, central.ultimaTrama(1).velocidad);
        assertEquals(AccionesActivity.DISPONIBLE, central.ultimaTrama(1).estado);
        // The Firebase copy keeps the full latitude, compared within 1e-9, together with company
        // id 1 of the logged-in driver.
        GpsPointFirebase firebase = (GpsPointFirebase) FirebaseDatabase.leer("conductores/ubicaciones/1");
        assertEquals(4.6097100, firebase.latitud, 1e-9);
        assertEquals(1, firebase.empresaId);
    }

    @Test
    public void elRelojEnviaElPuntoCada20SegundosOTras100Metros() throws Exception {
        ingresar("conductor1", "clave1");
        estado().setInJornada(true);
        LocalizacionService.setGpsPointBean(null);

        // With no point yet, its ticks wait for one; the start's report leaves with the first.
        LocalizacionService service = iniciarLocalizacion().get();
        // Ticks during these 1.5 s find no point and send nothing. The point set afterwards goes
        // out.
        Thread.sleep(1500);
        LocalizacionService.setGpsPointBean(punto(4.702045, -74.041983, 0, 1));
        esperar(() -> enviado(4.702045));

        // After the start's report, nothing until 20 s of its clock have run.
        LocalizacionService.setGpsPointBean(punto(4.698221, -74.141235, 0, 1));
        Thread.sleep(1500);
        assertFalse(enviado(4.698221));
        // Moving the elapsed time to 19000 lets the next tick reach the 20 s mark, which is
        // recorded as the cause "tiempoTotal 20000".
        LocalizacionService.RelojLocalizacion.getInstance().setTiempoRecorrido(19000);
        esperar(() -> enviado(4.698221));
        assertEquals("tiempoTotal 20000", ReflectionHelpers.getField(LocalizacionService.getGpsPointBean(), "reporteCausa"));

        // A fix over 100 m from the held point goes out on the next tick, long before 20 s.
        service.onLocationChanged(ubicacion(4.6097100, -74.0817509, 30));
        // From the held 4.698221 to 4.60971 is about 0.088 degrees of latitude, roughly 9.8 km and
        // far above 100 m. The cause is therefore "distancia" and the send comes within 5 s.
        long desde = System.currentTimeMillis();
        esperar(() -> enviado(4.60971));
        assertTrue(System.currentTimeMillis() - desde < 5000);
        assertEquals("distancia", ReflectionHelpers.getField(LocalizacionService.getGpsPointBean(), "reporteCausa"));
    }

    @Test
    public void gpsApagadoEnJornadaEnviaEstado23() throws Exception {
        ingresar("conductor1", "clave1");
        // In a jornada, turning GPS off must send the held point with estado 23 and start
        // GpsServices.
        estado().setInJornada(true);
        LocalizacionService.setGpsPointBean(punto(4.6097100, -74.0817509, 0, 1));

        gps(false);
        esperar(() -> central.ultimaTrama(1) != null);
        assertEquals(23, central.ultimaTrama(1).estado);
        assertEquals(4.609710, central.ultimaTrama(1).lat, 1e-6);
        assertEquals(GPS, siguienteServicio());

        // Outside a jornada it only starts GpsServices.
        estado().setInJornada(false);
        LocalizacionService.setGpsPointBean(punto(4.702045, -74.041983, 0, 1));
        // GPS is still off. The broadcast is sent by hand because the provider state does not
        // change again.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        assertEquals(GPS, siguienteServicio());
        // Waits 1 s so that a late send would have time to show.
        Thread.sleep(1000);
        assertFalse(enviado(4.702045));
    }

    @Test
    public void gpsServicesArrancaLaLocalizacionOPideActivarElGps() {
        gps(true);
        // Each build is a fresh GpsServices instance, given its own startId (1, 2 and 3).
        Robolectric.buildService(GpsServices.class).create().startCommand(0, 1);
        assertEquals(LOCALIZACION, siguienteServicio());

        // GPS off, and no overlay permission for the dialog: to the overlay settings.
        gps(false);
        Robolectric.buildService(GpsServices.class).create().startCommand(0, 2);
        // The service also stops itself, as the stopped queue shows.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(GPS, siguienteDetenido());

        // With the permission, the dialog shows over other apps, in the window type Android 8+ allows.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(GpsServices.class).create().startCommand(0, 3);
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialogo.getWindow().getAttributes().type);
    }

    @Test
    public void trasArrancarUnaAlarmaValidaElGpsCada10Minutos() {
        // Boot is delivered twice, yet only one alarm is scheduled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        ShadowAlarmManager alarmas = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarmas.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarma = alarmas.getScheduledAlarms().get(0);
        // 600000 ms is the 10 minutes between GPS checks, and the alarm targets ValidaGpsService.
        assertEquals(600000L, alarma.getIntervalMs());
        assertEquals(ValidaGpsService.class.getName(), shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName());

        // Fired outside a jornada, the check starts nothing. Inside one, it starts GpsServices.
        alarmas.fireAlarm(alarma);
        idle();
        assertNull(siguienteServicio());

        estado().setInJornada(true);
        alarmas.fireAlarm(alarmas.getScheduledAlarms().get(0));
        idle();
        assertEquals(GPS, siguienteServicio());
    }

    @Test
    public void elTokenRenovadoSeGuardaYSeEnviaALaCentral() throws Exception {
        ingresar("conductor1", "clave1");

        // Firebase hands the refreshed token to the service that takes its action.
        Intent evento = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        // The manifest must route this action to MyFirebaseInstanceIDService, which is then
        // started with the same intent.
        assertEquals(MyFirebaseInstanceIDService.class.getName(), app.getPackageManager().resolveService(evento, 0).serviceInfo.name);
        Robolectric.buildService(MyFirebaseInstanceIDService.class, evento).create().startCommand(0, 1);

        String token = FirebaseInstanceId.getInstance().getToken();
        esperar(() -> token.equals(central.codigoGcm(1)));
        assertEquals(token, preferencias().getString("registration_id", null));
    }

    private AccionesActivity acciones() {
        // setup takes the activity through create, start and resume, so its views and menu exist.
        return Robolectric.buildActivity(AccionesActivity.class).setup().get();
    }

    private MyPreferencia estado() {
        // Holds jornada, button state, the service flag and reportarce, which the tests set
        // directly.
        return MyPreferencia.getInstance(app);
    }

    private SharedPreferences preferencias() {
        return app.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
    }

    private void gps(boolean encendido) {
        // Only the GPS provider is toggled. iniciarLocalizacion turns it on before starting the
        // service.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, encendido);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<LocalizacionService> iniciarLocalizacion() {
        gps(true);
        // The controller is kept so that detenerLocalizacion can destroy it.
        return localizacion = Robolectric.buildService(LocalizacionService.class).create().startCommand(0, 1);
    }

    /** Stops its clock thread, which would otherwise go on reporting into the next tests. */
    @After
    public void detenerLocalizacion() {
        if (localizacion != null)
            localizacion.destroy();
    }

    private boolean enviado(double latitud) {
        // Matches driver 1's last frame by latitude within 1e-6, and returns false when the
        // central has none.
        CentralStandIn.Trama trama = central.ultimaTrama(1);
        return trama != null && Math.abs(trama.lat - latitud) < 1e-6;
    }

    private int iconoNotificacion() {
        // Reads the notification posted under the LOCATION_SERVICE id, giving 0 when none is
        // shown.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(LocalizacionService.LOCATION_SERVICE);
        return n == null ? 0 : n.getSmallIcon().getResId();
    }

    private String siguienteServicio() {
        // Pops the next started service, returning null once the queue is empty.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String siguienteDetenido() {
        // Pops the next stopped service.
        return shadowOf(app).getNextStoppedService().getComponent().getClassName();
    }

    /** What Android reports as running, for Utils.isMyServiceRunning. */
    private void servicioCorriendo(Class<?>... clases) {
        // Replaces the whole running list, so any service not passed here counts as not running.
        List<ActivityManager.RunningServiceInfo> servicios = new ArrayList<>();
        for (Class<?> clase : clases) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, clase);
            servicios.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(servicios);
    }

    /** Gives a send time to arrive, then checks none did. */
    private void sinEnvios() throws InterruptedException {
        Thread.sleep(1000);
        idle();
        assertNull(central.ultimaTrama(1));
    }
}
