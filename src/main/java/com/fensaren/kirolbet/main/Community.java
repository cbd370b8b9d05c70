package com.fensaren.kirolbet.main;

/**
 * One community (portal) read from community.json: its code, display name and host URL.
 */
public class Community {

    private String code;
    private String name;
    private String url;
    private boolean selected;

    public Community(String code, String name, String url, boolean selected) {
        this.code = code;
        this.name = name;
        this.url = url;
        this.selected = selected;
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    public String getUrl() {
        return this.url;
    }
}
