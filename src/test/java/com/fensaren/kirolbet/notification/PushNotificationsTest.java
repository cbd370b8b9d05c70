/*
 * Feeds Firebase messages and tokens into FcmNotificationListenerService, then checks what
 * NotificationManager shows, which intents and actions a notification carries and what
 * SubscriptionTestState records for the device. receive builds a new service for each message.
 * Token tests follow the listener with runRegistration, which runs the registration service it
 * started and gives it time to finish. setUp gives each test a fresh ANDROID_ID, so
 * channels(device) and device(device) read that test's state.
 */
package com.fensaren.kirolbet.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.broadcastReceiver.NotificationButtonReceiver;
import com.fensaren.kirolbet.managers.NotificationsOpener;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.managers.SubscriptionManager;
import com.fensaren.kirolbet.suscriptions.SubscriptionTestState;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: incoming Firebase messages, token registration, channel subscriptions and the unfollow button. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    private Application app;
    private String device;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        app = RuntimeEnvironment.getApplication();
        SubscriptionTestState.openAppDatabase(app);
        // The nanoTime suffix keeps this test's device record apart from earlier ones.
        device = "push-" + System.nanoTime();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void goalMessageShowsTheEventNotificationWhoseButtonUnfollowsIt() throws Exception {
        // The event must be subscribed first, so the notification's button has a channel to
        // remove.
        new SubscriptionManager(app).subscribeChannel("50001", "Athletic Club - Real Sociedad", System.currentTimeMillis(), "101", 1, false, false);
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[\"50001\"]")));

        // A data message for a goal; the notification is then looked up under id 50001, the event
        // number, although eventId here reads 50001-7.
        receive(new RemoteMessage.Builder("kirolbet@fcm.googleapis.com")
                .addData("channelType", "0").addData("title", "Athletic Club - Real Sociedad")
                .addData("url", "/Mobile/esp/Live/Evento/50001").addData("eventId", "50001-7")
                .addData("notificationType", "40001").addData("currentMarker", "1-0").addData("isUpdate", "false")
                .addData("lastComments", "[\"12' Gol de Williams\"]").build());

        Notification shown = shadowOf(notifications).getNotification(50001);
        // The text is the single entry of the lastComments JSON array.
        assertEquals("12' Gol de Williams", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Athletic Club - Real Sociedad", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The content intent opens NotificationsOpener with the event's page path.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationsOpener.class.getName(), opens.getComponent().getClassName());
        assertEquals("/Mobile/esp/Live/Evento/50001", opens.getStringExtra("urlParse"));
        // The first action is the silence button, titled from silenciarNotificacion.
        assertEquals(app.getString(R.string.silenciarNotificacion), shown.actions[0].title.toString());

        Intent pressed = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        // Delivering the button's saved intent to a new receiver stands for the press: it must
        // cancel notification 50001, empty the channel list and delete the stored subscription
        // row.
        new NotificationButtonReceiver().onReceive(app, pressed);
        assertNull(shadowOf(notifications).getNotification(50001));
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[]")));
        assertEquals(0, SubscriptionTestState.stored(app, "suscripciones"));
    }

    @Test
    public void notificationMessageAndDataMessageWithoutOptionalFieldsAreBothShown() throws Exception {
        // A notification-style message built from a raw bundle, with no channelType or eventId.
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Supercuota");
        bundle.putString("gcm.n.body", "Athletic gana a 3,50");
        bundle.putString("url", "/Mobile/esp/Promos");
        receive(new RemoteMessage(bundle));
        // Without an event the notification is shown under id 0, marked tipo "comercial", with no
        // action buttons.
        Notification promo = shadowOf(notifications).getNotification(0);
        assertEquals("Supercuota", promo.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Athletic gana a 3,50", promo.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("comercial", shadowOf(promo.contentIntent).getSavedIntent().getStringExtra("tipo"));
        assertNull(promo.actions);

        // A data message without url, isUpdate or currentMarker must still be shown, here under id
        // 50006.
        receive(new RemoteMessage.Builder("kirolbet@fcm.googleapis.com")
                .addData("channelType", "0").addData("title", "Baskonia - Bilbao Basket").addData("eventId", "50006")
                .addData("notificationType", "0").addData("lastComments", "[\"Final: 88-80\"]").build());
        assertEquals("Final: 88-80", shadowOf(notifications).getNotification(50006).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aNewTokenIsStoredAndRegisteredButAnEmptyOneIsNot() throws Exception {
        // The empty token still starts the registration service, but the stored token stays "".
        Robolectric.buildService(FcmNotificationListenerService.class).create().get().onNewToken("");
        runRegistration();
        assertEquals("", PrefsUtils.getString("RegistrationToken", app));

        // A real token is stored and reaches the device record as RegistrationId.
        Robolectric.buildService(FcmNotificationListenerService.class).create().get().onNewToken("tok-123");
        runRegistration();
        assertEquals("tok-123", PrefsUtils.getString("RegistrationToken", app));
        assertTrue(Await.until(() -> SubscriptionTestState.device(device).contains("\"RegistrationId\":\"tok-123\"")));
    }

    @Test
    public void theAppStartSubscribesTheCommercialChannels() throws Exception {
        // With idComunidad 2, a restart of the app subscribes both "comerciales" and
        // "comerciales-2".
        PrefsUtils.putString("idComunidad", "2", app);
        app.onCreate();
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[\"comerciales\",\"comerciales-2\"]")));
    }

    private void receive(RemoteMessage message) {
        Robolectric.buildService(FcmNotificationListenerService.class).create().get().onMessageReceived(message);
    }

    /** Runs the registration service the way Android would for the intent the listener started. */
    private void runRegistration() throws Exception {
        // Fails the test unless the service the listener started is GcmRegistrationIntentService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmRegistrationIntentService.class, started).create().startCommand(0, 1);
        // Gives the registration's background work 300 ms to finish before the checks.
        Await.settle(java.time.Duration.ofMillis(300));
    }
}
