package com.fensaren.kirolbet.suscriptions;

/**
 * Clase con las suscripciones de los eventos(Equipos)
 */
public class SubscriptionEntry {

    private Long id;
    private String name;
    private String title;
    private String state;

    /**
     * getName returns the title argument and getLink returns the link argument.
     */
    public SubscriptionEntry(String title, String link, String competition, String teamA, String teamB, String id, String state) {
        this.title = link;
        this.name = title;
        this.id = parseId(id);
        this.state = state;
    }

    public long getId() {
        return id;
    }

    public String getLink() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    /**
     * Removes each '+digits' run, then every non-digit. For example, "ev-12+3" becomes "12", which
     * gives 12. Text with no digits left makes Long.valueOf throw.
     */
    public Long parseId(String text) {
        String numberL = text.replaceAll("\\+[0-9]+", "").replaceAll("[^0-9]", "");
        Long number = Long.valueOf(numberL);
        return number;
    }
}
