package com.fenvirel.taxicom423.driver.modelo;

/**
 * The central's answer to a report or a request: success and the messages to show and to speak.
 */
public class RespuestaTurno {

    private boolean success;
    private String mensaje;
    private String mensajeInterno;

    public boolean getSuccess() {
        return success;
    }

    public String getMensaje() {
        return mensaje;
    }

    public String getMensajeInterno() {
        return mensajeInterno;
    }
}
