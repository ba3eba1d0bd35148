/*
 * Reacts to a broadcast by checking whether the GPS provider is switched off, and does nothing if
 * it is on. When GPS is off, it sends a UDP report with the current GPS point and the value 23.0,
 * but only if MyPreferencia.inJornada() is true. It also starts GpsServices if that service is not
 * already running. The preference and user fields are reloaded on each onReceive call, and
 * SendGpsOff reads personaBean on a background thread.
 */
package com.fenvirel.taxicom423.driver.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.fenvirel.taxicom423.driver.dao.UserBeanDao;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.servicio.GpsServices;
import com.fenvirel.taxicom423.driver.servicio.LocalizacionService;
import com.fenvirel.taxicom423.driver.sync.ClienteUdp;
import com.fenvirel.taxicom423.driver.utils.MyPreferencia;
import com.fenvirel.taxicom423.driver.utils.Utils;

public class GpsChangeReceiver extends BroadcastReceiver {

    private final static String TAG = GpsChangeReceiver.class.getSimpleName();
    private MyPreferencia myPreferencia;
    /**
     * Set in onReceive before SendGpsOff is started, so the background task sees the user loaded
     * for this broadcast.
     */
    protected PersonaBean personaBean;

    @Override
    public void onReceive(Context context, Intent intent) {
        myPreferencia = MyPreferencia.getInstance(context);
        personaBean = UserBeanDao.getInstance(context).getUserBean();
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // A missing LocationManager or an enabled provider skips everything, so turning GPS on
            // triggers no work.
            if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (myPreferencia.inJornada()) {
                    // Runs on the thread pool so the network send stays off the main thread and
                    // does not wait behind other serial AsyncTasks.
                    new SendGpsOff().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
                }
                if (!Utils.isMyServiceRunning(context, GpsServices.class)) {
                    Intent gpsServices = new Intent(context, GpsServices.class);
                    context.startService(gpsServices);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, so the receiver never crashes the broadcast.
            Utils.log(TAG, e);
        }

    }

    private class SendGpsOff extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... contexts) {
            // The returned string is discarded because the task has no onPostExecute.
            return ClienteUdp.send(contexts[0], personaBean, LocalizacionService.getGpsPointBean(), 23.0, ClienteUdp.UDP);
        }
    }

}
