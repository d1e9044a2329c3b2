// Stand-in for Google Cast's Session (com.google.android.gms:play-services-cast-framework): a
// session with a receiver device, connected from its start until it ends.
package com.google.android.gms.cast.framework;

public abstract class Session {
	private final String sessionId;
	boolean connected;

	Session(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public boolean isConnected() {
		return connected;
	}
}
