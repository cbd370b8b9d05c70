// Stand-in for Play services' LocationServices (com.google.android.gms.location); the location AAR stays
// out of the build. It hands out the stand-in fused location client.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

	private LocationServices() {
	}

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}
}
