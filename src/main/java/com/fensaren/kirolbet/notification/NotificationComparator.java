package com.fensaren.kirolbet.notification;

import java.util.Comparator;

/**
 * Sorts ascending by the natural order of getDate(). A null date throws.
 */
public class NotificationComparator implements Comparator<EventoNotification> {

	@Override
	public int compare(EventoNotification first, EventoNotification second) {
		return first.getDate().compareTo(second.getDate());
	}

}
