/*
 * Shows the driver's service notifications of type 2 from the local NotificacionDao in a
 * RecyclerView and lets the driver claim a service by QR scan or by typed code. Each resume
 * reloads the list on a thread-pool AsyncTask and rebuilds the adapter on the UI thread, and each
 * start also launches GetServicioPendiente. The QR and code menu actions need an open jornada, no
 * active service and button state 1. Tapping a card opens either a reservation info dialog or the
 * map screen for a result. That result's estadoId is then copied back into the matching list item.
 */
package com.fenvirel.taxicom423.driver.actividades;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenvirel.taxicom423.driver.R;
import com.fenvirel.taxicom423.driver.dao.NotificacionDao;
import com.fenvirel.taxicom423.driver.framework.adapter.ServicioAdapter;
import com.fenvirel.taxicom423.driver.framework.dataitem.ServicioCard;
import com.fenvirel.taxicom423.driver.modelo.NotificacionBean;
import com.fenvirel.taxicom423.driver.sync.NetworkUtilities;
import com.fenvirel.taxicom423.driver.utils.Utils;

import java.util.ArrayList;

public class ListaServicioActivity extends BaseActionBarActivity implements View.OnClickListener {
    /**
     * Request code passed to startActivityForResult when opening the map screen, and checked again
     * in onActivityResult to recognise that screen's reply.
     */
    public static final int LISTA_SERVICIO = 951;

    private RecyclerView listaServicio;
    /**
     * Reassigned on a background thread by GetServicioToDB and then handed to a fresh adapter in
     * setDatos; onActivityResult changes its items in place.
     */
    private ArrayList<NotificacionBean> datos;
    private ServicioAdapter servicioAdapter;
    private NotificacionDao mNotificacionDao;
    /**
     * Fixed once per activity creation, so every code dialog opened from this instance shows the
     * same number.
     */
    private String random;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_car_servicios);
        configurarActionBar(true);

        listaServicio = findViewById(R.id.listaServicio);
        // setDatos saves and restores this manager's state around each adapter swap.
        listaServicio.setLayoutManager(new LinearLayoutManager(this));
        listaServicio.setItemAnimator(new DefaultItemAnimator());

        mNotificacionDao = NotificacionDao.getInstance(this);

        random = String.valueOf(Utils.getRandomNumberFrom(10, 99));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lista_servicio, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // Checks run in order: an open jornada first, then no active service, then button
            // state 1; the first failing check picks the toast and spoken message.
            case R.id.action_qrcode: {
                if (inJornada()) {
                    if(inServicio()){
                        miToast.show("Acción no disponble durante un servicio");
                        leerTexto("Acción no disponble durante un servicio");
                    }else if (getEstadoBoton() == 1) {
                        // Only button state 1 lets the scanner open; any other value falls to the
                        // "must be available" message.
                        startActivity(new Intent(mContext, LeerQRActivity.class));
                    } else {
                        miToast.show("Debe estar disponible");
                        leerTexto("Debe estar disponible");
                    }
                } else {
                    miToast.show("Debe iniciar jornada");
                    leerTexto("Debe iniciar jornada");
                }
                break;
            }
            case R.id.action_code:
                if (inJornada()) {
                    if(inServicio()){
                        miToast.show("Acción no disponble durante un servicio");
                        leerTexto("Acción no disponble durante un servicio");
                    }else if (getEstadoBoton() == 1) {
                        mostrarDialogSolicitarServicio();
                    } else {
                        miToast.show("Debe estar disponible");
                        leerTexto("Debe estar disponible");
                    }
                } else {
                    miToast.show("Debe iniciar jornada");
                    leerTexto("Debe iniciar jornada");
                }
                break;

            // Wipes all local notification data only while no service is running; during a service
            // the device vibrates for 500 ms instead.
            case R.id.action_eliminar_servicio:
                try {
                    if(!inServicio()){
                        limpiar();
                    }else {
                        vibrador.vibrate(500);
                    }
                } catch (Exception e) {
                    Utils.log(TAG, e);
                }
                break;
        }
        // Every branch, handled or not, returns false.
        return false;
    }

    /**
     * Builds a non-cancelable custom dialog whose only exits are its two buttons; an accepted code
     * is sent to SetServicioByQR off the UI thread.
     */
    private void mostrarDialogSolicitarServicio() {
        try {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);

            View mView = getLayoutInflater().inflate(R.layout.view_dialog_solicitar_servicio, null);

            mBuilder.setView(mView);

            final AlertDialog aDialog = mBuilder.create();

            final EditText txtCodigoServicio = mView.findViewById(R.id.txtCodigoServicio);
            // AllCaps uppercases letters as they are typed, so "ab12" is stored as "AB12".
            txtCodigoServicio.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

            final EditText txtCodigoServicioR = mView.findViewById(R.id.txtCodigoServicioR);
            txtCodigoServicioR.setText(random);

            Button btnCancelar = mView.findViewById(R.id.btnCancelar);
            if (btnCancelar != null) {
                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (aDialog != null) {
                                aDialog.dismiss();
                            }
                        } catch (Exception e) {
                            log(Log.DEBUG, e);
                        }
                    }
                });
            }

            Button btnAceptar = mView.findViewById(R.id.btnAceptar);
            if (btnAceptar != null) {
                btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            String codigoServicio = txtCodigoServicio.getText().toString().trim();
                            // The text is trimmed first, so input of only spaces counts as empty
                            // and shows the error while leaving the dialog open.
                            if (codigoServicio != null && !codigoServicio.isEmpty()) {
                                if (aDialog != null) {
                                    aDialog.dismiss();
                                }

                                // The dialog is dismissed before the network request starts, so a
                                // failed request reports through a toast rather than the dialog.
                                new SetServicioByQR().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, codigoServicio);
                            } else {
                                txtCodigoServicio.setError("Aqui el código");
                            }
                        } catch (Exception e) {
                            log(Log.DEBUG, e);
                        }
                    }
                });
            }

            aDialog.setCancelable(false);
            aDialog.show();
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
    }

    /*Este metodo se debe usar con cuidado por que elimina todo el contenido de la base de datos local
    * y ejecuta un refresh el cual limpia toda la colección de datos en memoria*/
    public void limpiar() {
        try {

            if (mNotificacionDao != null) {
                mNotificacionDao.deleteAllData();
            }

            if (datos != null) {
                datos.clear();
                // The list is re-read from the DAO after the delete, so the adapter gets what the
                // table holds now rather than just an emptied list; this only runs if a list was
                // already loaded.
                datos = mNotificacionDao.getAllByTypeId(2);
            }

            // The adapter exists only after setDatos has run at least once.
            if (servicioAdapter != null) {
                servicioAdapter.setDatos(datos);
                servicioAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            log(Log.DEBUG, e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        new GetServicioPendiente().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the map screen, so the list and its
        // adapter are rebuilt from the database each time.
        new GetServicioToDB().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Creates a new adapter on every call; the layout manager state is saved before the swap and
     * restored after it so the scroll position survives the reload.
     */
    private void setDatos() {
        try {
            Parcelable state = listaServicio.getLayoutManager().onSaveInstanceState();
            servicioAdapter = new ServicioAdapter(datos, this);
            servicioAdapter.setOnClickListener(this);
            listaServicio.setAdapter(servicioAdapter);
            listaServicio.getLayoutManager().onRestoreInstanceState(state);
            servicioAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            log(Log.DEBUG, e);
        }
    }

    @Override
    public void onClick(View view) {
        // The clicked view is a card's root, so its holder is cast to ServicioCard to reach the
        // bound notification.
        ServicioCard servicioCard = (ServicioCard) listaServicio.getChildViewHolder(view);
        // A missing holder or bean, or an estadoId of 6, leaves the card inert and only vibrates.
        if ((servicioCard != null && servicioCard.getNotificacionBean() != null) && servicioCard.getNotificacionBean().getEstadoId() != 6L) {

            // A card with estadoId 26 that is a reservation shows its reservation text instead of
            // opening the map.
            if (servicioCard.getNotificacionBean().getEstadoId() == 26L && servicioCard.getNotificacionBean().isReserva()) {
                mostrarInformacionDeReserva(servicioCard.getNotificacionBean());
            } else {
                Intent mapaServicioActivity = new Intent(this, MapaServicioV2Activity.class);
                //for geo localizacion
                mapaServicioActivity.putExtra("latitud", servicioCard.getNotificacionBean().getLatitud());
                mapaServicioActivity.putExtra("longitud", servicioCard.getNotificacionBean().getLongitud());
                mapaServicioActivity.putExtra("servicioId", servicioCard.getNotificacionBean().getServicioId());
                mapaServicioActivity.putExtra("notificacion", servicioCard.getNotificacionBean());
                startActivityForResult(mapaServicioActivity, LISTA_SERVICIO);
            }
        } else {
            vibrador.vibrate(500);
        }
    }

    private void mostrarInformacionDeReserva(NotificacionBean notificacionBean) {
        try {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
            mBuilder.setIcon(android.R.drawable.ic_dialog_info);
            mBuilder.setTitle("Información de la reserva");
            mBuilder.setMessage(notificacionBean.getInformacionReserva());
            mBuilder.setPositiveButton("Aceptar", null);
            mBuilder.show();
        } catch (Exception e) {
            log(Log.DEBUG, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == LISTA_SERVICIO && data != null) {
            try {
                NotificacionBean notificacionBean = data.getParcelableExtra("notificacion");

                if (notificacionBean != null) {
                    // Linear search by servicioId that copies only estadoId into the first match
                    // and stops. For example, with items for services 10 and 11 and a returned
                    // bean for service 11 with state 7, the second item's estadoId becomes 7.
                    for (NotificacionBean nbean : datos) {
                        if (nbean.getServicioId() == notificacionBean.getServicioId()) {
                            nbean.setEstadoId(notificacionBean.getEstadoId());
                            break;
                        }
                    }
                    // The whole list is redrawn, because the changed position is not tracked.
                    servicioAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                log(Log.DEBUG, e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads type-2 notifications on the thread pool; onPostExecute then runs on the UI thread,
     * where setDatos binds the result.
     */
    private class GetServicioToDB extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            datos = mNotificacionDao.getAllByTypeId(2);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            setDatos();
        }
    }

    /**
     * Submits a typed service code for the current personaBean. A null result shows "Servicio no
     * disponible", an unsuccessful one shows the server's message, and a success calls
     * validarServicio and then closes this screen.
     */
    private class SetServicioByQR extends AsyncTask<String, Void, NotificacionBean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected NotificacionBean doInBackground(String... strings) {
            // strings[0] is the trimmed, uppercased code from the dialog; the second argument is
            // passed as null on this path.
            return NetworkUtilities.setServicioByQR(personaBean, null, strings[0]);
        }

        @Override
        protected void onPostExecute(NotificacionBean notificacionBean) {
            super.onPostExecute(notificacionBean);
            try {
                if (notificacionBean != null) {
                    if (notificacionBean.isSuccess()) {
                        validarServicio(notificacionBean);
                        // finish runs only after validarServicio returns, so the list screen
                        // closes once the claimed service has been handled.
                        finish();
                    } else {
                        miToast.show(notificacionBean.getMsg());
                    }
                } else {
                    miToast.show("Servicio no disponible");
                }
            } catch (Exception e) {
                log(Log.DEBUG, e);
            }
        }
    }
}
