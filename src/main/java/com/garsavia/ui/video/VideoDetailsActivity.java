/*
 * Shows a swipeable pager of video clip details and casts a chosen clip to a Cast receiver. The
 * two static factories build the launch intent with index, id and parentId extras, adding series
 * and season when the context is a season. createAdapter wraps the loaded items and the intent
 * extras in VideoPagerAdapter, and each page fragment reaches back through the Host methods for
 * its clip, the cast state and casting. Once the inherited loadItems has run, loadItems fills in
 * fragments that were created before their clip was available. castVideo stops local audio,
 * reloads the clip, builds Cast metadata that depends on its content type, and loads it into the
 * current session's remote media client.
 */
package com.garsavia.ui.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.audioplayer.AudioPlayerService;

import app.audio.cache.StreamTypes;
import app.browse.CastStatusListener;
import app.browse.dialog.PagedDetailActivity;
import app.cache.CdsClient;
import app.cast.CastHelper;
import app.cast.CastMediaFactory;
import app.content.Clip;
import app.content.Container;
import app.content.ContainerPage;
import app.content.ContentUrl;
import app.content.MediaType;
import app.content.Quality;
import app.log.ErrorLogger;
import app.ui.pager.TaggedFragmentStatePagerAdapter;
import app.util3.AppUtils;
import metadata.EpisodeRecord;
import metadata.MovieRecord;

import java.util.List;

public class VideoDetailsActivity extends
        PagedDetailActivity<Clip>
        implements VideoDetailsFragment.Host {

    /**
     * Index extra used by createContainerIntent, so a container opens on its first item.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * Set by createAdapter and null before it runs; onKeyDown uses it to find the fragment on the
     * current page.
     */
    public VideoPagerAdapter pagerAdapter;

    /**
     * Requires itemContainer to be true or throws IllegalArgumentException. Unlike
     * createVideoIntent, no "response" bundle is added, so the items come from the container id
     * alone.
     */
    public static Intent createContainerIntent(Context context, Container container) {
        if (!container.itemContainer) {
            throw new IllegalArgumentException("container must be an itemContainer");
        }

        // id and parentId both hold the container's own id.
        Intent intent = new Intent(context, VideoDetailsActivity.class)
                .putExtra("index", DEFAULT_INDEX)
                .putExtra("id", container.id)
                .putExtra("parentId", container.id);

        // A season's context must hold a slash: the part before it is the series and the part
        // after keeps only its digits. For example, "Show/Season 02" gives series "Show" and
        // season "02". With no slash, seasonParts[1] throws ArrayIndexOutOfBoundsException.
        // An episode in a season (a search result) carries its series and season the same way.
        if (MediaType.VIDEO_SEASON == ErrorLogger.resolveMediaType(container.id, ErrorLogger.parentIdOf(container.id))
                || MediaType.VIDEO_SEASON == ErrorLogger.resolveMediaType(ErrorLogger.parentIdOf(container.id), null)) {
            String[] seasonParts = container.context.split("/");
            intent.putExtra("series", seasonParts[0]);
            intent.putExtra("season", seasonParts[1].replaceAll("[^0-9]", ""));
        }

        return intent;
    }

    /**
     * The page is stored as a bundle under "response". For a season page, the season extra is the
     * digits of the page title, so "Season 3" gives "3". seriesName is passed through as given and
     * may be null.
     */
    public static Intent createVideoIntent(FragmentActivity activity, ContainerPage page,
                                           Clip video, int index, String seriesName) {
        Intent intent = new Intent(activity, VideoDetailsActivity.class);
        intent.putExtra("id", video.id);
        intent.putExtra("index", index);
        intent.putExtra("response", page.toBundle());

        intent.putExtra("parentId", page.id);
        if (page.getMediaType() == MediaType.VIDEO_SEASON) {
            intent.putExtra("series", seriesName);
            intent.putExtra("season", page.title.replaceAll("[^0-9]", ""));
        }
        return intent;
    }

    /**
     * Fragments built before the items arrived have a null video. For each of these, the host is
     * asked again for the clip at its index. Details are filled in only when the id matches, and
     * fragments that already hold a clip are left alone.
     */
    @Override
    public final void loadItems() {
        super.loadItems();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof VideoDetailsFragment) {
                    VideoDetailsFragment videoFragment = (VideoDetailsFragment) fragment;
                    if (videoFragment.video == null) {
                        videoFragment.video = videoFragment.isActivityAlive() ? videoFragment.host.getVideo(videoFragment.index, videoFragment.videoId) : null;
                        if (videoFragment.video != null) {
                            videoFragment.populateDetails(videoFragment.getView());
                        }
                    }
                }
            }
        }

        getWindow().setBackgroundDrawable(null);
    }

    /**
     * Returns the clip at index only when its id equals expectedId. It returns null when items is
     * not loaded yet or the ids differ. An index past the end, such as 5 in a list of 3, finishes
     * the activity and returns null.
     */
    @Override
    public final Clip getVideo(int index, String expectedId) {
        try {
            Clip video = null;
            if (items != null) {
                video = items.get(index);
            }
            // A different clip at the same index yields null, so the fragment stays empty rather
            // than showing the wrong clip.
            return video != null && video.id.equals(expectedId) ? video : null;
        } catch (IndexOutOfBoundsException ioobe) {
            finish();
            return null;
        }
    }

    @Override
    public final void castVideo(final Clip video, final Quality quality) {
        // Local audio playback is stopped first, but only when the service and its player both
        // exist.
        final AudioPlayerService audioPlayerService = AudioPlayerService.instance;
        if (audioPlayerService != null && audioPlayerService.player != null) {
            audioPlayerService.stopPlayback();
        }

        final CdsClient cdsClient = App.instance.cdsClient;
        // The clip is reloaded through the data cache with the same argument 4 used for
        // getObjectByType below. The run step expects that page to hold the clip as its first
        // child.
        loadDataAndRun(new Container(video), 4, new Runnable() {
            @Override
            public void run() {
                ContainerPage response = (ContainerPage) dataCache.getObjectByType(video.id, 4);
                Clip clip = (Clip) response.children.get(0);
                // The details record of the shown clip is copied onto the reloaded one. It is later
                // cast to MovieRecord or EpisodeRecord depending on the content type.
                clip.extraInfo = video.extraInfo;
                ContentUrl source = clip.findSource(quality, true);
                // Default thumbnail, taken from the CDS. The branches below may replace it with
                // the record's cover or clear it.
                String thumbUrl = cdsClient.buildUrl(clip.thumbnailUrl);
                String bgUrl = null;
                MediaMetadata metadata = null;
                WebImage thumb = new WebImage(Uri.parse(thumbUrl));

                // The ordinal picks the metadata kind: 0 is a movie, 1 a TV episode and 2 generic.
                int ordinal = StreamTypes.toOrdinal(clip.contentType);
                if (ordinal == 0) {
                    metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                    metadata.putString(MediaMetadata.KEY_TITLE, clip.title);
                    metadata.putString(MediaMetadata.KEY_SUBTITLE, clip.description);

                    // For a movie, a non-null cover replaces both the image and thumbUrl, and the
                    // backdrop becomes bgUrl.
                    MovieRecord rec = (MovieRecord) clip.extraInfo;
                    if (rec != null) {
                        if (rec.coverUrl != null) {
                            thumb = new WebImage(Uri.parse(rec.coverUrl));
                            thumbUrl = rec.coverUrl;
                        }
                        bgUrl = rec.backdropUrl;
                    }

                } else if (ordinal == 1) {
                    metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW);
                    // Each read of episodeTitle or seriesTitle is preceded by a parseTitle call
                    // guarded by the parsed flag.
                    if (!clip.parsed) {
                        clip.parseTitle();
                    }
                    metadata.putString(MediaMetadata.KEY_TITLE, clip.episodeTitle);

                    if (!clip.parsed) {
                        clip.parseTitle();
                    }
                    if (clip.seriesTitle != null) {
                        if (!clip.parsed) {
                            clip.parseTitle();
                        }
                        metadata.putString(MediaMetadata.KEY_SUBTITLE, clip.seriesTitle);
                    }

                    // For an episode, the image changes only when the cover is non-null, but
                    // thumbUrl always takes coverUrl, null or not. With no record, thumbUrl is
                    // cleared.
                    EpisodeRecord rec = (EpisodeRecord) clip.extraInfo;
                    if (rec != null) {
                        if (rec.coverUrl != null) {
                            thumb = new WebImage(Uri.parse(rec.coverUrl));
                        }
                        thumbUrl = rec.coverUrl;
                        bgUrl = rec.backdropUrl;
                    } else {
                        thumbUrl = null;
                    }

                } else if (ordinal == 2) {
                    // Generic clips get only a title, keep the CDS thumbnail image and send no
                    // thumbUrl in the custom data.
                    metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
                    metadata.putString(MediaMetadata.KEY_TITLE, clip.title);
                    thumbUrl = null;
                }

                metadata.addImage(thumb);
                metadata.addImage(thumb);
                // thumbUrl and bgUrl reach the receiver only through the custom data.
                MediaInfo mediaInfo = CastMediaFactory.createMediaInfo(cdsClient, clip, source, metadata, CastMediaFactory.buildCustomData(cdsClient, clip, source, thumbUrl, bgUrl));

                CastSession session = null;
                // Any RuntimeException while getting the shared Cast context is logged and leaves
                // session null, so nothing is loaded.
                try {
                    session = CastContext.getSharedInstance(App.instance).getSessionManager().getCurrentCastSession();
                } catch (RuntimeException e) {
                    ErrorLogger.logException(e);
                }
                if (session != null) {
                    RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
                    if (remoteMediaClient != null) {
                        // The listener is attached before load so it sees this load's status. load
                        // starts playback at once from position 0.
                        remoteMediaClient.addListener(new CastStatusListener(VideoDetailsActivity.this, remoteMediaClient));
                        remoteMediaClient.load(mediaInfo, true, 0L);
                    }
                }
            }
        });
    }

    /**
     * The donate item is hidden unless App.appFlag is set. While items is still null, an empty
     * item with no icon is added and always shown.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video_details, menu);
        if (!App.appFlag) {
            MenuItem item = menu.findItem(R.id.menu_item_donate);
            item.setVisible(false);
        }
        if (items == null) {
            MenuItem menuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "").setIcon(null);
            androidx.core.view.MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The media play key plays the current page. instantiateItem returns that page's fragment.
        // A NullPointerException (adapter, pager or clip not ready) or an
        // IndexOutOfBoundsException is swallowed, and the key counts as handled either way.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            try {
                VideoDetailsFragment fragment = (VideoDetailsFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                fragment.playVideo();
            } catch (NullPointerException npe) {
                // no current page to play
            } catch (IndexOutOfBoundsException ioobe) {
                // no current page to play
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up goes to the browse screen and closes this activity.
        if (itemId == android.R.id.home) {
            AppUtils.openBrowseAndFinish(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final boolean isCastAvailable() {
        // Fragments use this to choose between casting and local playback.
        return CastHelper.isConnected();
    }

    @Override
    public final PagerAdapter createAdapter() {
        // The adapter keeps the current items list and the launch extras.
        pagerAdapter = new VideoPagerAdapter(
                getSupportFragmentManager(), items, getIntent().getExtras());
        return pagerAdapter;
    }

    /**
     * The page count is the size of videos, and extras stays available to the pages.
     */
    public static final class VideoPagerAdapter
            extends TaggedFragmentStatePagerAdapter {

        public Bundle extras;
        public List<Clip> videos;

        public VideoPagerAdapter(final FragmentManager fragmentManager,
                                 final List<Clip> videos,
                                 final Bundle extras) {
            super(fragmentManager);
            this.videos = videos;
            this.extras = extras;
        }

        @Override
        public final int getCount() {
            return videos.size();
        }
    }

}
