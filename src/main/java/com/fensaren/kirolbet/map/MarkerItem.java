package com.fensaren.kirolbet.map;

import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Holds the drawable and the position given at construction. Neither can be changed afterwards.
 */
public class MarkerItem {
	private Drawable marker;
	private MarkerOptions position;
	
	public MarkerItem(MarkerOptions position,
			Drawable marker) {
		super();
		this.position = position;
		this.marker = marker;
	}

	public Drawable getIcon() {
		return marker;
	}

	public MarkerOptions getPosition() {
		return position;
	}
}
