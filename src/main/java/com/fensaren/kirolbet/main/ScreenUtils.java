/*
 * Static screen helpers. One returns the default display's width in pixels for an activity, and
 * the other returns the configuration orientation constant for a context.
 */
package com.fensaren.kirolbet.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

import androidx.appcompat.app.AppCompatActivity;

import com.fensaren.kirolbet.managers.AndroidVersion;

public class ScreenUtils {

	@SuppressLint("NewApi")
	public static int getScreenWidth(AppCompatActivity activityGeneric) {
        Display display = activityGeneric.getWindowManager().getDefaultDisplay();

        // Display.getSize exists from API 13 on, which is why the check is "greater than"
        // HONEYCOMB_MR1 (12). Older devices use the deprecated getWidth.
        if (AndroidVersion.getSdkVersion() > Build.VERSION_CODES.HONEYCOMB_MR1) {
            Point size = new Point();
            display.getSize(size);
            return size.x;
        } else {
            //noinspection deprecation
            return display.getWidth();
        }
    }

    /**
     * Returns Configuration.orientation: 1 for portrait, 2 for landscape, 0 if undefined.
     */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
