package com.fensaren.kirolbet.main;

/**
 * The type field has no setter and keeps its constructor value; icon, label and url can be
 * replaced.
 */
public class Record {

    private String label;
    private int iconId;
    private int type;
    private String url;


    public Record(String label, int iconId, int type, String url){
        this.label = label;
        this.iconId = iconId;
        this.type = type;
        this.url = url;
    }

    public int getIconId() {
        return this.iconId;
    }

    public String getLabel() {
        return this.label;
    }

    public int getType() {
        return this.type;
    }

    public String getUrl(){
        return this.url;
    }

    public void setIconId(int newIconId){
        this.iconId = newIconId;
    }

    public void setLabel(String newLabel){
        this.label = newLabel;
    }

    public void setUrl(String newUrl){
        this.url = newUrl;
    }



}
