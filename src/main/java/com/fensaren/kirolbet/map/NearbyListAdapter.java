/*
 * Binds NearbyItem entries to list rows showing each place's icon, title, address and distance in
 * kilometers. getView reuses recycled rows and alternates two background colors by position. It
 * reads the title and snippet from the marker's options and hides the distance views when the
 * distance is -1.
 */
package com.fensaren.kirolbet.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;
import com.fensaren.av.main.R;
import com.fensaren.kirolbet.fonts.FontHelper;

import java.util.ArrayList;

 public class NearbyListAdapter extends BaseAdapter {
    /**
     * Static and replaced by each new adapter, so every instance uses the inflater of the latest
     * context.
     */
    private static LayoutInflater inflater = null;
    private ArrayList<NearbyItem> items;
    private Context context;
    /**
     * Hold the views of the most recently bound row; getView looks them up again for each row.
     */
    private ImageView imageView;
    private TextView nameView, addressView, distanceView, metersView;

    public NearbyListAdapter(Context context, ArrayList<NearbyItem> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // Formats meters as kilometers with one decimal
    public String formatDistance(int distanceMeters){
        // Truncates rather than rounds: 2345 gives "2.3", 950 gives "0.9" and 99 gives "0.0".
        int decim = (distanceMeters % 1000) / 100;
        int entera = distanceMeters >= 1000 ? distanceMeters / 1000 : 0;
        return entera+"."+decim;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View vi, ViewGroup parent) {
        if (vi == null) {
            // Inflated with no parent, so the list supplies the row's layout parameters.
            vi = inflater.inflate(R.layout.custom_list_item, null);
        }

        // Even positions get the first color and odd ones the second, set on every bind because
        // recycled rows keep their old background.
        if(position%2 == 0) {
            vi.setBackgroundResource(R.color.color1_pijama_listado_cercanos);
        } else {
            vi.setBackgroundResource(R.color.color2_pijama_listado_cercanos);
        }

        imageView = (ImageView) vi.findViewById(R.id.imagenTipoLocal);
        nameView = (TextView) vi.findViewById(R.id.nombreLocal);
        addressView = (TextView) vi.findViewById(R.id.dirLocal);
        distanceView = (TextView) vi.findViewById(R.id.distLocal);
        metersView = (TextView) vi.findViewById(R.id.metros);

        NearbyItem nearbyItem = items.get(position);
        MarkerItem markerItem = nearbyItem.getMarker();
        MarkerOptions options = markerItem.getOptions();
        imageView.setImageDrawable(markerItem.getIcon());
        Integer distance = nearbyItem.getDistance();
        nameView.setText(options.getTitle());
        addressView.setText(options.getSnippet());

        // The distance must not be null, since comparing it with -1 unboxes it.
        if (distance == -1){
            distanceView.setVisibility(View.GONE);
            metersView.setVisibility(View.GONE);
        } else {
            // Shown again, as a recycled row may come from an item without a distance.
            distanceView.setVisibility(View.VISIBLE);
            metersView.setVisibility(View.VISIBLE);
            distanceView.setText(formatDistance(distance));
        }

        // Fonts are applied on every bind, recycled rows included.
        FontHelper.applyFont(nameView, context, context.getString(R.string.fuente_nombre_local_listado_cercanos));
        FontHelper.applyFont(addressView, context, context.getString(R.string.fuente_textos_evento_notificaciones));

        return vi;
    }
}
