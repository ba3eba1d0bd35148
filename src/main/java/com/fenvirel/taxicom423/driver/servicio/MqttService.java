package com.fenvirel.taxicom423.driver.servicio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the main menu and restarted with the location service.
 */
public class MqttService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
