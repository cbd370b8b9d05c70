package com.fensaren.kirolbet.managers;

/**
 * Value holder whose fields are set only in the constructor; city is stored but has no getter in
 * this class.
 */
public class RegionInfo {

    private double latitude;
    private double longitude;
    private String name;
    private String address;
    private String city;
    private int type;

    public RegionInfo(double latitude, double longitude, String name, String address, String city, int type) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.address = address;
        this.city = city;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getType() {
      return type;
    }
}
