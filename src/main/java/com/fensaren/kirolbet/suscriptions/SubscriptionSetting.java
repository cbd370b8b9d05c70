package com.fensaren.kirolbet.suscriptions;

/**
 * POJO que representa la entidad Suscripciones
 * en la aplicación.
 *
 */
public class SubscriptionSetting {

    private int id;
    private int value;

    /**
     * The id is fixed at construction. Only the value can change afterwards.
     */
    public SubscriptionSetting(int id, int value) {
        this.id = id;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int getId() {
        return id;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
