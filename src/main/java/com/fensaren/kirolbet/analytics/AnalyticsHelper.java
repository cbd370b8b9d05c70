/*
 * Static helpers over the Google Analytics instance obtained from the given Activity. trackScreen
 * sends one screen-view hit, and onActivityStart and onActivityStop forward activity start and
 * stop to the same library, so these two belong in the Activity's matching lifecycle callbacks.
 */
package com.fensaren.kirolbet.analytics;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.fensaren.av.main.R;

public class AnalyticsHelper {

    /**
     * Records nameScreen on the tracker taken from the analyticsTracker string resource. The log
     * level is set to VERBOSE first on every call.
     */
    public static void trackScreen(Activity activity, String nameScreen){
        GoogleAnalytics.getInstance(activity).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

        // A new Tracker is built from the resource on every call instead of being kept in a field,
        // and the screen name must be set on it before send so the hit carries that name.
        Tracker tracker = GoogleAnalytics.getInstance(activity)
                    .newTracker(activity.getString(R.string.analyticsTracker));

        tracker.setScreenName(nameScreen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    public static void onActivityStart(Activity activity) {
        // Each call forwards this Activity to the library; the stop report below is its
        // counterpart for the same Activity.
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }
    public static void onActivityStop(Activity activity){
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }
}
