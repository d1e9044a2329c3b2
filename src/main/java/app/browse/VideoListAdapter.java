/*
 * Adapter that renders a mixed list of folders and clips with four row kinds chosen by
 * getItemViewType. getView inflates the layout for the kind, caches its views in a ViewHolder,
 * fills the title and subtitle, works out and caches the clip's HD flag, and loads or clears the
 * thumbnail.
 */
package app.browse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.browse.dialog.MediaArrayAdapter;
import app.browse.dialog.AccessGroupFormatter;
import app.content.BrowseNode;
import app.content.Clip;
import app.content.ContentUrl;
import app.content.Container;
import app.content.Media;
import app.content.Quality;

import com.garsavia.R;

import java.util.List;

public final class VideoListAdapter extends MediaArrayAdapter<BrowseNode> {
    /**
     * Android needs view types in the range 0 to getViewTypeCount() minus 1, so these four values
     * must stay 0..3.
     */
    private static final int VIEW_TYPE_FOLDER = 0;
    private static final int VIEW_TYPE_MOVIE = 1;
    private static final int VIEW_TYPE_VIDEO = 2;
    private static final int VIEW_TYPE_TVCHANNEL = 3;

    public Drawable blankThumbnail;
    public Drawable folderIcon;

    public static final class ViewHolder {
        public ImageView thumbnail;
        public TextView titleView;
        public TextView subtitleView;
        public View hdIndicator;
    }

    public VideoListAdapter(FragmentActivity activity, List<BrowseNode> items) {
        // The folder layout is the default; getView picks its own layout for each row kind.
        super(activity, items, R.layout.row_layout_video_folder);

        TypedArray a = context.obtainStyledAttributes(
                new int[] {R.attr.blankThumbnailVideo});
        this.blankThumbnail = a.getDrawable(0);
        a.recycle();

        // Used as the image for folders that have no thumbnail URL.
        folderIcon = context.getResources().getDrawable(R.drawable.folder_video);
    }

    @Override
    public final int getItemViewType(int position) {
        final BrowseNode item = items.get(position);
        if (item instanceof Container)
            return VIEW_TYPE_FOLDER;

        // Every non-container item is treated as a Clip.
        final Clip video = (Clip) item;
        // content type 1 is checked before live here, while getView checks live first when setting
        // the text.
        if (video.contentType == 1)
            return VIEW_TYPE_MOVIE;

        if (video.live)
            return VIEW_TYPE_TVCHANNEL;
        return VIEW_TYPE_VIDEO;
    }

    @Override
    public final int getViewTypeCount() {
        // Must equal the number of VIEW_TYPE constants.
        return 4;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);
        ViewHolder holder;
        if(convertView == null) {

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int layoutRes = R.layout.row_layout_video_folder;
        	// Movies get the movie layout, plain videos and live channels share the video layout,
        	// and folders keep the default.
        	if (viewType == VIEW_TYPE_MOVIE)
        	    layoutRes = R.layout.row_layout_video_movie;
        	else if (viewType == VIEW_TYPE_VIDEO || viewType == VIEW_TYPE_TVCHANNEL)
        	    layoutRes = R.layout.row_layout_video_video;

            convertView = inflater.inflate(layoutRes, parent, false);

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.textViewTitle);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageViewThumbnail);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.textViewSubtitle);

            // Folder rows have no HD indicator, so their holder's field stays null; recycled views
            // only ever come back for the same row kind.
            if (viewType != VIEW_TYPE_FOLDER)
                holder.hdIndicator = convertView.findViewById(R.id.isHdIndicator);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BrowseNode item = items.get(position);
        if (item instanceof Container) {
            Container folder = (Container) item;
            holder.titleView.setText(item.title);
            // This image is replaced below, either by the loader or by folderIcon.
            holder.thumbnail.setImageResource(R.drawable.folder_video);

            String itemCount = AccessGroupFormatter.getItemCountText(context, folder);
            // A recycled view may have hidden the subtitle, so it is made visible again whenever a
            // count exists.
            if(itemCount==null) holder.subtitleView.setVisibility(View.GONE);
            else {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(itemCount);
            }
        } else {
            Clip video = (Clip) item;

            if(video.live) { //live TV
                holder.titleView.setText(item.title);
                holder.subtitleView.setText(context.getString(R.string.live_stream));
            } else if(video.contentType == 1) {
                holder.titleView.setText(video.getDisplayTitle());
                String audioText = Media.joinNames(video.genres);
                holder.subtitleView.setText(
                        Media.formatDuration(video.duration)+(!audioText.isEmpty()? '\n'+audioText :""));
            } else {
                holder.titleView.setText(video.title);
                // Release date on the first line and duration on the second.
                holder.subtitleView.setText(video.releaseDate+'\n'+Media.formatDuration(video.duration));
            }

            // HD indicator
            final View hdIndicator = holder.hdIndicator;
            // The HD flag is worked out once and cached on the clip; with no original-quality
            // source it is false.
            if (video.hd == null) {
                final ContentUrl source = video.findSource(Quality.ORIGINAL, true);
                if (source != null)
                    video.hd = Clip.isHighRes(source.resolution);
                else
                    video.hd = Boolean.FALSE;
            }
            hdIndicator.setVisibility(video.hd ? View.VISIBLE : View.GONE);
        }

        ImageView thumbnail = holder.thumbnail;
        if (item.thumbnailUrl != null) {
            // Live channels and folders load their URL scaled to fit; other rows go through the
            // loader's thumbnail path.
            if (viewType == VIEW_TYPE_TVCHANNEL || viewType == VIEW_TYPE_FOLDER) {
                imageLoader.loadUrl(item.thumbnailUrl).fit().centerInside().into(thumbnail);
            } else
                imageLoader.loadThumbnail(item).into(thumbnail);
        } else {
            // Cancelling the pending load stops a recycled view from showing the previous item's
            // image.
            imageLoader.cancel(thumbnail);
            thumbnail.setTag(null);
            if(item instanceof Container) thumbnail.setImageDrawable(folderIcon);
            else thumbnail.setImageDrawable(blankThumbnail);
        }

        return convertView;
    }
}
