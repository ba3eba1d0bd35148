package com.fenvirel.taxicom423.driver.actividades;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.fenvirel.taxicom423.driver.R;

/**
 * The settings screen. Its "ip" setting is kept in the default shared preferences, where
 * ClienteUdp and NetworkUtilities read the central's address.
 */
public class PrefenciaActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferencias);
    }
}
