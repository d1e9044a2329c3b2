// Stand-in for Google Cast's CastButtonFactory (com.google.android.gms:play-services-cast-framework):
// there is no media router here, so setting up the route button only looks the menu item up.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {
	private CastButtonFactory() {
	}

	public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
		MenuItem item = menu.findItem(menuResourceId);
		if (item == null) {
			throw new IllegalArgumentException("menu doesn't contain a menu item whose ID is " + menuResourceId + ".");
		}
		return item;
	}
}
