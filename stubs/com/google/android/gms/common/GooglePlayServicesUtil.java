// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms:play-services-base):
// the stand-in services are always there, so the check answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
