/*
 * Turns one stored location into a map marker and sorts it into the static lists that MapView
 * draws and filters. One MarkerOptions gets the position, title and snippet. Its point is always
 * included in MapView.bounds, which must therefore be initialized first.
 */
package com.fensaren.kirolbet.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fensaren.av.main.R;

public class MarkerFactory {

    // Adds the marker to the full list and, depending on its type, to the filtered lists
    public static void addMarker(Double latitud, Double longitud, String descripcion, String direccion, int tipo, Context context) {
        MarkerOptions options = new MarkerOptions();
        LatLng latLng = new LatLng(latitud, longitud);

            options.position(latLng);
            options.title(descripcion);
            options.snippet(direccion);
            MapView.bounds.include(latLng);

            // Type 1 uses the casa_apuestas icon, 2 the maq icon, and 0, 4 and 5 the pagador icon;
            // the same image is also loaded as a Drawable for nearby list rows. Any other type,
            // such as 3, lands in no list but still widens bounds.
            if (tipo == 0 || tipo == 1 || tipo == 2 || tipo == 4 || tipo == 5) {
                Drawable icon;

                if (tipo == 1) {
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.casa_apuestas));
                    Resources resources = context.getResources();
                    icon = resources.getDrawable(R.drawable.casa_apuestas);
                } else if (tipo == 2) {
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.maq));
                    Resources resources = context.getResources();
                    icon = resources.getDrawable(R.drawable.maq);
                } else {
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pagador));
                    Resources resources = context.getResources();
                    icon = resources.getDrawable(R.drawable.pagador);

                }
                MapView.markers.add(new MarkerItem(options, icon));
            }

            // The same MarkerOptions instance is stored in every list it joins, and the icons set
            // here match those set above, so the entries agree.
            if (tipo == 1) {
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.casa_apuestas));
                Drawable icon;
                Resources resources = context.getResources();
                icon = resources.getDrawable(R.drawable.casa_apuestas);
                MapView.casaMarkers.add(new MarkerItem(options, icon));
            }

            // Example: type 4 lands in markers and cashierMarkers, both with the pagador icon.
            if (tipo == 1 || tipo == 4 || tipo == 5) {
                Drawable icon;

                if (tipo == 4 || tipo == 5) {
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pagador));
                    Resources resources = context.getResources();
                    icon = resources.getDrawable(R.drawable.pagador);

                } else {
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.casa_apuestas));
                    Resources resources = context.getResources();
                    icon = resources.getDrawable(R.drawable.casa_apuestas);
                }
                MapView.cashierMarkers.add(new MarkerItem(options, icon));
            }
        }
}
