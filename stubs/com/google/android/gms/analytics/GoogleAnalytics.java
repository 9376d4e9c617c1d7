/*
 * Stand-in for Google Analytics v4 (com.google.android.gms.analytics), which no registry serves.
 * Analytics is not rebuilt: trackers send nothing over the network, they log their hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * Makes the {@link Tracker}s of the app.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics(context.getApplicationContext());
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/**
	 * A tracker set up from an XML tracker config; its id is the config's "ga_trackingId" string.
	 */
	public Tracker newTracker(int configResId) {
		String trackingId = null;
		XmlResourceParser parser = context.getResources().getXml(configResId);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
						&& "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
					trackingId = parser.nextText().trim();
					break;
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("bad tracker config " + configResId, e);
		} finally {
			parser.close();
		}
		return new Tracker(trackingId);
	}
}
