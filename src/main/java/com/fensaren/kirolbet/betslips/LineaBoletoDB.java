/*
 * Holds the values of one line as a plain mutable record of 26 fields: codes such as codEve,
 * codMod and codPro, cuota, fechaEve, text fields, estadoLinea, and a block of payout values.
 * Every value arrives through a single constructor and is read back through getters, with no
 * logic, validation or derived state. As a result, each getter returns exactly what was last
 * stored.
 */
package com.fensaren.kirolbet.betslips;

/**
 * Nothing here is synchronized or copied, so a setter call changes the instance for every holder
 * of the same reference.
 */
public class LineaBoletoDB {

    private String codBoletoLinea;
    private String resultado;
    private int codEve;
    private int codNum;
    private int codMod;
    private String descMod;
    private int codPro;
    private int codCat;
    private double cuota;
    /**
     * No unit, time zone or conversion is applied to fechaEve in this class, so every caller must
     * agree on what the number means.
     */
    private long fechaEve;
    private String descEve;
    private String descPro;
    /**
     * estadoLinea is a bare int with no range check, and any value passed in is stored unchanged.
     */
    private int estadoLinea;
    private String tipoPro;//tipo de la propuesta

    /**
     * payoutPosible and payoutRealizado are kept as text and never parsed here.
     * LineaBoletoModeloKirolPocket's constructor takes the same pair as Strings and turns them
     * into Booleans, so anything other than "true" in some letter case ends up false there.
     */
    private String payoutPosible;
    private String payoutRealizado;
    /**
     * cuota and cuotaPayout are doubles, so decimal odds carry binary rounding. For example, 1.1
     * is stored as the nearest double, not exactly 1.1, so compare with a tolerance rather than
     * ==.
     */
    private double cuotaPayout;

    //informacion sobre el payout
    private int modalidadRelacionadaPayout;
    /**
     * The two flags, the int type, the four double thresholds and topeLineasActionPayout are not
     * checked against each other. A Mayor value below its Menor partner, or a negative tope, is
     * stored as given.
     */
    private boolean isModLiveActionPayout;
    private boolean mayorQueAnteriorActionPayout;

    private int payoutTypeActionPayout;
    private double pronostMasPtosPublicMayorCerrarActionPayout;
    private double pronostMasPtosPublicMenorCerrarActionPayout;
    private double pronostMenosPtosPublicMayorCerrarActionPayout;
    private double pronostMenosPtosPublicMenorCerrarActionPayout;
    private int topeLineasActionPayout;


    /**
     * Parameters follow field order and are purely positional. Many neighbours share a type (runs
     * of ints, four doubles in a row, adjacent Strings), so swapped arguments still compile; match
     * each argument to its parameter name when editing a call. Null Strings are accepted and
     * stored as null.
     */
    public LineaBoletoDB(String codBoletoLinea, String resultado, int codEve, int codNum, int codMod, String descMod,
                         int codPro, int codCat, double cuota, long fechaEve, String descEve, String descPro,int estadoLinea, String tipoPro,
                         String payoutPosible, String payoutRealizado, double cuotaPayout, int modalidadRelacionadaPayout,
                         boolean isModLiveActionPayout, boolean mayorQueAnteriorActionPayout, int payoutTypeActionPayout,
                         double pronostMasPtosPublicMayorCerrarActionPayout, double pronostMasPtosPublicMenorCerrarActionPayout,
                         double pronostMenosPtosPublicMayorCerrarActionPayout, double pronostMenosPtosPublicMenorCerrarActionPayout,
                         int topeLineasActionPayout) {
        this.codBoletoLinea = codBoletoLinea;
        this.resultado = resultado;
        this.codEve = codEve;
        this.codNum = codNum;
        this.codMod = codMod;
        this.descMod = descMod;
        this.codPro = codPro;
        this.codCat = codCat;
        this.cuota = cuota;
        this.fechaEve = fechaEve;
        this.descEve = descEve;
        this.descPro = descPro;
        this.estadoLinea = estadoLinea;
        this.tipoPro = tipoPro;

        this.payoutPosible = payoutPosible;
        this.payoutRealizado = payoutRealizado;
        this.cuotaPayout = cuotaPayout;

        //Informacion sobre el payout
        this.modalidadRelacionadaPayout = modalidadRelacionadaPayout;
        this.isModLiveActionPayout = isModLiveActionPayout;
        this.mayorQueAnteriorActionPayout = mayorQueAnteriorActionPayout;

        this.payoutTypeActionPayout = payoutTypeActionPayout;
        this.pronostMasPtosPublicMayorCerrarActionPayout = pronostMasPtosPublicMayorCerrarActionPayout;
        this.pronostMasPtosPublicMenorCerrarActionPayout = pronostMasPtosPublicMenorCerrarActionPayout;
        this.pronostMenosPtosPublicMayorCerrarActionPayout = pronostMenosPtosPublicMayorCerrarActionPayout;
        this.pronostMenosPtosPublicMenorCerrarActionPayout = pronostMenosPtosPublicMenorCerrarActionPayout;
        this.topeLineasActionPayout = topeLineasActionPayout;
    }

    /**
     * Getters return the field directly with no defaulting, so a null passed to the constructor or
     * a setter comes back as null.
     */
    public String getCodBoletoLinea() {
        return codBoletoLinea;
    }

    public int getCodCat() {
        return codCat;
    }

    public int getCodEve() {
        return codEve;
    }

    public int getCodMod() {
        return codMod;
    }

    public int getCodNum() {
        return codNum;
    }

    public int getCodPro() {
        return codPro;
    }

    public double getCuota() {
        return cuota;
    }

    public double getCuotaPayout() {
        return cuotaPayout;
    }

    public String getDescEve() {
        return descEve;
    }

    public String getDescMod() {
        return descMod;
    }

    public String getDescPro() {
        return descPro;
    }

    public int getEstadoLinea() {
        return estadoLinea;
    }

    public long getFechaEve() {
        return fechaEve;
    }

    public boolean getMayorQueAnteriorActionPayout() {
        return mayorQueAnteriorActionPayout;
    }

    public int getModalidadRelacionadaPayout() {
        return modalidadRelacionadaPayout;
    }

    public String getPayoutPosible() {
        return payoutPosible;
    }

    public String getPayoutRealizado() {
        return payoutRealizado;
    }

    public int getPayoutTypeActionPayout() {
        return payoutTypeActionPayout;
    }

    public double getPronostMasPtosPublicMayorCerrarActionPayout() {
        return pronostMasPtosPublicMayorCerrarActionPayout;
    }

    public double getPronostMasPtosPublicMenorCerrarActionPayout() {
        return pronostMasPtosPublicMenorCerrarActionPayout;
    }

    public boolean isModLiveActionPayout() {
        return isModLiveActionPayout;
    }

    public double getPronostMenosPtosPublicMayorCerrarActionPayout() {
        return pronostMenosPtosPublicMayorCerrarActionPayout;
    }

    public double getPronostMenosPtosPublicMenorCerrarActionPayout() {
        return pronostMenosPtosPublicMenorCerrarActionPayout;
    }

    public String getResultado() {
        return resultado;
    }

    public String getTipoPro() {
        return tipoPro;
    }

    public int getTopeLineasActionPayout() {
        return topeLineasActionPayout;
    }

    /**
     * Setters store without checks. payoutPosible, payoutRealizado, cuotaPayout and
     * modalidadRelacionadaPayout have no setter, so changing them needs a new instance built
     * through the constructor.
     */
    public void setCodBoletoLinea(String codBoletoLinea) {
        this.codBoletoLinea = codBoletoLinea;
    }

    public void setCodCat(int codCat) {
        this.codCat = codCat;
    }

    public void setCodEve(int codEve) {
        this.codEve = codEve;
    }

    public void setCodMod(int codMod) {
        this.codMod = codMod;
    }

    public void setCodNum(int codNum) {
        this.codNum = codNum;
    }

    public void setCodPro(int codPro) {
        this.codPro = codPro;
    }

    public void setCuota(double cuota) {
        this.cuota = cuota;
    }

    public void setDescEve(String descEve) {
        this.descEve = descEve;
    }

    public void setDescMod(String descMod) {
        this.descMod = descMod;
    }

    public void setDescPro(String descPro) {
        this.descPro = descPro;
    }

    public void setEstadoLinea(int estadoLinea) {
        this.estadoLinea = estadoLinea;
    }

    public void setFechaEve(long fechaEve) {
        this.fechaEve = fechaEve;
    }

    public void setMayorQueAnteriorActionPayout(boolean mayorQueAnteriorActionPayout) {
        this.mayorQueAnteriorActionPayout = mayorQueAnteriorActionPayout;
    }

    /**
     * The parameter name differs from the field isModLiveActionPayout, which is why this works
     * without this. Renaming the parameter to match the field would turn the line into a
     * self-assignment that leaves the field unchanged.
     */
    public void setModLiveActionPayout(boolean modLiveActionPayout) {
        isModLiveActionPayout = modLiveActionPayout;
    }

    public void setPayoutTypeActionPayout(int payoutTypeActionPayout) {
        this.payoutTypeActionPayout = payoutTypeActionPayout;
    }

    public void setPronostMasPtosPublicMayorCerrarActionPayout(double pronostMasPtosPublicMayorCerrarActionPayout) {
        this.pronostMasPtosPublicMayorCerrarActionPayout = pronostMasPtosPublicMayorCerrarActionPayout;
    }

    public void setPronostMasPtosPublicMenorCerrarActionPayout(double pronostMasPtosPublicMenorCerrarActionPayout) {
        this.pronostMasPtosPublicMenorCerrarActionPayout = pronostMasPtosPublicMenorCerrarActionPayout;
    }

    public void setPronostMenosPtosPublicMayorCerrarActionPayout(double pronostMenosPtosPublicMayorCerrarActionPayout) {
        this.pronostMenosPtosPublicMayorCerrarActionPayout = pronostMenosPtosPublicMayorCerrarActionPayout;
    }

    public void setPronostMenosPtosPublicMenorCerrarActionPayout(double pronostMenosPtosPublicMenorCerrarActionPayout) {
        this.pronostMenosPtosPublicMenorCerrarActionPayout = pronostMenosPtosPublicMenorCerrarActionPayout;
    }

    public void setResultado(String resultado) {
        this.resultado = resultado;
    }

    public void setTipoPro(String tipoPro) {
        this.tipoPro = tipoPro;
    }

    public void setTopeLineasActionPayout(int topeLineasActionPayout) {
        this.topeLineasActionPayout = topeLineasActionPayout;
    }
}
