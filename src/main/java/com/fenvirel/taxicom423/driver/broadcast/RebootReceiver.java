/*
 * Once the device finishes booting, registers a repeating wake-up alarm that broadcasts an Intent
 * to ValidaGpsService every ten minutes. The first broadcast comes ten minutes after boot. Any
 * other action is ignored, and scheduling errors are only logged.
 */
package com.fenvirel.taxicom423.driver.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvirel.taxicom423.driver.servicio.ValidaGpsService;
import com.fenvirel.taxicom423.driver.utils.Utils;

import java.util.Calendar;

public class RebootReceiver extends BroadcastReceiver {
    private final static String TAG = RebootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            try {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Cancelling the same PendingIntent first means a repeated boot broadcast replaces
                // the alarm instead of adding a second one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ValidaGpsService.class), PendingIntent.FLAG_CANCEL_CURRENT);
                alarmManager.cancel(pendingIntent);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.SECOND, 600);
                // 600000 ms is 600 s, or ten minutes, the same as the initial offset. Inexact
                // timing lets the system batch the alarm, and RTC_WAKEUP wakes the device for it.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 600000L, pendingIntent);
            } catch (Exception e) {
                Utils.log(TAG, e);
            }
        }
    }


}
