/*
 * Foreground service that reads one event's data from the start intent, chooses a title and icon,
 * and shows the notification through SubscriptionNotifier before stopping itself. The fields
 * belong to the service instance and are overwritten on each start command. The notifier itself is
 * created once, in onCreate, before any command arrives.
 */
package com.fensaren.kirolbet.suscriptions;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.managers.LocationNotifier;

/**
 * Servicio que muestra el aviso de un evento
 * con los datos recibidos en el intent.
 */
public class ServicioLanzarAlarma extends Service  {

    Context context;
    String channel = "";
    String eventId = "";
    String notificationText = "";
    String eventLink = "";
    int iconResId = 0;
    String summary = "";
    String eventName = "";
    private String title;
    SubscriptionNotifier notifier;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.logInfo("alarma", "onCreate");
        notifier = new SubscriptionNotifier();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any exception while reading the extras is printed. Fields set before the failure keep
        // their new values and the rest keep earlier ones, and the notification is still shown
        // below.
        try {
            Logger.logInfo("alarma", "onStart");
            startForeground(1, new LocationNotifier(this).buildDataUpdateNotification(this));

            context = this;
            channel = intent.getStringExtra("canal");
            eventId = intent.getStringExtra("idEvento");
            notificationText = intent.getStringExtra("textoAMostrarEnElAviso");
            // The link is the linkLive resource plus "/Evento/" plus the id; for example, id "42"
            // gives linkLive followed by "/Evento/42".
            eventLink = getString(R.string.linkLive) + "/Evento/" + eventId;
            // The same summary text is used for both kinds of notice.
            summary = getString(R.string.aviso_previo_inicio_de_evento_sumary);
            eventName = intent.getStringExtra("nombreEvento");
            // An "aviso30" extra of true selects the notice title and icon. A missing or false
            // extra selects the match-start title and icon.
            if (intent.getBooleanExtra("aviso30", false) == true) {
                title = getString(R.string.aviso_notificacion);
                // Below Lollipop the plain icon is used; Lollipop and later get the white variant.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    iconResId = R.drawable.aviso_incicio_min;
                } else {
                    iconResId = R.drawable.aviso_incicio_min_white;
                }
            } else { // Aviso por comienzo de partido
                title = getString(R.string.aviso_comienzo_partido);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    iconResId = R.drawable.eve_fin;
                } else {
                    iconResId = R.drawable.eve_fin_white;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try block whatever happened inside it, then the service stops itself.
        notifier.showNotification(context, notificationText,
                eventLink, title, iconResId,
                summary, eventId);
        stopSelf();
        return Service.START_NOT_STICKY;
    }

}
