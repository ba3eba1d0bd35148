/*
 * Exercises the network client against the local central that CentralTestBase starts before each
 * test, logging in through ingresar and then sending position frames with ClienteUdp.send or
 * calling NetworkUtilities directly. Each test reads back what the central recorded for driver 1,
 * such as its last frame with the channel, coordinates and states, or its bay turn, to confirm the
 * client encoded and routed the data. Some tests stop the central, restart it on another UDP port,
 * or bind a bare HttpServer on port 7917 to check the client's fallback and retry paths.
 */
package com.fenvirel.taxicom423.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvirel.taxicom423.driver.actividades.AccionesActivity;
import com.fenvirel.taxicom423.driver.modelo.BahiasBean;
import com.fenvirel.taxicom423.driver.modelo.GpsPointBean;
import com.fenvirel.taxicom423.driver.modelo.NotificacionBean;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.sync.ClienteUdp;
import com.fenvirel.taxicom423.driver.sync.NetworkUtilities;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import central.CentralStandIn;

public class CentralTest extends CentralTestBase {

    @Test
    public void unaTramaUdpLlegaDecodificadaALaCentral() throws Exception {
        // ingresar must run first: it stores the driver locally and registers the account with the
        // token the central issued at login.
        PersonaBean persona = ingresar("conductor1", "clave1");
        GpsPointBean gps = punto(4.6097100, -74.0817509, 30, persona.getId());
        gps.setServicioId(102);
        gps.setEstadoServicioId(4);

        // The frame is read back by driver id 1. Speed 30, service id 102 and service state 4 must
        // come back unchanged, and the coordinates must match within 1e-6.
        assertEquals("OK", ClienteUdp.send(app, persona, gps, ClienteUdp.UDP));

        CentralStandIn.Trama trama = central.ultimaTrama(1);
        assertEquals("UDP", trama.via);
        assertEquals(4.609710, trama.lat, 1e-6);
        assertEquals(-74.081750, trama.lon, 1e-6);
        assertEquals(30, trama.velocidad);
        assertEquals(102, trama.servicioId);
        assertEquals(4, trama.estadoServicio);
    }

    @Test
    public void sinRespuestaUdpLaTramaVaPorElServicioWeb() throws Exception {
        PersonaBean persona = ingresar("conductor1", "clave1");
        // Restarting with UDP on 7999 leaves the client's sends to 7916 unanswered while HTTP
        // stays on 7917, so the frame can only reach the central through the web service, which
        // the "WS" channel below confirms.
        central.detener();
        central = CentralStandIn.iniciar(7917, 7999);

        assertEquals("OK", ClienteUdp.send(app, persona, punto(4.7020450, -74.0419830, 12, 1), ClienteUdp.UDP));

        CentralStandIn.Trama trama = central.ultimaTrama(1);
        assertEquals("WS", trama.via);
        assertEquals(4.702045, trama.lat, 1e-6);
    }

    @Test
    public void laCentralRechazaUnConductorDesconocidoPorUdpYPorServicioWeb() throws Exception {
        // Driver 99 is built straight from JSON without ingresar, so the central has no login for
        // it, and both the UDP path and setUbicacion must be refused.
        PersonaBean desconocido = new Gson().fromJson("{\"id\": 99, \"empresaId\": 1}", PersonaBean.class);

        assertNotEquals("OK", ClienteUdp.send(app, desconocido, punto(4.6, -74.08, 5, 99), ClienteUdp.UDP));
        assertFalse(NetworkUtilities.setUbicacion(desconocido, punto(4.6, -74.08, 5, 99)).getSuccess());
    }

    @Test
    public void conLaCentralDetenidaElEnvioDevuelveElErrorTrasSusIntentos() throws Exception {
        PersonaBean persona = ingresar("conductor1", "clave1");
        // With nothing listening on either port, executeCommand reports false. After its attempts,
        // the send returns text containing the exception instead of "OK". The assertion message is
        // that response, so a failure shows what came back.
        central.detener();

        assertFalse(NetworkUtilities.executeCommand());
        String respuesta = ClienteUdp.send(app, persona, punto(4.6, -74.08, 5, 1), ClienteUdp.UDP);
        assertTrue(respuesta, respuesta.contains("Exception"));
    }

    @Test
    public void cadaLlamadaDelServicioWebRespondeConLosDatosYElEstadoDeLaCentral() throws Exception {
        PersonaBean persona = ingresar("conductor1", "clave1");

        // There are three bays in all. The "nor" filter narrows them to the north bay, which is
        // reused below for the turn.
        assertEquals(3, NetworkUtilities.getBahias(persona, true).size());
        ArrayList<BahiasBean> norte = NetworkUtilities.getBahias(persona, true, "nor");
        assertEquals(1, norte.size());
        assertEquals("BAHIA NORTE", norte.get(0).getNombre());

        // The central accepts the first start of a jornada and refuses a second one while the
        // first is open.
        assertTrue(NetworkUtilities.setInicioTurno(persona).getBoolean("success"));
        assertFalse(NetworkUtilities.setInicioTurno(persona).getBoolean("success"));

        // A QR code assigns service 101 once, and reading the same code again fails.
        NotificacionBean servicio = NetworkUtilities.setServicioByQR(persona, null, "AB12");
        assertTrue(servicio.isSuccess());
        assertEquals(101, servicio.getServicioId());
        assertFalse(NetworkUtilities.setServicioByQR(persona, null, "AB12").isSuccess());
        assertEquals(103, NetworkUtilities.getServicioPendiente(persona).getServicioId());

        // A turn in the north bay yields turn "1", and getTurno labels it with that bay.
        // Cancelling clears the central's turn back to 0.
        assertEquals("1", NetworkUtilities.setTurnoBahia(persona, norte.get(0)).getTurnoString());
        assertEquals("BAHIA NORTE", NetworkUtilities.getTurno(1).getLabel());
        assertTrue(NetworkUtilities.cancelarTurnoBahia(persona).getSuccess());
        assertEquals(0, central.turno(1));

        // Answering service 101 with state 6 and value "12000" reaches the central as a frame
        // whose value is the number 12000.
        assertTrue(NetworkUtilities.respuestaServicio(persona, 101, 6, "12000").getSuccess());
        assertEquals(12000, central.ultimaTrama(1).valorServicio);
        // Driver 2's status carries the expired-membership message, and a wrong password is
        // refused at login.
        assertTrue(NetworkUtilities.getStatusMe(2).getMensaje().contains("Membresía vencida"));
        assertFalse(NetworkUtilities.login("conductor1", "otra").getBoolean("success"));
    }

    @Test
    public void unServicioDeTierraPasaAOcupadoUnaVezYPideCancelarElTurnoHastaQueLaCentralResponda() throws Exception {
        PersonaBean persona = ingresar("conductor1", "clave1");
        // The driver's availability and flags live in the "preferencias" file, so the test sets
        // and reads them there.
        SharedPreferences preferencias = app.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        // A bay turn is taken first so that its cancellation can be seen as the central's turn
        // dropping to 0.
        NetworkUtilities.setTurnoBahia(persona, NetworkUtilities.getBahias(persona, true).get(0));
        preferencias.edit().putInt("disponibilidad", AccionesActivity.SERVICIO_TIERRA).putBoolean("inQuote", true).commit();

        // This single send, made while in SERVICIO_TIERRA, moves the driver to OCUPADO, clears
        // inQuote and cancels the bay turn.
        assertEquals("OK", ClienteUdp.send(app, persona, punto(4.6, -74.08, 5, 1), ClienteUdp.WEBSERVICES));
        assertEquals(AccionesActivity.OCUPADO, preferencias.getInt("disponibilidad", 0));
        assertTrue(preferencias.getBoolean("reportarce", false)); // the state changed, so the next fix reports it
        assertFalse(preferencias.getBoolean("inQuote", true));
        assertEquals(0, central.turno(1));

        // A central that answers the ping but not the cancellation is asked again after a pause.
        central.detener();
        AtomicInteger cancelaciones = new AtomicInteger();
        // Binds the HTTP port 7917 that detener freed, and counts each request to a path ending in
        // cancelarTurno.
        HttpServer sinCancelar = HttpServer.create(new InetSocketAddress("127.0.0.1", 7917), 0);
        sinCancelar.createContext("/", intercambio -> {
            String ruta = intercambio.getRequestURI().getPath();
            if (ruta.endsWith("cancelarTurno"))
                cancelaciones.incrementAndGet();
            byte[] ping = "{\"success\":true}".getBytes();
            // The ping gets 200 with the {"success":true} body. Every other path gets 503 and,
            // because the length is -1, no body at all.
            intercambio.sendResponseHeaders(ruta.endsWith("ping") ? 200 : 503, ruta.endsWith("ping") ? ping.length : -1);
            if (ruta.endsWith("ping"))
                intercambio.getResponseBody().write(ping);
            intercambio.close();
        });
        sinCancelar.start();
        // The state goes back to SERVICIO_TIERRA so the next send asks to cancel the turn again.
        preferencias.edit().putInt("disponibilidad", AccionesActivity.SERVICIO_TIERRA).commit();
        // The send runs on its own thread because it keeps retrying the cancellation and would
        // otherwise block the test.
        Thread envio = new Thread(() -> ClienteUdp.send(app, persona, punto(4.6, -74.08, 5, 1), ClienteUdp.WEBSERVICES));
        envio.start();
        // After 2 s exactly one cancellation has arrived, so the retry waits longer than that
        // before asking again. stop(0) frees port 7917 at once.
        Thread.sleep(2000);
        sinCancelar.stop(0);
        assertEquals(1, cancelaciones.get());

        // Once the central answers again on its usual ports, the pending send must finish within
        // 10 s.
        central = CentralStandIn.iniciar(7917, 7916);
        envio.join(10000);
        assertFalse(envio.isAlive());
    }
}
