package com.fenvirel.taxicom423.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenvirel.taxicom423.driver.modelo.BahiasBean;
import com.fenvirel.taxicom423.driver.modelo.GpsPointBean;
import com.fenvirel.taxicom423.driver.modelo.NotificacionBean;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.sync.ClienteUdp;
import com.fenvirel.taxicom423.driver.sync.NetworkUtilities;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;

import central.CentralStandIn;

public class CentralTest extends CentralTestBase {

    @Test
    public void unaTramaUdpLlegaDecodificadaALaCentral() throws Exception {
        PersonaBean persona = ingresar("conductor1", "clave1");
        GpsPointBean gps = punto(4.6097100, -74.0817509, 30, persona.getId());
        gps.setServicioId(102);
        gps.setEstadoServicioId(4);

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
        central.detener();
        central = CentralStandIn.iniciar(7917, 7999);

        assertEquals("OK", ClienteUdp.send(app, persona, punto(4.7020450, -74.0419830, 12, 1), ClienteUdp.UDP));

        CentralStandIn.Trama trama = central.ultimaTrama(1);
        assertEquals("WS", trama.via);
        assertEquals(4.702045, trama.lat, 1e-6);
    }

    @Test
    public void laCentralRechazaUnConductorDesconocidoPorUdpYPorServicioWeb() throws Exception {
        PersonaBean desconocido = new Gson().fromJson("{\"id\": 99, \"empresaId\": 1}", PersonaBean.class);

        assertNotEquals("OK", ClienteUdp.send(app, desconocido, punto(4.6, -74.08, 5, 99), ClienteUdp.UDP));
        assertFalse(NetworkUtilities.setUbicacion(desconocido, punto(4.6, -74.08, 5, 99)).getSuccess());
    }

    @Test
    public void conLaCentralDetenidaElEnvioDevuelveElErrorTrasSusIntentos() throws Exception {
        PersonaBean persona = ingresar("conductor1", "clave1");
        central.detener();

        assertFalse(NetworkUtilities.executeCommand());
        String respuesta = ClienteUdp.send(app, persona, punto(4.6, -74.08, 5, 1), ClienteUdp.UDP);
        assertTrue(respuesta, respuesta.contains("Exception"));
    }

    @Test
    public void cadaLlamadaDelServicioWebRespondeConLosDatosYElEstadoDeLaCentral() throws Exception {
        PersonaBean persona = ingresar("conductor1", "clave1");

        assertEquals(3, NetworkUtilities.getBahias(persona, true).size());
        ArrayList<BahiasBean> norte = NetworkUtilities.getBahias(persona, true, "nor");
        assertEquals(1, norte.size());
        assertEquals("BAHIA NORTE", norte.get(0).getNombre());

        assertTrue(NetworkUtilities.setInicioTurno(persona).getBoolean("success"));
        assertFalse(NetworkUtilities.setInicioTurno(persona).getBoolean("success"));

        NotificacionBean servicio = NetworkUtilities.setServicioByQR(persona, null, "AB12");
        assertTrue(servicio.isSuccess());
        assertEquals(101, servicio.getServicioId());
        assertFalse(NetworkUtilities.setServicioByQR(persona, null, "AB12").isSuccess());
        assertEquals(103, NetworkUtilities.getServicioPendiente(persona).getServicioId());

        assertEquals("1", NetworkUtilities.setTurnoBahia(persona, norte.get(0)).getTurnoString());
        assertEquals("BAHIA NORTE", NetworkUtilities.getTurno(1).getLabel());
        assertTrue(NetworkUtilities.cancelarTurnoBahia(persona).getSuccess());
        assertEquals(0, central.turno(1));

        assertTrue(NetworkUtilities.respuestaServicio(persona, 101, 6, "12000").getSuccess());
        assertEquals(12000, central.ultimaTrama(1).valorServicio);
        assertTrue(NetworkUtilities.getStatusMe(2).getMensaje().contains("Membresía vencida"));
        assertFalse(NetworkUtilities.login("conductor1", "otra").getBoolean("success"));
    }
}
