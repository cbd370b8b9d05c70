package com.fensaren.kirolbet.analytics;

import android.app.Activity;

import com.google.android.gms.analytics.b_2;
import com.google.android.gms.analytics.c_2;
import com.google.android.gms.analytics.f;
import com.fensaren.av.main.R;

import java.util.HashMap;

public class AnalyticsHelper {

    /**
     * Records nameScreen on the tracker taken from the analyticsTracker string resource. The log
     * level is set to 0 first on every call.
     */
    public static void trackScreen(Activity activity, String nameScreen){
        b_2.i(activity).j().setLogLevel(0);

        f mTracker = b_2.i(activity)
                    .l(activity.getString(R.string.analyticsTracker));

        HashMap<String, String> map = new HashMap<>();

        mTracker.n(nameScreen);
        mTracker.k(new c_2().a());
    }
    public static void onActivityStart(Activity activity) {
        b_2.i(activity).m(activity);
    }
    public static void onActivityStop(Activity activity){
        b_2.i(activity).m(activity);
    }
}
