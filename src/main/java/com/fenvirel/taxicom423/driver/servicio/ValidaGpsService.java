package com.fenvirel.taxicom423.driver.servicio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvirel.taxicom423.driver.utils.MyPreferencia;
import com.fenvirel.taxicom423.driver.utils.Utils;

/**
 * Target of the repeating alarm RebootReceiver sets after boot. During a jornada each alarm starts
 * GpsServices, which checks the GPS again and keeps LocalizacionService running.
 */
public class ValidaGpsService extends BroadcastReceiver {

    private static final String TAG = ValidaGpsService.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (MyPreferencia.getInstance(context).inJornada())
                context.startService(new Intent(context, GpsServices.class));
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
    }
}
