// Stand-in for the Google Analytics tracker (com.google.android.apps.analytics.GoogleAnalyticsTracker),
// which would send to Google's servers: here it sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	/**
	 * Unlike the real tracker, records nothing.
	 */
	public void trackPageView(String page) {
	}
}
