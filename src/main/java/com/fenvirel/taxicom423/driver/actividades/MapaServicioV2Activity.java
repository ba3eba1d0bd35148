package com.fenvirel.taxicom423.driver.actividades;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvirel.taxicom423.driver.modelo.NotificacionBean;

/**
 * Shows the service handed in the notificacion extra. Leaving it returns RESULT_OK with that
 * service, which ListaServicioActivity folds back into its card.
 */
public class MapaServicioV2Activity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificacionBean notificacion = getIntent().getParcelableExtra("notificacion");
        mostrarDetalle("Servicio " + notificacion.getServicioId(),
                notificacion.getDireccion() + "\nEstado " + notificacion.getEstadoId());
        setResult(Activity.RESULT_OK, new Intent().putExtra("notificacion", notificacion));
    }
}
