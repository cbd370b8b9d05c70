package com.fensaren.kirolbet.suscriptions;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.welcome.Welcome;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Builds and posts one notification per call, and each instance keeps its own builder and a list
 * of the titles it has sent.
 */
public class SubscriptionNotifier {
    SharedPreferences preferences = null;
    String title = "";
    String text = "";
    String subtitle = "";
    int counter = 0;
    private boolean useVibration = true;
    private boolean useSound = true;
    private NotificationCompat.Builder notificationBuilder = null;
    String[] parts = null;
    String url = "";
    long intervalMillis = 10800;
    private ArrayList<String> sentNotifications = new ArrayList<>();

    private NotificationCompat.Builder buildNotification(Context context, long when,
                                          String text, String title, int smallIconDrawable,
                                          Bitmap largeIconBitmap, PendingIntent contentIntent,
                                          boolean useSound, boolean useVibration,
                                          boolean autoCancel) {
        notificationBuilder = new NotificationCompat.Builder(context, "com.fensaren.kirolbet.CanalNotificacion");
        //  Se asigna el tiempo con que se envia la notificacion.
        notificationBuilder.setWhen(when);
        //  Se define el Texto con que se envia la notificacion.
        notificationBuilder.setContentText(text);
        //  Se define el Titulo con que se envia la notificacion.
        notificationBuilder.setContentTitle(title);
        //  Se define el recurso drawable que se quiere mostrar como icono.
        notificationBuilder.setSmallIcon(smallIconDrawable);
        notificationBuilder.setAutoCancel(true);
        //  Se especifica el titulo en la barra de estado que se expande la notificacion al ser presionada.
        notificationBuilder.setTicker(title);
        //  Se le asigna el gráfico.
        notificationBuilder.setLargeIcon(largeIconBitmap);
        notificationBuilder.setDefaults(23);
        //  Se define el estilo del contenido de la notificacion.
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        //  Aquí se especifica donde irá una vez se pulse sobre la notificación.
        notificationBuilder.setContentIntent(contentIntent);
        return notificationBuilder;
    }

    public void showNotification(Context context, String text, String eventLink, String title,
                                 int iconResId, String summary, String eventId) {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), iconResId);
        long when = Calendar.getInstance().getTimeInMillis();
        // Both urlParse and urlEventoLive carry the same eventLink value for Welcome.
        Intent i = new Intent(context, Welcome.class)
                .putExtra("urlParse", eventLink)
                .putExtra("idEvento",eventId)
                .putExtra("comentario", text);
        i.putExtra("urlEventoLive",eventLink);
        // A distinct data URI for each send time makes each intent unequal under
        // Intent.filterEquals, so a new PendingIntent is created instead of an earlier one being
        // reused.
        i.setData(Uri.parse("content://" + when));
        // eventId must be a decimal integer string, or parseInt throws before anything is
        // shown. It is also the notification id, so a later alert for the same event replaces the
        // earlier one.
        PendingIntent pIntent = PendingIntent.getActivity(context, Integer.parseInt(eventId), i, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // This call sets the notificationBuilder field, which the inbox style and the build step
        // below read, so it must come first and its return value is not needed.
        buildNotification(context, when, text, title,
                R.drawable.notificacion_superior, bm, pIntent, useSound, useVibration, false);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        //  especificamos el títlo qeu solo se mostrará cuando se despliegue la notificación.
        inboxStyle.setBigContentTitle(title);
        //  Especificamos el texto que solo se mostrará cuando se despliegue la notificación.
        inboxStyle.addLine(text);
        inboxStyle.setBuilder(notificationBuilder);

        inboxStyle.setSummaryText(summary);

        // Setting the combined content to
        // Inbox Style layout
        notificationBuilder.setStyle(inboxStyle);

        Notification notification = null;

        // The two branches together cover every SDK level, so notification is always assigned
        // before notify.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = notificationBuilder.getNotification();
        }
        else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            notification = notificationBuilder.build();
        }

        sentNotifications.add(text);
        //  Se envia la notificación.
        manager.notify(Integer.parseInt(eventId), notification);
        Logger.logInfo("duplic","Antes de enviar"+text);

    }


}
