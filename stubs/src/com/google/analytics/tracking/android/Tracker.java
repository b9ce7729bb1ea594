// Stand-in for Google Analytics v2's Tracker: logs the screen view locally, sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendView(String screen) {
		Log.d("Analytics", trackingId + " view " + screen);
	}
}
