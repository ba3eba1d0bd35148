/*
 * Lists bahias fetched from the server in a RecyclerView, ordered once each bean has its distance
 * to the last GPS point, with a search box that filters the request. On resume, a 250 ms
 * CountDownTimer starts a Timer that fetches through GetBahias at once and then every 50 seconds,
 * plus one extra immediate fetch; onPause cancels both timers. Each GetBahias keeps the
 * upper-cased filter in force when it was created and drops its result if the filter has changed
 * since then. Tapping an item opens the map or the turn list for that bahia, and GetBahiasManual
 * replaces the local BahiaDao table with a full download behind a progress dialog.
 */
package com.fenvirel.taxicom423.driver.actividades;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.fenvirel.taxicom423.driver.R;
import com.fenvirel.taxicom423.driver.dao.BahiaDao;
import com.fenvirel.taxicom423.driver.framework.adapter.BahiaAdapter;
import com.fenvirel.taxicom423.driver.listener.OnBahiaListener;
import com.fenvirel.taxicom423.driver.modelo.BahiasBean;
import com.fenvirel.taxicom423.driver.modelo.GpsPointBean;
import com.fenvirel.taxicom423.driver.sync.NetworkUtilities;
import com.fenvirel.taxicom423.driver.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class BahiaActivity extends BaseActionBarActivity implements OnBahiaListener, SearchView.OnQueryTextListener {

    private BahiaDao bahiaDao;
    private RecyclerView listaBahia;
    private BahiaAdapter bahiaAdapter;
    private ArrayList<BahiasBean> datos;
    /**
     * Last point received through onGpsPoint; without it the list is left in server order.
     */
    private GpsPointBean lastGpsPointBean;
    /**
     * Repeating fetch timer, set to null on pause so that a fresh one is built on the next resume.
     */
    private Timer timer;
    private CountDownTimer espera;
    /**
     * Set by GetBahiasManual before it downloads, and cleared at the end of both fetch tasks.
     */
    private boolean descargandoBahias;
    /**
     * Upper-cased filter that each GetBahias request takes when it is made. It is null until the
     * user searches.
     */
    private String textoFiltrar;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bahia);
        configurarActionBar(true);

        listaBahia = findViewById(R.id.listaBahia);
        listaBahia.setLayoutManager(new LinearLayoutManager(this));
        listaBahia.setItemAnimator(new DefaultItemAnimator());

        bahiaDao = BahiaDao.getInstance(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bahia, menu);
        try {
            MenuItem searchItem = menu.findItem(R.id.action_search);
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextListener(this);
        }
        catch (Exception e)
        {
            log(Log.DEBUG, e);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
            onBackPressed();

        return false;
    }

    /**
     * Saves the scroll position, sorts, builds a new adapter over datos, then restores the
     * position so the refresh does not jump to the top of the list.
     */
    private void setDatos()
    {
        try {
            Parcelable recyclerViewState = listaBahia.getLayoutManager().onSaveInstanceState();

            ordenarBahias();
            bahiaAdapter = new BahiaAdapter(datos);
            bahiaAdapter.setOnClickListener(this);
            listaBahia.setAdapter(bahiaAdapter);

            listaBahia.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        } catch (Exception e) {
            log(Log.DEBUG, e);
        }
    }

    private void ordenarBahias()
    {
        // Skips the sort when there is no point or no data.
        if(lastGpsPointBean != null && datos != null && datos.size() > 0)
        {
            try {
                setDistanciaToBahia();

                // Uses BahiasBean's own compareTo, run after each bean has been given the current
                // point.
                Collections.sort(datos);
            }
            catch (Exception e)
            {
                log(Log.DEBUG, e);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        crearTimer();
    }

    @Override
    public void onPause() {
        // The wait and the timer are cancelled so nothing is fetched while the screen is hidden.
        // crearTimer builds them again on resume.
        if(espera != null)
            espera.cancel();
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
        super.onPause();
    }

    private void crearTimer()
    {
        // The 100 ms ticks do nothing; after 250 ms onFinish starts the repeating fetch.
        espera = new CountDownTimer(250, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                ejecutarTimer();
            }
        }.start();
    }

    private void ejecutarTimer()
    {
        timer = new Timer();
        // First run has a delay of 0 and the period is 50000 ms, so together with the call below
        // two fetches start right away and then one follows every 50 seconds.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                new GetBahias().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        }, 0, 50000);

        new GetBahias().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    private class GetBahias extends AsyncTask<Boolean, Void, ArrayList<BahiasBean>>{

        /**
         * Captured when the task is built on the UI thread, before doInBackground runs.
         */
        private final String filtro = textoFiltrar;

        @Override
        protected ArrayList<BahiasBean> doInBackground(Boolean... booleans) {
            // Each request keeps the filter it was made with; its answer is dropped if the filter
            // changed meanwhile.
            return NetworkUtilities.getBahias(personaBean, booleans[0], filtro);
        }

        @Override
        protected void onPostExecute(ArrayList<BahiasBean> bahiasBeen) {
            super.onPostExecute(bahiasBeen);
            // TextUtils.equals treats two nulls as equal. Example: a fetch started with "AVE" that
            // finishes after the user has typed "AVEN" is dropped, and only the "AVEN" fetch fills
            // the list.
            if (!TextUtils.equals(filtro, textoFiltrar))
                return;

            // datos is replaced even by a null or empty result, but the adapter is rebuilt only
            // for a non-empty one, so the list on screen stays as it was.
            datos = bahiasBeen;
            if(datos != null && datos.size() > 0)
                setDatos();

            // Not reached for a dropped result, since that branch returns early.
            descargandoBahias = false;
        }
    }

    private class GetBahiasManual extends AsyncTask<Boolean, Integer, ArrayList<BahiasBean>>{

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage("Descargando...");
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        protected ArrayList<BahiasBean> doInBackground(Boolean... booleans) {

            ArrayList<BahiasBean> bahiasBeans = null;

            // While the flag is set, nothing is fetched and null is returned.
            if(!descargandoBahias)
            {
                descargandoBahias = true;
                // The two-argument getBahias call sends no search filter.
                bahiasBeans = NetworkUtilities.getBahias(personaBean, booleans[0]);
                if(bahiasBeans != null && bahiasBeans.size() > 0)
                {
                    // Progress runs from 0 to size - 1; with 10 beans the maximum is 10 and the
                    // last value published is 9.
                    pDialog.setMax(bahiasBeans.size());
                    try {
                        // The table is emptied before the inserts; if an insert throws, the loop
                        // stops there and the preference below is not written.
                        bahiaDao.deleteAllData();
                        int i = 0;
                        for (BahiasBean bahiasBean : bahiasBeans)
                        {
                            bahiaDao.insert(bahiasBean);
                            publishProgress(i);
                            i++;
                        }

                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        // The value 2 is written under "BahiasDescargadas" only after every insert
                        // has succeeded.
                        editor.putInt("BahiasDescargadas", 2);
                        editor.commit();

                    } catch (Exception e) {
                        log(Log.DEBUG, e);
                    }
            }
            }

            return bahiasBeans;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            pDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<BahiasBean> bahiasBeen) {
            try
            {
                if(pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
            }
            catch (Exception e)
            {
                log(Log.DEBUG, e);
            }

            // Cleared whatever the outcome, so a later download can run.
            descargandoBahias = false;
        }
    }

    @Override
    public void onClicMapa(BahiasBean bahiasBean) {
        try {
            if(bahiasBean != null)
            {
                final Intent intent = new Intent(mContext, BahiaMapaActivity.class);
                intent.putExtra("bahia", bahiasBean);
                startActivity(intent);
            }else {
                Toast.makeText(mContext, "Error en los datos de la Bahia", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            log(Log.DEBUG, e);
        }

    }

    @Override
    public void onClicTurnoBahia(BahiasBean bahiasBean) {
        try {
            if(bahiasBean != null)
            {
                final Intent intent = new Intent(mContext, TurnoActivity.class);
                intent.putExtra("bahia", bahiasBean);
                intent.putExtra("listaTurno", true);
                startActivity(intent);
            }else {
                Toast.makeText(mContext, "Error en los datos de la Bahia", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            log(Log.DEBUG, e);
        }
    }

    @Override
    protected void onGpsPoint(GpsPointBean gpsPointBean) {
        lastGpsPointBean = gpsPointBean;
        ordenarBahias();
    }

    /**
     * Calls distanciaEntre on each bean with the point's LatLng before the sort.
     */
    private void setDistanciaToBahia()
    {
        if(lastGpsPointBean != null && datos != null && datos.size() > 0)
        {
            for (BahiasBean bahiasBean : datos)
                bahiasBean.distanciaEntre(lastGpsPointBean.getLatLng());
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        try {
            if(newText == null || newText.isEmpty() || newText.length() >= 3)
            {
                textoFiltrar = newText;
                textoFiltrar = textoFiltrar.toUpperCase();
                new GetBahias().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        try {
            textoFiltrar = query;
            textoFiltrar = textoFiltrar.toUpperCase();
            new GetBahias().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
        return true;
    }
}
