// Stand-in for Google Analytics v4's Logger (com.google.android.gms.analytics.Logger): the level below
// which GoogleAnalytics keeps quiet.
package com.google.android.gms.analytics;

public interface Logger {

	void setLogLevel(int level);

	int getLogLevel();

	class LogLevel {
		public static final int VERBOSE = 0;
		public static final int INFO = 1;
		public static final int WARNING = 2;
		public static final int ERROR = 3;
	}
}
