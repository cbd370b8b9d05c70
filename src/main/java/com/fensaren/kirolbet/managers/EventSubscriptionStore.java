package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.database.Cursor;

import com.fensaren.kirolbet.database.SubscriptionDao;
import com.fensaren.kirolbet.notification.MatchEvent;

import java.util.Calendar;

/**
 * Convenience access point for the subscription persistence.
 */
public class EventSubscriptionStore {

    SubscriptionDao dao = null;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    int expiryMillis = 24 * 60 * 60 * 1000;


    public EventSubscriptionStore(Context ctx) {

        if (dao == null) {
            // The DAO is obtained from SubscriptionDao.getInstance with the context wrapped in an
            // Object array.
            dao = SubscriptionDao.getInstance(new Object[]{ctx});
        }
    }

    /**
     * Stores a new subscription in the internal DB.
     */
    public void addSubscription(String eventId, String sportId, long eventTime, int sport, String eventName, boolean inPlay) {

        // Every operation opens the DAO right before the call and closes it right after.
        SubscriptionDao.open();
        dao.saveSubscription(eventId, sport == 1, eventTime, sportId, eventName, inPlay);
        SubscriptionDao.close();
    }

    /**
     * Removes a the subscription that matches a given eventId.
     */
    public void removeSubscription(String eventId) {
        SubscriptionDao.open();
        dao.deleteAlarm(eventId);
        SubscriptionDao.close();
    }

    /**
     * Removes all subscriptions that match a given eventId.
     */
    public void clearSubscriptions(String eventId) {
        SubscriptionDao.open();
        dao.deleteSubscriptions(eventId);
        SubscriptionDao.close();
    }

    /**
     * Deletes the subscriptions whose start time is at least a day in the past.
     */
    public void removeExpired() {
        long currentTime = Calendar.getInstance().getTimeInMillis();

        SubscriptionDao.open();
        for (MatchEvent event : dao.getAllSubscriptions()) {
            // The comparison is >=, so an event starting at 10:00 is deleted from exactly 10:00
            // the next day onward.
            if (currentTime >= event.getStartTime() + expiryMillis) {
                dao.deleteAlarm(event.getEventId());
            }
        }
        SubscriptionDao.close();
    }

    /**
     * Returns the {@link Cursor} for the given query on the subscriptions.
     */
    public Cursor getCursor(String query) {
        SubscriptionDao.open();
        Cursor cursor = dao.getSubscriptionCursor(query);
        SubscriptionDao.close();
        return cursor;
    }

}
