/*
 * Read-only app parameters: an int time to accept a service and two sound strings; no code here
 * sets them.
 */
package com.fenvirel.taxicom423.driver.modelo;

public class Parametros {

    private int servicioTiempoAceptar;
    private String sonidoAppServicio;
    private String sonidoAppCliente;

    public int getServicioTiempoAceptar() {
        return servicioTiempoAceptar;
    }

    public String getSonidoAppServicio() {
        return sonidoAppServicio;
    }

    public String getSonidoAppCliente() {
        return sonidoAppCliente;
    }
}
