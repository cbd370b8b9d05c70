/*
 * Holds an event's id, title and URL as strings. The id is set from an int and kept as its decimal
 * text, so setEventId(42) makes getEventId() return "42".
 */
package com.fensaren.kirolbet.main;

public class EventInfo {

    String eventId;
    String title;
    String url;

    public String getTitle() {
        return title;
    }


    public String getUrl() {
        return url;
    }

    public String getEventId() {
        return eventId;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public void setUrl(String url) {
        this.url = url;
    }


    public void setEventId(int eventId) {
        this.eventId = String.valueOf(eventId);
    }
}
