// Stand-in for Google Cast's CastSession (com.google.android.gms:play-services-cast-framework): a
// session with a stand-in device. The messages the app sends on each namespace are kept for a test
// to read.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CastSession extends Session {
	/** Status code of a message that could not be sent because the session is not connected. */
	private static final int NOT_CONNECTED = 2000;

	private final RemoteMediaClient remoteMediaClient;
	private final Map<String, List<String>> sentMessages = new HashMap<>();

	CastSession(CastDevice castDevice, String sessionId) {
		super(sessionId);
		remoteMediaClient = new RemoteMediaClient(this);
	}

	public RemoteMediaClient getRemoteMediaClient() {
		return remoteMediaClient;
	}

	public synchronized void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback)
			throws IOException {
		if (!isConnected()) {
			throw new IOException("Not connected to a device");
		}
	}

	public synchronized PendingResult<Status> sendMessage(String namespace, String message) {
		if (!isConnected()) {
			return new PendingResult<>(new Status(NOT_CONNECTED));
		}
		List<String> messages = sentMessages.get(namespace);
		if (messages == null) {
			messages = new ArrayList<>();
			sentMessages.put(namespace, messages);
		}
		messages.add(message);
		return new PendingResult<>(new Status(0));
	}

	/** The messages sent on the namespace, oldest first. */
	public synchronized List<String> getSentMessages(String namespace) {
		List<String> messages = sentMessages.get(namespace);
		return messages == null ? new ArrayList<String>() : new ArrayList<>(messages);
	}
}
