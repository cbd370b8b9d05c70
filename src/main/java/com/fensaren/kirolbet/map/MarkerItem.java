package com.fensaren.kirolbet.map;

import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Holds the drawable and the marker options given at construction. Neither can be changed afterwards.
 */
public class MarkerItem {
	private Drawable icon;
	private MarkerOptions options;
	
	public MarkerItem(MarkerOptions options,
			Drawable icon) {
		super();
		this.options = options;
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	public MarkerOptions getOptions() {
		return options;
	}
}
