/*
 * Builds grid cells for browse nodes, using a folder layout with a title for containers and a bare
 * thumbnail layout for media. Reporting two view types makes the list hand back a recycled cell
 * only for a node of the same kind. As a result, a cell's layout and ViewHolder always match its
 * node.
 */
package browse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garsavia.R;

import app.content.BrowseNode;
import app.content.Container;

import java.util.List;

import app.browse.dialog.MixedContentAdapter.ViewHolder;

public final class ThumbnailGridAdapter extends ThumbnailAdapter {
    /**
     * Zero keeps the size given by the layout; any other value makes newly inflated cells squares
     * of that many pixels.
     */
    public int thumbnailSize = 0;

    public ThumbnailGridAdapter(FragmentActivity activity, List items) {
        super(activity, items);
    }
    
    @Override
    public final int getViewTypeCount() {
        return 2;
    }
    
    @Override
    public final int getItemViewType(int position) {
        BrowseNode bn = items.get(position);
        // Example: a Container returns 0 and a Media returns 1; both values must stay below
        // getViewTypeCount's 2.
        return (bn instanceof Container) ? 0 : 1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        BrowseNode bn = items.get(position);
        boolean isContainer = bn instanceof Container;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                isContainer ? R.layout.row_layout_image_folder_thumbnail : R.layout.row_layout_image_thumbnail,
                parent,
                false);
            // Square cells of the configured size
            if (thumbnailSize != 0) {
                ViewGroup.LayoutParams lp = convertView.getLayoutParams();
                // The size is applied only when a cell is inflated, so changing thumbnailSize
                // later does not resize cells that are recycled.
                lp.height = lp.width = thumbnailSize;
                convertView.setLayoutParams(lp);
            }
            h = new ViewHolder();
            h.thumbnail = (ImageView)convertView.findViewById(R.id.imageViewThumbnail);
            // Only the folder layout gets a title. Media cells leave h.title null, which holds up
            // only because title is read when isContainer is true and view types keep the two
            // layouts apart.
            if (isContainer) {
                h.title = (TextView)convertView.findViewById(R.id.textViewTitle);
            }
            convertView.setTag(h);
        }
        else {
            h = (ViewHolder) convertView.getTag();
        }

        if (isContainer) {
            h.title.setText(bn.title);
        }

        bindThumbnail(bn, h.thumbnail, blankThumbnail, folderThumbnail);

        return convertView;
    }
}
