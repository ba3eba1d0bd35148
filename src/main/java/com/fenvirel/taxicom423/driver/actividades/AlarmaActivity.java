/*
 * Shows the shared detail layout titled "Alarma" with an empty text and an up arrow.
 */
package com.fenvirel.taxicom423.driver.actividades;

import android.os.Bundle;

public class AlarmaActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mostrarDetalle("Alarma", "");
    }
}
