/*
 * Shows the shared detail layout titled "Mensajes" with an empty text and an up arrow.
 */
package com.fenvirel.taxicom423.driver.actividades;

import android.os.Bundle;

public class NotificacionesReporteActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mostrarDetalle("Mensajes", "");
    }
}
