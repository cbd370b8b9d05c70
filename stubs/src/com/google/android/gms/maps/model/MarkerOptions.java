// Stand-in for Google Maps' MarkerOptions (com.google.android.gms.maps.model): what a marker shows.
package com.google.android.gms.maps.model;

/**
 * Keeps only position, title, snippet and icon, while Google Maps' MarkerOptions also sets anchor,
 * alpha, rotation, draggable, flat, visible and zIndex.
 */
public final class MarkerOptions {

	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng latlng) {
		if (latlng == null) {
			throw new IllegalArgumentException("latlng cannot be null - a position is required.");
		}
		this.position = latlng;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
		this.icon = iconDescriptor;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
