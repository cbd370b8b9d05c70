/*
 * Holds one event subscription: its name, event name, competition id, timestamp and integer
 * status, set once by the constructor and read through getters.
 */
package com.fensaren.kirolbet.suscriptions;

public class EventSubscription {

    private String name;
    private String competitionId;
    private Long timestamp;
    private String eventName;
    private int status;

    /**
     * The arguments come in a different order from the fields: name, event name, timestamp,
     * competition id, status.
     */
    public EventSubscription(String nombre, String eventName, long timestamp, String competitionId, int status) {
        this.name = nombre;
        this.status = status;
        this.timestamp = timestamp;
        this.eventName = eventName;
        this.competitionId = competitionId;
    }

    /**
     * The Long field is only ever set from a primitive, so unboxing here cannot throw.
     */
    public long getTimestamp() {
        return timestamp;
    }
    public String getCompetitionId() {
        return competitionId;
    }
    public String getName() {
        return name;
    }
    public int getStatus() {
        return status;
    }
    public String getEventName() {
        return eventName;
    }
}
