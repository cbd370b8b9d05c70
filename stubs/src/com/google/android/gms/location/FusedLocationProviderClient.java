// Stand-in for Play services' FusedLocationProviderClient (com.google.android.gms.location): the last
// location is the newest last-known fix of Android's LocationManager over its enabled providers (null
// when there is none), handed back as a completed play-services-tasks Task.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

	private final Context context;

	public FusedLocationProviderClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public Task<Location> getLastLocation() {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			return Tasks.forException(e);
		}
		return Tasks.forResult(best);
	}
}
