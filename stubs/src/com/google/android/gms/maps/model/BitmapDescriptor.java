// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model): a marker image, here
// the drawable resource it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** The stand-in's own accessor (the library has none): the map draws the marker from this drawable. */
	public int getResourceId() {
		return resourceId;
	}
}
