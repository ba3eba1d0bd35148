package com.fenvirel.taxicom423.driver.servicio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stopped when a reserved service starts.
 */
public class ServicioMinimizadoService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
