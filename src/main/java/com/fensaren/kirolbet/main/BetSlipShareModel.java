package com.fensaren.kirolbet.main;

/**
 * Betslip share payload sent by the page: title, summary, link, image and share type ("tipo":
 * "0" Twitter, "1" Facebook, "2" WhatsApp).
 */
public class BetSlipShareModel {

    private String title;
    private String summary;
    private String url;
    private String img;
    private String tipo;

    public BetSlipShareModel(String title, String summary, String url, String img, String tipo) {
        this.title = title;
        this.summary = summary;
        this.url = url;
        this.img = img;
        this.tipo = tipo;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }

    public String getShareType() {
        return this.tipo;
    }
}
