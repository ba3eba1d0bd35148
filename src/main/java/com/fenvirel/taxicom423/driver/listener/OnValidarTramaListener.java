package com.fenvirel.taxicom423.driver.listener;

import com.fenvirel.taxicom423.driver.modelo.GpsPointBean;

/**
 * Called by LocalizacionService's clock on each tick with the elapsed time and the current point.
 */
public interface OnValidarTramaListener {

    void onValidarTrama(long tiempoRecorrido, GpsPointBean gpsPointBean);
}
