/*
 * Runs the driver's main menu screen: a navigation drawer, four shortcut buttons, a two-position
 * status slider, and a pulsing panel that shows the current turn. The slider listener turns a long
 * enough drag into action 1 or 2. setAccionBotonEstado applies that action, and
 * setDrawableBotonEstado draws each numeric state code and hands it to setEstadoBoton. onResume
 * reloads the profile, re-checks the status and the turn, and compares the installed version with
 * the one stored in preferences. Turn data comes from GetTurno and actualizarUITurno;
 * ocultarTurnoYFinalizarTimer clears the turn flag, stops the animation loop and queries for a
 * pending service. Logging out removes the account, stops both services and sends the cleared GCM
 * code before opening LoginActivity.
 */
package com.fenvirel.taxicom423.driver.actividades;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvirel.taxicom423.driver.NMTaxiApp;
import com.fenvirel.taxicom423.driver.R;
import com.fenvirel.taxicom423.driver.cuenta.LoginActivity;
import com.fenvirel.taxicom423.driver.dao.UserBeanDao;
import com.fenvirel.taxicom423.driver.modelo.BahiasBean;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.modelo.RespuestaTurno;
import com.fenvirel.taxicom423.driver.modelo.TurnoPrincipal;
import com.fenvirel.taxicom423.driver.servicio.LocalizacionService;
import com.fenvirel.taxicom423.driver.servicio.MqttService;
import com.fenvirel.taxicom423.driver.sync.NetworkUtilities;
import com.fenvirel.taxicom423.driver.sync.SyncConstants;
import com.fenvirel.taxicom423.driver.utils.Utils;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.Thing;

import java.io.File;

public class MenuPrincipalActivity extends BaseActionBarActivity {
    private NavigationView navviewLeft;
    private DrawerLayout drawerLayout;

    private Button btnEstadoMenuPrincipal2;
    private SeekBar botonEstadoTaxista;
    private ImageView imagenPerfil;
    private LinearLayout layoutTurno;
    /**
     * Guard for GetStatusMe. It is set in onPreExecute and cleared on completion or cancellation,
     * so setAccionBotonEstado does not start a second query while one is running.
     */
    private boolean swStatusMe = false;
    private ImageButton btnAcciones;
    private ImageButton btnTurno;
    private ImageButton btnServicios;
    private ImageButton btnBahias;
    private long tiempoPrimerClick;//guarda el click cuando se presiona atrás
    private TextView txtNombreBahia;
    private TextView txtTurno;
    private TextView txtMembresia;
    private TextView txtUsuario, txtRolUsuario;
    private PersonaBean userBean;
    private static final int INTERVALO = 2000; // 2 segundos
    /**
     * Filled in onStart when GET_ACCOUNTS is granted, and read again just before logout. The
     * logout dialog uses the first entry.
     */
    private Account[] accounts;
    private AccountManager mAccountManager;
    // Límites del deslizador de estado y conteo del recorrido del arrastre
    private int progresoInicial = 17;
    private int progresoFinal = 85;
    private int pasosArrastre = 0;
    /**
     * Progress value from the previous onProgressChanged call. It is reset to 0 at the start of
     * every touch.
     */
    private int ultimoProgreso = 0;

    /**
     * Wires the drawer, the four shortcut buttons and the status slider, then makes sure
     * MqttService is running. The drawer header views are looked up here, so they exist before
     * onResume calls cargarPerfil.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_principal);
        // Obtener el toolbar y hacerlo la action bar.
        setSupportActionBar(findViewById(R.id.appbar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Obtener el drawer view
        drawerLayout = findViewById(R.id.drawer_layout_menu_principal);
        navviewLeft = findViewById(R.id.navviewLeft);
        setupNavigationDrawerContent(navviewLeft);


        layoutTurno = findViewById(R.id.layoutTurno);
        txtTurno = findViewById(R.id.txtTurno);
        txtNombreBahia = findViewById(R.id.txtNombreBahia);

        btnAcciones = findViewById(R.id.imageButton3);
        btnTurno = findViewById(R.id.imageButton6);
        btnServicios = findViewById(R.id.imageButton8);
        btnBahias = findViewById(R.id.imageButton9);

        // Each button gets its own OnClicImageButton instance. The listener ignores which instance
        // it is and dispatches on the clicked view's id.
        btnAcciones.setOnClickListener(new OnClicImageButton());
        btnTurno.setOnClickListener(new OnClicImageButton());
        btnServicios.setOnClickListener(new OnClicImageButton());
        btnBahias.setOnClickListener(new OnClicImageButton());

        btnEstadoMenuPrincipal2 = findViewById(R.id.btnEstadoMenuPrincipal2);
        botonEstadoTaxista = findViewById(R.id.btnEstadoMenuPrincipal);

        botonEstadoTaxista.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // pasosArrastre is a net count of callbacks, not a distance: each rise adds one
                // and each fall or repeat subtracts one. The clamp below calls setProgress, which
                // re-enters this listener with fromUser false and moves the count again. So a fast
                // drag that skips values counts fewer steps than a slow drag over the same span.
                if (progress > ultimoProgreso) {
                    ultimoProgreso = progress;
                    pasosArrastre++;
                } else {
                    ultimoProgreso = progress;
                    pasosArrastre--;
                }
                // Keeps the thumb inside 17..85. For example, a drag to 5 is pushed back to 17,
                // and that setProgress call fires this callback again with progress 17.
                if (progress < progresoInicial)
                    seekBar.setProgress(progresoInicial);
                else if (progress > progresoFinal)
                    seekBar.setProgress(progresoFinal);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Reset on every touch so each drag is judged alone. With ultimoProgreso at 0, the
                // first callback of a drag always counts as a rise.
                ultimoProgreso = 0;
                pasosArrastre = 0;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The stored state is read before anything changes, so a drag that is too short
                // can redraw exactly what was shown before.
                int estado = getEstadoBoton();
                int action = 0;
                // Example: a slow drag from 17 up to 60 that produces 20 rising callbacks gives
                // pasosArrastre near 20. That exceeds 10, and 60 > 50, so the thumb snaps to 85
                // and action 1 is applied. A drag down gives a negative count, and Math.abs lets
                // it pass the same test with action 2.
                if (Math.abs(pasosArrastre) > 10) {
                    if (seekBar.getProgress() > 50) {
                        seekBar.setProgress(progresoFinal);
                        action = 1;
                    } else {
                        seekBar.setProgress(progresoInicial);
                        action = 2;
                    }
                    setAccionBotonEstado(action);
                } else {
                    // A tap or short nudge falls here. Redrawing the current state puts the thumb
                    // back at 17 or 85, undoing the partial move.
                    setDrawableBotonEstado(estado);
                }

            }
        });

        // The service is started only when Utils reports it is not already running, so each
        // onCreate does not issue another startService.
        if (!Utils.isMyServiceRunning(mContext, MqttService.class))
            startService(new Intent(mContext, MqttService.class));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button opens the left drawer. Every path returns false, so the event is
        // also offered to any other handler.
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(navviewLeft); // Open Drawer
            return false;
        }
        return false;
    }

    /**
     * action comes from the slider as 1 or 2. During a turn, 2 hides the turn panel and shows
     * busy; anything else shows available, and pressedButton is not called. Outside a turn, nothing
     * changes while a service is in progress.
     */
    private void setAccionBotonEstado(int action) {
        if (Utils.isOnline(mContext)) {
            if (inTurno()) {
                if (action == 2) {
                    ocultarTurnoYFinalizarTimer();
                    setDrawableBotonEstado(2);
                } else {
                    setDrawableBotonEstado(1);
                }
            } else {
                // Outside a turn, any change is refused while inServicio() is true. Otherwise
                // action 1 or 2 is drawn and then reported through pressedButton(true).
                if (inServicio()) {
                    miToast.show("Acción no disponble durante un servicio");
                    return;
                }
                if (action == 7 || action == 21) {
                    if (!swStatusMe)
                        new GetStatusMe().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    setDrawableBotonEstado(action);
                    pressedButton(true);
                }
            }
        } else {
            miToast.show("Sin internet");
        }
    }

    /**
     * Brings the status display back in line with the stored state. Inside a working day, a state
     * other than 0 or 7 also starts LocalizacionService when it is not running. Outside one, every
     * state except 7 becomes 0. For example, a stored 1 with inJornada() false is drawn as
     * inactive and saved as 0. Any exception leaves the display unchanged and is logged.
     */
    private void configurarBotonEstado() {
        try {
            int estado = getEstadoBoton();
            if (inJornada()) {
                if (estado != 0
                        && estado != 7
                        && !Utils.isMyServiceRunning(mContext, LocalizacionService.class))
                    mContext.startService(new Intent(mContext, LocalizacionService.class));
            } else {
                if (estado != 7) {
                    estado = 0;
                }
            }
            setDrawableBotonEstado(estado);
        } catch (Exception ex) {
            log(Log.DEBUG, ex);
        }
    }

    /**
     * Maps a state code to the view. Codes 1 and 20 show the slider at 85 with the available look.
     * Codes 2 and 16 show it at 17 with the busy look. Codes 7 and 21 show the plain button with
     * the suspended or blocked text, and any other code shows the grey inactive button. The code
     * is then passed to setEstadoBoton, so callers do not store it separately.
     */
    private void setDrawableBotonEstado(int estado) {
        Drawable drawable = null;
        CharSequence texto = "";

        // The text size is reset on every call because the same button shows each of the
        // non-slider states.
        btnEstadoMenuPrincipal2.setTextSize(27f);

        switch (estado) {
            case 1:
            case 20:
                btnEstadoMenuPrincipal2.setVisibility(View.GONE);
                botonEstadoTaxista.setVisibility(View.VISIBLE);
                botonEstadoTaxista.setBackgroundResource(R.drawable.disponiblee);
                botonEstadoTaxista.setProgress(progresoFinal);
                drawable = drwDisponible;
                texto = mContext.getText(R.string.str_disponible);
                break;
            case 2:
            case 16:
                btnEstadoMenuPrincipal2.setVisibility(View.GONE);
                botonEstadoTaxista.setVisibility(View.VISIBLE);
                botonEstadoTaxista.setBackgroundResource(R.drawable.ocupado);
                botonEstadoTaxista.setProgress(progresoInicial);
                drawable = drwOcupado;
                texto = mContext.getText(R.string.str_ocupado);
                break;
            case 7:
                btnEstadoMenuPrincipal2.setVisibility(View.VISIBLE);
                botonEstadoTaxista.setVisibility(View.GONE);
                drawable = drwSuspendido;
                texto = mContext.getText(R.string.str_suspendido);
                break;
            case 21:
                btnEstadoMenuPrincipal2.setVisibility(View.VISIBLE);
                botonEstadoTaxista.setVisibility(View.GONE);
                drawable = drwBloqueado;
                texto = mContext.getText(R.string.str_bloqueado);
                break;
            default:
                btnEstadoMenuPrincipal2.setVisibility(View.VISIBLE);
                botonEstadoTaxista.setVisibility(View.GONE);
                drawable = drwGris;
                texto = mContext.getText(R.string.str_inactivo);
                break;
        }

        // setBackground exists only from API 16. Older devices take the deprecated
        // setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btnEstadoMenuPrincipal2.setBackground(drawable);
        } else {
            btnEstadoMenuPrincipal2.setBackgroundDrawable(drawable);
        }
        btnEstadoMenuPrincipal2.setText(texto);
        setEstadoBoton(estado);
    }

    @Override
    protected void onResume() {
        super.onResume();

        configurarBotonEstado();
        try {
            // The user is read fresh from UserBeanDao each time. If this or the profile load
            // throws, the turn refresh below is skipped for this resume.
            userBean = UserBeanDao.getInstance(mContext).getUserBean();
            cargarPerfil(userBean.getImagenPerfil());
            // Passing null only checks inTurno(): the panel is hidden when it is false and left as
            // is when it is true. In the second case GetTurno then fetches the turn data.
            actualizarUITurno(null);
            if (inTurno()) new GetTurno().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            log(Log.DEBUG, ex);
        }

        try {
            // versionApk defaults to 0, so with nothing stored no dialog appears. Example: stored
            // 12 and installed versionCode 10 gives 10 < 12, and the dialog, which cannot be
            // cancelled, is shown.
            int version = mSharedPreferences.getInt("versionApk", 0);
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pInfo.versionCode < version) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Nueva versión");
                String msg = "Existe una nueva versión del sistema actualizala o comunicate con el administrador del sistema para poder continuar .";
                builder.setMessage(msg).setCancelable(false)
                        .setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + getPackageName()));
                                startActivity(goToMarket);
                            }
                        })
                        .setNegativeButton("Ahora no",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                        // Declining the update closes this screen instead of
                                        // letting the driver carry on.
                                        finish();
                                    }
                                });
                builder.create();
                builder.show();
            }
        } catch (Exception ex) {
            log(Log.DEBUG, ex);
        }

    }

    /**
     * Applies turn data while inTurno() is true: a successful turn shows and fills the panel, and
     * an unsuccessful one hides it. With a null turn nothing changes. Whenever inTurno() is false,
     * the panel is hidden and the turn flag cleared, whatever turn holds.
     */
    @Override
    protected void actualizarUITurno(TurnoPrincipal turno) {
        try {
            if (inTurno()) {
                if (turno != null) {
                    try {
                        if (turno.isSuccess()) {//turno vigenta
                            // The zoom loop starts only when the panel goes from hidden to
                            // visible. A refresh while it is already showing updates the text
                            // without stacking a second chain of animation listeners.
                            if (layoutTurno.getVisibility() != View.VISIBLE) {
                                layoutTurno.setVisibility(View.VISIBLE);

                                Animation a = AnimationUtils.loadAnimation(mContext, R.anim.zoom_out);
                                layoutTurno.startAnimation(a);
                                a.setAnimationListener(new EscucharAnimacionIn());

                            }

                            if (txtTurno != null)
                                txtTurno.setText(turno.getTurnoString());
                            if (txtNombreBahia != null)
                                txtNombreBahia.setText(turno.getLabel());
                        } else {
                            ocultarTurnoYFinalizarTimer();
                        }
                    } catch (Exception ex) {
                        Utils.log(TAG, ex);
                    }
                }
                return;
            }
            ocultarTurnoYFinalizarTimer();
        } catch (Exception ex) {
            log(Log.DEBUG, ex);
        }
    }

    /**
     * Runs after zoom_in and starts zoom_out with EscucharAnimacionIn as its listener, which
     * closes the alternating pulse loop.
     */
    private class EscucharAnimacionOut implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            try {
                if (inTurno()) {
                    Animation a = AnimationUtils.loadAnimation(mContext, R.anim.zoom_out);
                    layoutTurno.startAnimation(a);
                    a.setAnimationListener(new EscucharAnimacionIn());
                }else{
                    ocultarTurnoYFinalizarTimer();
                }
            } catch (Exception ex) {
                Utils.log(TAG, ex);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Runs after the zoom_out animation and starts zoom_in; EscucharAnimacionOut does the reverse.
     * The two keep alternating for as long as inTurno() is true, and the panel is hidden as soon
     * as it becomes false.
     */
    private class EscucharAnimacionIn implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            try {
                if (inTurno()) {
                    Animation a = AnimationUtils.loadAnimation(mContext, R.anim.zoom_in);
                    layoutTurno.startAnimation(a);
                    a.setAnimationListener(new EscucharAnimacionOut());
                }else{
                    ocultarTurnoYFinalizarTimer();
                }

            } catch (Exception ex) {
                Utils.log(TAG, ex);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("MenuPrincipal Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Clears the turn flag and hides the panel. clearAnimation and setAnimation(null) drop the
     * running zoom, so the In/Out listeners stop chaining new animations. It then starts
     * GetServicioPendiente, even when the panel was already hidden.
     */
    private void ocultarTurnoYFinalizarTimer() {
        setInTurno(false);
        try {
            if (layoutTurno != null) {
                layoutTurno.clearAnimation();
                layoutTurno.setAnimation(null);
                layoutTurno.setVisibility(View.GONE);
            }
            new GetServicioPendiente().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            log(Log.DEBUG, ex);
        }
    }

    /**
     * Called on every pause, so the turn flag is cleared and the pulse loop stopped whenever
     * another screen comes to the front.
     */
    @Override
    protected void onPause() {
        ocultarTurnoYFinalizarTimer();
        super.onPause();
    }

    /**
     * Looks up this app's accounts and marks login false in preferences. Without GET_ACCOUNTS the
     * method returns first, leaving both accounts and the login flag untouched.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mAccountManager = AccountManager.get(this); // this is Activity
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        accounts = mAccountManager.getAccountsByType(SyncConstants.ACCOUNT_TYPE);
        // commit writes synchronously on this thread, so the value is on disk before onStart
        // returns.
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean("login", false);
        edit.commit();
    }

    /**
     * Builds the drawer header by hand and keeps references to its views, which cargarPerfil fills
     * later. The item listener starts the screen for each menu entry.
     */
    private void setupNavigationDrawerContent(NavigationView navigationView) {
        final View view = LayoutInflater.from(this).inflate(R.layout.header_navview, null);
        txtUsuario = view.findViewById(R.id.txtUsuario);
        txtRolUsuario = view.findViewById(R.id.txtRolUsuario);
        imagenPerfil = view.findViewById(R.id.profile_image);
        txtMembresia = view.findViewById(R.id.txtMembresia);

        navigationView.addHeaderView(view);


        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.action_calificar_app:
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + getPackageName()));
                                startActivity(goToMarket);
                                break;
                            case R.id.action_lista_pagos:
                                startActivity(new Intent(mContext, PagosActivity.class));
                                break;
                            case R.id.action_lista_deudas:
                                startActivity(new Intent(mContext, DeudasActivity.class));
                                break;
                            case R.id.action_online:
                                startActivity(new Intent(mContext, MapaActivity.class));
                                break;
                            case R.id.action_mensaje:
                                startActivity(new Intent(mContext, NotificacionesReporteActivity.class));
                                break;
                            case R.id.action_configuracion:
                                startActivity(new Intent(mContext, PrefenciaActivity.class));
                                break;
                            case R.id.action_cerra_session:
                                // The account list is fetched again at this point, so logout does
                                // not depend on onStart having had the permission. With no
                                // account, a toast asks the driver to restart and the dialog is
                                // not shown.
                                accounts = mAccountManager.getAccountsByType(SyncConstants.ACCOUNT_TYPE);
                                if (accounts == null || accounts.length <= 0) {
                                    Toast.makeText(mContext, "No es posible realizar esta operación en este momento, cierre y abra la aplicación", Toast.LENGTH_SHORT).show();
                                    return false;
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setIcon(android.R.drawable.ic_menu_set_as);
                                builder.setTitle(mContext.getString(R.string.cerrar_sesion));
                                builder.setMessage(mContext.getString(R.string.dialogo_cerrar_sesion) + " " + accounts[0].name + "?");
                                builder.setPositiveButton(mContext.getString(R.string.boton_positivo),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                setInTurno(false);
                                                Utils.limpiarCacheSinBahia(mContext);
                                                // From API 22, removeAccountExplicitly returns its
                                                // result at once. The services are stopped and the
                                                // GCM update sent only when it returns true.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                                    if (mAccountManager.removeAccountExplicitly(accounts[0])) {
                                                        mAccountManager.clearPassword(accounts[0]);
                                                        if (Utils.isMyServiceRunning(mContext, LocalizacionService.class))
                                                            mContext.stopService(new Intent(mContext, LocalizacionService.class));
                                                        if (Utils.isMyServiceRunning(mContext, MqttService.class))
                                                            mContext.stopService(new Intent(mContext, MqttService.class));

                                                        new TareaActualizarGCM().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userBean);
                                                    }
                                                } else {
                                                    // Older devices remove the account asynchronously.
                                                    // The callback runs on a Handler tied to this thread
                                                    // and then does the same cleanup without checking
                                                    // the future's result.
                                                    mAccountManager.removeAccount(accounts[0], new AccountManagerCallback<Boolean>() {
                                                        @Override
                                                        public void run(AccountManagerFuture<Boolean> future) {
                                                            mAccountManager.clearPassword(accounts[0]);
                                                            if (Utils.isMyServiceRunning(mContext, LocalizacionService.class))
                                                                mContext.stopService(new Intent(mContext, LocalizacionService.class));
                                                            if (Utils.isMyServiceRunning(mContext, MqttService.class))
                                                                mContext.stopService(new Intent(mContext, MqttService.class));

                                                            new TareaActualizarGCM().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userBean);
                                                        }
                                                    }, new Handler());
                                                }
                                            }
                                        });
                                // A null listener just dismisses the dialog, so cancelling changes
                                // nothing.
                                builder.setNegativeButton(mContext.getString(R.string.boton_negativo), null);
                                builder.show();
                                break;
                            case R.id.action_soporte:
                                try {
                                    Intent intentSoporte = new Intent(Intent.ACTION_VIEW, Uri.parse(myUrlSoporte));
                                    startActivity(intentSoporte);
                                } catch (Exception ex) {
                                    log(Log.DEBUG, ex);
                                }
                                break;
                            // The profile screen receives the userBean loaded in onResume as the
                            // "userBean" extra.
                            case R.id.perfil:
                                Intent intentPerfil = new Intent(mContext, MiPerfilActivity.class);
                                intentPerfil.putExtra("userBean", userBean);
                                startActivity(intentPerfil);
                                break;
                            default:
                                break;
                        }
                        // Returning false means the tapped item is not shown as selected in the
                        // drawer.
                        return false;
                    }
                }
        );
    }

    /**
     * Final step of logout. The background part blanks the user's GCM code, marks it for update,
     * sets state 0 and working day false, and sends the user through NetworkUtilities.setUserBean.
     * Afterwards the login screen is opened with NEW_TASK and CLEAR_TOP, and this screen finishes.
     */
    private class TareaActualizarGCM extends AsyncTask<PersonaBean, Void, Void> {
        @Override
        protected Void doInBackground(PersonaBean... personaBeans) {
            PersonaBean persona = personaBeans[0];
            persona.setCodigoGcm("");
            persona.setActualizarCodigoGcm(true);
            setEstadoBoton(0);
            setInJornada(false);
            NetworkUtilities.setUserBean(persona);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Intent intent = new Intent(mContext, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Bahias and services always open. Acciones and Turno are refused with a toast and spoken
     * message when the state is 21 or 7.
     */
    private class OnClicImageButton implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imageButton9:
                    startActivity(new Intent(mContext, BahiaActivity.class));
                    break;
                case R.id.imageButton3:
                    if (getEstadoBoton() == 21) {
                        miToast.show("Usted se encuentra bloqueado");
                        leerTexto("Usted se encuentra bloqueado");
                        return;
                    }
                    if (getEstadoBoton() == 7) {
                        miToast.show("Usted se encuentra suspendido");
                        leerTexto("Usted se encuentra suspendido");
                        return;
                    }
                    startActivity(new Intent(mContext, AccionesActivity.class));
                    break;
                case R.id.imageButton6:
                    if (getEstadoBoton() == 21) {
                        miToast.show("Usted se encuentra bloqueado");
                        leerTexto("Usted se encuentra bloqueado");
                        return;
                    }
                    if (getEstadoBoton() == 7) {
                        miToast.show("Usted se encuentra suspendido");
                        leerTexto("Usted se encuentra suspendido");
                        return;
                    }
                    // Only code 1 opens the turn screen. Code 20, although drawn as available,
                    // gets the "Debes estar disponible" message.
                    if (getEstadoBoton() == 1) {
                        startActivity(new Intent(mContext, TurnoActivity.class));
                    } else {
                        miToast.show("Debes estar disponible");
                        leerTexto("Debes estar disponible");
                    }
                    break;

                case R.id.imageButton8:
                    startActivity(new Intent(mContext, ListaServicioActivity.class));
                    break;

            }
        }
    }

    private void probarConexion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("Prueba de conexión");
        builder.setCancelable(false);
        boolean internet = Utils.isOnline(mContext);
        boolean servidor = NetworkUtilities.executeCommand();
        String msg = "1. " + (internet ? "Conectado a Operador Celular" : "Datos de internet apagados") + "\r\n";
        msg += "2. " + (servidor ? "Conexión exitosa" : "Sin servicio de Internet") + "\r\n";
        msg += "3. " + ((internet && servidor) ? "Trabajando Normal" : "Trabajando modo limitado");
        builder.setMessage(msg);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            // positive button logic
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The name and mobile number are set first, so an invalid color string from parseColor, which
     * throws, still leaves them shown. The membership badge is skipped when the value is null or
     * the literal text "null".
     */
    private void cargarPerfil(String nombreFoto) {

        try {
            txtUsuario.setText(userBean.getFullName());
            txtRolUsuario.setText(getText(R.string.movil) + " " + userBean.getMovil());
            if (userBean.getMembresia() != null && !userBean.getMembresia().equals("null")) {
                txtMembresia.setText(userBean.getMembresia());
                txtMembresia.setTextColor(Color.parseColor(userBean.getColorTexto()));
                txtMembresia.setBackgroundColor(Color.parseColor(userBean.getColorFondo()));
            }
        } catch (Exception ex) {
            log(Log.DEBUG, ex);
        }


        try {
            // The photo is read from the app's external files directory under fotoPerfil. If that
            // folder is missing or the bitmap cannot be loaded, the previous image stays in place.
            File mainDir = new File(NMTaxiApp.getContext().getExternalFilesDir(""), "fotoPerfil");
            String path = mainDir.getPath();
            if (mainDir.isDirectory()) {
                String pathComplete = path + "/" + nombreFoto;
                Bitmap imagen = Utils.getBitMap(pathComplete);
                if (imagen != null)
                    imagenPerfil.setImageBitmap(imagen);
            }
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
    }

    /**
     * Exits only when two presses come within INTERVALO. Example: a press at 10,000 ms shows the
     * toast and records 10,000. A second press at 11,500 ms passes, because 10,000 + 2000 >
     * 11,500. The field starts at 0, so the first press never exits.
     */
    @Override
    public void onBackPressed() {
        if (tiempoPrimerClick + INTERVALO > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            miToast.show("Vuelve a presionar para salir");
        }
        tiempoPrimerClick = System.currentTimeMillis();
    }

    /**
     * Hook from the base activity. Redrawing goes through configurarBotonEstado, so the
     * working-day rules and the LocalizacionService start apply here too.
     */
    @Override
    protected void onUpdateUIBoton() {
        configurarBotonEstado();
    }

    /* *********************************************
     * TAREAS ASINCRONAS
     ******************************************** */

    private class GetTurno extends AsyncTask<BahiasBean, Void, TurnoPrincipal> {
        /**
         * Fetches the turn for the current user off the UI thread. The result is applied like a
         * successful or failed turn in actualizarUITurno, but without the inTurno() check.
         */
        @Override
        protected TurnoPrincipal doInBackground(BahiasBean... bahiasBeans) {
            return NetworkUtilities.getTurno(userBean.getId());
        }

        @Override
        protected void onPostExecute(TurnoPrincipal turno) {
            // A null response, for example from a failed request, leaves the panel as it is.
            if (turno != null) {

                try {
                    if (turno.isSuccess()) {//turno vigenta
                        if (layoutTurno.getVisibility() != View.VISIBLE) {
                            layoutTurno.setVisibility(View.VISIBLE);

                            Animation a = AnimationUtils.loadAnimation(mContext, R.anim.zoom_out);
                            layoutTurno.startAnimation(a);
                            a.setAnimationListener(new EscucharAnimacionIn());

                        }

                        if (txtTurno != null)
                            txtTurno.setText(turno.getTurnoString());
                        if (txtNombreBahia != null)
                            txtNombreBahia.setText(turno.getLabel());
                    } else {
                        ocultarTurnoYFinalizarTimer();
                    }
                } catch (Exception ex) {
                    Utils.log(TAG, ex);
                }
            }
        }
    }

    /**
     * Asks the server why the driver is in their current state. The internal message is spoken,
     * and the user-facing message is shown as a long toast.
     */
    private class GetStatusMe extends AsyncTask<Void, Void, RespuestaTurno> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the flag is set before setAccionBotonEstado
            // could check it again.
            swStatusMe = true;
        }

        @Override
        protected RespuestaTurno doInBackground(Void... params) {
            return NetworkUtilities.getStatusMe(userBean.getId());
        }

        @Override
        protected void onCancelled(RespuestaTurno respuestaTurno) {
            super.onCancelled(respuestaTurno);
            swStatusMe = false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            swStatusMe = false;
        }

        @Override
        protected void onPostExecute(RespuestaTurno respuestaTurno) {
            super.onPostExecute(respuestaTurno);
            // A null response shows a generic message that the cause could not be identified. The
            // guard flag is cleared in both branches.
            if (respuestaTurno != null) {
                leerTexto(respuestaTurno.getMensajeInterno());
                Toast.makeText(mContext, respuestaTurno.getMensaje(), Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(mContext, "No fue posible identificar la causa de su estado", Toast.LENGTH_LONG).show();
            }

            swStatusMe = false;
        }
    }

}
