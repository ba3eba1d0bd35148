/*
 * Checks that layers sharing state agree: ClienteUdp and the main menu through the "preferencias"
 * file, ListaServicioActivity and NotificacionDao through stored rows, EstadoServicioDao through
 * its seeding, and GpsPointBean and NotificacionBean through a Parcel round trip. Tests that need
 * a driver log in through CentralTestBase first, then drive Robolectric activities or services and
 * wait with esperar for asynchronous results.
 */
package com.fenvirel.taxicom423.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.fenvirel.taxicom423.driver.actividades.ListaServicioActivity;
import com.fenvirel.taxicom423.driver.actividades.MenuPrincipalActivity;
import com.fenvirel.taxicom423.driver.dao.DataBaseHelper;
import com.fenvirel.taxicom423.driver.dao.EstadoServicioDao;
import com.fenvirel.taxicom423.driver.dao.NotificacionDao;
import com.fenvirel.taxicom423.driver.framework.dataitem.ServicioCard;
import com.fenvirel.taxicom423.driver.modelo.GpsPointBean;
import com.fenvirel.taxicom423.driver.modelo.NotificacionBean;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.servicio.LocalizacionService;
import com.fenvirel.taxicom423.driver.sync.ClienteUdp;
import com.fenvirel.taxicom423.driver.utils.MyPreferencia;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CapaCompartidaTest extends CentralTestBase {

    @Test
    public void elEstadoQueGuardaClienteUdpEsElQueLaPantallaLeeYDibuja() throws Exception {
        final PersonaBean persona = ingresar("conductor1", "clave1");
        // The menu must open in jornada and available, so the later switch to busy is visible.
        MyPreferencia.getInstance(app).setInJornada(true);
        MyPreferencia.getInstance(app).setEstadoBoton(1);
        MenuPrincipalActivity menu = Robolectric.buildActivity(MenuPrincipalActivity.class).setup().get();
        // The resumed menu is registered as the app's current activity.
        assertSame(menu, NMTaxiApp.getCurrentActivity());

        // A service taken on the street (16) is reported from a background thread; the central
        // then holds the driver as busy and the menu redraws itself.
        new Thread(() -> ClienteUdp.send(app, persona, punto(4.60971, -74.08175, 0, 1), 16, ClienteUdp.UDP)).start();

        final Button estado = menu.findViewById(R.id.btnEstadoMenuPrincipal2);
        // Polled, because the change arrives with the central's answer and not on the main thread.
        esperar(() -> app.getText(R.string.str_ocupado).equals(estado.getText()));
        assertEquals(2, app.getSharedPreferences("preferencias", Context.MODE_PRIVATE).getInt("disponibilidad", 0));
        // The central received state 16 in the frame.
        assertEquals(16, central.ultimaTrama(1).estado);
    }

    @Test
    public void sinConductorGuardadoElMenuAbreInactivo() {
        // No login here, so no driver is stored and the button must read inactive.
        MenuPrincipalActivity menu = Robolectric.buildActivity(MenuPrincipalActivity.class).setup().get();

        assertEquals(app.getText(R.string.str_inactivo), ((Button) menu.findViewById(R.id.btnEstadoMenuPrincipal2)).getText());
    }

    @Test
    public void laListaGuardaUnServicioPorIdYSoloLosDeTipoServicio() throws Exception {
        ingresar("conductor1", "clave1");
        // A type-4 row that the service list must not show.
        NotificacionDao.getInstance(app).insert(new NotificacionBean(500, 4, 4, 4.6, -74.0, "Aviso", false, null));

        ActivityController<ListaServicioActivity> lista = Robolectric.buildActivity(ListaServicioActivity.class).setup();
        // Waits until the first fetch has stored 103 before restarting the screen.
        esperar(() -> NotificacionDao.getInstance(app).getByServicioId(103) != null);
        // The pending service arrives again on the next start and replaces its row.
        lista.pause().stop().restart().start().resume();

        final RecyclerView recycler = lista.get().findViewById(R.id.listaServicio);
        // Exactly one card: the re-fetched 103 replaced its row instead of adding a second, and
        // the type-4 row is left out.
        esperar(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 1 && recycler.getChildCount() == 1);
        ServicioCard card = (ServicioCard) recycler.getChildViewHolder(recycler.getChildAt(0));
        assertEquals(103, card.getNotificacionBean().getServicioId());
        // The type-4 row is still in storage; it is only hidden from the list.
        assertEquals(1, NotificacionDao.getInstance(app).getAllByTypeId(4).size());
    }

    @Test
    public void losEstadosDeServicioSeSiembranUnaSolaVez() {
        // Seeding twice must not add duplicates, so three states exist after both calls.
        EstadoServicioDao.getInstance(app).dummyData();
        EstadoServicioDao.getInstance(app).dummyData();

        assertEquals(3, DatabaseUtils.queryNumEntries(DataBaseHelper.getInstance(app).getReadableDatabase(), "estado_servicio"));
    }

    @Test
    public void elPuntoYElServicioLleganIgualesTrasViajarEnUnIntent() {
        // Built only to call sendResult, which broadcasts the point.
        LocalizacionService servicio = Robolectric.buildService(LocalizacionService.class).create().get();
        GpsPointBean punto = punto(4.6097100, -74.0817509, 30, 1);
        punto.setServicioId(102);
        punto.setEstadoServicioId(4);
        punto.setEstadoVelocidad("MOVIMIENTO");
        punto.setFecha("2026-12-17 10:00:00");
        punto.setReporteCausa("distancia");
        servicio.sendResult(punto);

        // The first broadcast is the point just sent, passed through a Parcel as another process
        // would receive it.
        Intent difundido = viajar(shadowOf(app).getBroadcastIntents().get(0));
        Gson gson = new Gson();
        GpsPointBean recibido = difundido.getParcelableExtra(LocalizacionService.SERVICE_RESULT);
        // The beans are compared as Gson JSON, so every field must match without relying on
        // equals.
        assertEquals(gson.toJson(punto), gson.toJson(recibido));

        NotificacionBean reserva = new NotificacionBean(102, 26, 2, 4.6535, -74.0836, "Carrera 7 # 45-10", true, "Reserva 6:00 a.m.");
        Intent conReserva = viajar(new Intent().putExtra("notificacion", reserva));
        NotificacionBean reservaLeida = conReserva.getParcelableExtra("notificacion");
        assertEquals(gson.toJson(reserva), gson.toJson(reservaLeida));
    }

    private static Intent viajar(Intent intent) {
        // Writes the whole Intent, rewinds and reads a new one, so every extra goes through its
        // Parcelable code.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent leido = Intent.CREATOR.createFromParcel(parcel);
        // Extras are unparcelled lazily with this loader, which can find the app's bean classes.
        leido.setExtrasClassLoader(NMTaxiApp.class.getClassLoader());
        parcel.recycle();
        return leido;
    }
}
