/*
 * Binds Container items into square grid cells that show a title, a child count and a thumbnail,
 * reusing cells through a ViewHolder kept in each view's tag. The default thumbnail is read from
 * the theme once in the constructor and shared by every cell that has no thumbnail URL.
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
import app.content.BrowseNode;
import app.content.Container;

import com.garsavia.R;

import java.util.List;

public final class AlbumGridAdapter extends MediaArrayAdapter<BrowseNode> {

    public Drawable defaultThumb;

    public AlbumGridAdapter(FragmentActivity activity, List<BrowseNode> data) {
        super(activity, data, R.layout.row_layout_audio_album_sqaure);
        // The blank audio thumbnail comes from the current theme, and the TypedArray is recycled
        // once its drawable is taken.
        TypedArray array = context.obtainStyledAttributes(new int[] {R.attr.blankThumbnailAudio});
        defaultThumb = array.getDrawable(0);
        array.recycle();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(rowLayoutRes, parent, false);

            holder = new ViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.textViewTitle);
            holder.subtitleView = (TextView)convertView.findViewById(R.id.textViewSubtitle);
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.imageViewThumbnail);

            // Keeping the holder in the tag lets a recycled cell skip the findViewById lookups.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Every item is cast to Container, so this adapter expects folder items only.
        Container item = (Container)items.get(position);

        holder.titleView.setText(item.title);
        // The child count appears as a bare number, e.g. 12 becomes "12".
        holder.subtitleView.setText(Integer.toString(item.childCount));

        ImageView imageView = holder.thumbnail;

        // A recycled cell may still have a load in flight for its previous item; the else branch
        // cancels it so that load cannot later replace the default image.
        if (item.thumbnailUrl != null) {
            imageLoader.loadThumbnail(item).into(imageView);
        }
        else {
            // Cancel any pending load
            imageLoader.cancel(imageView);

            imageView.setTag(null);

            // Show default
            imageView.setImageDrawable(defaultThumb);
        }

        return convertView;
    }

    public static final class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ImageView thumbnail;
    }
}
