package com.fensaren.kirolbet.managers;

/**
 * Value holder whose fields are set only in the constructor; url is stored but has no getter in
 * this class.
 */
public class RegionInfo {

    private double latitude;
    private double longitude;
    private String name;
    private String code;
    private String url;
    private int order;

    public RegionInfo(double latitude, double longitude, String name, String code, String url, int order) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.code = code;
        this.url = url;
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getOrder() {
      return order;
    }
}
