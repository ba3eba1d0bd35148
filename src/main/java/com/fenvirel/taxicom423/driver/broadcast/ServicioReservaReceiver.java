/*
 * Starts a reserved ride when a broadcast carries a positive "servicioId" whose stored
 * notification exists and is not type 4. For such a ride, it prepares a ringtone player, loads the
 * user, and fires ThrowServicio with state 4, which stops ServicioMinimizadoService and reports
 * the ride over the WEBSERVICES channel. It then writes the ride flags to MyPreferencia, starts
 * ServiceServicio, opens MapaServicioV2Activity and plays the tone. The fields filled in onReceive
 * are shared with playSound and the AsyncTask, so mContext and personaBean must be set before the
 * task starts. Missing extras, a non-positive id, a null notification or type 4 are only logged.
 */
package com.fenvirel.taxicom423.driver.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.fenvirel.taxicom423.driver.NMTaxiApp;
import com.fenvirel.taxicom423.driver.actividades.AlarmaActivity;
import com.fenvirel.taxicom423.driver.actividades.MapaServicioV2Activity;
import com.fenvirel.taxicom423.driver.dao.NotificacionDao;
import com.fenvirel.taxicom423.driver.dao.UserBeanDao;
import com.fenvirel.taxicom423.driver.modelo.GpsPointBean;
import com.fenvirel.taxicom423.driver.modelo.NotificacionBean;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.servicio.LocalizacionService;
import com.fenvirel.taxicom423.driver.servicio.ServiceServicio;
import com.fenvirel.taxicom423.driver.servicio.ServicioMinimizadoService;
import com.fenvirel.taxicom423.driver.sync.ClienteUdp;
import com.fenvirel.taxicom423.driver.utils.MyPreferencia;
import com.fenvirel.taxicom423.driver.utils.Utils;

import java.io.File;

public class ServicioReservaReceiver extends BroadcastReceiver {
    private static final String TAG = ServicioReservaReceiver.class.getSimpleName();
    /**
     * Null means there is nothing to play. The player is released after one playthrough, or when
     * the launch steps fail.
     */
    private MediaPlayer mMediaPlayer;
    private NotificacionDao notificacionDao;
    private Context mContext;
    private MyPreferencia myPreferencia;
    private PersonaBean personaBean;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        Utils.log(TAG, "Se lanzara un servicio en reserva");

        Bundle extras = intent.getExtras();
        if (extras != null) {
            notificacionDao = NotificacionDao.getInstance(context);
            // getLong yields 0 when the key is absent, so a missing id takes the "greater than 0"
            // log branch.
            long servicioId = extras.getLong("servicioId");
            if (servicioId > 0) {
                NotificacionBean notificacionBean = notificacionDao.getByServicioId(servicioId);
                if (notificacionBean != null && notificacionBean.getType() != 4) {
                    myPreferencia = MyPreferencia.getInstance(context);
                    try {
                        // A custom tone in the app's external "empresa" folder takes priority over
                        // the default ringtone. If creation fails, mMediaPlayer stays null and
                        // playSound does nothing.
                        String sdcard = context.getExternalFilesDir("empresa") + "/ring_servicio_reserva.mp3";
                        File fileSdcard = new File(sdcard);
                        if (fileSdcard.exists()) {
                            mMediaPlayer = MediaPlayer.create(context, Uri.fromFile(fileSdcard));
                        } else {
                            mMediaPlayer = MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    try {
                        // If loading fails, personaBean stays unset, and ThrowServicio still sends
                        // with that value.
                        personaBean = UserBeanDao.getInstance(context).getUserBean();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    // executeOnExecutor runs onPreExecute synchronously here, so
                    // ServicioMinimizadoService is stopped before the preferences and screens
                    // below change.
                    new ThrowServicio(4).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notificacionBean.getServicioId());
                    try {
                        myPreferencia.setEstadoBoton(2);
                        myPreferencia.setServicio(true);
                        myPreferencia.verBotonCancelarServicio(true);
                        context.startService(new Intent(context, ServiceServicio.class));
                        Intent mapaIntent = new Intent(context, MapaServicioV2Activity.class);
                        mapaIntent.putExtra("latitud", notificacionBean.getLatitud());
                        mapaIntent.putExtra("longitud", notificacionBean.getLongitud());
                        mapaIntent.putExtra("servicioId", notificacionBean.getServicioId());
                        mapaIntent.putExtra("notificacion", notificacionBean);
                        // NEW_TASK is required to start an activity from a receiver context.
                        // CLEAR_TOP reuses an existing map screen by clearing the activities above
                        // it.
                        mapaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mapaIntent);
                        // The tone plays only if every launch step succeeded. Any exception above
                        // releases the player instead.
                        playSound();
                    }catch (Exception e){
                        Log.e(TAG, e.toString());
                        if (mMediaPlayer != null) {
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }
                    }
                } else if (notificacionBean == null) {
                    Utils.log(TAG, "La notificacion no puede ser nula");
                } else if (notificacionBean.getType() == 4) {
                    Utils.log(TAG, "La notificacion no puede ser de tipo " + 4);
                }
            } else {
                Utils.log(TAG, "El id del servicio debe ser mayor a 0");
            }
        } else {
            Utils.log(TAG, "Datos recibidos no pueden ser nulos");
        }
    }

    private void playSound() {
        // A null player or one already playing is left alone, so a repeated call does not restart
        // the tone.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            try {
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mMediaPlayer.start();
                    }
                });
                // After a single playthrough the player is stopped, released and nulled, so later
                // calls to playSound do nothing.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (mMediaPlayer != null) {
                            mMediaPlayer.stop();
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }
                    }
                });
                // MediaPlayer.create already returns a prepared player
                mMediaPlayer.start();
            } catch (Exception e) {
                Utils.log(TAG, e);
            }
        }
    }

    private boolean finalizarServicioActivo() {
        if (Utils.isVentanaServicioActivaOferta()) {
            String namePantalla = NMTaxiApp.getCurrentActivity().getClass().getSimpleName();
            if (namePantalla.equals(AlarmaActivity.class.getSimpleName())) {
                return true;
            } else if (namePantalla.equals(MapaServicioV2Activity.class.getSimpleName())) {
                return true;
            }
        }
        return true;
    }

    /**
     * Reports the ride to the server as a GPS point tagged with the ride id and the state given at
     * construction.
     */
    private class ThrowServicio extends AsyncTask<Long, Void, Void> {
        private int estado;

        public ThrowServicio(int estado) {
            this.estado = estado;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            finalizarServicioMinimizado();
        }

        /**
         * Only a failure to stop the service is caught here, and it is logged without blocking the
         * send.
         */
        private void finalizarServicioMinimizado() {
            try {
                Intent servicioMinimizado = new Intent(mContext, ServicioMinimizadoService.class);
                mContext.stopService(servicioMinimizado);
            } catch (Exception e) {
                Utils.log(TAG, e);
            }
        }

        @Override
        protected Void doInBackground(Long... longs) {
            try {
                // The current point is stamped with longs[0] as the ride id and with estado. Any
                // exception, including a missing point, is logged and ends the task.
                GpsPointBean gpsPointBean = LocalizacionService.getGpsPointBean();
                gpsPointBean.setServicioId(longs[0]);
                gpsPointBean.setEstadoServicioId(estado);

                ClienteUdp.send(mContext, personaBean, gpsPointBean, ClienteUdp.WEBSERVICES);

            } catch (Exception e) {
                Utils.log(TAG, e);
            }
            return null;
        }
    }

}
