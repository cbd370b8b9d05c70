// Stand-in for Google Maps' LatLng (com.google.android.gms.maps.model); Play services' maps AAR stays out
// of the build. A point in degrees: latitude kept within [-90, 90], longitude within [-180, 180).
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		if (-180.0d <= longitude && longitude < 180.0d) {
			this.longitude = longitude;
		} else {
			this.longitude = ((((longitude - 180.0d) % 360.0d) + 360.0d) % 360.0d) - 180.0d;
		}
		this.latitude = Math.max(-90.0d, Math.min(90.0d, latitude));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LatLng)) {
			return false;
		}
		LatLng other = (LatLng) o;
		return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude)
				&& Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude);
	}

	@Override
	public int hashCode() {
		return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
