/*
 * Opens the detail layout with a loading text, then runs one background request whose result
 * replaces that text. The bahia extra chooses the request: with it, a turn is set in that bahía;
 * without it, the driver's current turn is fetched by id.
 */
package com.fenvirel.taxicom423.driver.actividades;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.fenvirel.taxicom423.driver.R;
import com.fenvirel.taxicom423.driver.modelo.BahiasBean;
import com.fenvirel.taxicom423.driver.modelo.TurnoPrincipal;
import com.fenvirel.taxicom423.driver.sync.NetworkUtilities;
import com.fenvirel.taxicom423.driver.utils.Utils;

/**
 * Shows the driver's turn from the central. Opened with a bahia extra, it first takes a turn in
 * that bahía. Whenever the central answers with a turn, it marks the driver in turn.
 */
public class TurnoActivity extends BaseActionBarActivity {

    private TextView txtDetalle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned view is kept so onPostExecute can replace the loading text.
        txtDetalle = mostrarDetalle("Turno", getText(R.string.cargando));
        // A missing extra passes null, which selects getTurno; the pool executor lets this run
        // alongside other tasks.
        new GetTurno().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (BahiasBean) getIntent().getSerializableExtra("bahia"));
    }

    private class GetTurno extends AsyncTask<BahiasBean, Void, TurnoPrincipal> {
        @Override
        protected TurnoPrincipal doInBackground(BahiasBean... bahiasBeans) {
            try {
                TurnoPrincipal turno = bahiasBeans[0] != null ? NetworkUtilities.setTurnoBahia(personaBean, bahiasBeans[0])
                        : NetworkUtilities.getTurno(personaBean.getId());
                if (turno != null && turno.isSuccess())
                    setInTurno(true);
                return turno;
            } catch (Exception e) {
                Utils.log(TAG, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(TurnoPrincipal turno) {
            // Null comes from any exception, not only a lack of network, yet it is shown as a
            // no-Internet message.
            if (turno == null)
                txtDetalle.setText("No tienes Internet para procesar esta solicitud");
            else if (turno.isSuccess())
                txtDetalle.setText("Turno " + turno.getTurnoString() + " en " + turno.getLabel());
            else
                txtDetalle.setText(turno.getMensaje());
        }
    }
}
