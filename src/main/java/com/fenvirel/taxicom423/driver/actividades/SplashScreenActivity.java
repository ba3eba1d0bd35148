/*
 * Splash screen that shows the app version, waits four seconds, then requests any missing runtime
 * permissions and gets an auth token through AccountManager. When exactly one account of the app's
 * type exists, it stores the screen density bucket, seeds the local database on first run and
 * starts a parallel download of company audio and logo files. It then fetches server parameters
 * into shared preferences and opens the main menu. Control passes onCreate timer → validarPermisos
 * → (onRequestPermissionsResult) → verificarLogin → cargaInfo → validaDb and GetParametros →
 * onPostExecute. Both background tasks share the inherited mSharedPreferences and personaBean
 * fields.
 */
package com.fenvirel.taxicom423.driver.actividades;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.fenvirel.taxicom423.driver.NMTaxiApp;
import com.fenvirel.taxicom423.driver.R;
import com.fenvirel.taxicom423.driver.dao.BahiaDao;
import com.fenvirel.taxicom423.driver.dao.EstadoServicioDao;
import com.fenvirel.taxicom423.driver.dao.UserBeanDao;
import com.fenvirel.taxicom423.driver.modelo.BahiasBean;
import com.fenvirel.taxicom423.driver.modelo.CatalogBean;
import com.fenvirel.taxicom423.driver.modelo.Parametros;
import com.fenvirel.taxicom423.driver.sync.NetworkUtilities;
import com.fenvirel.taxicom423.driver.sync.SyncConstants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends BaseActionBarActivity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * any value works as long as both places agree.
     */
    private static final int PERMISSIONS_REQUEST = 124;
    /**
     * Filled by the AccountManager callback; cargaInfo treats a null value or the text "NOK" as no
     * usable login.
     */
    private String authToken = "";
    private AccountManager mAccountManager;
    /**
     * Filled in cargaInfo; only a result holding exactly one account lets startup continue.
     */
    private Account[] accounts;
    private TextView txtVersion;
    private String versionCod;
    /**
     * Used only by getBahias, which replaces the stored bay list with a freshly downloaded one.
     */
    private BahiaDao bahiaDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before the version branch so the DAO is ready whichever path runs.
        bahiaDao = BahiaDao.getInstance(this);

        // Devices below API 15 get a blocking dialog and never start the timer or the permission
        // flow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            this.setContentView(R.layout.splash_activity);
            txtVersion = findViewById(R.id.txtVersion);
            try {
                // If the package lookup fails the exception is only logged and the version label
                // keeps its layout text.
                versionCod = NMTaxiApp.getVersionName(mContext);
                // For example, a version name "1.0" and a versionRepositorio string "7" give the
                // label "Versión 1.0, R7".
                String versionCompleta = versionCod + ", R" + getString(R.string.versionRepositorio);
                if (txtVersion != null)
                    txtVersion.setText("Versión " + versionCompleta);
            } catch (PackageManager.NameNotFoundException e) {
                log(Log.DEBUG, e);
            }
            try {

                // onTick is empty, so the timer works only as a four second delay: 4000 ms total,
                // with ticks every 1000 ms that are ignored.
                CountDownTimer countDownTimer = new CountDownTimer(4000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        validarPermisos();
                    }
                };
                countDownTimer.start();
            } catch (Exception e) {
                log(Log.DEBUG, e);
            }
        } else {
            // The dialog is not cancelable, so the positive button is the only way out, and it
            // closes the activity.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setTitle("Versión no compatible");
            alertDialogBuilder.setMessage("Señor usuario la versión de su sistema operativo no es compatible con nuestro sistema");
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(getText(R.string.boton_positivo), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            alertDialogBuilder.show();
        }
    }

    /**
     * Asks AccountManager for a token of the app's account and token type; passing this activity
     * lets the framework show its own account picker or add-account screens when needed.
     */
    private void verificarLogin() {

        mAccountManager = AccountManager.get(this);

        // The handler argument is null, so the callback, and therefore cargaInfo, runs on the main
        // thread.
        mAccountManager.getAuthTokenByFeatures(SyncConstants.ACCOUNT_TYPE, SyncConstants.AUTHTOKEN_TYPE,
                null,this,null,null, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> amf) {
                        try {


                            // getResult throws when the request was cancelled or failed; an
                            // AuthenticatorException is only logged and leaves the splash open,
                            // while any other exception closes the activity.
                            Bundle bundle = amf.getResult();
                            authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                            cargaInfo();


                        } catch (AuthenticatorException e) {
                            log(Log.DEBUG, e);
                        } catch (Exception e) {
                            log(Log.DEBUG, e);
                            finish();
                        }
                    }
                }, null);


    }



    /**
     * Continues startup only when a token is present, GET_ACCOUNTS is granted and exactly one
     * account exists; each failed check returns without starting GetParametros, so the main menu
     * is not opened from here.
     */
    private void cargaInfo() {
        if (authToken == null || authToken.equals("NOK"))
            return;

        // getAccountsByType below needs GET_ACCOUNTS, so the method stops quietly without it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
        {

            return;
        }
        accounts = mAccountManager.getAccountsByType(SyncConstants.ACCOUNT_TYPE);
        // Zero accounts or more than one both stop startup at this point.
        if(accounts!=null && accounts.length==1)
        {
            try
            {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // Densities outside the six listed buckets keep the "MDPI" default; for example
                // 480 dpi maps to "XXHDPI", but 420 dpi matches no case and stays "MDPI".
                String densidadNombre = "MDPI";
                switch (metrics.densityDpi)
                {
                    case DisplayMetrics.DENSITY_LOW: densidadNombre    = "LDPI"; break;
                    case DisplayMetrics.DENSITY_MEDIUM:densidadNombre  = "MDPI";   break;
                    case DisplayMetrics.DENSITY_HIGH:densidadNombre    = "HDPI";   break;
                    case DisplayMetrics.DENSITY_XHIGH:densidadNombre   = "XHDPI";  break;
                    case DisplayMetrics.DENSITY_XXHIGH:densidadNombre  = "XXHDPI"; break;
                    case DisplayMetrics.DENSITY_XXXHIGH:densidadNombre = "XXXHDPI";break;
                }

                SharedPreferences.Editor preferenceEditor = mSharedPreferences.edit();
                // commit writes synchronously, so the value is already stored when validaDb starts
                // GetRecursos, which reads this key.
                preferenceEditor.putString("telefonoDensidad",densidadNombre);preferenceEditor.commit();

                // A failure while seeding is logged here, but the separate try below still starts
                // GetParametros.
                validaDb();
            }
            catch (Exception e)
            {
                log(Log.DEBUG, e);
            }
            // execute() uses the serial executor while GetRecursos uses the thread pool, so the
            // two tasks can run at the same time.
            try
            {
                (new GetParametros()).execute();
            }
            catch (Exception e)
            {
                log(Log.DEBUG, e);
            }
        }
    }

    /**
     * Runs the first-launch work once, guarded by the "DbExiste" flag: 0 means not yet done, 1
     * means done.
     */
    private void validaDb()
    {
        // This local variable shadows the inherited mSharedPreferences and reads the file named by
        // preference_file.
        SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE);
        int dbExiste = mSharedPreferences.getInt("DbExiste", 0);
        if(dbExiste==0)
        {
            // loadDummyData catches its own errors, so the flag below is set to 1 even when
            // seeding failed, and seeding is not retried on later launches.
            loadDummyData();
            SharedPreferences.Editor preferenceEditor = mSharedPreferences.edit();
            preferenceEditor.putInt("DbExiste",1);
            preferenceEditor.commit();
            // GetRecursos also runs only on this first launch; later launches reuse files already
            // saved in the "empresa" folder.
            new GetRecursos().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fills service state data through EstadoServicioDao; any exception is logged and swallowed.
     */
    private void loadDummyData()
    {
        EstadoServicioDao estadoServicioDao = EstadoServicioDao.getInstance(SplashScreenActivity.this);
        try
        {
            estadoServicioDao.dummyData();
        }
        catch (Exception e)
        {
            log(Log.DEBUG, e);
        }
    }

    /**
     * Downloads the bay list on the calling thread at most once: "BahiasDescargadas" at 0 means
     * not yet stored, and it becomes 2 only after a non-empty list is saved.
     */
    public void getBahias()
    {
        try
        {
            int bahiasdescargadas = mSharedPreferences.getInt("BahiasDescargadas",0);
            if(bahiasdescargadas==0)
            {

                ArrayList<BahiasBean> bahiasBeanArrayList = null;
                try
                {
                    // A null or empty result, or an exception, leaves the flag at 0, so the next
                    // call tries again.
                    bahiasBeanArrayList = NetworkUtilities.getBahias(personaBean,true);
                    if(bahiasBeanArrayList!=null && bahiasBeanArrayList.size()>0)
                    {
                        // The table is cleared before the insert so it holds only the latest list
                        // and no duplicates.
                        bahiaDao.deleteAllData();
                        bahiaDao.insert(bahiasBeanArrayList);
                        SharedPreferences.Editor preferenceEditor = mSharedPreferences.edit();
                        preferenceEditor.putInt("BahiasDescargadas",2);
                        preferenceEditor.commit();
                    }

                }
                catch (Exception e)
                {
                    log(Log.DEBUG, e);
                }
            }

        }
        catch(Exception e)
        {
            log(Log.DEBUG, e);
        }

    }

    /**
     * Background download of company resources listed by the server for this company and screen
     * density, saved as fixed file names in the app's external "empresa" folder.
     */
    public class GetRecursos extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground( Void... voids ) {
            // "ERROR" is sent as the density when cargaInfo did not store a value.
            String telfDensidad = mSharedPreferences.getString("telefonoDensidad", "ERROR");
            UserBeanDao userBeanDao = UserBeanDao.getInstance(mContext);
            // Sets the inherited personaBean, which GetParametros also reads to build its request.
            personaBean = userBeanDao.getUserBean();
            ArrayList<CatalogBean> catalogBeans = NetworkUtilities.getLogoAudioEmpresa(personaBean.getEmpresaId(),telfDensidad);

            if(catalogBeans!=null)
            {
                // The type field picks the target: "1" is the service request ring, "2" the logo
                // image, "3" the reservation ring; other types and null entries are skipped.
                for (CatalogBean catalogBean:catalogBeans)
                {
                    if(catalogBean!=null)
                    {
                        //SI ES UN AUDIO VALIDO
                        if(catalogBean.getType().equals("1"))
                        {
                            guardarAudioEmpresa(catalogBean.getDescription());
                        }
                        //SI ES UNA URL IMAGEN
                        else if(catalogBean.getType().equals("2"))
                        {
                            guardarImagenEmpresa(catalogBean.getDescription());
                        }
                        else if(catalogBean.getType().equals("3"))
                        {
                            guardarAudioReserva(catalogBean.getDescription());
                        }

                    }
                }
            }
            return null;
        }


        /**
         * Copies the whole response body to ring_solicitud_servicio.mp3, replacing any earlier
         * file with that name.
         */
        public void guardarAudioEmpresa(String stringURL)
        {
            try
            {
                URL url = new URL(stringURL);
                URLConnection connection = url.openConnection();
                connection.connect();

                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(getExternalFilesDir("empresa") + "/ring_solicitud_servicio.mp3");

                byte data[] = new byte[1024];
                int count;
                // read returns -1 at end of stream and may fill fewer than 1024 bytes, so only
                // count bytes are written each time.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            }
            catch(IOException | NullPointerException e)
            {
                // Network and file errors are logged; the task moves on to the next catalog entry.
                Log.e("guardarAudioEmpresa", e.getLocalizedMessage());
            }
            catch (Exception e)
            {
                Log.e("Exception", e.getLocalizedMessage());
            }

        }


        /**
         * Same copy as guardarAudioEmpresa, but the target file is ring_servicio_reserva.mp3.
         */
        public void guardarAudioReserva(String stringURL)
        {
            try
            {
                URL url = new URL(stringURL);
                URLConnection connection = url.openConnection();
                connection.connect();

                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(getExternalFilesDir("empresa") + "/ring_servicio_reserva.mp3");

                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            }
            catch(IOException | NullPointerException e)
            {
                Log.e("guardarAudioReserva", e.getLocalizedMessage());
            }
            catch (Exception e)
            {
                Log.e("Exception", e.getLocalizedMessage());
            }

        }

        /**
         * Downloads an image and stores it as app_logo.png; a null or empty URL is skipped.
         */
        private void guardarImagenEmpresa(String urlParaCoger)
        {
            if(urlParaCoger==null || urlParaCoger.isEmpty())
                return;
            try
            {
                URL url = new URL(urlParaCoger);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // decodeStream returns null when the body is not a readable image, and then
                // nothing is written, so any earlier logo stays.
                Bitmap myBitmap = BitmapFactory.decodeStream( connection.getInputStream());

                if(myBitmap!=null)
                {

                    // createNewFile does nothing if the file exists; the FileOutputStream below
                    // truncates it before the new image is written.
                    File file = new File(NMTaxiApp.getContext().getExternalFilesDir("empresa"),"/app_logo.png");
                    file.createNewFile();

                    FileOutputStream fos = new FileOutputStream(file);
                    // PNG is lossless, so the quality value 80 has no effect on the output.
                    myBitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
                    fos.flush();
                    fos.close();
                }
            }
            catch(IOException | NullPointerException e)
            {
                Log.e("guardarAudioEmpresa", e.getLocalizedMessage());
            }
            catch (Exception e)
            {
                Log.e("Exception", e.getLocalizedMessage());
            }
        }
    }









    /**
     * Fetches server parameters for the signed-in user and stores them in shared preferences, then
     * opens the main menu in onPostExecute.
     */
    private class GetParametros extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try
            {
                // -1 marks a missing user; without a positive id no request is made and the task
                // goes straight to onPostExecute.
                long id = -1;
                if(personaBean!=null)
                    id = personaBean.getId();

                int codigoActualApk;
                if(id>0)
                {
                    // The installed version code is sent with the user id in the parameters
                    // request.
                    codigoActualApk = NMTaxiApp.getVersionCode(mContext);
                    JSONObject parametros = NetworkUtilities.getParametros(id, codigoActualApk);

                    if (parametros != null) {

                        try {
                            int zoomLocalizacionInicial = 0;
                            int zoomParaPantallaLocalizacion = 0;
                            int zoomReporte = 0;
                            int versionReciente = 0;
                            String puntoInicialUbicacion = null;
                            String empresaDescripcion = null;
                            String urlNoticias = null;
                            String linkTienda = "";
                            String linkSoporte = "";
                            String mensajeAppSinTransmitir = null;
                            // Defaults that apply when a key is absent: 30000 for the report time,
                            // 15 points, and 5 * 60 * 1000 = 300000 ms for the minimum service
                            // time.
                            int tiempoAppSinReportarse = 30000;
                            boolean transmisionFirebaseGps = false;
                            long tiempoMinimoFinalizarServicio = 5 * 60 * 1000;//5 min por defecto
                            boolean editarValorFinalServicio = true;
                            boolean pointRotate;
                            int cantidadPuntosCancelarTurno = 15;


                            // The main block runs only when the server's "update" number is higher
                            // than the stored one. For example, stored 3 and server "4" apply the
                            // values and store 4, while server "3" skips them. With nothing stored
                            // yet (0), a missing "update" key never applies.
                            int anterior = mSharedPreferences.getInt("update", 0);
                            // The value is read as a string and parsed; text that is not a number
                            // throws NumberFormatException, which the outer catch logs, and this
                            // also skips the nested "parametros" section below.
                            int nuevo = parametros.has("update") ? Integer.parseInt(parametros.getString("update")) : 0;


                            if (anterior < nuevo) {

                                // animacionZoom has no fallback and stays 0, while inicialZoom and
                                // reporteZoom fall back to 15.
                                if (parametros.has("animacionZoom")) {
                                    zoomParaPantallaLocalizacion = Integer.parseInt(parametros.getString("animacionZoom"));
                                }
                                if (parametros.has("inicialZoom")) {
                                    zoomLocalizacionInicial = Integer.parseInt(parametros.getString("inicialZoom"));
                                } else
                                    zoomLocalizacionInicial = 15;

                                if (parametros.has("reporteZoom")) {
                                    zoomReporte = Integer.parseInt(parametros.getString("reporteZoom"));
                                } else
                                    zoomReporte = 15;

                                if (parametros.has("inicialUbicacion"))
                                    puntoInicialUbicacion = parametros.getString("inicialUbicacion");

                                if (parametros.has("empresaDescripcion"))
                                    empresaDescripcion = parametros.getString("empresaDescripcion");

                                if (parametros.has("cantidadPuntosCancelarTurno"))
                                    cantidadPuntosCancelarTurno = parametros.getInt("cantidadPuntosCancelarTurno");

                                if (parametros.has("tiempoMinimoFinalizarServicio"))
                                    tiempoMinimoFinalizarServicio = parametros.getLong("tiempoMinimoFinalizarServicio");

                                if (parametros.has("editarValorFinalServicio"))
                                    editarValorFinalServicio = parametros.getBoolean("editarValorFinalServicio");

                                if (parametros.has("urlNoticias"))
                                    urlNoticias = parametros.getString("urlNoticias");

                                if (parametros.has("versionApk"))
                                    versionReciente = parametros.getInt("versionApk");

                                if (parametros.has("linkSoporte"))
                                    linkSoporte = parametros.getString("linkSoporte");

                                if (parametros.has("linkTienda"))
                                    linkTienda = parametros.getString("linkTienda");

                                // obligatorio: si falta, se lanza JSONException y no se guarda nada
                                pointRotate = parametros.getBoolean("pointRotate");

                                if (parametros.has("mensajeAppSinTransmitir"))
                                    mensajeAppSinTransmitir = parametros.getString("mensajeAppSinTransmitir");

                                if (parametros.has("tiempoAppSinReportarse"))
                                    tiempoAppSinReportarse = parametros.getInt("tiempoAppSinReportarse");

                                if (parametros.has("transmisionFirebaseGps"))
                                    transmisionFirebaseGps = parametros.getBoolean("transmisionFirebaseGps");

                                // Every key is written each time the block runs, so a key missing
                                // from the response replaces the stored value with the default
                                // above instead of keeping it.
                                SharedPreferences.Editor preferenceEditor = mSharedPreferences.edit();

                                preferenceEditor.putInt("animacionZoom", zoomParaPantallaLocalizacion);
                                preferenceEditor.putInt("update", nuevo);
                                preferenceEditor.putInt("inicialZoom", zoomLocalizacionInicial);
                                preferenceEditor.putInt("reporteZoom", zoomReporte);
                                preferenceEditor.putInt("versionApk", versionReciente);
                                preferenceEditor.putString("inicialUbicacion", puntoInicialUbicacion);
                                preferenceEditor.putString("empresaDescripcion", empresaDescripcion);
                                preferenceEditor.putBoolean("pointRotate", pointRotate);
                                preferenceEditor.putString("linkSoporte", linkSoporte);
                                preferenceEditor.putString("linkTienda", linkTienda);
                                preferenceEditor.putInt("cantidadPuntosCancelarTurno", cantidadPuntosCancelarTurno);
                                preferenceEditor.putLong("tiempoMinimoFinalizarServicio", tiempoMinimoFinalizarServicio);
                                preferenceEditor.putBoolean("editarValorFinalServicio", editarValorFinalServicio);
                                preferenceEditor.putString("mensajeAppSinTransmitir", mensajeAppSinTransmitir);
                                preferenceEditor.putInt("tiempoAppSinReportarse", tiempoAppSinReportarse);
                                preferenceEditor.putBoolean("transmisionFirebaseGps", transmisionFirebaseGps);

                                // The server value is used as a prefix, and the text "null" counts
                                // as absent. For example, "X" with company 7 and user 42 becomes
                                // "X7&userId=42".
                                if (urlNoticias != null && !urlNoticias.equalsIgnoreCase("null") && personaBean != null) {
                                    urlNoticias += personaBean.getEmpresaId() + "&userId=" + personaBean.getId();
                                    preferenceEditor.putString("urlNoticias", urlNoticias);
                                } else {
                                    // Without a usable news URL or user, the configuracion_ip
                                    // resource text is stored instead.
                                    preferenceEditor.putString("urlNoticias", String.valueOf(getText(R.string.configuracion_ip)));
                                }


                                // "update" is committed together with the other values, so an
                                // exception earlier in the block stores nothing and the same
                                // update is tried again on the next launch.
                                preferenceEditor.commit();
                            }

                            // The nested "parametros" object is read on every launch, whatever the
                            // update number, and has its own catches so a bad object there does
                            // not affect values already committed.
                            try {
                                if (parametros.has("parametros")) {


                                    // The date pattern only matters for date fields of Parametros;
                                    // nulls are kept when serializing.
                                    Gson gson = new GsonBuilder().setDateFormat("dd-MM-yyyy h:mm:ss a").disableHtmlEscaping().serializeNulls().create();
                                    Parametros parametrosBean = gson.fromJson(parametros.getJSONObject("parametros").toString(), Parametros.class);
                                    SharedPreferences.Editor preferenceEditor = mSharedPreferences.edit();
                                    preferenceEditor.putInt("servicioTiempoAceptar", parametrosBean.getServicioTiempoAceptar());
                                    preferenceEditor.putString("sonidoAppCliente", parametrosBean.getSonidoAppCliente());
                                    preferenceEditor.putString("sonidoAppServicio", parametrosBean.getSonidoAppServicio());
                                    preferenceEditor.commit();
                                }
                            } catch (JsonSyntaxException e) {
                                log(Log.DEBUG, e);
                            } catch (JSONException e) {
                                log(Log.DEBUG, e);
                            }

                        } catch (JSONException e) {
                            log(Log.DEBUG, e);
                        } catch (Exception e) {
                            log(Log.DEBUG, e);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                log(Log.DEBUG, e);
            }
            return null;
        }

        /**
         * doInBackground catches everything, so this always runs and opens the main menu whether
         * or not the parameters loaded.
         */
        @Override
        protected void onPostExecute(Void result) {
            Intent intent = new Intent(SplashScreenActivity.this.mContext, MenuPrincipalActivity.class);
            // NEW_TASK with CLEAR_TOP, together with finish(), removes the splash so the back
            // button does not return to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            SplashScreenActivity.this.startActivity(intent);
            finish();
        }
    }

    /**
     * Collects only the permissions not yet granted; with none missing, login starts at once,
     * otherwise the system dialog opens and the answer arrives in onRequestPermissionsResult.
     */
    private void validarPermisos() {
        ArrayList<String> permisos = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
            permisos.add(Manifest.permission.GET_ACCOUNTS);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permisos.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permisos.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            permisos.add(Manifest.permission.READ_PHONE_STATE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            permisos.add(Manifest.permission.CAMERA);



        if (permisos.size() == 0)
        {
            verificarLogin();
        }
        else
            ActivityCompat.requestPermissions(this, permisos.toArray(new String[permisos.size()]), PERMISSIONS_REQUEST);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {


            // Counts the grants; login continues only if every requested permission was granted.
            // For example, 3 requested and 2 granted gives 2 ≠ 3, which shows the denial dialog.
            int acepto = 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    acepto++;
            }
            if (acepto == permissions.length)
                verificarLogin();
            else
                activarPermisos();
        }
    }

    /**
     * Explains the denial. "Activar permisos" goes back to validarPermisos, which asks again only
     * for what is still missing, and "Cancelar" closes the activity.
     */
    private void activarPermisos() {
        try
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setTitle("Acceso denegado");
            alertDialogBuilder.setMessage("Señor usuario valide que todos los permisos de la aplicación " + getText(R.string.app_name) + " esten habilitados para poder continuar");
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("Activar permisos", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    validarPermisos();
                }
            });
            alertDialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // The dialog is dismissed before finish() so it does not outlive the closing
                    // activity.
                    dialogInterface.dismiss();
                    finish();
                }
            });
            alertDialogBuilder.show();
        }
        catch (Exception e)
        {
            log(Log.DEBUG, e);
        }
    }
}
