package com.fensaren.kirolbet.map;

import android.graphics.drawable.Drawable;

/**
 * Holds the drawable and the position given at construction. Neither can be changed afterwards.
 */
public class MarkerItem {
	private Drawable marker;
	private com.google.android.gms.maps.model.d_2 position;
	
	public MarkerItem(com.google.android.gms.maps.model.d_2 position,
			Drawable marker) {
		super();
		this.position = position;
		this.marker = marker;
	}

	public Drawable getIcon() {
		return marker;
	}

	public com.google.android.gms.maps.model.d_2 getPosition() {
		return position;
	}
}
