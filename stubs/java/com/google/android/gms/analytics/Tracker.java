/*
 * Stand-in for Google Analytics' Tracker: keeps the screen name and logs each hit's fields with
 * it through android.util.Log instead of sending them anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private String screenName;

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Log.i(GoogleAnalytics.TAG, "screen=" + screenName + " " + params);
	}
}
