// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps): a camera move, made by
// CameraUpdateFactory, that the map turns into a camera position for its size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final CameraPosition position;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
		this.position = position;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The camera that shows the position, or the whole bounds inside a map of width x height px less the padding. */
	CameraPosition resolve(int width, int height, float density) {
		if (position != null) {
			return position;
		}
		if (width == 0 || height == 0) {
			throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
					+ "Most likely, layout has not yet occured for the map view.");
		}
		double west = GoogleMap.worldX(bounds.southwest.longitude);
		double east = GoogleMap.worldX(bounds.northeast.longitude);
		double north = GoogleMap.worldY(bounds.northeast.latitude);
		double south = GoogleMap.worldY(bounds.southwest.latitude);
		double tile = 256 * density;
		double zoomX = east > west ? log2(Math.max(1, width - 2 * padding) / (tile * (east - west))) : GoogleMap.MAX_ZOOM;
		double zoomY = south > north ? log2(Math.max(1, height - 2 * padding) / (tile * (south - north))) : GoogleMap.MAX_ZOOM;
		float zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.min(zoomX, zoomY)));
		LatLng center = new LatLng(GoogleMap.latitudeAt((north + south) / 2), GoogleMap.longitudeAt((west + east) / 2));
		return new CameraPosition(center, zoom, 0f, 0f);
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
