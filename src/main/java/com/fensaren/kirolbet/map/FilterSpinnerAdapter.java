/*
 * Adapter for the map filter spinner: it styles each drop-down row and leaves the closed spinner
 * blank.
 */
package com.fensaren.kirolbet.map;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.fonts.FontHelper;

public class FilterSpinnerAdapter<T> extends ArrayAdapter<T> {
    private Context context;

    /**
     * The first context goes to ArrayAdapter, and the second is kept for fonts and string lookups;
     * MapView passes the activity for both.
     */
    public FilterSpinnerAdapter(Context context,T[] objects, Context contexto) {
        super(context, android.R.layout.simple_spinner_dropdown_item, objects);
        this.context = contexto;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Each drop-down row gets the normal font, dark grey text at 13 sp and a white background.
        // The styling is reapplied on every call because rows can be recycled.
        View view = super.getView(position, convertView, parent);

        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        FontHelper.applyFont(tv, context, context.getString(R.string.fuente_normal));
        tv.setTextColor(Color.parseColor("#373737"));
        tv.setTextSize(13);
        tv.setBackgroundColor(Color.WHITE);
        return view;
    }

    // The closed spinner shows no text
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        tv.setText("");
        return view;
    }
}
