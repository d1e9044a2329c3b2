/*
 * Binds a mixed list in which folders use a folder row layout and tracks use the standard audio
 * row; two view types keep the recycled views of each kind apart. Track rows show the title, the
 * artist or a live-stream label, and the duration. Folder rows show the title and an item count,
 * hidden when there is none. Each row's thumbnail is bound last, with the themed blank audio image
 * and the folder image as fallbacks.
 */
package audio.browse;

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
import app.content.Container;
import app.content.Episode2;

import com.garsavia.R;

import java.util.List;

public final class TrackFolderAdapter extends MediaArrayAdapter<BrowseNode> {

    public Drawable defaultThumb;
    public Drawable folderThumb;

    public TrackFolderAdapter(FragmentActivity activity, List<BrowseNode> data) {
        super(activity, data, R.layout.row_layout_audio);
        // The blank thumbnail comes from the theme and the folder image from resources; each
        // adapter loads both once.
        TypedArray array = context.obtainStyledAttributes(new int[] {R.attr.blankThumbnailAudio});
        defaultThumb = array.getDrawable(0);
        array.recycle();
        folderThumb = activity.getResources().getDrawable(R.drawable.folder_audio);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        BrowseNode item = items.get(position);
        boolean isFolder = item instanceof Container;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is picked by item kind only when inflating. getItemViewType makes the
            // list recycle a view only into a row of the same kind, so the holder's fields always
            // match the layout.
            convertView = inflater.inflate(isFolder ? R.layout.row_layout_audio_folder : rowLayoutRes, parent, false);

            holder = new ViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.textViewTitle);
            holder.subtitleView = (TextView)convertView.findViewById(R.id.textViewSubtitle);
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.imageViewThumbnail);
            holder.durationView = (TextView)convertView.findViewById(R.id.textViewDuration);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Any item that is not a Container is cast to Episode2 and treated as a track.
        if (!isFolder) {
            Episode2 track = (Episode2)item;

            holder.titleView.setText(track.title);

            // A live track is labelled as a live stream, and its duration is blanked.
            if (track.live) {
                holder.subtitleView.setText(R.string.live_stream);
                holder.durationView.setText(null);
            }
            else {
                // A null artist becomes empty text, overwriting the recycled row's subtitle.
                holder.subtitleView.setText((track.artist != null) ? track.artist : "");
                holder.durationView.setText(track.getFormattedDuration());
            }
        }
        else {
            holder.titleView.setText(item.title);
            holder.thumbnail.setImageResource(R.drawable.folder_audio);

            String countText = AccessGroupFormatter.getItemCountText(context, (Container)item);

            // A null count text hides the subtitle, and visibility is restored for the next folder
            // that has a count.
            if (countText == null) {
                holder.subtitleView.setVisibility(View.GONE);
            }
            else {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(countText);
            }
        }

        // Runs for both kinds of row after the text is set, and receives both fallback images.
        bindThumbnail(item, holder.thumbnail, defaultThumb, folderThumb);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        BrowseNode item = items.get(position);
        // Folders are type 0 and tracks type 1, which fits the two types that getViewTypeCount
        // declares.
        return (item instanceof Container) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public static final class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public TextView durationView;
        public ImageView thumbnail;
    }
}
