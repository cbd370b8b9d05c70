/*
 * Immutable pair of two strings, set in the constructor and read back through getters.
 */
package com.fensaren.kirolbet.main;

public class StringPair {
    String firstValue;
    String secondValue;

    public StringPair(String firstValue, String secondValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    public String getSecondValue() {
        return secondValue;
    }

    public String getFirstValue() {
        return firstValue;
    }
}
