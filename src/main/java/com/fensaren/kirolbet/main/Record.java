package com.fensaren.kirolbet.main;

/**
 * The order field has no setter and keeps its constructor value; code, label and url can be
 * replaced.
 */
public class Record {

    private String label;
    private int code;
    private int order;
    private String url;


    public Record(String label, int code, int order, String url){
        this.label = label;
        this.code = code;
        this.order = order;
        this.url = url;
    }

    public int getCode() {
        return this.code;
    }

    public String getLabel() {
        return this.label;
    }

    public int getOrder() {
        return this.order;
    }

    public String getUrl(){
        return this.url;
    }

    public void setCode(int newCode){
        this.code = newCode;
    }

    public void setLabel(String newLabel){
        this.label = newLabel;
    }

    public void setUrl(String newUrl){
        this.url = newUrl;
    }



}
