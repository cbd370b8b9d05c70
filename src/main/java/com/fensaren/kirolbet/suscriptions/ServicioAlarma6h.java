/*
 * Foreground service. On each start command it sets SubscriptionSyncTask.resetPending, calls
 * ServicioSuscripciones.launchAlarm6h, then runs an app version check against the private
 * "KJ_USER_PREFS" preferences before stopping itself. It does not support binding and is not
 * restarted if killed.
 */
package com.fensaren.kirolbet.suscriptions;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.managers.AppVersionChecker;
import com.fensaren.kirolbet.managers.LocationNotifier;
import com.fensaren.kirolbet.notification.ServicioSuscripciones;

/**
 * Servicio que ejecuta la alarma de 6 horas.
 */
public class ServicioAlarma6h extends Service {

    private void runAlarm() {
        Logger.logInfo("establecer", "ejecutarAlarma6h");
        // The flag is set before the 6-hour launch runs, not after.
        SubscriptionSyncTask.resetPending = true;
        ServicioSuscripciones.launchAlarm6h(this);
        SharedPreferences preferences = getSharedPreferences("KJ_USER_PREFS",
                Context.MODE_PRIVATE);
        // The checker is built with this service, the preferences and null as its third argument.
        AppVersionChecker appVersionChecker = new AppVersionChecker(
                this, preferences, null);
        appVersionChecker.checkVersion();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Foreground starts in onCreate, with notification id 1, before any start command is
        // handled.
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
        stopSelf();
        return Service.START_NOT_STICKY;
    }

}
