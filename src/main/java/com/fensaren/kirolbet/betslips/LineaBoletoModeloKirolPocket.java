/*
 * Holds one line after reshaping a few raw values. The constructor wraps inicioEvento in a
 * "/Date(...)/" string and parses the two payout strings into Booleans, and it stores every other
 * argument unchanged. The ActionPayout object is kept as the same reference passed in, and it is
 * read and replaced through getInfoPayout and setInfoPayout.
 */
package com.fensaren.kirolbet.betslips;

public class LineaBoletoModeloKirolPocket {

    private String resultado;
    private int codCat;
    private int codEve;
    private int codLinea;
    private int codMod;
    private String descMod;
    private int codPro;
    private double cuota;
    private String inicioEvento;
    private String descEve;
    private String descPro;
    private int estadoLinea;
    private String tipoPro;//tipo de la propuesta

    /**
     * Although boxed, these two are always assigned from parseBoolean's primitive result and have
     * no setter, so they are never null after construction.
     */
    private Boolean PayoutPosible;
    private Boolean PayoutRealizado;
    private double CuotaPayout;
    private int ModalidadRelacionadaPayout;

    private ActionPayout actionPayout;

    public LineaBoletoModeloKirolPocket(String resultado, int codEve, int codLinea, int codMod, String descMod,
        int codPro, int codCat, double cuota, String inicioEvento, String descEve, String descPro, int estadoLinea,
        String tipoPro, String payoutPosible, String payoutRealizado, double cuotaPayout, int modRelaPayout, ActionPayout actionPayout) {
        super();
        this.resultado = resultado;
        this.codEve = codEve;
        this.codLinea = codLinea;
        this.codMod = codMod;
        this.descMod = descMod;
        this.codPro = codPro;
        this.codCat = codCat;
        this.cuota = cuota;
        // For example, "1500000000000" becomes "/Date(1500000000000)/". A null argument becomes
        // "/Date(null)/" because string concatenation turns null into the text null.
        this.inicioEvento = adaptarFechaDate(inicioEvento);
        this.descEve = descEve;
        this.descPro = descPro;
        this.estadoLinea = estadoLinea;
        this.tipoPro = tipoPro;
        // parseBoolean gives true only for "true" in any letter case. "1", "yes", an empty string
        // and null all give false, so a missing flag reads as false.
        this.PayoutPosible = Boolean.parseBoolean(payoutPosible);
        this.PayoutRealizado = Boolean.parseBoolean(payoutRealizado);
        this.CuotaPayout = cuotaPayout;
        this.ModalidadRelacionadaPayout = modRelaPayout;

        this.actionPayout = actionPayout;
    }


    //Modifica la fecha desde el servidor al modelo de kirolpocket
    private String adaptarFechaDate(String fecha) {
        return "/Date(" + fecha + ")/";
    }

    public String getResultado() {
        return resultado;
    }

    public int getCodCat() {
        return codCat;
    }

    public int getCodEve() {
        return codEve;
    }

    public int getCodLinea() {
        return codLinea;
    }

    public int getCodMod() {
        return codMod;
    }

    public int getCodPro() {
        return codPro;
    }

    public double getCuota() {
        return cuota;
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

    public String getTipoPro() {
        return tipoPro;
    }

    public double getCuotaPayout() {
        return CuotaPayout;
    }

    public Boolean getPayoutRealizado(){
        return PayoutRealizado;
    }
    public int getModalidadRelacionadaPayout() {
        return ModalidadRelacionadaPayout;
    }

    public Boolean getPayoutPosible(){
        return PayoutPosible;
    }
    /**
     * The accessor pair for actionPayout is named InfoPayout rather than after the field, so
     * search for getInfoPayout and setInfoPayout when tracing it.
     */
    public ActionPayout getInfoPayout(){return actionPayout;}


    public void setResultado(String resultado) {
    }

    /**
     * inicioEvento, the payout Booleans, CuotaPayout and ModalidadRelacionadaPayout have no
     * setters and keep their constructed values.
     */
    public void setCodCat(int codCat) {
        this.codCat = codCat;
    }

    public void setCodEve(int codEve) {
        this.codEve = codEve;
    }

    public void setCodLinea(int codLinea) {
        this.codLinea = codLinea;
    }

    public void setCodMod(int codMod) {
        this.codMod = codMod;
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

    public void setTipoPro(String tipoPro) {
        this.tipoPro = tipoPro;
    }

    public void setInfoPayout(ActionPayout actionPayout) {
        this.actionPayout = actionPayout;
    }

}
