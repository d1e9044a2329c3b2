/*
 * Shows one clip's details page along with its play, download and delete menu. onAttach takes the
 * Host from the activity or the parent fragment. onCreate reads the index, id and title arguments
 * and asks the host for the clip, which stays null until the host's items load; the host's
 * loadItems then sets video and calls populateDetails. onCreateView inflates and stores the views,
 * and populateDetails fills them once the clip is known. Play choices resolve to a Quality and go
 * through playWithQuality, which casts through the host or launches the local player. Download
 * progress arrives on the app event bus only while the fragment is resumed, and it is shown in the
 * title view.
 */
package com.garsavia.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.ui.FullScreenImageActivity;
import com.garsavia.mediadownloader.DownloadHelper;
import com.garsavia.mediadownloader.DownloadProgress;
import com.squareup.otto.Subscribe;

import app.browse.RefreshTask;
import app.browse.dialog.BaseFragment;
import app.browse.dialog.Dialogs;
import app.content.Clip;
import app.content.ContentUrl;
import app.content.Media;
import app.content.Quality;
import app.util.Texts;
import app.util3.AppUtils;
import app.video.VideoLauncher;
import metadata.ExtraInfo;

import java.io.File;

public class VideoDetailsFragment extends BaseFragment {

    /**
     * Expected clip id passed to host.getVideo, so a clip with another id at the same index is
     * rejected.
     */
    public String videoId;
    public int index;
    /**
     * When it is 3, the title comes from the clip, the air-date row is hidden, and neither the
     * metadata refresh nor the update menu item is used.
     */
    public int viewType = 3;

    /**
     * Set in onAttach and cleared in onDetach.
     */
    public VideoDetailsFragment.Host host;
    public String title;
    public boolean isLandscape = false;
    public Clip video;
    public TextView descriptionView;
    public TextView genreView;
    public TextView titleView;
    public View subtitlesLayout;
    public ImageView backgroundView;
    public TextView resolutionView;
    public ImageView fullSizeView;
    /**
     * Set by onCreateOptionsMenu when the app's default quality has a matching source; playVideo
     * then skips the quality dialog.
     */
    public Quality preferredQuality = null;
    public ImageView thumbnailView;
    /**
     * Otto subscriber, registered in onResume and unregistered in onPause.
     */
    public Object downloadListener;

    /**
     * Assumes video is loaded and has an original-quality source. The cache path comes from the
     * content type, title and source, the same inputs getVideoFile uses, so the delete item finds
     * what this writes.
     */
    public void downloadVideo() {
        FragmentActivity activity = getActivity();
        ContentUrl contentUrl = video.findSource(Quality.ORIGINAL, true);
        String videoFile = DownloadHelper.getVideoCacheFile(video.contentType, title,
                contentUrl);

        DownloadHelper.startDownload(activity,
                videoFile,
                contentUrl,
                title,
                AppUtils.formatFileSize(contentUrl.fileSize));
    }

    /**
     * Rebuilds the download path so the delete menu item can find the file.
     */
    public File getVideoFile() {
        return new File(DownloadHelper.getVideoCacheFile(video.contentType, title,
                video.findSource(Quality.ORIGINAL, true)));
    }

    /**
     * Landscape stretches the background to fill the view, while portrait aligns it to the end.
     * The title from the arguments is shown before the clip loads.
     */
    public final View inflateViews(LayoutInflater inflater,
                                   ViewGroup container,
                                   int layoutId) {
        View view = inflater.inflate(layoutId, container, false);

        int orientation =
                getResources().getConfiguration().orientation;
        isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        backgroundView = (ImageView) view.findViewById(R.id.imageViewBackground);
        backgroundView.setScaleType(isLandscape ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_END);
        // ImageView.setAlpha(int) takes 0 to 255, so 154 makes the background about 60% opaque.
        backgroundView.setAlpha(154);

        titleView = (TextView) view.findViewById(R.id.textViewTitle);
        fullSizeView = (ImageView) view.findViewById(R.id.imageViewFullSize);
        thumbnailView = (ImageView) view.findViewById(R.id.imageViewThumbnail);
        resolutionView = (TextView) view.findViewById(R.id.textViewResolution);
        genreView = (TextView) view.findViewById(R.id.textViewGenre);
        descriptionView = (TextView) view.findViewById(R.id.textViewDescription);
        subtitlesLayout = view.findViewById(R.id.layoutSubtitles);

        titleView.setText(title);
        return view;
    }

    /**
     * Lets a tap on the loaded full-size image show it in FullScreenImageActivity.
     */
    public final void openFullScreenOnClick(final String url) {
        fullSizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), FullScreenImageActivity.class).putExtra("url", url));
            }
        });
    }

    /**
     * The order of choice is: a single source plays ORIGINAL, then the stored preferredQuality,
     * and otherwise the user picks in the quality dialog.
     */
    public final void playVideo() {
        // for single quality videos play immediately
        if (video.sources != null && video.sources.size() == 1) {
            playWithQuality(Quality.ORIGINAL);
        } else if (preferredQuality != null) {
            playWithQuality(preferredQuality);
        } else {
            Dialogs.createQualityDialog(getActivity(), video, title).show();
        }
    }

    /**
     * Does nothing when the activity is gone or finishing.
     */
    public final void playWithQuality(Quality quality) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (host.isCastAvailable()) {
                host.castVideo(video, quality);
            } else {
                VideoLauncher.playVideo(activity, video, quality, title);
            }
        }
    }

    /**
     * Callbacks the containing activity or parent fragment provides, such as VideoDetailsActivity.
     */
    public interface Host {
        Clip getVideo(int index, String expectedId);

        boolean isCastAvailable();

        void castVideo(Clip video, Quality quality);
    }

    /**
     * If neither the activity nor the parent fragment is a Host, the cast throws
     * ClassCastException.
     */
    @Override
    public final void onAttach(Activity activity) {
        if (activity instanceof Host) {
            host = (Host) activity;
        } else {
            host = (Host) getParentFragment();
        }

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The arguments must be present and carry "index", "id" and "title".
        index = getArguments().getInt("index");
        videoId = getArguments().getString("id");
        title = getArguments().getString("title");
        // May be null here, in which case details are filled in later through the host.
        video = isActivityAlive() ? host.getVideo(index, videoId) : null;

        // Events are matched to this clip by title. A progress of -1 or 100 restores the title and
        // rebuilds the menu; any other value shows a percentage, so 42 gives "Downloaded 42%".
        downloadListener = new Object() {
            @Subscribe
            public void onDownloadEvent(DownloadProgress event) {
                if (event.request.title.equals(title)) {
                    if (titleView != null) {
                        if (event.progress == -1 || event.progress == 100) {
                            getActivity().supportInvalidateOptionsMenu();
                            titleView.setText(title);
                        } else {
                            titleView.setText(Texts.newBuilderWith("Downloaded ").append(event.progress).append("%").toString());
                        }
                    }
                }
            }
        };
    }

    public ExtraInfo getExtraInfo() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflateViews(inflater, container, R.layout.details_video);
    }

    /**
     * Play entries use ids 100, 101 and 102 for LOW, MEDIUM and ORIGINAL, as handled in
     * onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!isActivityGone()) {
            if (video != null) {
                video.findSource(Quality.ORIGINAL, true);
                if (video.sources.size() == 1) {
                    MenuItem item = menu.add(Menu.NONE, 102, Menu.NONE, R.string.play).setIcon(R.drawable.ic_action_play);
                    androidx.core.view.MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS |
                            MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
                } else {
                    // If the default quality is NONE or has no source, a play submenu lists each
                    // quality that exists. Otherwise one play item carries that quality's id; for
                    // example, MEDIUM with a medium source gives id 101.
                    Quality preferredQuality = App.instance.defaultQuality;
                    ContentUrl preferredSource = video.findSource(preferredQuality, false);
                    if (preferredQuality == Quality.NONE || preferredSource == null) {
                        SubMenu playMenu = menu.addSubMenu(R.string.play);
                        androidx.core.view.MenuItemCompat.setShowAsAction(playMenu.getItem(), MenuItemCompat.SHOW_AS_ACTION_ALWAYS |
                                MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
                        playMenu.getItem().setIcon(R.drawable.ic_action_play);

                        ContentUrl low = video.findSource(Quality.LOW, false);
                        ContentUrl med = video.findSource(Quality.MEDIUM, false);
                        ContentUrl hi = video.findSource(Quality.ORIGINAL, false);

                        if (hi != null) {
                            // Ids 102, 101 and 100 map to ORIGINAL, MEDIUM and LOW in
                            // onOptionsItemSelected. Each label shows the source's resolution.
                            playMenu.add(Menu.NONE, 102, Menu.NONE, new StringBuilder().append(getString(R.string.original)).append(" (").append(hi.resolution).append(")").toString());
                        }

                        if (med != null) {
                            playMenu.add(Menu.NONE, 101, Menu.NONE, new StringBuilder().append(getString(R.string.medium)).append(" (").append(med.resolution).append(")").toString());
                        }

                        if (low != null) {
                            playMenu.add(Menu.NONE, 100, Menu.NONE, new StringBuilder().append(getString(R.string.low)).append(" (").append(low.resolution).append(")").toString());
                        }
                    } else {
                        int itemId = 102;
                        if (preferredQuality == Quality.MEDIUM) {
                            itemId = 101;
                        } else if (preferredQuality == Quality.LOW) {
                            itemId = 100;
                        }
                        this.preferredQuality = preferredQuality;
                        MenuItem item = menu.add(Menu.NONE, itemId, Menu.NONE, R.string.play).setIcon(R.drawable.ic_action_play);
                        androidx.core.view.MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS |
                                MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
                    }
                }

                // Item 500, at order 1000, lets the user refresh the online metadata.
                if (viewType != 3) {
                    menu.add(Menu.NONE, 500, 1000, getString(R.string.update_online_metadata));
                }

            }
            // Download and delete are added even when the clip is not loaded yet.
            menu.add(Menu.NONE, 150, Menu.NONE, R.string.video_download).setIcon(R.drawable.ic_action_download).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(Menu.NONE, 160, Menu.NONE, R.string.video_delete);
        }
    }

    @Override
    public final void onDetach() {
        host = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Once the activity is gone, every item counts as handled and nothing runs.
        if (isActivityGone()) {
            return true;
        }
        int itemId = item.getItemId();
        if (itemId == 100) {
            playWithQuality(Quality.LOW);
        } else if (itemId == 101) {
            playWithQuality(Quality.MEDIUM);
        } else if (itemId == 102) {
            playWithQuality(Quality.ORIGINAL);
        } else if (itemId == 105) {
            playVideo();
        } else if (itemId == 500) {
            if (viewType != 3) {
                // Passes true, where the automatic load in populateDetails passes false.
                new Thread(new RefreshTask(this, true)).start();
            }
        } else if (itemId == 150) {
            downloadVideo();
        } else if (itemId == 160) {
            // Deletes the file at path P and its sidecar at P + ".dat", skipping whichever is
            // absent, then rebuilds the menu.
            File f = getVideoFile();
            File info = new File(f + ".dat");
            if (info.exists()) {
                info.delete();
            }
            if (f.exists()) {
                f.delete();
            }
            getActivity().supportInvalidateOptionsMenu();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        App.instance.eventBus.unregister(downloadListener);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registering only while resumed pairs with the unregister in onPause.
        App.instance.eventBus.register(downloadListener);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no clip yet, the host's loadItems calls populateDetails later.
        if (video != null) {
            populateDetails(view);
        }
    }

    /**
     * Returns early when the view is not created yet, and otherwise assumes video is non-null.
     */
    public void populateDetails(View view) {

        if (getView() == null) {
            return;
        }

        if (video.thumbnailUrl != null) {
            // Live thumbnails load straight from their URL, scaled to fit inside the view; other
            // clips go through loadThumbnail.
            if (video.live) {
                App.instance.imageLoader.loadUrl(video.thumbnailUrl)
                        .fit()
                        .centerInside()
                        .into(thumbnailView);
            } else {
                App.instance.imageLoader.loadThumbnail(video)
                        .into(thumbnailView);
            }
        } else {
            // With no thumbnail, the theme's blankThumbnailVideo drawable is shown, and the
            // TypedArray is recycled after use.
            TypedArray a = thumbnailView.getContext()
                    .obtainStyledAttributes(new int[]{R.attr.blankThumbnailVideo});
            thumbnailView.setImageDrawable(a.getDrawable(0));
            a.recycle();
        }

        String genre = Media.joinNames(video.genres);
        // A joined genre of "Unknown" hides the whole genre row.
        if (!genre.equals("Unknown")) {
            genreView.setText(genre);
        } else {
            view.findViewById(R.id.layoutGenre).setVisibility(View.GONE);
        }

        if (video.description != null) {
            descriptionView.setText(Html.fromHtml(video.description));
        }

        // resolutionLabel is made once from the original source's resolution and kept on the clip.
        // High-res sources get " (HD)" appended and hd set. An empty string marks "no source", so
        // later calls skip this step and show the unknown text.
        if (video.resolutionLabel == null) {
            ContentUrl url = video.findSource(Quality.ORIGINAL, true);
            if (url != null) {
                if (Clip.isHighRes(url.resolution)) {
                    video.resolutionLabel = new StringBuilder().append(url.resolution).append(" (HD)").toString();
                    video.hd = Boolean.valueOf(true);
                } else {
                    video.resolutionLabel = url.resolution;
                    video.hd = Boolean.valueOf(false);
                }
            } else {
                video.resolutionLabel = "";
            }
        }

        String resolution = video.resolutionLabel;
        if (!resolution.equals("")) {
            resolutionView.setText(resolution);
        } else {
            resolutionView.setText(R.string.unknown);
        }

        // The subtitles row is hidden when the clip has no subtitles URL.
        if (video.subtitlesUrl == null) {
            subtitlesLayout.setVisibility(View.GONE);
        }

        if (viewType == 3) {
            LinearLayout layoutAirDate = (LinearLayout) view.findViewById(R.id.layoutAirDate);
            // The title field is replaced too, so download events, which match on title, use the
            // clip's own title.
            this.title = video.title;
            titleView.setText(video.title);
            layoutAirDate.setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.textViewDate)).setText(video.releaseDate);
        }


        // When live is false, the live-stream row is hidden and the duration is shown if it
        // formats. Otherwise the duration and date rows are hidden.
        if (!video.live) {
            View layoutLiveStream = view.findViewById(R.id.layoutLiveStream);
            if (layoutLiveStream != null) {
                layoutLiveStream.setVisibility(View.GONE);
            }

            Resources res = getResources();
            String formatted = Media.formatDurationLocalized(video.duration, res);
            if (formatted != null) {
                ((TextView) view.findViewById(R.id.textViewDuration)).setText(formatted);
            } else {
                view.findViewById(R.id.layoutDuration).setVisibility(View.GONE);
            }

        } else {
            view.findViewById(R.id.layoutDuration).setVisibility(View.GONE);
            view.findViewById(R.id.layoutDate).setVisibility(View.GONE);
        }

        // If details are present, onDetailsLoaded runs at once. Otherwise a RefreshTask runs on a
        // new thread, called with false where the menu's update item passes true.
        if (viewType != 3) {
            if (video.extraInfo != null) {
                onDetailsLoaded();
            } else if (viewType != 3) {
                // load details in background
                new Thread(new RefreshTask(this, false)).start();
            }
        }
    }

    /**
     * Does nothing here; populateDetails calls it when the clip already carries extraInfo.
     */
    public void onDetailsLoaded() {
    }
}
