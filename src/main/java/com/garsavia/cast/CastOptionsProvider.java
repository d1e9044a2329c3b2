/*
 * Supplies the Cast framework configuration: the receiver application id, plus media options that
 * send both the Cast notification and the expanded controller to ExpandedControlsActivity.
 * getAdditionalSessionProviders returns null, so no extra session providers are added.
 */
package com.garsavia.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.garsavia.ui.ExpandedControlsActivity;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

	private final static String RECEIVER_APPLICATION_ID =  "YOUR_CAST_RECEIVER_APP_ID";

	@Override
	public CastOptions getCastOptions(Context context) {
		// Tapping the Cast media notification opens the same activity that serves as the expanded
		// controller below.
		NotificationOptions notificationOptions = new NotificationOptions.Builder()
				.setTargetActivityClassName(ExpandedControlsActivity.class.getName())
				.build();

		CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
				.setNotificationOptions(notificationOptions)
				.setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
				.build();

		return new CastOptions.Builder()
				.setReceiverApplicationId(RECEIVER_APPLICATION_ID)
				.setCastMediaOptions(mediaOptions)
				.build();
	}

	@Override
	public List<SessionProvider> getAdditionalSessionProviders(Context context) {
		return null;
	}
}
