/*
 * Holds one competition's id, title, label, integer state and list of events. Only the state can
 * change after construction. The events list is stored as the reference passed in, so the caller
 * and this object share it.
 */
package com.fensaren.kirolbet.suscriptions;

import java.util.ArrayList;

/**
 * POJO que representa una competición con
 * todos sus eventos.
 *
 */
public class Competition {

    private String title;
    private String label;
    private ArrayList<CompetitionEvent> events;
    /**
     * The mark-all handler treats 1 as all events marked and any other value as not all marked.
     */
    private int state;
    private int id;

    public Competition(int id, String title, ArrayList<CompetitionEvent> events, String label,
                       int state) {
        this.id = id;
        this.title = title;
        this.events = events;
        this.label = label;
        this.state = state;
    }

    public ArrayList<CompetitionEvent> getEvents() {
        return events;
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public int getState() {
        return state;
    }

    public int getId() {
        return id;
    }

    public void setState(int state) {
        this.state = state;
    }
}
