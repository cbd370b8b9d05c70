/*
 * Checks whether the device's network location lies inside one of a few circular regions chosen by
 * package name, then either calls the LocationCallback or shows a blocking alert whose button goes
 * to the home screen. startLocationLookup uses the last known network fix when there is one, and
 * otherwise registers a listener that handles the first non-null fix and then unregisters itself.
 */
package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.Logger;

import java.util.ArrayList;

public class LocationRegionChecker {

    private final ArrayList<Region> regions;
    private final Activity activity;
    private final LocationCallback listener;
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * A circle given by its centre and a radius in metres, the unit Location.distanceTo returns.
     */
    class Region {

        public Location center;
        public float radius;

        public Region(Location center, float radius) {
            this.center = center;
            this.radius = radius;
        }
    }

    public LocationRegionChecker(Activity activity, LocationCallback locationCallback) {
        String packageName = activity.getPackageName();

        this.activity = activity;
        this.listener = locationCallback;
        this.regions = new ArrayList<>();

        // Exactly two package names get a single region each; every other package gets the two
        // regions from addSpainRegions.
        switch (packageName) {
            case "com.fensaren.colombia.main":
                addColombiaRegion();
                break;
            case "com.fensaren.peru.main":
                addPeruRegion();
                break;

            default:
                addSpainRegions();
                break;
        }
    }

    private void onLocationFound(Location location) {

        // A position outside every region leaves the callback uncalled and shows the alert
        // instead.
        if (isInRegion(location)) {
            if (listener != null) {
                listener.onLocationReady();
            }
        } else {
            showRegionAlert(activity.getString(R.string.titulo_alert_region), activity.getString(R.string.texto_alert_region));
        }
    }

    private void addColombiaRegion() {

        Location center = new Location(LocationManager.NETWORK_PROVIDER);
        center.setLatitude(4.689758);
        center.setLongitude(-73.066027);

        regions.add(new Region(center, 1400000));
    }

    private LocationListener createLocationListener() {

        return new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                Logger.logInfo("LOC", "LocationChanged");

                // Null fixes are ignored and keep the listener registered; after the first usable
                // fix updates stop, so the check and any alert happen once.
                if (location != null) {
                    onLocationFound(location);

                    // Remove the listener you previously added
                    locationManager.removeUpdates(locationListener);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

                Logger.logInfo("LOC", "LocationProvider Enabled");
            }

            @Override
            public void onProviderDisabled(String provider) {

                Logger.logInfo("LOC", "LocationProvider Disabled");

                // Turning the provider off while waiting ends in the same alert as being out of
                // region, with an error text instead.
                showRegionAlert(activity.getString(R.string.titulo_alert_region), activity.getString(R.string.errorObtenerLocalizacion));
            }
        };
    }

    private boolean isInRegion(Location location) {

        for (Region r : regions) {

            // The test is strict and any one region suffices: with a 1400000 m radius, a fix
            // 1,399,999 m away passes and one exactly 1,400,000 m away does not.
            if (location.distanceTo(r.center) < r.radius) {

                return true;
            }
        }

        return false;
    }

    private void addPeruRegion() {

        Location center = new Location(LocationManager.NETWORK_PROVIDER);
        center.setLatitude(-9.467067);
        center.setLongitude(-75.249418);

        regions.add(new Region(center, 1200000));
    }

    private void showRegionAlert(String title, String content) {
        // Not cancelable, so back or a tap outside cannot dismiss it; the button starts the home
        // screen without finishing the activity.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(R.string.Aceptar,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                Intent startMain = new Intent(Intent.ACTION_MAIN);
                                startMain.addCategory(Intent.CATEGORY_HOME);
                                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivity(startMain);
                            }
                        }).show();
    }

    private void addSpainRegions() {

        Location center1 = new Location(LocationManager.NETWORK_PROVIDER);
        center1.setLatitude(40.400000);
        center1.setLongitude(-3.683333);

        regions.add(new Region(center1,700000));

        Location center2 = new Location(LocationManager.NETWORK_PROVIDER);
        center2.setLatitude(28.370618);
        center2.setLongitude(-15.921718);

        regions.add(new Region(center2,300000));
    }

    public void startLocationLookup() {

        // Location permission must already be granted, as these LocationManager calls throw
        // SecurityException without it.
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        LocationProvider provider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);

        // Created first so the field is set whenever updates are requested and later removed.
        locationListener = createLocationListener();

        Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // A cached fix is used at once whatever its age; only without one are updates requested,
        // with zero minimum time and distance so the first fix is delivered promptly.
        if (lastKnownLocation != null) {

            onLocationFound(lastKnownLocation);

        } else {

            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
    }

    /**
     * Called only when the fix falls inside a region.
     */
    public interface LocationCallback {
        void onLocationReady();
    }
}
