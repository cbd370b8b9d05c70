/*
 * Animates the shared map camera to a point at a given zoom level, and leaves the camera as it is
 * when the point is null.
 */
package com.fensaren.kirolbet.map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraHelper {

    public static void moveCamera(LatLng position, int zoomLevel) {
        if (position != null) {

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(position).zoom(zoomLevel).build();
            // Needs MapView.googleMap to be set, which happens once the map is ready.
            MapView.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }
}
