package com.fenvirel.taxicom423.driver.servicio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started while the driver carries out a service.
 */
public class ServiceServicio extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
