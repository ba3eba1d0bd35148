package com.fenvirel.taxicom423.driver;

import static org.junit.Assert.assertEquals;

import com.fenvirel.taxicom423.driver.modelo.GpsPointBean;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.sync.ClienteUdp;

import org.junit.Test;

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
}
