/*
 * Holds one subscribed match as an id and an active flag fixed at construction, plus start time,
 * event name and competition name filled in later through setters; NotificationsFragment reads
 * these to decide which events to list and under which competition header.
 */
package com.fensaren.kirolbet.notification;

public class MatchEvent {
    private String eventId;
    private boolean active;
    private boolean notified = false;
    private long startTime = 0;
    private String eventName = "";
    /**
     * Left null until setCompetitionName runs, unlike eventName, which starts empty.
     */
    private String competitionName;

    public MatchEvent(String eventId, boolean active) {
        this.eventId = eventId;
        this.active = active;
    }

    public String getEventId() {
        return eventId;
    }

    public boolean isActive() {
        return active;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getCompetitionName() {
        return competitionName;
    }

    public String getEventName() {
        return eventName;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setCompetitionName(String competitionName) {
        this.competitionName = competitionName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

}
