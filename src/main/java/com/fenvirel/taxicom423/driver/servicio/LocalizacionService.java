/*
 * Foreground service that follows the driver's GPS position and reports it to the server over UDP.
 * Each fix is sorted as parked, stopped or moving, broadcast to the app and added to a running
 * distance. A shared clock thread ticks once a second and calls onValidarTrama, which sends a
 * frame when a one-time report is pending, after 100 m, or after 20 s. onStartCommand must run
 * first because it loads the user and starts the clock. The latest point is held in a static field
 * mirrored to NMTaxiApp, and the notification icon shows how the last send ended.
 */
package com.fenvirel.taxicom423.driver.servicio;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;

import com.fenvirel.taxicom423.driver.NMTaxiApp;
import com.fenvirel.taxicom423.driver.R;
import com.fenvirel.taxicom423.driver.actividades.MenuPrincipalActivity;
import com.fenvirel.taxicom423.driver.asynctask.AsynResetMqttLocation;
import com.fenvirel.taxicom423.driver.dao.UserBeanDao;
import com.fenvirel.taxicom423.driver.listener.OnValidarTramaListener;
import com.fenvirel.taxicom423.driver.modelo.GpsPointBean;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.sync.ClienteUdp;
import com.fenvirel.taxicom423.driver.utils.MyPreferencia;
import com.fenvirel.taxicom423.driver.utils.Utils;

import java.util.Date;
import java.util.Locale;

public class LocalizacionService extends Service implements LocationListener, TextToSpeech.OnInitListener, OnValidarTramaListener {


    //region variables
    private static final String TAG = LocalizacionService.class.getSimpleName();
    /**
     * Serves both as the broadcast action and as the extra key for the point sent by sendResult.
     */
    public static final String SERVICE_RESULT = "REQUEST_PROCESSED_POSITIONS";

    /**
     * Static, so the clock thread and static callers read the same latest point; it is null until
     * the first fix unless NMTaxiApp supplies one.
     */
    private static GpsPointBean gpsPointBean;
    private MyPreferencia myPreferencia;
    private TextToSpeech tts;
    private RelojLocalizacion mReloj;
    private CountDownTimer timerUdp;
    /**
     * Metres added up since the last send and reset to 0 on every send. The compound += turns the
     * float sum back into an int, so 5 + 7.9 m stores 12.
     */
    private int distancia;

    private final int PARQUEADO = 1;
    private final int DETENIDO = 2;
    private final int MOVIMIENTO = 3;
    /**
     * Index 0 holds the current speed state and index 1 the previous one; both start as parked.
     */
    private int[] estadoVelocidad = {PARQUEADO, PARQUEADO};
    private final int SIN_ACELERACION = 0;
    private final int ACELERANDO = 1;
    private final int DESACELERANDO = -1;
    /**
     * Derived from every state change in setEstadoVelocidad.
     */
    private int aceleracion = SIN_ACELERACION;

    private NotificationManager mNotificationManager;
    private Context mContext;
    private PersonaBean personaBean;
    static SharedPreferences mSharedPreferencesDefault;

    /**
     * The foreground notification and the notices posted around each send share this id, so each
     * one replaces the last.
     */
    public static int LOCATION_SERVICE = 235;
    //endregion

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The service is its own init listener, and onInit sets the language once the engine is
        // ready.
        tts = new TextToSpeech(this, this);
        mContext = this;
        myPreferencia = MyPreferencia.getInstance(mContext);
        mSharedPreferencesDefault = PreferenceManager.getDefaultSharedPreferences(NMTaxiApp.getContext());
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    @SuppressWarnings("deprecation")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reloaded on every start before updates are requested, because onLocationChanged reads
        // its id and the UDP send needs it.
        personaBean = UserBeanDao.getInstance(mContext).getUserBean();

        // Only the first start of this instance takes the shared clock. It is started only when
        // its state is NEW, because a Thread cannot be started twice.
        if (mReloj == null) {
            mReloj = RelojLocalizacion.getInstance();
            mReloj.setListener(this);
            if (mReloj.getState() == Thread.State.NEW) {
                mReloj.start();
            }
        }

        // Marks a report as pending, so the first fix or the next clock tick sends one at once.
        myPreferencia.reportarce(true);
        requestLocation();
        // Foreground status keeps the service running behind an ongoing notification.
        startForeground(LOCATION_SERVICE, notification(R.drawable.ic_conection_send));
        return START_STICKY;
    }

    private void requestLocation() {
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With GPS off or no location permission nothing is requested; validarTrama calls this
        // again on every tick, so updates begin once both hold.
        if (mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                return;
            }

            // Asks for updates at most every 1000 ms and only after 100 m of movement, delivered
            // on the main thread.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, this, Looper.getMainLooper());

        }
    }

    /**
     * When the static point is null, it falls back to NMTaxiApp's point and stores it back; it can
     * still return null if the app holds none.
     */
    public static GpsPointBean getGpsPointBean() {
        if (gpsPointBean == null) {
            gpsPointBean = NMTaxiApp.getGpsPointBean();
            setGpsPointBean(gpsPointBean);
        }
        return gpsPointBean;
    }

    public static void setGpsPointBean(GpsPointBean gpsPointBean) {
        LocalizacionService.gpsPointBean = gpsPointBean;
        // The app is given a new GpsPointBean built from the point, not the same object; passing
        // null clears both.
        NMTaxiApp.setGpsPointBean(gpsPointBean == null ? null : new GpsPointBean(LocalizacionService.gpsPointBean));
    }

    /**
     * Builds the ongoing notification with the given small icon; tapping it opens the main menu in
     * a fresh task with the old task cleared.
     */
    private Notification notification(int imageID) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(imageID)
                .setContentTitle("NMTaxi")
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentText("Jornada iniciada...");

        Intent resultIntent = new Intent(mContext, MenuPrincipalActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        return mBuilder.build();
    }

    @Override
    public void onDestroy() {

        if (mReloj != null) {
            // Stopping the clock also empties its singleton slot, so the next start builds a new
            // thread; the elapsed time is reset because it is static.
            mReloj.setIniciarReloj(false);
            mReloj.setTiempoRecorrido(0);
            mReloj = null;
        }

        if (timerUdp != null) {
            timerUdp.cancel();
            timerUdp = null;
        }

        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        try {
            if (mNotificationManager != null) {
                mNotificationManager.cancel(LOCATION_SERVICE);
            }
        } catch (Exception e) {
            Utils.log(TAG, e);
        }

        try {
            stopForeground(true);
        } catch (Exception e) {
            Utils.log(TAG, e);
        }

        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // A fix at exactly 0 latitude or 0 longitude is dropped.
            if (location.getLatitude() != 0 && location.getLongitude() != 0) {
                // The metres from the point held so far add up towards the 100 m report.
                if (gpsPointBean != null) {
                    float[] metros = new float[1];
                    Location.distanceBetween(gpsPointBean.getmLatitude(), gpsPointBean.getmLongitude(), location.getLatitude(), location.getLongitude(), metros);
                    distancia += metros[0];
                }
                // Replaces the held point; personaBean must already be loaded by onStartCommand.
                setGpsPointBean(new GpsPointBean(location, personaBean.getId()));

                // desde 10 se considera en movimiento; entre 1 y 10 se mantiene el movimiento si ya lo estaba
                if (gpsPointBean.getmSpeed() >= 10) {
                    setEstadoVelocidad(MOVIMIENTO);
                    gpsPointBean.setEstadoVelocidad("MOVIMIENTO");
                    sendResult(gpsPointBean);
                } else if (gpsPointBean.getmSpeed() >= 1 && gpsPointBean.getmSpeed() < 10 && getEstadoVelocidad() == MOVIMIENTO) {
                    setEstadoVelocidad(MOVIMIENTO);
                    gpsPointBean.setEstadoVelocidad("MOVIMIENTO");
                    sendResult(gpsPointBean);
                } else if (gpsPointBean.getmSpeed() < 1 && getEstadoVelocidad() == MOVIMIENTO || getEstadoVelocidad() == DETENIDO) {
                    setEstadoVelocidad(DETENIDO);
                    gpsPointBean.setEstadoVelocidad("DETENIDO");
                    sendResult(gpsPointBean);
                } else if (getEstadoVelocidad() == PARQUEADO) {
                    setEstadoVelocidad(PARQUEADO);
                    gpsPointBean.setEstadoVelocidad("PARQUEADO");
                    sendResult(gpsPointBean);
                }

                // A pending one-time report is sent at once with the new point. The distance and
                // the clock restart, so the tick-based checks count from here.
                if (myPreferencia.hasReportarce()) {
                    myPreferencia.reportarce(false);
                    distancia = 0;
                    if (mReloj != null) {
                        mReloj.resetTime();
                    }
                    sendUdp(getGpsPointBean());
                }
            }
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
    }


    /**
     * Runs on the clock thread once a second. It sends the point when a report is pending, when
     * 100 m have built up, or when 20000 ms have passed since the last reset, then asks for
     * location updates again. With no movement, the 20th tick after a reset reaches 20000 and
     * sends.
     */
    private void validarTrama(GpsPointBean udp, long tiempoTotal) {
        // enviamos la trama
        udp.setFecha(Utils.dateToString(new Date()));

        if (myPreferencia.hasReportarce()) {
            myPreferencia.reportarce(false);
            distancia = 0;
            if (mReloj != null) {
                mReloj.resetTime();
            }
            sendUdp(udp);
        } else if (distancia >= 100 || tiempoTotal >= 20000) {
            // When both limits are met, the distance wins; the cause text records which limit
            // fired.
            if (distancia >= 100) udp.setReporteCausa("distancia");
            else udp.setReporteCausa("tiempoTotal " + 20000);

            distancia = 0;
            if (mReloj != null) {
                mReloj.resetTime();
            }
            sendUdp(udp);
        }
        // Repeated on every tick so updates begin once GPS and permission are available; a new
        // request with the same listener replaces the previous one.
        requestLocation();
    }

    private int getEstadoVelocidad() {
        return estadoVelocidad[0];
    }

    /**
     * Moves the current state into slot 1 and sets aceleracion from the pair. Any arrival in
     * MOVIMIENTO, staying there included, counts as accelerating, and leaving MOVIMIENTO counts as
     * decelerating. Each other pairing of parked and stopped means no acceleration.
     */
    private void setEstadoVelocidad(int velocidad) {
        int ultimoEstado = estadoVelocidad[0];
        estadoVelocidad[0] = velocidad;
        estadoVelocidad[1] = ultimoEstado;

        if (ultimoEstado == PARQUEADO && velocidad == PARQUEADO) {
            aceleracion = SIN_ACELERACION;

        } else if (ultimoEstado == DETENIDO && velocidad == DETENIDO) {
            aceleracion = SIN_ACELERACION;

        } else if (ultimoEstado == MOVIMIENTO && velocidad == MOVIMIENTO) {
            aceleracion = ACELERANDO;

            //region Acelerar
        } else if (ultimoEstado == PARQUEADO && velocidad == DETENIDO) {
            aceleracion = SIN_ACELERACION;
        } else if (ultimoEstado == PARQUEADO && velocidad == MOVIMIENTO) {
            aceleracion = ACELERANDO;
        } else if (ultimoEstado == DETENIDO && velocidad == PARQUEADO) {
            aceleracion = SIN_ACELERACION;
        } else if (ultimoEstado == DETENIDO && velocidad == MOVIMIENTO) {
            aceleracion = ACELERANDO;
            //endregion

            //region Frenar
        } else if (ultimoEstado == MOVIMIENTO && velocidad == PARQUEADO) {
            aceleracion = DESACELERANDO;
        } else if (ultimoEstado == MOVIMIENTO && velocidad == DETENIDO) {
            aceleracion = DESACELERANDO;
            //endregion
        }
    }

    /**
     * A null point, or one with a zero coordinate, is not sent; the send runs on the shared thread
     * pool, so ticks and fixes never wait on the network.
     */
    private void sendUdp(GpsPointBean udp) {
        if (udp != null) {
            if (udp.getmLongitude() != 0 && udp.getmLatitude() != 0) {
                new EnviarEstadoServidor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, udp);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(Locale.getDefault());
        }
    }

    @Override
    public void onValidarTrama(long tiempoRecorrido, GpsPointBean udp) {
        // Reads the current static point instead of the udp argument.
        validarTrama(getGpsPointBean(), tiempoRecorrido);
    }


    /**
     * The broadcast carries the point under SERVICE_RESULT, along with casoMensaje 2.
     */
    public void sendResult(GpsPointBean udp) {
        Intent intent = new Intent(SERVICE_RESULT);
        intent.putExtra(SERVICE_RESULT, udp);
        intent.putExtra("casoMensaje", 2);
        sendBroadcast(intent);
    }

    /**
     * Every instance shares one elapsed time and one listener; each has its own flag, so stopping
     * a thread ends it even when a new one starts. The loop adds 1000 ms per tick and calls the
     * listener only while a point exists.
     */
    public static class RelojLocalizacion extends Thread {

        /**
         * Each instance has its own flag, and it is volatile, so setIniciarReloj(false) from the
         * service is seen by this thread's loop.
         */
        private volatile boolean iniciarReloj = true;
        private static int tiempoRecorrido;
        private static OnValidarTramaListener listener;

        /**
         * Singleton slot, emptied when the clock is stopped so getInstance then builds a new
         * thread.
         */
        private static RelojLocalizacion ourInstance = null;

        public static RelojLocalizacion getInstance() {
            if (ourInstance == null) {
                ourInstance = new RelojLocalizacion();
            }
            return ourInstance;
        }

        /**
         * Creating an instance resets the shared elapsed time for every holder.
         */
        public RelojLocalizacion() {
            this.setPriority(MAX_PRIORITY);
            // As a daemon thread it does not keep the process alive on its own.
            this.setDaemon(true);
            iniciarReloj = true;
            tiempoRecorrido = 0;
        }

        public boolean isIniciarReloj() {
            return iniciarReloj;
        }

        public void setIniciarReloj(boolean iniciarReloj) {
            this.iniciarReloj = iniciarReloj;
            if (!iniciarReloj)
                ourInstance = null;
        }

        public int getTiempoRecorrido() {
            return tiempoRecorrido;
        }

        public void setTiempoRecorrido(int tiempoRecorrido) {
            RelojLocalizacion.tiempoRecorrido = tiempoRecorrido;
        }

        public void resetTime() {
            tiempoRecorrido = 0;
        }

        public void setListener(OnValidarTramaListener listener) {
            RelojLocalizacion.listener = listener;
        }

        @Override
        public void run() {
            iniciarReloj = true;

            while (iniciarReloj) {
                // Time is counted before the sleep, so the first callback already reports 1000 ms.
                tiempoRecorrido = tiempoRecorrido + 1000;

                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    Utils.log(LocalizacionService.TAG, e);
                }
                if (getGpsPointBean() != null && listener != null) {
                    listener.onValidarTrama(tiempoRecorrido, getGpsPointBean());
                }
            }

        }
    }

    public void onLocationAlertaDelayedTime(long tiempoRecorrido) {
        // Starts AsynResetMqttLocation on the shared thread pool; tiempoRecorrido is not read.
        new AsynResetMqttLocation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Sends one point over UDP off the main thread and shows the outcome in the notification icon:
     * the sending icon first, then OK or error.
     */
    protected class EnviarEstadoServidor extends AsyncTask<GpsPointBean, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mNotificationManager != null) {
                mNotificationManager.cancel(LOCATION_SERVICE);
                // The notification is posted again only while myPreferencia.inJornada() is true;
                // otherwise it stays cancelled.
                if(myPreferencia.inJornada()) mNotificationManager.notify(LOCATION_SERVICE, notification(R.drawable.ic_conection_send));
            }
        }

        @Override
        protected String doInBackground(GpsPointBean... gpsPointBean) {
            // The reply string from ClienteUdp.send decides the icon in onPostExecute.
            return ClienteUdp.send(mContext, personaBean, gpsPointBean[0], ClienteUdp.UDP);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // Any reply other than OK, compared without regard to case, shows the error icon.
            int imageResource = response.equalsIgnoreCase("OK") ? R.drawable.ic_conection_ok : R.drawable.ic_conection_error;
            if (mNotificationManager != null) {
                mNotificationManager.cancel(LOCATION_SERVICE);
                if(myPreferencia.inJornada()) mNotificationManager.notify(LOCATION_SERVICE, notification(imageResource));
            }
        }
    }

}
