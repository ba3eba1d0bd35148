/*
 * Fills the shared detail layout titled "Perfil": the full name on one line, then the movil label
 * and number.
 */
package com.fenvirel.taxicom423.driver.actividades;

import android.os.Bundle;

import com.fenvirel.taxicom423.driver.R;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;

/**
 * Shows the driver handed in the userBean extra.
 */
public class MiPerfilActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PersonaBean userBean = (PersonaBean) getIntent().getSerializableExtra("userBean");
        // Without the extra the text is left empty instead of failing.
        mostrarDetalle("Perfil", userBean == null ? "" : userBean.getFullName() + "\n" + getText(R.string.movil) + " " + userBean.getMovil());
    }
}
