/*
 * Shows TV episode details on top of the shared video details screen. getExtraInfo builds an
 * EpisodeRecord from the episode's online id and any series artwork already in the metadata store.
 * onDetailsLoaded then loads the thumbnail and backdrop, or, when artwork was never looked up,
 * asks the metadata downloader service for it; MetadataHandler carries the reply back. The series
 * sub-heading opens the series' container through ContainerOpener, and a menu item hands the
 * series and episode ids to JalteZoLauncher.
 */
package app.browse;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;

import app.cache2.MediaIndex;
import app.content.BrowseNode;
import app.content.Clip;
import app.content.Container;
import app.content.ContainerPage;
import app.content.ContentUrl;
import app.content.Quality;
import app.content.Request;
import app.jaltezo.JalteZoLauncher;
import app.util.Texts;
import artwork.ArtworkTransform;
import metadata.EpisodeRecord;
import metadata.ExtraInfo;
import model.BannerInfo;
import tvdb.parser.TvdbClient;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.mediadownloader.DownloadHelper;
import com.garsavia.metadata.MetadataDownloaderService;
import com.garsavia.ui.BaseCdsActivity;
import com.garsavia.ui.video.VideoDetailsFragment;
import com.squareup.picasso.Callback;

import java.io.File;
import java.util.Iterator;

/**
 * Details for a TV episode
 */
public class EpisodeDetailsFragment extends VideoDetailsFragment {
    // Argument keys
    private static final String SERIES = "series";
    private static final String SEASON_NUMBER = "season";

    /**
     * Only the newest handler keeps an owner; an older one is detached by nulling its owner, so
     * its late replies are dropped.
     */
    public MetadataHandler metadataHandler;
    /**
     * Series id of the latest artwork request; MetadataHandler compares each reply's "id" with it
     * and ignores replies for other series.
     */
    public String requestedSeriesId;

    public TextView airDateView;
    public String seriesName;
    public String seasonNumber;

    /**
     * Menu creation and details loading can finish in either order, so both set this item's
     * visibility and whichever runs last decides.
     */
    public MenuItem seriesMenuItem;

    public EpisodeDetailsFragment() {
        viewType = 2;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument leaves the field null; a null series name hides the clickable
        // sub-heading in onCreateView.
        seriesName = getArguments().getString(SERIES);
        seasonNumber= getArguments().getString(SEASON_NUMBER);
    }

    @Override
    public final ExtraInfo getExtraInfo() {

        EpisodeRecord info = null;
        // Without an online id of kind 3 there is no episode id to query, and the method returns
        // null.
        Clip.Subtitle sub = video.findOnlineId(3);
        if(sub!=null) {
            String episodeId = sub.id;

            try {
                BannerInfo bannerInfo = TvdbClient.fetchEpisodeInfo(episodeId);
                info = new EpisodeRecord();
                info.thumbnailUrl = bannerInfo.bannerUrl;
                info.seriesId = bannerInfo.seriesId;
                info.episodeId = episodeId;
            } catch (TvdbClient.TvdbException e) {}
        }
        if(info==null) return null;

        if(info.seriesId!=null) {
            // A non-null result means the series was already looked up, even if it is empty. For
            // an empty array artworkFetched becomes true with no URLs, so onDetailsLoaded does not
            // ask the service again; a non-empty one supplies the backdrop at index 0 and the
            // cover at index 2.
            String[] artwork = App.instance.metadataStore.findSeriesArtwork(info.seriesId);
            if(artwork!=null) {
                info.artworkFetched = true;
                if(artwork.length!=0) {
                    info.backdropUrl = artwork[0];
                    info.coverUrl = artwork[2];
                }
            }
        }
        return info;
    }

    @Override
    public final void onDetailsLoaded() {

        // Expects extraInfo to have been set to the EpisodeRecord that getExtraInfo returned.
        EpisodeRecord info = (EpisodeRecord) video.extraInfo;

        if(info.thumbnailUrl!=null) {
            App.instance.imageLoader.loadRemote(info.thumbnailUrl).noFade().into(fullSizeView, new Callback() {
                @Override
                public void onSuccess() {
                    // The small thumbnail is swapped for the full-size image only after a
                    // successful load; on error the thumbnail stays.
                    thumbnailView.setVisibility(View.GONE);
                    fullSizeView.setVisibility(View.VISIBLE);
                    ((View) fullSizeView.getParent()).setBackgroundDrawable(null);
                    openFullScreenOnClick(info.thumbnailUrl);
                }

                @Override
                public void onError() {
                }
            });
        }

        if(info.backdropUrl!=null) {
            App.instance.imageLoader.loadRemote(info.backdropUrl).centerInside()
                    .fit().transform(new ArtworkTransform()).into(backgroundView);

        } else if(!info.artworkFetched && info.seriesId!=null) {
            Intent i = new Intent(getActivity(), MetadataDownloaderService.class);
            i.putExtra("type", 10);
            i.putExtra("id", info.seriesId);
            requestedSeriesId = info.seriesId;
            // Detaching the old handler before creating a new one stops an earlier request's reply
            // from being applied.
            if(metadataHandler!=null) metadataHandler.owner = null;
            metadataHandler = new MetadataHandler(EpisodeDetailsFragment.this);
            // The Messenger lets the service reply to this handler on the thread that created it.
            i.putExtra("MESSENGER", new Messenger(metadataHandler));
            getActivity().startService(i);
        }

        if(seriesMenuItem!=null && info.seriesId!=null) seriesMenuItem.setVisible(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateViews(inflater, container, R.layout.details_video);

        ((LinearLayout)v.findViewById(R.id.layoutDate)).setVisibility(View.GONE); //hide default date
        final TextView subHeadingView = (TextView) v.findViewById(R.id.textViewSubHeading);
        airDateView = (TextView) v.findViewById(R.id.textViewAirDate);
        if(seriesName!=null) {
            // For series "Show" and season "2" the heading reads "Show - " followed by the
            // season_number string formatted with "2".
            subHeadingView.setText(seriesName+" - "+getString(R.string.season_number, seasonNumber));
            subHeadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String targetName = seriesName;
                    final MediaIndex store = App.instance.mediaIndex;

                    // Reuse the cached TV series container if there is one
                    Container found = null;
                    // Looks through the children of the top "V" listing for the cached "V_S"
                    // container, so its loaded state is reused.
                    Iterator iterator = ((ContainerPage) store.getObject("V")).children.iterator();
                    while (iterator.hasNext()) {
                        BrowseNode node = (BrowseNode) iterator.next();
                        if (node.id.equals("V_S")) {
                            found = (Container) node;
                            break;
                        }
                    }
                    // With no cached node, a fresh "V_S" container with parent "V" is built so the
                    // activity can load it.
                    final Container tvContainer = found == null ? new Container("V_S",null,"V") : found;

                    BaseCdsActivity activity = (BaseCdsActivity) getActivity();
                    final ContainerOpener opener = new ContainerOpener(EpisodeDetailsFragment.this, store, targetName);
                    // The activity loads the container first and then runs the opener, which needs
                    // the loaded children to find the series by title.
                    activity.loadDataAndRun(tvContainer, Request.defaultMode, opener);
                }
            });
        }

        return v;
    }

    @Override
    public final void populateDetails(View v) {
        super.populateDetails(v);
        if(airDateView!=null) airDateView.setText(video.releaseDate);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(isActivityGone()) return;
        if(video==null) return;

        // Item id 400 is the one onOptionsItemSelected checks.
        seriesMenuItem = menu.add(Menu.NONE, 400, Menu.NONE, getString(R.string.jaltezo));
        MenuItemCompat.setShowAsAction(seriesMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        seriesMenuItem.setIcon(R.drawable.ic_action_jaltezo);

        ExtraInfo info = video.extraInfo;
        // The item starts hidden until a series id is known; onDetailsLoaded shows it later.
        if(info==null ||((EpisodeRecord)info).seriesId ==null) seriesMenuItem.setVisible(false);
    }

    @Override
    public final void onDestroy() {
        // Detaching the handler lets replies that arrive after destruction be dropped instead of
        // touching this fragment.
        if(metadataHandler!=null) {
            metadataHandler.owner = null;
            metadataHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 400) {
            EpisodeRecord info = (EpisodeRecord) video.extraInfo;
            JalteZoLauncher.openShowOrEpisode(getActivity(), info.seriesId, info.episodeId);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void downloadVideo() {

        FragmentActivity activity = getActivity();
        Clip clip = video;
        // Removes the " ** " separator, so "Pilot ** HD" becomes "Pilot HD".
        String videoTitle = title.replace(" ** ", " ");

        String subtitle = Texts.concatThree(seriesName, " - ", seasonNumber);

        ContentUrl src = clip.findSource(Quality.ORIGINAL, true); // Downloads will always get original quality
        // The cache path is nested by series and season; getVideoFile builds the same path, so the
        // two must change together.
        String cacheFile = DownloadHelper.getNestedVideoCacheFile(clip.contentType, videoTitle, src, seriesName, seasonNumber);
        DownloadHelper.startDownload(activity, cacheFile, src, videoTitle, subtitle);

    }

    @Override
    public final File getVideoFile() {

        Clip clip = video;
        String videoTitle = title.replace(" ** ", " ");
        ContentUrl src = clip.findSource(Quality.ORIGINAL, true); // Downloads will always get original quality
        // Mirrors downloadVideo's path so the downloaded file can be found again.
        return new File(DownloadHelper.getNestedVideoCacheFile(clip.contentType, videoTitle, src, seriesName, seasonNumber));
    }

    /**
     * Receives series artwork from the metadata downloader service.
     */
    public static final class MetadataHandler extends Handler {
        /**
         * Null means detached; handleMessage then does nothing.
         */
        public EpisodeDetailsFragment owner;

        public MetadataHandler(EpisodeDetailsFragment owner) {
            this.owner = owner;
        }

        @Override
        public final void handleMessage(Message msg) {
            if(owner==null) return;
            Bundle bundle = msg.getData();

            // Replies for a series other than the latest request are ignored.
            if(owner.requestedSeriesId.equals(bundle.getString("id"))) {
                String backdropUrl = bundle.getString("backdropUrl");
                String coverUrl = bundle.getString("posterUrl");
                // Artwork is applied only when a backdrop came back; the poster URL is stored even
                // if it is null.
                if(backdropUrl!=null) {
                    EpisodeRecord info = (EpisodeRecord) owner.video.extraInfo;
                    info.backdropUrl = backdropUrl;
                    info.coverUrl = coverUrl;
                    info.artworkFetched = true;

                    App.instance.imageLoader.loadRemote(backdropUrl).centerInside()
                            .fit().transform(new ArtworkTransform()).into(owner.backgroundView);
                }
            }
        }
    }

}
