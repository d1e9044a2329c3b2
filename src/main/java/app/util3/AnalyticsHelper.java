/*
 * Sends analytics events through one shared tracker and attaches any queued custom dimensions to
 * the next event sent. Both methods lock the same map, so queuing and sending from different
 * threads never interleave.
 */
package app.util3;

import com.garsavia.App;
import com.garsavia.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper to send analytics events. Pending custom dimensions are attached to the
 * next event sent and then cleared.
 */
public final class AnalyticsHelper {
	/**
	 * Built when the class loads, so App.context must already be set before this class is first
	 * used.
	 */
	public static Tracker tracker = GoogleAnalytics.getInstance(App.context).newTracker(App.context.getString(R.string.analytics_tracking_id));
	public static final HashMap<Integer, String> customDimensions = new HashMap<>();

	public static void sendEvent(String category, String action, String label) {
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
				.setCategory(category).setAction(action).setLabel(label);

		synchronized (customDimensions) {
			if (!customDimensions.isEmpty()) {
				for (Map.Entry<Integer, String> entry : customDimensions.entrySet()) {
					builder.setCustomDimension(entry.getKey(), entry.getValue());
				}
				// Clearing inside the lock means each queued dimension goes with one event only.
				customDimensions.clear();
			}
		}

		tracker.send(builder.build());
	}

	public static void setCustomDimension(int index, String value) {
		synchronized (customDimensions) {
			// Queuing the same index twice before a send keeps only the later value.
			customDimensions.put(index, value);
		}
	}
}
