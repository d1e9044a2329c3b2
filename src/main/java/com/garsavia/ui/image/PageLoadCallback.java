/*
 * Handles the end of a full-size image load for one page of ImageViewerActivity's pager, hiding
 * that page's preview and marking it loaded.
 */
package com.garsavia.ui.image;

import android.view.View;

import com.squareup.picasso.Callback;

import uk.co.senab.photoview.PhotoViewAttacher;

public final class PageLoadCallback implements Callback {
	public final int position;
	public final ImageViewerActivity.ImagePagerAdapter adapter;

	public PageLoadCallback(ImageViewerActivity.ImagePagerAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onError() {
	}

	@Override
	public void onSuccess() {
		PhotoViewAttacher attacher = adapter.attachers[position];
		attacher.update();
		adapter.titleViews[position].setVisibility(View.GONE);
		adapter.thumbnailViews[position].setVisibility(View.GONE);
		
		adapter.loadedFlags[position] = true;
		
		// trigger intent update
		if (adapter.activity.currentIndex != null && position == adapter.activity.currentIndex) {
			adapter.activity.updateShareIntent(position);
		}
	}
}
