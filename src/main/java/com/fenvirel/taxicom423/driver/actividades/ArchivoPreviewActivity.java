/*
 * Preview screen that loads the image path or URL from the "imagenNotificacion" extra into one
 * ImageView with Picasso. The extra is read once in onCreate, and the load runs again on every
 * onResume; cerrar leaves the screen like the back button.
 */
package com.fenvirel.taxicom423.driver.actividades;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.fenvirel.taxicom423.driver.NMTaxiApp;
import com.fenvirel.taxicom423.driver.R;
import com.squareup.picasso.Picasso;

public class ArchivoPreviewActivity extends Activity {

    private String pathEvidencia;
    private ImageView vistaPreviaFoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archivo_preview);
        vistaPreviaFoto = findViewById(R.id.vistaPreviaFoto);

        if(getIntent() != null && getIntent().getExtras() != null)
        {
            final Bundle bundle = getIntent().getExtras();
            pathEvidencia = bundle.getString("imagenNotificacion");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No load starts when the path is null, empty or the text "null" in any letter case, so
        // the view keeps whatever its layout shows. While loading, a placeholder drawable shows,
        // and a warning drawable shows if the load fails.
        if(pathEvidencia != null && !pathEvidencia.equalsIgnoreCase("null") && !pathEvidencia.equalsIgnoreCase(""))
        {
            Picasso.with(NMTaxiApp.getContext())
                    .load(pathEvidencia)
                    .placeholder(R.drawable.ic_action_stop)
                    .error(R.drawable.warning)
                    .into(vistaPreviaFoto);
        }
    }

    /**
     * The public method with a single View parameter has the form android:onClick handlers use.
     */
    public void cerrar(View view)
    {
        onBackPressed();
    }
}
