// Stand-in for Google Cast's CastDevice (com.google.android.gms:play-services-cast): a receiver
// device known by its name. No real device is found; a test makes one and connects it through
// SessionManager.startSession.
package com.google.android.gms.cast;

public class CastDevice {
	public CastDevice(String friendlyName) {
	}
}
