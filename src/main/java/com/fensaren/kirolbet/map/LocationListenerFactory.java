/*
 * Builds a location listener that only writes log entries: the latitude and longitude of each new
 * fix, and a line when a provider is switched on or off. Status changes are ignored. MapView
 * passes it to the location updates and removes it in onDestroy.
 */
package com.fensaren.kirolbet.map;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.fensaren.kirolbet.main.Logger;

public class LocationListenerFactory {

    public static LocationListener createLocationListener() {
        return new LocationListener() {

            @Override
            public void onLocationChanged(Location loc) {
                Logger.logInfo("LOC", "LocationChanged");
                Logger.logInfo("LAT", String.valueOf(loc.getLatitude()));
                Logger.logInfo("LON", String.valueOf(loc.getLongitude()));
            }

            @Override
            public void onProviderDisabled(String provider) {
                Logger.logInfo("LOC", "LocationProvider Disabled");
            }

            @Override
            public void onProviderEnabled(String provider) {
                Logger.logInfo("LOC", "LocationProvider Enabled");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
    }
}
