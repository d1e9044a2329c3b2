/*
 * Adapter that shows only a poster thumbnail for each browse node, recycling row views through a
 * ViewHolder stored as the view's tag. Nodes with a thumbnail URL are loaded through the shared
 * image loader; the others get the theme's blank video drawable.
 */
package app.browse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import app.browse.dialog.MediaArrayAdapter;
import app.content.BrowseNode;

import com.garsavia.R;

import java.util.List;

public final class PosterAdapter extends MediaArrayAdapter<BrowseNode> {

	public Drawable blankThumbnail;

    public PosterAdapter(FragmentActivity activity, List<BrowseNode> items) {
        super(activity, items, R.layout.row_layout_video_poster);

        // The blank drawable comes from the current theme's attribute, and the TypedArray is
        // recycled once it has been read.
        TypedArray a = context.obtainStyledAttributes(
                new int[] { R.attr.blankThumbnailVideo });
        this.blankThumbnail = a.getDrawable(0);
        a.recycle();
    }

    public static final class ViewHolder {
        public ImageView thumbnail;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;

        if(convertView == null) {
        	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(rowLayoutRes, parent, false);

            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageViewThumbnail);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BrowseNode item = items.get(position);

        final ImageView thumbnail = holder.thumbnail;
        final Drawable defaultThumb = blankThumbnail;
        if (item.thumbnailUrl != null) {
            imageLoader.loadThumbnail(item).into(thumbnail);
        } else {
            // Cancelling any pending load keeps a recycled view from later showing the previous
            // item's image.
            imageLoader.cancel(thumbnail);
            thumbnail.setTag(null);
            thumbnail.setImageDrawable(defaultThumb);
        }

        return convertView;
    }
}
