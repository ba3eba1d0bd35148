/*
 * Screen with two image buttons that start and end the driver's working shift. A click is refused
 * with a toast and spoken text while inServicio is true; otherwise a background task sends the
 * shift change for personaBean through NetworkUtilities behind a non-cancelable progress dialog.
 * The end-shift click also sends the current GPS point through EnviarEstadoServidor at the same
 * time. Both tasks pass the JSON reply to mostrarMensajeRespuesta, which shows and speaks its
 * message and, on success, sets the button state and the in-shift flag and starts or stops
 * LocalizacionService. The options menu restarts the location and MQTT services, but only while a
 * shift is open.
 */
package com.fenvirel.taxicom423.driver.actividades;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.fenvirel.taxicom423.driver.NMTaxiApp;
import com.fenvirel.taxicom423.driver.R;
import com.fenvirel.taxicom423.driver.dao.UserBeanDao;
import com.fenvirel.taxicom423.driver.modelo.GpsPointBean;
import com.fenvirel.taxicom423.driver.servicio.LocalizacionService;
import com.fenvirel.taxicom423.driver.servicio.MqttService;
import com.fenvirel.taxicom423.driver.sync.NetworkUtilities;
import com.fenvirel.taxicom423.driver.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

public class AccionesActivity extends BaseActionBarActivity{

    /**
     * Status codes; this screen passes DISPONIBLE after a started shift and SIN_ESTADO after an
     * ended one to setEstadoBoton, and INICIO_TURNO and FIN_TURNO as action codes to
     * mostrarMensajeRespuesta.
     */
    public static final int SIN_ESTADO = 0;
    public static final int DISPONIBLE = 1;
    public static final int OCUPADO = 2;
    public static final int INICIO_TURNO = 3;
    public static final int FIN_TURNO = 4;
    public static final int DESCANSO = 5;
    public static final int FUERA_DE_SERVICIO = 6;
    public static final int SUSPENDIDO = 7;
    public static final int SERVICIO_TIERRA = 16;
    public static final int ERROR_RTC = 20;
    public static final int BLOQUEADO = 21;

    private ImageView btnInicioTurno, btnFinTurno;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acciones);
        configurarActionBar(true);

        btnInicioTurno = findViewById(R.id.btnInicioTurno);
        btnFinTurno = findViewById(R.id.btnFinTurno);

        // One listener class serves both buttons and tells them apart by view id.
        btnInicioTurno.setOnClickListener(new OnClicImageButton());
        btnFinTurno.setOnClickListener(new OnClicImageButton());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_acciones, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                onBackPressed();
                break;
            // For each of the two services, one that is not running is started at once; one that
            // is running is stopped and started again when a 3-second CountDownTimer finishes.
            // Outside a shift, only a toast is shown.
            case R.id.action_resetar_gps_service:
                try {
                    if(inJornada())
                    {
                        if(!Utils.isMyServiceRunning(mContext, LocalizacionService.class))
                            mContext.startService(new Intent(mContext, LocalizacionService.class));
                        else
                        {
                            if(Utils.isMyServiceRunning(mContext, LocalizacionService.class))
                            {
                                stopService(new Intent(mContext, LocalizacionService.class));
                                // The timer's ticks do nothing; the service is restarted in
                                // onFinish, 3000 ms after the stop call.
                                new CountDownTimer(3000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        startService(new Intent(mContext, LocalizacionService.class));
                                    }
                                }.start();
                            }
                        }
                        if(!Utils.isMyServiceRunning(mContext, MqttService.class))
                            mContext.startService(new Intent(mContext, MqttService.class));
                        else
                        {
                            if(Utils.isMyServiceRunning(mContext, MqttService.class))
                            {
                                stopService(new Intent(mContext, MqttService.class));
                                new CountDownTimer(3000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        startService(new Intent(mContext, MqttService.class));
                                    }
                                }.start();
                            }
                        }
                    }
                    else
                        miToast.show("Debe iniciar Jornada");
                }
                catch (Exception e)
                {
                    Utils.log(TAG, e);
                }
               break;
        }

        // False is returned for every item, including the ones handled above.
        return false;
    }

    /**
     * Shows the server reply and applies its side effects. A null json, which the tasks return
     * when personaBean is null or the request yields nothing, is reported as having no Internet
     * connection.
     */
    private void mostrarMensajeRespuesta(JSONObject json, int estados, int accion)
    {
        try
        {
            if(json != null)
            {
                // Falls back to the text "Mensaje" when the reply has no "mensaje" key.
                String mensaje = "Mensaje";
                if(json.has("mensaje"))
                    mensaje = json.getString("mensaje");

                miToast.show(mensaje);
                leerTexto(mensaje);
                // If "success" is missing, getBoolean throws and the catch only logs it, so the
                // message has been shown but no state changes.
                if(json.getBoolean("success"))
                {
                    setEstadoBoton(estados);
                    // On success, INICIO_TURNO marks the shift as open and starts
                    // LocalizacionService if it is not running, and FIN_TURNO marks it closed and
                    // stops the service if it is running; any other action code only sets the
                    // button state.
                    switch (accion)
                    {
                        case INICIO_TURNO:
                            setInJornada(true);
                            if(!Utils.isMyServiceRunning(mContext, LocalizacionService.class))
                                mContext.startService(new Intent(mContext, LocalizacionService.class));
                            break;
                        case FIN_TURNO:
                            setInJornada(false);
                            if(Utils.isMyServiceRunning(mContext, LocalizacionService.class))
                                mContext.stopService(new Intent(mContext, LocalizacionService.class));
                            break;
                    }
                }
            }
            else {
                miToast.show("No tienes Internet para procesar esta solicitud");
                leerTexto("No tienes Internet para procesar esta solicitud");
            }
        }
        catch (Exception e)
        {
            log(Log.DEBUG, e);
        }
    }

    private class OnClicImageButton implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Read at click time from the application's static field, so it is whatever point was
            // last stored and may be null if none has been stored yet.
            final GpsPointBean gpsPointBean = NMTaxiApp.getGpsPointBean();
            switch (view.getId())
            {
                case R.id.btnInicioTurno:
                    if(!inServicio())
                    {
                        pressedButton(true);
                        miToast.show("inicio de jornada");
                        new SetInicioTurno().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else {
                        miToast.show("Acción no disponble durante un servicio");
                        leerTexto("Acción no disponble durante un servicio");
                    }
                    break;
                case R.id.btnFinTurno:
                    if(!inServicio())
                    {
                        pressedButton(true);
                        miToast.show("fin de jornada");
                        // The state send and the end-shift request run as separate tasks on the
                        // thread pool, so either may finish first.
                        new EnviarEstadoServidor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gpsPointBean);
                        new SetFinTurno().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else {
                        miToast.show("Acción no disponble durante un servicio");
                        leerTexto("Acción no disponble durante un servicio");
                    }
                    break;
            }
        }
    }

    /**
     * Before asking the server to open the shift, fetches the current Firebase token and, when it
     * is usable, saves it and sends it with the user's data.
     */
    private class SetInicioTurno extends AsyncTask<Void, Void, JSONObject>{

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(mContext);
            pDialog.setCancelable(false);
            pDialog.setMessage(getString(R.string.cargando));
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject json = null;

            final String registrationId = FirebaseInstanceId.getInstance().getToken();
            // getToken can return null; the token is also rejected when it is empty or the literal
            // text "null" in any letter case.
            if(registrationId != null && !registrationId.equalsIgnoreCase("null") && !registrationId.equals(""))
                setRegistrationId(registrationId);

            // personaBean may have just been replaced by the copy that setRegistrationId reloaded
            // from UserBeanDao.
            if(personaBean != null)
                json = NetworkUtilities.setInicioTurno(personaBean);

            return json;
        }

        /**
         * Runs on the background thread, since doInBackground calls it. The token is stored under
         * "registration_id" in "preferencias", then the user is reloaded from the DAO, given the
         * new code and the update flag, and sent with NetworkUtilities.setUserBean; if any of that
         * throws, it is logged and the saved preference stays.
         */
        private void setRegistrationId(String codigoGcm)
        {
            SharedPreferences.Editor editor = getSharedPreferences("preferencias", MODE_PRIVATE).edit();
            editor.putString("registration_id", codigoGcm);
            editor.commit();
            try {
                UserBeanDao userBeanDao = UserBeanDao.getInstance(mContext);
                personaBean = userBeanDao.getUserBean();
                personaBean.setCodigoGcm(codigoGcm);
                personaBean.setActualizarCodigoGcm(true);
                NetworkUtilities.setUserBean(personaBean);
            }
            catch (Exception e)
            {
                Utils.log(TAG, e);
            }
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            try
            {
                // A failing dismiss is only logged, so the reply below is still handled.
                if(pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
            }
            catch (Exception e)
            {
                Utils.log(TAG, e);
            }
            // DISPONIBLE becomes the button state when the shift opened.
            mostrarMensajeRespuesta(jsonObject, DISPONIBLE, INICIO_TURNO);
        }
    }

    /**
     * Same dialog and reply flow as SetInicioTurno, without the token step; SIN_ESTADO becomes the
     * button state after a successful close.
     */
    private class SetFinTurno extends AsyncTask<Void, Void, JSONObject>{

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(mContext);
            pDialog.setCancelable(false);
            pDialog.setMessage(getString(R.string.cargando));
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject json = null;

            if(personaBean != null)
                json = NetworkUtilities.setFinTurno(personaBean);

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            try
            {
                if(pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
            }
            catch (Exception e)
            {
                log(Log.DEBUG, e);
            }
            mostrarMensajeRespuesta(jsonObject, SIN_ESTADO, FIN_TURNO);
        }
    }
}
