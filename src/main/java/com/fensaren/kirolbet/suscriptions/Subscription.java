/*
 * Pairs a subscription name with whether it is selected. Both values are fixed at construction,
 * and containsSubscription matches the name exactly.
 */
package com.fensaren.kirolbet.suscriptions;

/**
 * POJO que representa una suscripción a una notificación.
 *
 */
public class Subscription {

    private boolean selected = false;
    private String name = null;

    public Subscription(String name, boolean selected) {
        super();
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

}
