// Stand-in for the show tracker's extension API (com.battlelancer.jaltezo.api): the intents that
// open a show or an episode in the tracker app, given by their TVDb ids.
package com.battlelancer.jaltezo.api;

import android.content.Intent;

public class Intents {
	public static final String ACTION_VIEW_SHOW = "com.battlelancer.jaltezo.api.action.VIEW_SHOW";
	public static final String ACTION_VIEW_EPISODE = "com.battlelancer.jaltezo.api.action.VIEW_EPISODE";
	public static final String EXTRA_SHOW_TVDBID = "show_tvdbid";
	public static final String EXTRA_EPISODE_TVDBID = "episode_tvdbid";

	public static Intent buildViewShowIntent(int showTvdbId) {
		return new Intent(ACTION_VIEW_SHOW).putExtra(EXTRA_SHOW_TVDBID, showTvdbId);
	}

	public static Intent buildViewEpisodeIntent(int showTvdbId, int episodeTvdbId) {
		return new Intent(ACTION_VIEW_EPISODE).putExtra(EXTRA_SHOW_TVDBID, showTvdbId)
				.putExtra(EXTRA_EPISODE_TVDBID, episodeTvdbId);
	}
}
