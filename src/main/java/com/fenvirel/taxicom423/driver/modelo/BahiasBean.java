package com.fenvirel.taxicom423.driver.modelo;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A taxi bay of the company. Sorting puts the nearest first, by the distance that the last
 * distanciaEntre computed.
 */
public class BahiasBean implements Serializable, Comparable<BahiasBean> {

    private long id;
    private String nombre;
    private double latitud;
    private double longitud;
    private float distancia;

    public BahiasBean(long id, String nombre, double latitud, double longitud) {
        this.id = id;
        this.nombre = nombre;
        this.latitud = latitud;
        this.longitud = longitud;
    }

    /**
     * Computes and keeps the distance in metres from the given point to this bahía.
     */
    public float distanciaEntre(LatLng punto) {
        float[] resultado = new float[1];
        Location.distanceBetween(punto.latitude, punto.longitude, latitud, longitud, resultado);
        distancia = resultado[0];
        return distancia;
    }

    @Override
    public int compareTo(BahiasBean otra) {
        return Float.compare(distancia, otra.distancia);
    }

    public long getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public float getDistancia() {
        return distancia;
    }
}
