// Stand-in for the show tracker's extension API (com.battlelancer.jaltezo.api): what an extension
// offers for an item: a title and the intent the tracker starts when it is chosen.
package com.battlelancer.jaltezo.api;

import android.content.Intent;

public class Action {
	private final String title;
	private Intent viewIntent;

	private Action(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public Intent getViewIntent() {
		return viewIntent;
	}

	public static class Builder {
		private final Action action;

		public Builder(String title, int entityIdentifier) {
			action = new Action(title);
		}

		public Builder viewIntent(Intent intent) {
			action.viewIntent = intent;
			return this;
		}

		public Action build() {
			return action;
		}
	}
}
