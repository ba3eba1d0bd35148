/*
 * Started service that checks the GPS provider each time it gets a start command. When GPS is off
 * it vibrates for one second and shows a dialog that cannot be cancelled; its button opens the
 * location settings and stops this service. When GPS is on, it starts LocalizacionService unless
 * that service is already running. Any exception is logged and stops the service. Bound clients
 * reach the instance through MyBinder.
 */
package com.fenvirel.taxicom423.driver.servicio;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import com.fenvirel.taxicom423.driver.R;
import com.fenvirel.taxicom423.driver.utils.Utils;

public class GpsServices extends Service {

    private static final String TAG = GpsServices.class.getSimpleName();
    /**
     * Every bound client gets this binder; getService returns this service, so the client calls it
     * directly.
     */
    private IBinder mBinder = new MyBinder();
    private Vibrator vibrador;
    private Context mContext;

    public class MyBinder extends Binder {
        public GpsServices getService() {
            return GpsServices.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so the dialog's click listener and the overlay permission check can refer to this
        // service.
        this.mContext = this;
        vibrador = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mostrarAlertDialog();
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read here, so a null redelivery does no harm.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void mostrarAlertDialog() {
        try {
            LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                vibrador.vibrate(1000);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.enable_gps_title);
                builder.setMessage(R.string.enable_gps_message);
                builder.setPositiveButton(R.string.boton_aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(myIntent);
                        stopService(new Intent(mContext, GpsServices.class));
                    }
                });

                // With cancelling turned off, the button that opens the settings is the only way
                // to close the dialog.
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                // A system alert window type lets a Service show a dialog without an Activity.
                // Drawing it needs the overlay permission; from API 26 only the overlay type is allowed.
                alert.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Without the overlay permission the dialog cannot be drawn, so the user is
                    // sent to grant it and the service stops; the next start command repeats the
                    // GPS check.
                    if (!Settings.canDrawOverlays(mContext)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        stopService(new Intent(mContext, GpsServices.class));
                    } else {
                        alert.show();
                    }
                } else {
                    alert.show();
                }
            } else if (!Utils.isMyServiceRunning(this, LocalizacionService.class)) {
                startService(new Intent(this, LocalizacionService.class));
            }

        } catch (Exception e) {
            Utils.log(TAG, e);
            stopService(new Intent(mContext, GpsServices.class));
        }
    }
}
