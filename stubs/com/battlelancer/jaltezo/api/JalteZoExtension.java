// Stand-in for the show tracker's extension API (com.battlelancer.jaltezo.api): the service the
// tracker asks for an action on an episode (ACTION_UPDATE with the episode's id and Bundle). The
// action the extension publishes is kept for a test to read, since there is no tracker to send
// it to.
package com.battlelancer.jaltezo.api;

import android.app.IntentService;
import android.content.Intent;

public abstract class JalteZoExtension extends IntentService {
	public static final String ACTION_UPDATE = "com.battlelancer.jaltezo.api.action.UPDATE";
	public static final String EXTRA_ENTITY_IDENTIFIER = "entityIdentifier";
	public static final String EXTRA_EPISODE = "episode";

	private Action publishedAction;

	public JalteZoExtension(String name) {
		super(name);
	}

	protected abstract void onRequest(int episodeIdentifier, Episode episode);

	protected final void publishAction(Action action) {
		publishedAction = action;
	}

	/** The action last published, or null. */
	public final Action getPublishedAction() {
		return publishedAction;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && ACTION_UPDATE.equals(intent.getAction()) && intent.hasExtra(EXTRA_EPISODE)) {
			onRequest(intent.getIntExtra(EXTRA_ENTITY_IDENTIFIER, 0),
					Episode.fromBundle(intent.getBundleExtra(EXTRA_EPISODE)));
		}
	}
}
