/*
 * Shows the shared detail layout titled "Mapa" with an empty text and an up arrow.
 */
package com.fenvirel.taxicom423.driver.actividades;

import android.os.Bundle;

public class MapaActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mostrarDetalle("Mapa", "");
    }
}
