// Stand-in for Google Analytics v4's HitBuilders (com.google.android.gms.analytics.HitBuilders): a screen
// view hit is the map of its hit parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {

		private final Map<String, String> hit = new HashMap<String, String>();

		public ScreenViewBuilder() {
			hit.put("&t", "screenview");
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}
}
