/*
 * The subset of a GpsPointBean written to Firebase, as public fields. empresaId is not set by the
 * constructor and stays 0 until setEmpresaId is called.
 */
package com.fenvirel.taxicom423.driver.modelo;

/**
 * The point as it is written to the Firebase database.
 */
public class GpsPointFirebase {

    public double latitud;
    public double longitud;
    public float velocidad;
    public float rumbo;
    public long fecha;
    public long empresaId;

    public GpsPointFirebase(double latitud, double longitud, float velocidad, float rumbo, long fecha) {
        this.latitud = latitud;
        this.longitud = longitud;
        this.velocidad = velocidad;
        this.rumbo = rumbo;
        this.fecha = fecha;
    }

    public void setEmpresaId(long empresaId) {
        this.empresaId = empresaId;
    }
}
