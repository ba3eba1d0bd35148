/*
 * Restarts the MQTT service in the background; any failure is logged and the task still ends
 * normally.
 */
package com.fenvirel.taxicom423.driver.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.fenvirel.taxicom423.driver.NMTaxiApp;
import com.fenvirel.taxicom423.driver.servicio.MqttService;
import com.fenvirel.taxicom423.driver.utils.Utils;

/**
 * Restarts MqttService: stops it, then starts it again.
 */
public class AsynResetMqttLocation extends AsyncTask<Void, Void, Void> {

    private static final String TAG = AsynResetMqttLocation.class.getSimpleName();

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // The application context is used, so no activity has to stay alive for the restart.
            Context context = NMTaxiApp.getContext();
            // Stopping first means the start creates the service anew instead of reaching a
            // running one.
            context.stopService(new Intent(context, MqttService.class));
            context.startService(new Intent(context, MqttService.class));
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
        return null;
    }
}
