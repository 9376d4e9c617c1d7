/*
 * Stand-in for Google Analytics v4 (com.google.android.gms.analytics), which no registry serves.
 * Here it builds the parameter map of a screen view hit.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of hit parameter maps.
 */
public class HitBuilders {

	/**
	 * A screen view hit ("&t" = "screenview"); the screen name comes from the tracker.
	 */
	public static class AppViewBuilder {

		private final Map<String, String> params = new HashMap<String, String>();

		public AppViewBuilder() {
			params.put("&t", "screenview");
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}
}
