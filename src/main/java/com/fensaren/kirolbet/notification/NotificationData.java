/*
 * Carries one incoming push notification after NotificationMapper has parsed it: title, link,
 * event id, text, a numeric type that getIconForType turns into a drawable, flags that mark update
 * and summary messages, and the recent comment lines. All fields are set once in the constructor
 * and only read afterwards through getters.
 */
package com.fensaren.kirolbet.notification;

import java.util.ArrayList;

public class NotificationData
{
    private String title;
    private String url;
    private String eventId;
    private String textAlert;
    private int notificationType;
    private boolean isUpdate;
    private boolean isSummary;
    /**
     * Stored by reference as given, so later changes the caller makes to that list show through
     * getLastComments.
     */
    private ArrayList<String> lastComments;

    public NotificationData(String title, String url, String eventId, ArrayList<String> lastComments, String textAlert, int notificationType, boolean isUpdate, boolean isSummary)
    {
        this.title = title;
        this.url = url;
        this.eventId = eventId;
        this.lastComments = lastComments;
        this.textAlert = textAlert;
        this.notificationType = notificationType;
        this.isUpdate = isUpdate;
        this.isSummary = isSummary;
    }

    public ArrayList<String> getLastComments() {
        return lastComments;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public boolean isSummary() {
        return isSummary;
    }

    public String getEventId() {
        return eventId;
    }

    public String getTextAlert() {
        return textAlert;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
