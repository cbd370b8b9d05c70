/*
 * Mutable holder for one payout setting: two flags, an integer type, four doubles and an integer
 * limit. It can be built all at once through the full constructor, or empty and then filled
 * through setters. No method checks or combines values, so any meaning or valid range comes from
 * the code that fills and reads it.
 */
package com.fensaren.kirolbet.betslips;

public class ActionPayout {

    /**
     * Every field starts at false or zero, so an object from the no-argument constructor reads as
     * all false and zero until its setters are called.
     */
    private boolean isModLive = false;
    private boolean mayorQueAnterior = false;
    /**
     * Stored as given with no range check; code that uses it has to handle any int, including
     * negatives.
     */
    private int payoutType = 0;
    /**
     * The four double fields share one type and differ only in the Mas/Menos and Mayor/Menor parts
     * of their names, so mixing them up still compiles and only wrong values show it.
     */
    private double pronostMasPtosPublicMayorCerrar = 0;
    private double pronostMasPtosPublicMenorCerrar = 0;
    private double pronostMenosPtosPublicMayorCerrar = 0;
    private double pronostMenosPtosPublicMenorCerrar = 0;
    /**
     * A plain int like payoutType, stored with no lower or upper bound.
     */
    private int topeLineas = 0;

    public boolean getMayorQueAnterior() {
        return mayorQueAnterior;
    }

    public int getPayoutType() {
        return payoutType;
    }

    public double getPronostMasPtosPublicMayorCerrar() {
        return pronostMasPtosPublicMayorCerrar;
    }

    public double getPronostMasPtosPublicMenorCerrar() {
        return pronostMasPtosPublicMenorCerrar;
    }

    public double getPronostMenosPtosPublicMayorCerrar() {
        return pronostMenosPtosPublicMayorCerrar;
    }

    public double getPronostMenosPtosPublicMenorCerrar() {
        return pronostMenosPtosPublicMenorCerrar;
    }

    public int getTopeLineas() {
        return topeLineas;
    }

    public boolean isModLive() {
        return isModLive;
    }

    public void setMayorQueAnterior(boolean mayorQueAnterior) {
        this.mayorQueAnterior = mayorQueAnterior;
    }

    public void setModLive(boolean modLive) {
        isModLive = modLive;
    }

    public void setPayoutType(int payoutType) {
        this.payoutType = payoutType;
    }

    public void setPronostMasPtosPublicMayorCerrar(double pronostMasPtosPublicMayorCerrar) {
        this.pronostMasPtosPublicMayorCerrar = pronostMasPtosPublicMayorCerrar;
    }

    public void setPronostMasPtosPublicMenorCerrar(double pronostMasPtosPublicMenorCerrar) {
        this.pronostMasPtosPublicMenorCerrar = pronostMasPtosPublicMenorCerrar;
    }

    public void setPronostMenosPtosPublicMayorCerrar(double pronostMenosPtosPublicMayorCerrar) {
        this.pronostMenosPtosPublicMayorCerrar = pronostMenosPtosPublicMayorCerrar;
    }

    public void setPronostMenosPtosPublicMenorCerrar(double pronostMenosPtosPublicMenorCerrar) {
        this.pronostMenosPtosPublicMenorCerrar = pronostMenosPtosPublicMenorCerrar;
    }

    public void setTopeLineas(int topeLineas) {
        this.topeLineas = topeLineas;
    }

    /**
     * Arguments are assigned strictly by position. Because four doubles sit next to each other,
     * swapping two of them compiles silently and stores each value under the other name.
     */
    public ActionPayout(boolean isModLive, boolean mayorQueAnterior, int payoutType,
                        double pronostMasPtosPublicMayorCerrar, double pronostMasPtosPublicMenorCerrar,
                        double pronostMenosPtosPublicMayorCerrar, double pronostMenosPtosPublicMenorCerrar,
                        int topeLineas) {
        this.isModLive = isModLive;
        this.mayorQueAnterior = mayorQueAnterior;
        this.payoutType = payoutType;
        this.pronostMasPtosPublicMayorCerrar = pronostMasPtosPublicMayorCerrar;
        this.pronostMasPtosPublicMenorCerrar = pronostMasPtosPublicMenorCerrar;
        this.pronostMenosPtosPublicMayorCerrar = pronostMenosPtosPublicMayorCerrar;
        this.pronostMenosPtosPublicMenorCerrar = pronostMenosPtosPublicMenorCerrar;
        this.topeLineas = topeLineas;
    }

    /**
     * Leaves every field at its default of false or zero so the setters can fill them one by one.
     */
    public ActionPayout() {
    }
}
