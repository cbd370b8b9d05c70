/*
 * Sets a SlidingMenu's behind offset by dividing a desired width by one of two factors, chosen by
 * mode.
 */
package com.fensaren.kirolbet.main;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingMenuHelper {
	
	public static int MODE_PERCENT = 1;
	public static int MODE_FIXED = 2;

	/**
	 * In MODE_PERCENT the result is desiredWidth / scaler, truncated, so 1080 / 4.0 gives 270. In
	 * MODE_FIXED it divides by offset instead. Any other mode leaves the menu unchanged.
	 */
	public static void applyBehindOffset(SlidingMenu slidingMenu, Double scaler, Double offset, int desiredWidth, int mode) {

		if(mode==MODE_PERCENT) {
			slidingMenu.setBehindOffset((int)((double)desiredWidth/scaler));
		} else if(mode==MODE_FIXED) {
			slidingMenu.setBehindOffset((int)((double)desiredWidth/offset));
		}
	}
}
