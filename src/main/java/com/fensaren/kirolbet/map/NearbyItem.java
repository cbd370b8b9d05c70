/*
 * Pairs a marker with its distance in meters for the nearby list; the adapter treats -1 as no
 * distance.
 */
package com.fensaren.kirolbet.map;

public class NearbyItem {

    private MarkerItem marker;
    private Integer distance;

    public NearbyItem(MarkerItem marker, Integer distance) {
        this.marker = marker;
        this.distance = distance;
    }

    public Integer getDistance() {
        return distance;
    }

    public MarkerItem getMarker() {
        return marker;
    }

}
