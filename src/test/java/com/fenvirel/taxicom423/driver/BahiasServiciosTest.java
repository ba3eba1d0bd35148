/*
 * Exercises the bay list, the service list, the reservation receiver and the image preview against
 * the central run by CentralTestBase, as a logged-in driver. Each test seeds the state the screens
 * read (keys written straight into "preferencias", rows in NotificacionDao, the fix held by
 * LocalizacionService). It then builds an activity with Robolectric, acts on its views or menu,
 * and checks what the screen showed, which activity or service it started and what the central
 * received. Asynchronous answers are awaited with esperar or reposar, which keep running the main
 * looper while real time passes.
 */
package com.fenvirel.taxicom423.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.fenvirel.taxicom423.driver.actividades.*;
import com.fenvirel.taxicom423.driver.broadcast.ServicioReservaReceiver;
import com.fenvirel.taxicom423.driver.dao.NotificacionDao;
import com.fenvirel.taxicom423.driver.framework.dataitem.ServicioCard;
import com.fenvirel.taxicom423.driver.modelo.*;
import com.fenvirel.taxicom423.driver.servicio.*;
import com.fenvirel.taxicom423.driver.utils.MyPreferencia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;

public class BahiasServiciosTest extends CentralTestBase {

    /**
     * The reserved service's information; the reservation dialog must show it verbatim.
     */
    private static final String RESERVA = "Reserva 6:00 a.m. hacia el aeropuerto El Dorado";
    private SharedPreferences preferencias;
    private NotificacionDao dao;
    /**
     * Kept so the tear-down can pause the bay screen.
     */
    private ActivityController<BahiaActivity> bahias;

    @Before
    public void conductor() throws Exception {
        ingresar("conductor1", "clave1");
        // The same file MyPreferencia uses, so tests can set its keys directly.
        preferencias = app.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        dao = NotificacionDao.getInstance(app);
    }

    @After
    public void ocultarBahias() {
        // Only tests that opened the bay screen set this field.
        if (bahias != null)
            bahias.pause(); // stops its java.util.Timer
    }

    private RecyclerView abrirBahias() throws Exception {
        bahias = Robolectric.buildActivity(BahiaActivity.class).setup();
        // Lets the first posted work run before the rows are awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        RecyclerView lista = bahias.get().findViewById(R.id.listaBahia);
        // The central serves three bays.
        esperar(() -> filas(lista).size() == 3);
        reposar(300); // the Timer's first request and ejecutarTimer's both answer
        return lista;
    }

    @Test
    public void listaOrdenaPorCercaniaYAbreElMapaOElTurnoDeUnaBahia() throws Exception {
        // Opened standing still, it sorts by the fix the service already holds.
        LocalizacionService.setGpsPointBean(punto(4.7015, -74.0425, 0, 1));
        RecyclerView lista = abrirBahias();
        assertEquals(List.of("BAHIA NORTE", "BAHIA AEROPUERTO", "BAHIA CENTRO"), filas(lista));
        // Each row shows its distance as whole metres followed by " m".
        assertTrue(texto(lista.getChildAt(0), R.id.txtItemDistancia).matches("\\d+ m"));

        // A fix broadcast while shown sorts the next refresh.
        app.sendBroadcast(new Intent(LocalizacionService.SERVICE_RESULT)
                .putExtra(LocalizacionService.SERVICE_RESULT, punto(4.6100, -74.0800, 0, 1)));
        // An empty query triggers a refresh, and that refresh sorts by the broadcast fix, which
        // puts BAHIA CENTRO first.
        bahias.get().onQueryTextChange("");
        esperar(() -> "BAHIA CENTRO".equals(filas(lista).get(0)));

        // Hidden, the 50 s polling is cancelled.
        Timer timer = ReflectionHelpers.getField(bahias.get(), "timer");
        bahias.pause();
        // A cancelled java.util.Timer throws IllegalStateException on schedule, which proves the
        // pause cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 1));
        // After resume the order returns to the one from the service's held fix, with BAHIA NORTE
        // first.
        bahias.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        esperar(() -> "BAHIA NORTE".equals(filas(lista).get(0)));

        // Each row's buttons pass that row's bay in the "bahia" extra, checked by assertBahia.
        lista.getChildAt(0).findViewById(R.id.btnItemMapa).performClick();
        assertBahia(BahiaMapaActivity.class, "BAHIA NORTE");
        lista.getChildAt(1).findViewById(R.id.btnItemTurno).performClick();
        assertBahia(TurnoActivity.class, "BAHIA AEROPUERTO");
    }

    @Test
    public void buscaDesdeTresLetrasYAlBorrarMuestraTodas() throws Exception {
        RecyclerView lista = abrirBahias();
        // Three letters are enough to send the search, and lower case "nor" still finds BAHIA
        // NORTE.
        bahias.get().onQueryTextChange("nor");
        esperar(() -> filas(lista).equals(List.of("BAHIA NORTE")));
        bahias.get().onQueryTextChange("IA"); // would bring all three if it were sent
        // Half a second with no change shows that the two-letter query was not sent.
        reposar(500);
        assertEquals(List.of("BAHIA NORTE"), filas(lista));
        bahias.get().onQueryTextChange("");
        esperar(() -> filas(lista).size() == 3);
    }

    /**
     * Consumes the next started activity and checks its class and the name of the bay it carries.
     */
    private void assertBahia(Class<?> pantalla, String nombre) {
        Intent intent = assertAbre(pantalla, shadowOf(bahias.get()).getNextStartedActivity());
        assertEquals(nombre, ((BahiasBean) intent.getSerializableExtra("bahia")).getNombre());
    }

    /**
     * Sets jornada, availability and in-service in the preferences file before the screen reads
     * them on creation.
     */
    private ListaServicioActivity abrirServicios(boolean jornada, int estado, boolean enServicio) {
        preferencias.edit().putBoolean("inJornada", jornada).putInt("disponibilidad", estado)
                .putBoolean("inServicio", enServicio).commit();
        return Robolectric.buildActivity(ListaServicioActivity.class).setup().get();
    }

    @Test
    public void alAbrirGuardaElServicioPendienteDelConductor() throws Exception {
        // Even without a jornada, opening the list fetches the driver's pending service and stores
        // it as service 103 with type 2.
        abrirServicios(false, 0, false);
        esperar(() -> dao.getByServicioId(103) != null);
        assertEquals(2, dao.getByServicioId(103).getType());
    }

    @Test
    public void elCodigoTomaElServicioOMuestraElMensajeDeLaCentral() throws Exception {
        ListaServicioActivity lista = abrirServicios(true, 1, false);
        Dialog dialogo = dialogoCodigo(lista);
        // The dialog shows a two-digit number with no leading zero, 10 to 99.
        String numero = texto(dialogo.findViewById(android.R.id.content), R.id.txtCodigoServicioR);
        assertTrue(numero.matches("[1-9]\\d"));
        // An empty code is refused with an error on the field, and the dialog stays open.
        dialogo.findViewById(R.id.btnAceptar).performClick();
        assertEquals("Aqui el código", ((EditText) dialogo.findViewById(R.id.txtCodigoServicio)).getError().toString());
        assertTrue(dialogo.isShowing());
        dialogo.findViewById(R.id.btnCancelar).performClick();

        // Each case pairs a code with the toast the central answers; a null message means the code
        // is accepted and the list finishes instead of showing a toast.
        for (String[] caso : new String[][]{{"XX99", "Código de servicio no válido"}, {"RS26", "El servicio ya fue tomado"}, {"ab12", null}}) {
            dialogo = dialogoCodigo(lista);
            // Reopening shows the same number, so it stays fixed across dialogs for this screen.
            assertEquals(numero, texto(dialogo.findViewById(android.R.id.content), R.id.txtCodigoServicioR));
            ((EditText) dialogo.findViewById(R.id.txtCodigoServicio)).setText(caso[0]);
            dialogo.findViewById(R.id.btnAceptar).performClick();
            esperar(() -> caso[1] == null ? lista.isFinishing() : caso[1].equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(caso[1] == null, lista.isFinishing());
        }
        // The accepted code stores service 101 with type 2 and opens its map with that id.
        assertEquals(2, dao.getByServicioId(101).getType());
        assertEquals(101, assertAbre(MapaServicioV2Activity.class, shadowOf(lista).getNextStartedActivity()).getLongExtra("servicioId", 0));
    }

    @Test
    public void elCodigoSeNiegaSinJornadaNoDisponibleOEnServicioYElQrAbreElLector() {
        // Each row holds jornada, disponibilidad, inServicio and the expected toast; every guard
        // must refuse before any dialog is built.
        Object[][] casos = {{false, 1, false, "Debe iniciar jornada"}, {true, 2, false, "Debe estar disponible"},
                {true, 1, true, "Acción no disponble durante un servicio"}};
        for (Object[] caso : casos) {
            ListaServicioActivity lista = abrirServicios((Boolean) caso[0], (Integer) caso[1], (Boolean) caso[2]);
            shadowOf(lista).clickMenuItem(R.id.action_code);
            assertEquals(caso[3], ShadowToast.getTextOfLatestToast());
            // Null shows that no dialog was built in any of the cases.
            assertNull(ShadowDialog.getLatestDialog());
        }
        ListaServicioActivity lista = abrirServicios(true, 1, false);
        // With all guards passed, the QR item opens the reader.
        shadowOf(lista).clickMenuItem(R.id.action_qrcode);
        assertAbre(LeerQRActivity.class, shadowOf(lista).getNextStartedActivity());
    }

    @Test
    public void eliminarVaciaLaListaSalvoDuranteUnServicio() throws Exception {
        // Service 101 is seeded; the pending 103 arrives from the central when the screen opens.
        guardar(101, 4, 2, false, null);
        ListaServicioActivity lista = abrirServicios(true, 2, true);
        RecyclerView vista = lista.findViewById(R.id.listaServicio);
        esperar(() -> dao.getByServicioId(103) != null && tarjeta(vista, 101) != null);

        shadowOf(lista).clickMenuItem(R.id.action_eliminar_servicio);
        // While in service, deleting is refused with a 500 ms vibration and the list is left as it
        // was.
        assertEquals(500, vibrado(lista));
        assertTrue(vista.getAdapter().getItemCount() > 0);

        // Cleared through MyPreferencia, the same file the screen reads.
        MyPreferencia.getInstance(app).setServicio(false);
        shadowOf(lista).clickMenuItem(R.id.action_eliminar_servicio);
        assertEquals(0, vista.getAdapter().getItemCount());
        // Deleting removes the stored rows too, not only the adapter's items.
        assertNull(dao.getByServicioId(101));
    }

    @Test
    public void unaTarjetaAbreSuMapaYRecibeSuNuevoEstado() throws Exception {
        guardar(101, 4, 2, false, null);
        guardar(102, 26, 2, true, RESERVA);
        guardar(104, 6, 2, false, null);
        ListaServicioActivity lista = abrirServicios(true, 1, false);
        RecyclerView vista = lista.findViewById(R.id.listaServicio);
        esperar(() -> tarjeta(vista, 104) != null);
        ShadowActivity sombra = shadowOf(lista);

        // The card for 104 only vibrates and opens nothing.
        tarjeta(vista, 104).itemView.performClick();
        assertEquals(500, vibrado(lista));
        // A reserved card shows its information in a dialog and starts no activity.
        tarjeta(vista, 102).itemView.performClick();
        assertEquals(RESERVA, texto(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), android.R.id.message));
        assertNull(sombra.getNextStartedActivityForResult());

        tarjeta(vista, 101).itemView.performClick();
        // The map is opened for a result and carries the card's NotificacionBean.
        ShadowActivity.IntentForResult mapa = sombra.getNextStartedActivityForResult();
        assertAbre(MapaServicioV2Activity.class, mapa.intent);
        NotificacionBean devuelta = mapa.intent.getParcelableExtra("notificacion");
        devuelta.setEstadoId(5);
        // Returning the bean with state 5 updates that card's state text to "Estado 5".
        sombra.receiveResult(mapa.intent, Activity.RESULT_OK, new Intent().putExtra("notificacion", devuelta));
        esperar(() -> "Estado 5".equals(texto(tarjeta(vista, 101).itemView, R.id.txtItemEstado)));
    }

    @Test
    public void laReservaArrancaElServicioYLoAvisaALaCentral() throws Exception {
        guardar(102, 26, 2, true, RESERVA);
        LocalizacionService.setGpsPointBean(punto(4.6535, -74.0836, 0, 1));
        // ShadowMediaPlayer can play only registered sources, so the default ringtone is
        // registered with a 60 s length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> timbres = new ArrayList<>();
        // Records every MediaPlayer created, so the ringing can be checked.
        ShadowMediaPlayer.setCreateListener((reproductor, sombra) -> timbres.add(reproductor));

        // Called directly rather than broadcast, so onReceive runs synchronously on this thread.
        new ServicioReservaReceiver().onReceive(app, new Intent(app, ServicioReservaReceiver.class).putExtra("servicioId", 102L));

        // The reservation sets disponibilidad to 2, the value the menu shows as busy, and marks
        // the driver in service.
        assertEquals(2, preferencias.getInt("disponibilidad", 0));
        assertTrue(preferencias.getBoolean("inServicio", false));
        assertAbre(ServiceServicio.class, shadowOf(app).getNextStartedService());
        Intent mapa = assertAbre(MapaServicioV2Activity.class, shadowOf(app).getNextStartedActivity());
        // Started from the application context, the map needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((mapa.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(102, mapa.getLongExtra("servicioId", 0));
        assertTrue(timbres.get(0).isPlaying());
        // The report to the central goes out asynchronously, so this waits until ultimaTrama(1)
        // holds a frame before checking its service and state.
        esperar(() -> central.ultimaTrama(1) != null);
        assertEquals(102, central.ultimaTrama(1).servicioId);
        assertEquals(4, central.ultimaTrama(1).estadoServicio);
    }

    @Test
    public void sinIdServicioDesconocidoOTipoCuatroSoloSeRegistra() {
        // Service 105 exists with type 4, so the third case tests the type rule and not only the
        // lookup.
        guardar(105, 4, 4, false, null);
        Intent sinId = new Intent(app, ServicioReservaReceiver.class).putExtra("otro", 1);
        // Three intents: no servicioId, an unknown id and the type-4 id; each must be ignored.
        for (Intent caso : new Intent[]{sinId, new Intent(sinId).putExtra("servicioId", 999L), new Intent(sinId).putExtra("servicioId", 105L)})
            new ServicioReservaReceiver().onReceive(app, caso);
        // Nothing is started, and both preference keys keep their defaults.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, preferencias.getInt("disponibilidad", 0));
        assertFalse(preferencias.getBoolean("inServicio", false));
    }

    @Test
    public void laVistaPreviaMuestraLaImagenOElAvisoYSeCierra() throws Exception {
        // Two previews loaded from the central's file server, one for a file that exists and one
        // for a file that does not.
        ImageView imagen = vistaPrevia("logo.png"), fallida = vistaPrevia("no-existe.png");
        // Until loading finishes, the view shows the ic_action_stop placeholder.
        assertEquals(R.drawable.ic_action_stop, shadowOf(imagen.getDrawable()).getCreatedFromResId());
        esperar(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // Picasso hands results over 200 ms later
            // Done when the failed load shows the warning drawable and the good one holds a
            // decoded bitmap, whose resource id is -1.
            return shadowOf(fallida.getDrawable()).getCreatedFromResId() == R.drawable.warning
                    && shadowOf(imagen.getDrawable()).getCreatedFromResId() == -1;
        });
        // The served image is 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) imagen.getDrawable()).getBitmap().getWidth());

        ((ViewGroup) imagen.getParent()).getChildAt(1).performClick();
        assertTrue(((Activity) imagen.getContext()).isFinishing());
    }

    private static ImageView vistaPrevia(String archivo) {
        return Robolectric.buildActivity(ArchivoPreviewActivity.class, new Intent()
                .putExtra("imagenNotificacion", "http://127.0.0.1:7917/archivos/" + archivo)).setup().get().findViewById(R.id.vistaPreviaFoto);
    }

    private static Intent assertAbre(Class<?> componente, Intent intent) {
        // Compares class names, because an intent holds a ComponentName and not a Class.
        assertEquals(componente.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void guardar(long id, long estado, int tipo, boolean reserva, String informacion) {
        // Every seeded row gets the same position and an address built from its id.
        dao.insert(new NotificacionBean(id, estado, tipo, 4.65, -74.08, "Calle " + id, reserva, informacion));
    }

    private static Dialog dialogoCodigo(ListaServicioActivity lista) {
        shadowOf(lista).clickMenuItem(R.id.action_code);
        return ShadowDialog.getLatestDialog();
    }

    private static long vibrado(Activity pantalla) {
        // The Vibrator shadow reports the duration of the last vibration in milliseconds.
        return shadowOf((Vibrator) pantalla.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private static List<String> filas(RecyclerView lista) {
        List<String> nombres = new ArrayList<>();
        // Only child views attached to the RecyclerView count, so this lists what is on screen
        // rather than the whole adapter.
        for (int i = 0; i < lista.getChildCount(); i++)
            nombres.add(texto(lista.getChildAt(i), R.id.txtItemNombreBahia));
        return nombres;
    }

    private static ServicioCard tarjeta(RecyclerView lista, long servicioId) {
        for (int i = 0; i < lista.getChildCount(); i++) {
            ServicioCard tarjeta = (ServicioCard) lista.getChildViewHolder(lista.getChildAt(i));
            // Returns null while the card is not yet shown, which is the condition esperar polls
            // on.
            if (tarjeta.getNotificacionBean().getServicioId() == servicioId)
                return tarjeta;
        }
        return null;
    }

    private static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    private static void reposar(long ms) throws Exception {
        // Real time passes in 20 ms sleeps while the main looper runs whatever is due, so
        // background threads can post their results.
        for (long fin = System.currentTimeMillis() + ms; System.currentTimeMillis() < fin; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }
}
