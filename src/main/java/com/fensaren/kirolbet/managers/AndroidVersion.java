package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Android SDK level of the device and version name of the installed app.
 */
public class AndroidVersion {

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns the versionName of the installed package, or "" if it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
