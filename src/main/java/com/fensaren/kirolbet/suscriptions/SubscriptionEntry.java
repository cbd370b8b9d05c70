/*
 * Holds one subscribed event's id, competition id, description and a start time reduced to a
 * number; the team ids and status passed to the constructor are dropped.
 */
package com.fensaren.kirolbet.suscriptions;

/**
 * Clase con las suscripciones de los eventos(Equipos)
 */
public class SubscriptionEntry {

    private Long startTime;
    private String eventId;
    private String competitionId;
    private String description;

    /**
     * The team ids and the status are not kept.
     */
    public SubscriptionEntry(String eventId, String competitionId, String homeTeamId, String awayTeamId, String status, String startTime, String description) {
        this.competitionId = competitionId;
        this.eventId = eventId;
        this.startTime = parseStartTime(startTime);
        this.description = description;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getCompetitionId() {
        return competitionId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Drops each "+" followed by digits, then every other non-digit, and parses what is left:
     * "ab123+45c" becomes "ab123c", then "123". A null text, or one with no digits left, throws.
     */
    public Long parseStartTime(String text) {
        String numberL = text.replaceAll("\\+[0-9]+", "").replaceAll("[^0-9]", "");
        return Long.valueOf(numberL);
    }
}
