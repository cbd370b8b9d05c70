/*
 * Sets the map's starting view. getDefaultLocation reads the community's default coordinates from
 * string resources and falls back to a fixed point. startLocationUpdates registers the listener
 * for network-provider updates. It then centres the camera on the last known network fix at zoom
 * 12, or, with no fix, on the community default at a zoom chosen by community id, and returns the
 * LocationManager that holds the listener.
 */
package com.fensaren.kirolbet.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.managers.PrefsUtils;

public class LocationHelper {

    /**
     * Community ids compared with PrefsUtils.getCommunityId to pick the initial zoom when there is
     * no last known fix.
     */
    private static String regionCodeSeven = "7";
    private static String regionCodeNine = "9";
    private static String regionCodeSeventeen = "17";
    private static String regionCodeSixteen = "16";
    private static String regionCodeTwentyOne = "21";


    public static LatLng getDefaultLocation(Context context){
        LatLng defaultPosition;

        try {
            // Resource names are built from the community id; for id "9" the lookup is
            // latitudPorDefecto_9. A missing resource gives id 0, so getString throws and the
            // catch below supplies the fallback point; an unparsable number does the same.
            int latitudPorDefectoResId = context.getResources().getIdentifier("latitudPorDefecto" + "_" + PrefsUtils.getCommunityId(context), "string", context.getPackageName());
            int longitudPorDefectoResId = context.getResources().getIdentifier("longitudPorDefecto" + "_" + PrefsUtils.getCommunityId(context), "string", context.getPackageName());

            double latitudPorDefecto = Double.parseDouble(context.getResources().getString(latitudPorDefectoResId));
            double longitudPorDefecto = Double.parseDouble(context.getResources().getString(longitudPorDefectoResId));

            defaultPosition = new LatLng(latitudPorDefecto, longitudPorDefecto);

        }catch(Exception ex){
            defaultPosition = new LatLng(43.118027, -2.412872);
        }

        return defaultPosition;
    }

    public static LocationManager startLocationUpdates(Context context, LocationListener locationListener) {
        LocationManager locationManager =  (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
        Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // A minimum time and distance of 0 ask for every update the provider delivers.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

        if(lastLocation != null) {
            LatLng position = null;
            try {
                position = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                // When MapView.localesOnly is set, the camera is left where it is.
                if (!MapView.localesOnly) {
                    CameraHelper.moveCamera(position, 12);
                }
            }catch(Exception ex){
                Logger.logInfo("ex",ex+"");
            }
        } else {
            LatLng initialPosition = getDefaultLocation(context);


            int regionInitialZoom;

                // Zoom rules: community "7" gets 5, "9" or "17" get 6, "21" or "16" get 7, and any
                // other gets 8. For example, "16" starts at 8 and the last check lowers it to 7.
                if(PrefsUtils.getCommunityId(context).equals(regionCodeSeven)) {
                    regionInitialZoom = 5;
                }
                else {
                    regionInitialZoom = 8;
                }

            if(PrefsUtils.getCommunityId(context).equals(regionCodeNine) ||
                    PrefsUtils.getCommunityId(context).equals(regionCodeSeventeen)) {
                regionInitialZoom = 6;
            }

            if(PrefsUtils.getCommunityId(context).equals(regionCodeTwentyOne) ||
                    PrefsUtils.getCommunityId(context).equals(regionCodeSixteen)) {
                regionInitialZoom = 7;
            }

            CameraHelper.moveCamera(initialPosition, regionInitialZoom);

        }

        return  locationManager;
    }
}
