/*
 * Supplies an episode action to a host extension API: for each requested episode it builds an
 * intent that opens the app's search screen pre-filled with the episode's title, show, season and
 * data. It wraps that intent in an action labelled with the app name and keyed to the episode id,
 * then publishes it.
 */
package com.garsavia.jaltezo;

import android.content.Intent;

import com.battlelancer.jaltezo.api.Action;
import com.battlelancer.jaltezo.api.Episode;
import com.battlelancer.jaltezo.api.JalteZoExtension;
import com.garsavia.R;
import com.garsavia.ui.search.SearchCDSActivity;

public class GarsaViaExtension extends JalteZoExtension {
  public GarsaViaExtension() {
    super("GarsaViaExtension");
  }

  @Override public final void onRequest(final int episodeTvdbId, final Episode episode) {
    Intent intent = new Intent(this, SearchCDSActivity.class);
    intent.setAction("com.garsavia.ui.search.SearchCDSActivity.ACTIONS_SERIES_GUIDE_EPISODE_SEARCH");
    intent.putExtra("containerId", "V");
    // Drops the first ' (Part I)' to ' (Part V)' suffix so that multi-part episodes are searched
    // by their base title, e.g. 'Finale (Part II)' becomes 'Finale'.
    intent.putExtra("query", episode.getTitle().replaceFirst("\\ \\(Part (I|II|III|IV|V)\\)", ""));
    intent.putExtra("series", episode.getShowTitle());
    intent.putExtra("seasonNumber", episode.getSeason());
    intent.putExtra("episode", episode.toBundle());
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);

    Action action =
        new Action.Builder(getString(R.string.app_name), episodeTvdbId).viewIntent(intent).build();

    publishAction(action);
  }
}
