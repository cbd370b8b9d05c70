/*
 * Runs a recurring cleanup roughly once a day. establecerLimpiezaCada24Horas arms a repeating
 * alarm that starts this service. Each start shows a foreground notification, launches
 * ExpiredBetslipCleaner, re-arms the alarm and stops the service.
 */
package com.fensaren.kirolbet.betslips;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.fensaren.kirolbet.managers.LocationNotifier;
import com.fensaren.kirolbet.managers.ExpiredBetslipCleaner;

import java.net.URL;
import java.util.Calendar;

public class ServicioLimpiezaBoletos24h extends Service {

    private static int PENDING_INTENT_LIMPIEZA_BOLETOS = 888888;//cualquier numero entero serviria
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, used both as the first delay and as the repeat interval.
     */
    private static int unDiaEnMilliseconds=86400000;

    public static void establecerLimpiezaCada24Horas(Context context){
        AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, ServicioLimpiezaBoletos24h.class);
        // The same target class and request code produce a matching PendingIntent on each call.
        // AlarmManager therefore replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(context, PENDING_INTENT_LIMPIEZA_BOLETOS, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar cal = Calendar.getInstance();
        long firstMillis = cal.getTimeInMillis(); // momento actual
        // setInexactRepeating, Android elige un tiempo cercano al tiempo de la alarma pasado (un poco antes o despues)
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis+unDiaEnMilliseconds, unDiaEnMilliseconds, pendingIntent);
    }

    private void lanzarLimpiezaProgramadaDeBoletos(){
        ExpiredBetslipCleaner limpiezaBoletos=new ExpiredBetslipCleaner(this,false);
        // The execute call passes an empty URL array, so the cleaner receives no URLs.
        limpiezaBoletos.execute(new URL[0]);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate(){
        Notification notification= new LocationNotifier(this)
                .buildDataUpdateNotification(this);
        // The same id 1 is used on every start, so a repeat start updates the one notification
        // rather than adding another.
        startForeground(1, notification);
    }

    @Override
    public void onDestroy(){
        stopForeground(true);//quita la notificacion
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lanzarLimpiezaProgramadaDeBoletos();
        // Re-arming here moves the next run to about 24 hours after this one, and the service then
        // stops itself.
        establecerLimpiezaCada24Horas(this);
        stopSelf();
        return START_STICKY;
    }
}
