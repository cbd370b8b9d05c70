/*
 * Handles a notification action button: it reads the event id extra, unsubscribes that channel,
 * then removes the notification posted under the same id.
 */
package com.fensaren.kirolbet.broadcastReceiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fensaren.kirolbet.managers.SubscriptionManager;

public class NotificationButtonReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String idEvento = intent.getExtras().getString("idEvento");
		SubscriptionManager subscriptions = new SubscriptionManager(context);
		subscriptions.unsubscribeChannel(idEvento, false, false);
		NotificationManager notManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The event id doubles as the notification id, so it must be a decimal integer string.
		// Otherwise parseInt throws after the unsubscription has already run.
		notManager.cancel(Integer.parseInt(idEvento));		
	}
}
