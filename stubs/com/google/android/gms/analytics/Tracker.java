// Stand-in for Google Analytics' Tracker (com.google.android.gms:play-services-analytics): keeps
// every hit it sends in sentHits instead of sending it anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	public final GoogleAnalytics analytics;
	public final String trackingId;
	/** The hits sent, oldest first; each holds the tracker's fields and the hit's own. */
	public final List<Map<String, String>> sentHits = new ArrayList<>();
	/** Fields added to every hit, such as the screen name ("&cd"). */
	public final Map<String, String> fields = new HashMap<>();

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		this.trackingId = trackingId;
		fields.put("&tid", trackingId);
	}

	public void setScreenName(String screenName) {
		if (screenName == null) {
			fields.remove("&cd");
		} else {
			fields.put("&cd", screenName);
		}
	}

	public void send(Map<String, String> params) {
		if (analytics.appOptOut) {
			return;
		}
		Map<String, String> hit = new HashMap<>(fields);
		hit.putAll(params);
		synchronized (sentHits) {
			sentHits.add(hit);
		}
	}
}
