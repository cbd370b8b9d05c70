package com.fensaren.kirolbet.notification;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.managers.LocationNotifier;

/**
 * Turns each incoming Firebase message into a local notification and passes refreshed tokens on
 * for server registration.
 */
public class FcmNotificationListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.logInfo("NotificationService", "From: " + message.getFrom());
        Logger.logInfo("NotificationService", "Message data payload: " + message.getData());
        Logger.logInfo("NotificationService", "Message data payload: " + message.getData().getClass().toString());

        NotificationData notification;

        // Builds the notification from the message's notification part if it has one,
        // otherwise from its data payload
        if(message.getNotification() != null) {
            notification = NotificationMapper.fromFirebaseMessage(message);

        } else {
            notification = NotificationMapper.fromMap(message.getData());
        }

        // The notifier gets the application's base context, while this service is passed
        // separately to showNotification.
        LocationNotifier notifier = new LocationNotifier(getApplication().getBaseContext());
        // The notification type is mapped to an icon resource id.
        int iconResId = NotificationMapper.getIconForType(notification.getNotificationType());

        notifier.showNotification(notification.getTitle(), notification.getLastComments(), notification.getTextAlert(),
                notification.getUrl(), iconResId, notification.getEventId(),
                this, notification.isUpdate(), notification.isSummary());
    }

    @Override
    public void onNewToken(String s) {
        Logger.logInfo("NotificationService", "Refreshed token received");

        // Stores the new token and registers it on the server
        Intent intent = new Intent(this, GcmRegistrationIntentService.class);
        intent.putExtra("token", s);
        startService(intent);
    }
}
