/*
 * Schedules and cancels client-side reminder alarms for an event, but only when the
 * alarmasEnCliente resource is "1". Each reminder maps to two AlarmManager alarms that start
 * ServicioLanzarAlarma: one 30 minutes before the trigger time and one at it. buildAlarmIntent
 * derives the request code from the reminder label, and cancellation depends on rebuilding exactly
 * the same PendingIntents.
 */
package com.fensaren.kirolbet.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.notification.Reminder;
import com.fensaren.kirolbet.suscriptions.ServicioLanzarAlarma;

import java.util.Calendar;

public class AlarmScheduler {

	/**
	 * 1,800,000 ms is 30 minutes.
	 */
	static int REMINDER_OFFSET_MS = 1800000;

	public static void scheduleAlarms(Reminder reminder, Context context) {
		if(context.getString(R.string.alarmasEnCliente).equals("1")) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			long begin = reminder.getTriggerTime();
			long beginMinus30Minutes = begin - REMINDER_OFFSET_MS;
			long now = System.currentTimeMillis();

			// Reminders already in the past schedule nothing.
			if(begin>now)
			{
				// The early alarm is set only while its time is still ahead. For an event 10
				// minutes away, only the at-start alarm is set.
				if(beginMinus30Minutes>now) {
					Logger.logInfo("ALARMA", "alarma cliente activada");
					PendingIntent reminderAlarmPendingIntent = buildAlarmIntent(context, reminder, true);
					Calendar triggerTime = Calendar.getInstance();
					triggerTime.setTimeInMillis(beginMinus30Minutes);
					alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime.getTimeInMillis(), reminderAlarmPendingIntent);
				}
				Logger.logInfo("ALARMA", "alarma cliente activada +30");
				PendingIntent reminderAlarmPendingIntent = buildAlarmIntent(context, reminder, false);
				Calendar triggerTime = Calendar.getInstance();
				triggerTime.setTimeInMillis(begin);
				alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime.getTimeInMillis(), reminderAlarmPendingIntent);
			}

		}
	}

	public static void cancelAlarms(Reminder reminder, Context context) {
		if(context.getString(R.string.alarmasEnCliente).equals("1")) {
			Logger.logInfo("ALARMA", "eliminar alarmas cliente");
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(buildAlarmIntent(context, reminder,true));
			alarmManager.cancel(buildAlarmIntent(context, reminder,false));
		}
	}

	/**
	 * The label must be an integer string, otherwise parseInt throws. Label "42" gives request
	 * code 420000 for the early alarm, which opens the sport link, and 42 for the at-start alarm,
	 * which opens the live link. Different codes keep both alarms alive side by side.
	 */
	public static PendingIntent buildAlarmIntent(Context context, Reminder reminder, Boolean aviso30) {
		String label = reminder.getLabel();
		String url;
		int requestCode;

		if (aviso30) {
			url = context.getString(R.string.linkSport) + "/Evento/" + label;
			requestCode = Integer.parseInt(reminder.getLabel())*10000;
		}
		else{
			url = context.getString(R.string.linkLive) + "/Evento/" + label;
			requestCode = Integer.parseInt(reminder.getLabel());
		}

		Intent intent = new Intent(context, ServicioLanzarAlarma.class);
		intent.putExtra("canal", label);
		intent.putExtra("idEvento", label);
		intent.putExtra("diaInicioEvento", 0);
		intent.putExtra("nombreEvento", reminder.getMessage());
		intent.putExtra("textoAMostrarEnElAviso",reminder.getMessage());
		intent.putExtra("urlEvento", url);
		intent.putExtra("aviso30", aviso30);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent rather
		// than creating a second one. This is also what lets cancelAlarms find it.
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
