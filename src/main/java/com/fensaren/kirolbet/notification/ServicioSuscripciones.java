/*
 * Foreground service that schedules the periodic subscription and competition work. Starting it
 * schedules two inexact repeating wake-up alarms, one starting ServicioAlarma6h and one
 * ServicioAlarma24h, with intervals read from string resources, and then the service stops itself.
 * The alarms stay with AlarmManager after it stops. The static launchAlarm6h and launchAlarm24h do
 * the periodic work: pruning expired subscriptions and starting a sync, and downloading
 * competitions when a connection is up. A bound client can reach the instance through LocalBinder.
 */
package com.fensaren.kirolbet.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.database.SubscriptionDao;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.managers.EventSubscriptionStore;
import com.fensaren.kirolbet.managers.CompetitionLoader;
import com.fensaren.kirolbet.managers.LocationNotifier;
import com.fensaren.kirolbet.managers.NetworkUtils;
import com.fensaren.kirolbet.suscriptions.ServicioAlarma24h;
import com.fensaren.kirolbet.suscriptions.ServicioAlarma6h;
import com.fensaren.kirolbet.suscriptions.SubscriptionStore;
import com.fensaren.kirolbet.suscriptions.SubscriptionSync;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ServicioSuscripciones extends Service {
    /**
     * Read from a string resource on each onCreate and kept static, so every user sees the last
     * value loaded.
     */
    static String retryCount ="";
    public static boolean running;
    public static boolean sendingSubscriptions;
    public Resources resources;

    private final IBinder binder = new LocalBinder();
    /**
     * Replaced by an empty map on each onCreate.
     */
    static Map<String, ?> cache;
    /**
     * Shared by both alarms. Their PendingIntents still stay apart because they target different
     * service classes.
     */
    int alarmRequestCode = 999999;

    private SubscriptionDao dataService = null;
    private SubscriptionStore subscriptionStore = null;
    public Context context;

    /**
     * Hands bound clients in the same process the service instance itself.
     */
    public class LocalBinder extends Binder {
        public ServicioSuscripciones getService() {
            return ServicioSuscripciones.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Logger.logInfo("establecer","crearServicioSuscripciones");

        retryCount = getString(R.string.numeroDeReintentosDeConexionWebSync);
        context = this;


        // Called in onCreate, so the service is in the foreground with notification id 1 before
        // onStartCommand runs.
        startForeground(1, new LocationNotifier(this).buildDataUpdateNotification(context));
        // The singletons receive the context wrapped in an argument array.
        Object[] args = {context};
        cache = new HashMap<>();

        if (dataService == null) {
            dataService = SubscriptionDao.getInstance(args);
        }

        resources = getResources();

        if (subscriptionStore == null) {
            subscriptionStore = SubscriptionStore.getInstance(args);
        }
    }

    @Override
    public void onDestroy() {
        try{
            // stopForeground(true) also removes the notification; any failure is only printed.
            stopForeground(true);
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Runs the subscription update triggered by the subscription alarm
     * @param context The context that responds to the stimuli
     */
    public static void launchAlarm6h(Context context) {
        Logger.logInfo("establecer","lanzar alarma 6h");


        EventSubscriptionStore subscriptionStore;
        subscriptionStore = new EventSubscriptionStore(context);
        // Expired subscriptions are removed before the sync starts.
        subscriptionStore.removeExpired();

        SubscriptionSync.startSync(context, true, false, false);
    }

    /**
     * Runs the competition download triggered by the competition alarm, if there is a connection
     * @param context The context that responds to the stimuli
     */
    public static void launchAlarm24h(Context context) {
        Logger.logInfo("establecer","lanzar alarma 24h");
        NetworkInfo netInfo = NetworkUtils.getNetworkInfo(context);
        // Network info must exist, be connected and be available; otherwise nothing is downloaded
        // until the next alarm.
        if ((netInfo != null) && (netInfo.isConnected()) && (netInfo.isAvailable()))
        {
            new CompetitionLoader(context, true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both alarms are scheduled on every start. FLAG_UPDATE_CURRENT reuses a matching
        // PendingIntent, so a repeat start does not add a second alarm of the same kind.
        scheduleSubscriptionAlarm();
        scheduleCompetitionAlarm();

        // The service stops right after scheduling; the alarms themselves start the work services
        // later.
        stopSelf();
        return START_STICKY;
    }

    /**
     * Schedules the repeating alarm for the competition info retrieval
     */
    public void scheduleCompetitionAlarm(){
        Logger.logInfo("establecer","establecer alarma competiciones");

        AlarmManager alarmManager =
                (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(context, ServicioAlarma24h.class);

        // getService makes the alarm start ServicioAlarma24h directly.
        PendingIntent pendingIntent = PendingIntent.getService(context, alarmRequestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.getTimeInMillis();

        long now = calendar.getTimeInMillis();
        // The first run comes one full interval after now. For a resource of 86400000, it comes
        // about a day later and then roughly daily, since inexact alarms may be batched.
        // RTC_WAKEUP wakes the device, and a non-numeric resource makes Long.parseLong throw.
        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                now + Long.parseLong(getString(R.string.tiempoAlarmaDescargarCompeticionesMiliseconds)), // First trigger one interval from now
                Long.parseLong(getString(R.string.tiempoAlarmaDescargarCompeticionesMiliseconds)),  // Repeat interval
                pendingIntent);
    }

    /**
     * Schedules the repeating alarm for the subscription retrieval
     */
    public void scheduleSubscriptionAlarm(){
        Logger.logInfo("establecer","establecer alarma");

        AlarmManager alarmManager =
                (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(context, ServicioAlarma6h.class);

        PendingIntent pendingIntent = PendingIntent.getService(context, alarmRequestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.getTimeInMillis();

        long now = calendar.getTimeInMillis();
        // Same timing rule as the competition alarm: first run one interval from now, then
        // repeating at that interval.
        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                now + Long.parseLong(getString(R.string.tiempoAlarmaConsultarSuscripcionesMiliseconds)), // First trigger one interval from now
                Long.parseLong( getString(R.string.tiempoAlarmaConsultarSuscripcionesMiliseconds)) ,  // Repeat interval
                pendingIntent);
    }
}
