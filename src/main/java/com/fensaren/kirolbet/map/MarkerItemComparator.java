/*
 * Orders NearbyItem values by ascending distance, using the distance values' own compareTo.
 */
package com.fensaren.kirolbet.map;

import java.util.Comparator;

public class MarkerItemComparator implements Comparator<NearbyItem> {

	@Override
	public int compare(NearbyItem first, NearbyItem second) {
		return first.getDistance().compareTo(second.getDistance());
	}

}
