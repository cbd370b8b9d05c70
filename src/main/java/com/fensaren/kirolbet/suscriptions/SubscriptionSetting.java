package com.fensaren.kirolbet.suscriptions;

/**
 * POJO que representa la entidad Suscripciones
 * en la aplicación.
 *
 */
public class SubscriptionSetting {

    private int initialState;
    private int value;

    /**
     * The initial state is fixed at construction. Only the value can change afterwards.
     */
    public SubscriptionSetting(int initialState, int value) {
        this.initialState = initialState;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int getInitialState() {
        return initialState;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
