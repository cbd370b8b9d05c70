/*
 * Holds one entry of the notifications list: either a competition header or an event with title,
 * start time, competition and id, told apart by tipo.
 */
package com.fensaren.kirolbet.notification;

import java.util.Calendar;

public class EventoNotification {
    private String title;
    /**
     * Event rows need a non-null date, since EventoNotificationAdapter reads it to show the start
     * and to choose the live or sport link.
     */
    private Calendar date;
    private String competicion;
    private String eventId;
    private String slug;
    /**
     * 1 marks a header row; EventoNotificationAdapter draws any other value as an event, while
     * removeOrphanTitles counts only 0 as an event.
     */
    private int tipo;

    public Calendar getDate() {
        return date;
    }

    public String getCompeticion() {
        return competicion;
    }

    public String getEventId() {
        return eventId;
    }

    public String getTitle() {
        return title;
    }

    public int getTipo() {
        return tipo;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public void setCompeticion(String competicion) {
        this.competicion = competicion;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }
}
