/*
 * Shows a full-screen, swipeable pager of images taken from a list of Movie items, with pinch
 * zoom, a thumbnail-and-title preview, sharing, set-as-wallpaper and Cast loading.
 * ImagePagerAdapter builds each page and records its views in arrays indexed by page position.
 * Full images are loaded only for the current page: when that page is instantiated, and again
 * whenever a page is selected. PageLoadCallback then hides the preview, marks the page loaded and
 * refreshes the share intent, which offers only an image file already present in the loader's
 * cache directory. setUiVisible shows or hides the action bar and system bars together; they start
 * hidden and return on a tap, the menu key, or the system bars reappearing.
 */
package com.garsavia.ui.image;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.garsavia.App;
import com.garsavia.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.content.ContainerPage;
import app.content.ContentUrl;
import app.content.Media;
import app.content.Movie;
import app.content.Quality;
import app.content.Request;

import app.browse.dialog.Dialogs;
import app.browse.dialog.PagedDetailActivity;

import app.cast.CastHelper;
import app.cast.CastMediaFactory;

import app.util3.AnalyticsHelper;

import image.ImageLoader;

import app.log.ErrorLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Stack;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewerActivity extends PagedDetailActivity<Movie> {
	/**
	 * Static, so the large-screen change in onCreate, which drops HIDE_NAVIGATION, also applies to
	 * later instances in the same process.
	 */
	public static int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
	public ShareActionProvider shareActionProvider;
	public MenuItem shareMenuItem;
	/**
	 * Callbacks for hideUiRunnable are removed from this handler in onDestroy, so the runnable
	 * cannot run after the activity is destroyed.
	 */
	public Handler handler = new Handler();
	public ImagePagerAdapter pagerAdapter;

	public Runnable hideUiRunnable = new Runnable() {
		@Override
		public void run() {
			setUiVisible(false);
		}
	};

	/**
	 * Kept in a field so a strong reference exists while the load runs, because Picasso holds
	 * targets only weakly. A failed download shows no toast.
	 */
	public Target wallpaperTarget = new Target() {
		@Override
		public void onPrepareLoad(Drawable placeholder) {
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(App.instance);
			int messageId;
			try {
				// Either outcome shows a toast: OK after setBitmap returns, failed if it throws
				// IOException.
				wallpaperManager.setBitmap(bitmap);
				messageId = R.string.set_wallpaper_ok;

			} catch (IOException e) {
				messageId = R.string.set_wallpaper_failed;
			}
			Toast.makeText(ImageViewerActivity.this, messageId, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
		}
	};
	
	/**
	 * Each array is sized to the item count at construction and indexed by page position. A slot
	 * is filled in instantiateItem and cleared in destroyItem. Views of destroyed pages wait on
	 * recycledViews until the next instantiateItem pops one instead of inflating.
	 */
	public static final class ImagePagerAdapter extends PagerAdapter {
		public List<Movie> items;
		public PhotoViewAttacher[] attachers; // maybe null for a recycled slot
		public TextView[] titleViews; // maybe null for a recycled slot
		public ImageView[] thumbnailViews; // maybe null for a recycled slot
		public String[] imageUrls;
		public boolean[] loadedFlags;
		public Stack<View> recycledViews = new Stack<View>();
		public LayoutInflater inflater;
		public ImageViewerActivity activity;
		public ImageLoader imageLoader;
		public Quality quality;
		
		public ImagePagerAdapter(ImageViewerActivity activity, List<Movie> items) {
			this.items = items;
			this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.activity = activity;
			this.imageLoader = activity.imageLoader;
			this.quality = Request.defaultQuality;
			this.attachers = new PhotoViewAttacher[items.size()];
			this.titleViews = new TextView[items.size()];
			this.thumbnailViews = new ImageView[items.size()];
			this.imageUrls = new String[items.size()];
			this.loadedFlags = new boolean[items.size()];
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public synchronized Object instantiateItem(View container, final int position) {
			// Before the activity knows its current index, no page is built and nothing is added
			// to the container.
			if (activity == null || activity.currentIndex == null) {
				return null;
			}
			
			View item;
			if (recycledViews.isEmpty()) {
				item = inflater.inflate(R.layout.pager_image, null, false);
			} else {
				item = recycledViews.pop();
			}
			
			Media media = items.get(position);

			TextView title = (TextView) item.findViewById(R.id.textViewTitle);
			ImageView image = (ImageView) item.findViewById(R.id.imageView);
			ImageView thumbnail = (ImageView) item.findViewById(R.id.imageViewThumbnail);

			title.setText(media.title);
			title.setVisibility(View.VISIBLE);
			titleViews[position] = title;
			
			thumbnail.setVisibility(View.VISIBLE);
			thumbnailViews[position] = thumbnail;
			// When the thumbnail loads, the title is hidden. The callback reads
			// titleViews[position] at that time, not the local view.
			imageLoader.loadUrl(media.thumbnailUrl).into(thumbnail, new Callback() {
				@Override
				public void onError() {
				}
				
				@Override
				public void onSuccess() {
					titleViews[position].setVisibility(View.GONE);
				}
			});
			
			// The source is picked with the adapter's quality, which is Request.defaultQuality as
			// read at construction.
			ContentUrl source = media.findSource(quality, true);

			// A recycled view may still show the previous page's image, so it is cleared. Each
			// page also gets a fresh attacher.
			image.setImageDrawable(null);
			PhotoViewAttacher attacher = new PhotoViewAttacher(image);
			attacher.setMaximumScale(5.0f);
			attacher.setMediumScale(2.0f);
			attachers[position] = attacher;
			imageUrls[position] = source.url;
			// Reset so that loadFullImage will fetch this page even if the slot was loaded before.
			loadedFlags[position] = false;
			
			// start loading
			if (position == activity.currentIndex) {
				// Neighbouring pages keep only their thumbnail; their full image loads when
				// onPageSelected calls loadFullImage.
				loadFullImage(position);
			}
			
			attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					// A tap toggles the UI, using the action bar's visibility as the current
					// state.
					activity.setUiVisible(!activity.getSupportActionBar().isShowing());
				}
			});
			
			((ViewPager) container).addView(item);
			
			return item;
		}

		@Override
		public synchronized void destroyItem(View container, int position, Object object) {
			// Cancels pending loads, frees bitmaps and nulls the slots. The null attacher then
			// makes loadFullImage skip this position, and the view is pushed for reuse.
			PhotoViewAttacher attacher = attachers[position];
			
			ImageView image = attacher.getImageView();
			if (image != null) {
				imageLoader.cancel(image);
				image.setImageDrawable(null);
				attacher.cleanup();
			}
			
			ImageView thumbnail = thumbnailViews[position];
			imageLoader.cancel(thumbnail);
			thumbnail.setImageBitmap(null);
			thumbnailViews[position] = null;
			attachers[position] = null;
			titleViews[position] = null;
			loadedFlags[position] = false;

			((ViewPager) container).removeView((View) object);
			recycledViews.push((View) object);
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is kept, so a recreated pager rebuilds its pages from the items.
			return null;
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
		
		public void loadFullImage(int position) {
			PhotoViewAttacher attacher = attachers[position];
			// Skips pages that are not instantiated or already loaded, which stops repeated
			// selection from reloading. Full images skip the memory cache and are shown without a
			// fade.
			if (attacher != null && !loadedFlags[position]) {
				imageLoader.loadUrl(imageUrls[position]).noFade()
					.skipMemoryCache()
					.into(attacher.getImageView(), new PageLoadCallback(this, position));
			}
		}
	}

	/**
	 * Packs the start index, the page response as a bundle and its id as extras.
	 */
	public static Intent createIntent(FragmentActivity activity, ContainerPage response, int index) {
		return new Intent(activity, ImageViewerActivity.class)
		.putExtra("index", index)
		.putExtra("response", response.toBundle())
		.putExtra("parentId", response.id);
	}

	/**
	 * Does nothing unless Cast is connected. Getting the shared context can throw a
	 * RuntimeException, which is logged; a null session leaves success false and logs a warning.
	 * Otherwise the image is loaded with autoplay on, at position 0.
	 */
	public static void loadToCast(Movie movie) {
		if (CastHelper.isConnected()) {
			MediaInfo mediaInfo = CastMediaFactory.buildMediaInfo(App.instance.cdsClient, movie, Request.defaultQuality);

			boolean success = false;

			App app = App.instance;
			CastSession castSession = null;
			try {
				CastContext castContext = CastContext.getSharedInstance(app);
				castSession = castContext.getSessionManager().getCurrentCastSession();
			} catch (RuntimeException e) {
				ErrorLogger.logException(e);
			}

			if (castSession != null) {
				success = true;
				RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient(); 
				remoteMediaClient.load(mediaInfo, true, 0, null);
			}
			
			if (success == false) {
				Log.w("ImageViewerActivity", "[onPageSelected] Failed to get playback and media information");
			}
		}
	}

	@Override
	@TargetApi(14)
	public void onCreate(Bundle savedInstanceState) {
		themeEnabled = false;
		
		// Passes 0 and false to setupViewPager with this activity's layout; themeEnabled is
		// cleared just before the call.
		setupViewPager(savedInstanceState, R.layout.activity_image_viewer, 0, false);
		
		if (getResources().getBoolean(R.bool.large_screen)) {
			uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().getDecorView().setSystemUiVisibility(uiFlags);
		// A visibility of 0 means no system UI flags are set, so the bars are showing again. The
		// layout flags are reapplied and the action bar is shown to match.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if (visibility == 0) {
					getWindow().getDecorView().setSystemUiVisibility(uiFlags);
					setUiVisible(true);
				}
			}
		});
		
		// The viewer starts with its chrome hidden.
		setUiVisible(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Until the current index is known, only the base menu is built. loadItems invalidates the
		// menu later so that this runs again.
		if (currentIndex == null) {
			super.onCreateOptionsMenu(menu);
			return true;
		}

		inflater.inflate(R.menu.menu_image_slideshow, menu);

		shareMenuItem = menu.findItem(R.id.action_share);
		shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		shareActionProvider.setShareIntent(shareIntent);
		// Sharing stays hidden until updateShareIntent finds the cached file for a page.
		shareMenuItem.setVisible(false);
		
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(hideUiRunnable);
		shareMenuItem = null;

		// Thumbnail loads are cancelled only when the activity is really finishing, not when it is
		// destroyed for a configuration change.
		if (isFinishing() & pagerAdapter != null) {
			for (ImageView imageView : pagerAdapter.thumbnailViews) {
				if (imageView != null) {
					pagerAdapter.imageLoader.cancel(imageView);
				}
			}
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			setUiVisible(true);

		} else if (keyCode == KeyEvent.KEYCODE_BACK &&
				pagerAdapter != null &&
				pagerAdapter.attachers != null &&
				currentIndex != null &&
				currentIndex >= 0 &&
				currentIndex < pagerAdapter.attachers.length &&
				pagerAdapter.attachers[currentIndex] != null &&
				pagerAdapter.attachers[currentIndex].getScale() != 1) {
			pagerAdapter.attachers[currentIndex].setScale(1);
			return true;

		} else if (keyCode == KeyEvent.KEYCODE_INFO) {
			// The info key and the details menu item both show the dialog for the current item.
			Dialogs.createDetailsDialog(this, items.get(currentIndex)).show();

		} else {
			return super.onKeyDown(keyCode, event);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		int id = item.getItemId();
		if (id == R.id.menu_item_view_details) {
			Dialogs.createDetailsDialog(this, items.get(currentIndex)).show();

		} else if (id == R.id.menu_item_set_as_wallpaper) {
			// The wallpaper always uses MEDIUM quality. A null currentIndex or a null result from
			// findSource throws NullPointerException, and a bad index throws
			// IndexOutOfBoundsException; both show the failure toast.
			Quality quality = Quality.MEDIUM;
			AnalyticsHelper.sendEvent("Image", "Set wallpaper", "MEDIUM");
			try {
				ContentUrl source = items.get(currentIndex).findSource(quality, true);
				imageLoader.loadUrl(source.url).into(wallpaperTarget);
				Toast.makeText(this, R.string.downloading_image, Toast.LENGTH_SHORT).show();
			} catch (NullPointerException e) {
				Toast.makeText(this, R.string.set_wallpaper_failed, Toast.LENGTH_SHORT).show();
			} catch (IndexOutOfBoundsException e) {
				Toast.makeText(this, R.string.set_wallpaper_failed, Toast.LENGTH_SHORT).show();
			}

		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public PagerAdapter createAdapter() {
		// Also assigns the field, which the key handling, page listener and onDestroy read.
		return pagerAdapter = new ImagePagerAdapter(this, items);
	}
	
	@Override
	public void loadItems() {
		super.loadItems();

		// Relies on super.loadItems having filled items and currentIndex, since both are read
		// here.
		Movie node = items.get(currentIndex);
		setTitle(node.title);
		ImageViewerActivity.loadToCast(node);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// currentIndex is updated first because loadFullImage and updateShareIntent both
				// use it.
				currentIndex = position;
				Movie node = items.get(currentIndex);

				setTitle(node.title);
				pagerAdapter.loadFullImage(currentIndex);
				updateShareIntent(currentIndex);
				ImageViewerActivity.loadToCast(node);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Rebuilds the menu now that currentIndex is set, so the slideshow items and the share
		// provider are created.
		supportInvalidateOptionsMenu();
	}

	public void setUiVisible(boolean visible) {
		if (visible) {
			getSupportActionBar().show();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		} else {
			getSupportActionBar().hide();
			// Sets HIDE_NAVIGATION only, replacing uiFlags until the visibility listener restores
			// them when the bars come back.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	public void updateShareIntent(int position) {
		if (!isFinishing() && shareMenuItem != null) {
			// The file name is the decimal hashCode of the URL plus ".jpg"; a negative hash keeps
			// its minus sign, as in "-42.jpg". The share item is shown only when that file exists.
			ContentUrl source = items.get(position).findSource(Request.defaultQuality, true);
			// cached images are stored under the hash of their URL
			File file = new File(imageLoader.imageCacheDir, String.valueOf(source.url.hashCode()) + ".jpg");

			if (file.exists()) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				// The authority string must match a FileProvider declared in the manifest, or
				// getUriForFile throws.
				shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.garsavia.provider", file));
				shareIntent.putExtra(Intent.EXTRA_TEXT, items.get(position).title);
				shareActionProvider.setShareIntent(shareIntent);
				shareMenuItem.setVisible(true);

			} else {
				shareMenuItem.setVisible(false);
			}
		}
	}
}
