/*
 * Holds one event of a competition. The id, name and competitionId keep their constructor values;
 * only state can change afterwards.
 */
package com.fensaren.kirolbet.suscriptions;

/**
 * POJO que representa un evento (equipo) de una competición.
 *
 */
public class CompetitionEvent {

    private int id;
    private String name;
    private int competitionId;
    private int state;

    public CompetitionEvent(int id, String name, int competitionId, int state) {
        this.id = id;
        this.name = name;
        this.competitionId = competitionId;
        this.state = state;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The getter's name differs from the field it returns, which is competitionId.
     */
    public int getIdCompeticion() {
        return competitionId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
