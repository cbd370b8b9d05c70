/*
 * Foreground service. On each start command it logs and calls
 * ServicioSuscripciones.launchAlarm24h, then stops itself. It does not support binding, and
 * START_NOT_STICKY keeps it from being restarted if killed.
 */
package com.fensaren.kirolbet.suscriptions;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.managers.LocationNotifier;
import com.fensaren.kirolbet.notification.ServicioSuscripciones;

/**
 * Servicio que ejecuta la alarma de 24 horas.
 */
public class ServicioAlarma24h extends Service {

    private void runAlarm() {
        Logger.logInfo("establecer", "ejecutarAlarma24h");
        ServicioSuscripciones.launchAlarm24h(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Foreground starts in onCreate, with notification id 1, so the service is already in the
        // foreground when onStartCommand runs.
        startForeground(1, new LocationNotifier(this).buildDataUpdateNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        runAlarm();
        // The service stops itself as soon as launchAlarm24h returns.
        stopSelf();
        return Service.START_NOT_STICKY;
    }

}
