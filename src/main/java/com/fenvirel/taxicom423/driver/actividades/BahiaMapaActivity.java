package com.fenvirel.taxicom423.driver.actividades;

import android.os.Bundle;

import com.fenvirel.taxicom423.driver.modelo.BahiasBean;

/**
 * Shows the bahía handed in the bahia extra: its name and coordinates.
 */
public class BahiaMapaActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BahiasBean bahia = (BahiasBean) getIntent().getSerializableExtra("bahia");
        mostrarDetalle("Bahía", bahia.getNombre() + "\n" + bahia.getLatitud() + ", " + bahia.getLongitud());
    }
}
