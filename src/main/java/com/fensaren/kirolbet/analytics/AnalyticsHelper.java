package com.fensaren.kirolbet.analytics;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fensaren.av.main.R;

import java.util.HashMap;

public class AnalyticsHelper {

    /**
     * Records nameScreen on the tracker taken from the analyticsTracker string resource. The log
     * level is set to 0 first on every call.
     */
    public static void trackScreen(Activity activity, String nameScreen){
        GoogleAnalytics.getInstance(activity).getLogger().setLogLevel(0);

        Tracker mTracker = GoogleAnalytics.getInstance(activity)
                    .newTracker(activity.getString(R.string.analyticsTracker));

        HashMap<String, String> map = new HashMap<>();

        mTracker.setScreenName(nameScreen);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    public static void onActivityStart(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }
    public static void onActivityStop(Activity activity){
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }
}
