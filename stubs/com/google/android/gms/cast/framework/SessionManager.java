// Stand-in for Google Cast's SessionManager (com.google.android.gms:play-services-cast-framework):
// no device is connected until a test calls startSession with a stand-in CastDevice; the session
// then stays current until endCurrentSession. Listeners hear both, as with the real framework.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SessionManager {
	private final Map<SessionManagerListener, Class<? extends Session>> listeners = new LinkedHashMap<>();
	private CastSession currentSession;
	private int sessionCount;

	SessionManager() {
	}

	public synchronized CastSession getCurrentCastSession() {
		return currentSession;
	}

	public synchronized <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener,
			Class<T> sessionClass) {
		listeners.put(listener, sessionClass);
	}

	public synchronized <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener,
			Class<T> sessionClass) {
		listeners.remove(listener);
	}

	/** Connects the given device in a new Cast session, ending the current one first. */
	@SuppressWarnings("unchecked")
	public CastSession startSession(CastDevice device) {
		endCurrentSession(true);
		CastSession session;
		synchronized (this) {
			session = new CastSession(device, String.valueOf(++sessionCount));
		}
		for (SessionManagerListener listener : listenersFor(session)) {
			listener.onSessionStarting(session);
		}
		synchronized (this) {
			session.connected = true;
			currentSession = session;
		}
		for (SessionManagerListener listener : listenersFor(session)) {
			listener.onSessionStarted(session, session.getSessionId());
		}
		return session;
	}

	@SuppressWarnings("unchecked")
	public void endCurrentSession(boolean stopCasting) {
		CastSession session = getCurrentCastSession();
		if (session == null) {
			return;
		}
		for (SessionManagerListener listener : listenersFor(session)) {
			listener.onSessionEnding(session);
		}
		synchronized (this) {
			session.connected = false;
			currentSession = null;
		}
		for (SessionManagerListener listener : listenersFor(session)) {
			listener.onSessionEnded(session, 0);
		}
	}

	private synchronized List<SessionManagerListener> listenersFor(Session session) {
		List<SessionManagerListener> result = new ArrayList<>();
		for (Map.Entry<SessionManagerListener, Class<? extends Session>> entry : listeners.entrySet()) {
			if (entry.getValue().isInstance(session)) {
				result.add(entry.getKey());
			}
		}
		return result;
	}
}
