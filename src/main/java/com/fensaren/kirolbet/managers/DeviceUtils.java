package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Device form factor.
 */
public class DeviceUtils {

    /**
     * A device counts as a tablet when its screen layout size is large or bigger.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
