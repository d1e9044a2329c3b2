// Stand-in for the show tracker's extension API (com.battlelancer.jaltezo.api): the episode a
// request is about, with its title, show title and season, carried in a Bundle.
package com.battlelancer.jaltezo.api;

import android.os.Bundle;

public class Episode {
	private static final String KEY_TITLE = "title";
	private static final String KEY_SHOW_TITLE = "showTitle";
	private static final String KEY_SEASON = "season";

	private String title;
	private String showTitle;
	private Integer season;

	private Episode() {
	}

	public String getTitle() {
		return title;
	}

	public String getShowTitle() {
		return showTitle;
	}

	public Integer getSeason() {
		return season;
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(KEY_TITLE, title);
		bundle.putString(KEY_SHOW_TITLE, showTitle);
		if (season != null) {
			bundle.putInt(KEY_SEASON, season);
		}
		return bundle;
	}

	public static Episode fromBundle(Bundle bundle) {
		Builder builder = new Builder().title(bundle.getString(KEY_TITLE)).showTitle(bundle.getString(KEY_SHOW_TITLE));
		if (bundle.containsKey(KEY_SEASON)) {
			builder.season(bundle.getInt(KEY_SEASON));
		}
		return builder.build();
	}

	public static class Builder {
		private final Episode episode = new Episode();

		public Builder title(String title) {
			episode.title = title;
			return this;
		}

		public Builder showTitle(String showTitle) {
			episode.showTitle = showTitle;
			return this;
		}

		public Builder season(Integer season) {
			episode.season = season;
			return this;
		}

		public Episode build() {
			return episode;
		}
	}
}
