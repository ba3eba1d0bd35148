/*
 * Each screen extends this class and calls super.onCreate first, which reads the preferences file,
 * the stored driver, the button drawables and the support link, and starts text-to-speech.
 * Subclasses then build their views, the small ones through mostrarDetalle. Between onResume and
 * onPause a receiver turns location broadcasts into onGpsPoint calls, and a preference listener
 * turns availability changes into onUpdateUIBoton; both hooks are empty here and meant to be
 * overridden. The jornada, turno, servicio and button-state accessors go through the MyPreferencia
 * singleton, so every screen reads and writes one shared state. The inner tasks use the outer
 * activity's context and driver.
 */
package com.fenvirel.taxicom423.driver.actividades;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvirel.taxicom423.driver.NMTaxiApp;
import com.fenvirel.taxicom423.driver.R;
import com.fenvirel.taxicom423.driver.dao.NotificacionDao;
import com.fenvirel.taxicom423.driver.dao.UserBeanDao;
import com.fenvirel.taxicom423.driver.modelo.GpsPointBean;
import com.fenvirel.taxicom423.driver.modelo.NotificacionBean;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.modelo.TurnoPrincipal;
import com.fenvirel.taxicom423.driver.servicio.LocalizacionService;
import com.fenvirel.taxicom423.driver.sync.ClienteUdp;
import com.fenvirel.taxicom423.driver.sync.NetworkUtilities;
import com.fenvirel.taxicom423.driver.utils.MyPreferencia;
import com.fenvirel.taxicom423.driver.utils.Utils;

import java.util.Locale;

/**
 * Base of the screens: the stored driver, the state shared in "preferencias", speech, and the
 * position and availability callbacks delivered while the screen is shown (the held position also
 * as it resumes).
 */
public class BaseActionBarActivity extends AppCompatActivity {

    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();
    protected Context mContext;
    protected SharedPreferences mSharedPreferences;
    /**
     * Read once in onCreate, so a change to the stored driver after that is not seen here until
     * the activity is created again.
     */
    protected PersonaBean personaBean;
    protected MiToast miToast;
    protected Vibrator vibrador;
    /**
     * Loaded once for the subclasses that paint the availability button by state.
     */
    protected Drawable drwDisponible, drwOcupado, drwSuspendido, drwBloqueado, drwGris;
    /**
     * Falls back to an empty string when "linkSoporte" is not stored.
     */
    protected String myUrlSoporte;

    private MyPreferencia myPreferencia;
    /**
     * Created in onCreate and released in onDestroy; its language is set only after asynchronous
     * initialisation succeeds.
     */
    private TextToSpeech tts;

    /**
     * Registered only between onResume and onPause, so a screen in the background gets no points.
     */
    private final BroadcastReceiver receptorGps = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same SERVICE_RESULT string is both the filter's action and the extra's key.
            onGpsPoint((GpsPointBean) intent.getParcelableExtra(LocalizacionService.SERVICE_RESULT));
        }
    };

    // Held in a field because SharedPreferences keeps only a weak reference to its listeners.
    private final SharedPreferences.OnSharedPreferenceChangeListener escuchaPreferencias = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Changes to any other key are ignored.
            if ("disponibilidad".equals(key))
                onUpdateUIBoton();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself, used by the inner classes and MiToast. A running task therefore
        // keeps this activity alive until it ends.
        mContext = this;
        // The same file is read for "linkSoporte" and watched for "disponibilidad".
        mSharedPreferences = getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE);
        myPreferencia = MyPreferencia.getInstance(this);
        personaBean = UserBeanDao.getInstance(this).getUserBean();
        miToast = new MiToast();
        vibrador = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        drwDisponible = ContextCompat.getDrawable(this, R.drawable.boton_disponible);
        drwOcupado = ContextCompat.getDrawable(this, R.drawable.boton_ocupado);
        drwSuspendido = ContextCompat.getDrawable(this, R.drawable.boton_suspendido);
        drwBloqueado = ContextCompat.getDrawable(this, R.drawable.boton_bloqueado);
        drwGris = ContextCompat.getDrawable(this, R.drawable.boton_gris);
        myUrlSoporte = mSharedPreferences.getString("linkSoporte", "");
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS)
                    tts.setLanguage(Locale.getDefault());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered as the current activity so code outside the screens can reach the one in
        // front.
        NMTaxiApp.setCurrentActivity(this);
        IntentFilter filtro = new IntentFilter(LocalizacionService.SERVICE_RESULT);
        // From API 33 the flag can be passed; RECEIVER_NOT_EXPORTED lets only broadcasts sent from
        // inside the app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receptorGps, filtro, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receptorGps, filtro);
        // Paired with the unregister in onPause, so the listener only fires while the screen is
        // shown.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(escuchaPreferencias);
        // The fix already held counts too: a taxi standing still gets no new one.
        GpsPointBean ultimoPunto = LocalizacionService.getGpsPointBean();
        // Null while no fix has been received yet, in which case no point is delivered on resume.
        if (ultimoPunto != null)
            onGpsPoint(ultimoPunto);
    }

    @Override
    protected void onPause() {
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(escuchaPreferencias);
        unregisterReceiver(receptorGps);
        // Cleared only if it still points here, so an activity that has already registered itself
        // is not wiped out.
        if (NMTaxiApp.getCurrentActivity() == this)
            NMTaxiApp.setCurrentActivity(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Shut down so the speech engine connection does not outlive the activity.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar behaves exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The priority is a Log level such as Log.WARN; the whole stack trace is written as one entry.
     */
    protected void log(int priority, Exception e) {
        Log.println(priority, TAG, Log.getStackTraceString(e));
    }

    /**
     * The support action bar is null when the theme provides none; the call is then skipped.
     */
    protected void configurarActionBar(boolean homeAsUp) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /**
     * The detail layout shared by the small screens: a title, the up arrow and one text.
     */
    protected TextView mostrarDetalle(CharSequence titulo, CharSequence detalle) {
        // Replaces any content view already set. The text view is returned so a caller can change
        // the text later, as TurnoActivity does once its request ends.
        setContentView(R.layout.activity_detalle);
        setTitle(titulo);
        configurarActionBar(true);
        TextView txtDetalle = findViewById(R.id.txtDetalle);
        txtDetalle.setText(detalle);
        return txtDetalle;
    }

    /**
     * These accessors read and write MyPreferencia, so a value set on one screen is seen by every
     * other.
     */
    protected boolean inJornada() {
        return myPreferencia.inJornada();
    }

    protected void setInJornada(boolean inJornada) {
        myPreferencia.setInJornada(inJornada);
    }

    protected boolean inServicio() {
        return myPreferencia.inServicio();
    }

    protected boolean inTurno() {
        return myPreferencia.inTurno();
    }

    protected void setInTurno(boolean inTurno) {
        myPreferencia.setInTurno(inTurno);
    }

    protected int getEstadoBoton() {
        return myPreferencia.getEstadoBoton();
    }

    protected void setEstadoBoton(int estado) {
        myPreferencia.setEstadoBoton(estado);
    }

    /**
     * Raises the "reportarce" flag, so LocalizacionService reports on its next fix or tick.
     */
    protected void pressedButton(boolean reportar) {
        myPreferencia.reportarce(reportar);
    }

    /**
     * The three-argument speak is the older API, kept for every Android level.
     */
    @SuppressWarnings("deprecation")
    protected void leerTexto(String texto) {
        try {
            // QUEUE_FLUSH cuts off anything still being spoken, so only the newest text is heard.
            tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null);
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
    }

    /**
     * Called on the main thread, from the receiver and from onResume with the held fix; the base
     * does nothing.
     */
    protected void onGpsPoint(GpsPointBean gpsPointBean) {
    }

    /**
     * Called when "disponibilidad" changes in the preferences file; the base does nothing.
     */
    protected void onUpdateUIBoton() {
    }

    /**
     * Hook for subclasses that show a turn; the base does nothing.
     */
    protected void actualizarUITurno(TurnoPrincipal turno) {
    }

    /**
     * Stores the taken service as type 2 and opens its map the way a card of the list does.
     */
    protected void validarServicio(NotificacionBean notificacionBean) {
        // Changes the caller's bean itself, so both the stored row and the extra carry type 2.
        notificacionBean.setType(2);
        // Replaces any stored row with the same servicioId.
        NotificacionDao.getInstance(mContext).insert(notificacionBean);
        Intent mapaServicioActivity = new Intent(mContext, MapaServicioV2Activity.class);
        // The map gets the coordinates and id as separate extras as well as the whole bean.
        mapaServicioActivity.putExtra("latitud", notificacionBean.getLatitud());
        mapaServicioActivity.putExtra("longitud", notificacionBean.getLongitud());
        mapaServicioActivity.putExtra("servicioId", notificacionBean.getServicioId());
        mapaServicioActivity.putExtra("notificacion", notificacionBean);
        startActivity(mapaServicioActivity);
    }

    protected class MiToast {
        public void show(String mensaje) {
            // Must run on the main thread, as in the onPostExecute callers.
            Toast.makeText(mContext, mensaje, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the central for the stored driver's pending service and stores it as a service (type 2);
     * after logging out there is no stored driver, so nothing comes back into the cleared cache.
     */
    protected class GetServicioPendiente extends AsyncTask<Void, Void, NotificacionBean> {
        @Override
        protected NotificacionBean doInBackground(Void... voids) {
            // Stays null when the request throws; an unsuccessful answer is still returned but not
            // stored.
            NotificacionBean notificacionBean = null;
            try {
                // Reads the stored driver again instead of personaBean, so a logout since onCreate
                // is noticed.
                notificacionBean = NetworkUtilities.getServicioPendiente(UserBeanDao.getInstance(mContext).getUserBean());
                if (notificacionBean != null && notificacionBean.isSuccess()) {
                    notificacionBean.setType(2);
                    NotificacionDao.getInstance(mContext).insert(notificacionBean);
                }
            } catch (Exception e) {
                Utils.log(TAG, e);
            }
            return notificacionBean;
        }
    }

    /**
     * Sends the stored state with the given point by UDP and returns ClienteUdp's answer.
     */
    protected class EnviarEstadoServidor extends AsyncTask<GpsPointBean, Void, String> {
        @Override
        protected String doInBackground(GpsPointBean... gpsPointBeans) {
            try {
                // Only the first point is sent, together with the personaBean read in onCreate.
                return ClienteUdp.send(mContext, personaBean, gpsPointBeans[0], ClienteUdp.UDP);
            } catch (Exception e) {
                Utils.log(TAG, e);
                // On failure the exception's text is returned in place of an answer, so callers
                // get a string either way.
                return e.toString();
            }
        }
    }
}
