package com.fenvirel.taxicom423.driver.modelo;

/**
 * The driver's turn in a bahía: its number and the bahía's name (label).
 */
public class TurnoPrincipal {

    private boolean success;
    private String mensaje;
    private int turno;
    private String label;

    public boolean isSuccess() {
        return success;
    }

    public String getMensaje() {
        return mensaje;
    }

    public String getTurnoString() {
        return String.valueOf(turno);
    }

    public String getLabel() {
        return label;
    }
}
