// Stand-in for Google Analytics v4 of Play services (com.google.android.gms.analytics.GoogleAnalytics):
// play-services-analytics-impl, which holds it, is not served. Trackers hand their hits here, and they
// are dispatched to the device log (tag GAv4) at the logger's level; activity starts and stops are logged too.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private int logLevel = Logger.LogLevel.WARNING;
	private final Logger logger = new Logger() {
		@Override
		public void setLogLevel(int level) {
			logLevel = level;
		}

		@Override
		public int getLogLevel() {
			return logLevel;
		}
	};

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}

	public void reportActivityStart(Activity activity) {
		log("Activity started: " + activity.getClass().getName());
	}

	public void reportActivityStop(Activity activity) {
		log("Activity stopped: " + activity.getClass().getName());
	}

	void dispatch(Map<String, String> hit) {
		log("Dispatching hit: " + hit);
	}

	private void log(String message) {
		if (logLevel <= Logger.LogLevel.INFO) {
			Log.i("GAv4", message);
		}
	}
}
