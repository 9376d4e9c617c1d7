/*
 * Stand-in for Google Analytics v4 (com.google.android.gms.analytics), which no registry serves.
 * A tracker keeps its parameters (the screen name) and, instead of sending a hit to Google, logs
 * it with tag "GAv4" (readable through Robolectric's ShadowLog).
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends hits for one tracking id. Parameters set on the tracker go with every hit, as in the
 * real library; the screen name is "&cd".
 */
public class Tracker {

	private static final String TAG = "GAv4";

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	Tracker(String trackingId) {
		params.put("&tid", trackingId);
	}

	public synchronized void setScreenName(String screenName) {
		params.put("&cd", screenName);
	}

	/**
	 * Logs the hit merged with the tracker's parameters.
	 */
	public synchronized void send(Map<String, String> hit) {
		Map<String, String> merged = new LinkedHashMap<String, String>(params);
		merged.putAll(hit);
		Log.i(TAG, "Hit: " + merged);
	}
}
