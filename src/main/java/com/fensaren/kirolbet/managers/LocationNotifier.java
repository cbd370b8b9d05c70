/*
 * Builds and posts event notifications. showNotification creates the tap and silence
 * PendingIntents, has buildNotification fill the shared builder field with one of several layouts,
 * then has buildInboxStyleNotification restyle that same builder as an inbox listing the
 * competitors and posts it under the numeric event id. The constructor registers two channels, one
 * with lights and vibration and one without; event notifications use the first, the data-update
 * notification the second.
 */
package com.fensaren.kirolbet.managers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import androidx.core.app.NotificationCompat;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.broadcastReceiver.NotificationButtonReceiver;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.welcome.Welcome;

import java.util.ArrayList;
import java.util.Calendar;

public class LocationNotifier extends ContextWrapper {

    private final String prefsName =  "KJ_USER_PREFS";
    SharedPreferences prefs = null;
    String title = "";
    String text = "";
    String eventId = "";
    int notificationId = 0;
    private boolean vibrationEnabled = true;
    private boolean bigStyle = true;
    private boolean lightsEnabled = true;
    private NotificationManager notificationManager;
    /**
     * Shared state: buildNotification assigns it and buildInboxStyleNotification restyles and
     * builds it, so the second must run after the first; showNotification clears it before each
     * new notification.
     */
    private NotificationCompat.Builder builder = null;
    String[] inboxLines = null;
    String subtitle = "";

    public LocationNotifier(Context base) {
        super(base);

        // The manager is fetched first because createNotificationChannel uses it; the two flags
        // are already true here since field initialisers run right after super(base). Calling it
        // again with an existing channel id does not add a duplicate channel.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel("com.fensaren.kirolbet.CanalNotificacion", getString(R.string.nombre_canal_notificaciones),
                lightsEnabled, vibrationEnabled);
        createNotificationChannel("com.fensaren.kirolbet.NotificacionesSilenciosas", getString(R.string.nombre_canal_otras_notificaciones),
                false, false);

    }

    private NotificationCompat.Builder buildNotification(Context context, long when, String contentTitle, String contentText, int smallIcon,
                                     Bitmap largeIcon, PendingIntent pendingIntent, PendingIntent silenceEvent,
                                     boolean bigStyle, boolean vibrationEnabled, boolean simpleNotification, boolean commercial) {
        Spannable spannable = createSpannableTitle(contentText);

        // In every branch the argument named contentTitle becomes the body text and contentText
        // the title; showNotification passes the last competitor as contentTitle and the push text
        // as contentText. simpleNotification takes precedence over both flags.
        if (simpleNotification) {

            builder = buildSimpleNotification(context, when, contentTitle, contentText, smallIcon, largeIcon, pendingIntent);

        } else if (bigStyle && vibrationEnabled) {

            // Only this branch sets a BigTextStyle, and buildInboxStyleNotification replaces it
            // when reached through showNotification; the defaults value differs per branch, and
            // from Android O the channel's settings govern instead.
            builder = new NotificationCompat.Builder(context, "com.fensaren.kirolbet.CanalNotificacion")
                    .setWhen(when)
                    .setContentText(contentTitle)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(spannable)
                    .setSmallIcon(smallIcon)
                    .setAutoCancel(true)
                    .setTicker(contentText)
                    .setLargeIcon(largeIcon)
                    .setDefaults(23)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentTitle));

        } else if (bigStyle) {

            builder = new NotificationCompat.Builder(context, "com.fensaren.kirolbet.CanalNotificacion")
                    .setWhen(when)
                    .setContentText(contentTitle)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(contentText)
                    .setSmallIcon(smallIcon)
                    .setAutoCancel(true)
                    .setTicker(spannable)
                    .setLargeIcon(largeIcon)
                    .setDefaults(21);

        } else if (vibrationEnabled) {

            builder = new NotificationCompat.Builder(context, "com.fensaren.kirolbet.CanalNotificacion")
                    .setWhen(when)
                    .setContentIntent(pendingIntent)
                    .setContentText(contentTitle)
                    .setContentTitle(contentText)
                    .setSmallIcon(smallIcon)
                    .setAutoCancel(true)
                    .setTicker(spannable)
                    .setLargeIcon(largeIcon)
                    .setDefaults(22);

        } else if (!bigStyle && !vibrationEnabled) {

            // Reached only when both flags are false, so with the branches above every combination
            // assigns builder and the addAction calls below never meet null.
            builder = buildSimpleNotification(context, when, contentTitle, contentText, smallIcon, largeIcon, pendingIntent);
        }

        // Commercial notifications get no silence button; others get the silence PendingIntent
        // from showNotification, with the white icon from Lollipop on.
        if (!commercial) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                builder.addAction(R.drawable.silenciar_evento_white,context.getString(R.string.silenciarNotificacion), silenceEvent);
            else
                builder.addAction(R.drawable.silenciar_evento,context.getString(R.string.silenciarNotificacion), silenceEvent);
        }

        return builder;
    }

    private NotificationCompat.Builder buildSimpleNotification(Context context, long when, String contentTitle, String contentText,
                                                int smallIcon, Bitmap largeIcon, PendingIntent pendingIntent) {

        return new NotificationCompat.Builder(context, "com.fensaren.kirolbet.CanalNotificacion")
                .setWhen(when)
                .setContentIntent(pendingIntent)
                .setContentText(contentTitle)
                .setContentTitle(contentText)
                .setSmallIcon(smallIcon)
                .setAutoCancel(true)
                .setTicker(contentText)
                .setLargeIcon(largeIcon)
                .setDefaults(20);
    }

    /**
     * Scales the whole text to 80% of normal size; title must not be null, since its length is
     * read.
     */
    private Spannable createSpannableTitle(String title) {

        Spannable spannable = new SpannableString(title);
        spannable.setSpan(new RelativeSizeSpan(0.8f), 0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    private Notification buildInboxStyleNotification(String title, ArrayList<String> inboxLines, String addionalInfo) {

        Spannable spannable = createSpannableTitle(title);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

        style.setBigContentTitle(spannable);

        if (inboxLines != null) {

            // Lines are added from the last index down, so the last competitor, also the collapsed
            // body text, is listed first: for [A, B] the lines read B then A.
            for (int i = inboxLines.size() - 1; i >= 0; i--) {
                style.addLine(inboxLines.get(i));
            }
        }

        style.setSummaryText(addionalInfo);

        // Binding the style to the shared builder and setting it replaces any style chosen in
        // buildNotification, so the builder field must be non-null here.
        style.setBuilder(builder);
        builder.setStyle(style);

        Notification result = null;

        // The two checks split at Jelly Bean: API 15 takes getNotification and API 16 or later
        // takes build, so exactly one assigns result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            result = builder.getNotification();
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            result = builder.build();
        }

        return result;
    }

    private PendingIntent createContentIntent(String title, String urlExtra, String idEvento, Context context, boolean commercial)
    {
        Intent intent = new Intent(context, NotificationsOpener.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra("urlParse", urlExtra)
        .putExtra("idEvento", idEvento)
        .putExtra("comentario", title);
        if(commercial)
            intent.putExtra("tipo","comercial");
        else
            intent.putExtra("tipo", "evento");

        Logger.logInfo("pendingIntent","pendingIntent");
        // The event id is the request code, so each event keeps its own PendingIntent and, with
        // FLAG_UPDATE_CURRENT, a later notification for the same id replaces the earlier extras;
        // idEvento must parse as an int or NumberFormatException is thrown.
        return PendingIntent.getActivity(context,Integer.parseInt(idEvento),
                               intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Does nothing below Android O; on later versions the channel gets default importance and
     * shows its full content on the lock screen.
     */
    public void createNotificationChannel(String id, String name, Boolean lights, Boolean vibration){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(lights);
            channel.enableVibration(vibration);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds, without posting, a self-dismissing notification on the quiet channel that opens
     * Welcome; request code 0 makes repeated calls reuse and update one PendingIntent.
     */
    public Notification buildDataUpdateNotification(Context context) {

        Intent notificationIntent = new Intent(context, Welcome.class);
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder dataUpdateNotification = new NotificationCompat.Builder(context, "com.fensaren.kirolbet.NotificacionesSilenciosas")
                .setWhen(Calendar.getInstance().getTimeInMillis())
                .setContentIntent(intent)
                .setContentTitle( getString(R.string.notificacion_actualizar_datos))
                .setSmallIcon(R.drawable.notificacion_superior)
                .setAutoCancel(true);

        return dataUpdateNotification.build();
    }

    /**
     * competitors must be non-empty; its last entry becomes both the title and the "comentario"
     * extra. largeIconId is a drawable resource id for the large icon, not the id the
     * notification is posted with.
     */
    public void showNotification(String pushText, ArrayList<String> competitors, String tournament,
                                 String urlExtra, int largeIconId, String idEvento, Context context,
                                 boolean pocketNotification, boolean commercial) {

        builder = null;
        Bitmap iconoNotificacion = BitmapFactory.decodeResource(
                context.getResources(), largeIconId);

        long when = Calendar.getInstance().getTimeInMillis();
        // Both the tap target and the visible body use the last competitor; an empty list throws
        // IndexOutOfBoundsException here.
        PendingIntent contentIntent = createContentIntent(competitors.get(competitors.size() - 1), urlExtra, idEvento, context, commercial);
        PendingIntent intent = null;

        // The silence broadcast carries only the event id, also used as request code so each event
        // has its own; commercial notifications keep intent null and get no button.
        if (!commercial) {
            Intent notificationIntent = new Intent(context, NotificationButtonReceiver.class);
            notificationIntent.putExtra("idEvento", idEvento);
            intent = PendingIntent.getBroadcast(context, Integer.parseInt(idEvento), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        builder = buildNotification(context, when, competitors.get(competitors.size() - 1), pushText,
                R.drawable.notificacion_superior, iconoNotificacion, contentIntent, intent, bigStyle,
                vibrationEnabled, pocketNotification, commercial);

        // Must follow buildNotification, whose builder this call restyles; pushText becomes the
        // expanded title and tournament the summary line.
        Notification notification = buildInboxStyleNotification(pushText, competitors, tournament);

        // Posting under the event id replaces any notification already shown for that event rather
        // than stacking another.
        notificationManager.notify(Integer.parseInt(idEvento), notification);
    }
}
