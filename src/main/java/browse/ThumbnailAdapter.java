/*
 * Builds list rows for browse nodes from row_layout_image, reusing recycled rows through a
 * ViewHolder stored as the view tag. Each row shows the title, an item-count subtitle for
 * containers only, and a thumbnail. The thumbnail is set by the inherited bindThumbnail, which is
 * given a themed blank image and a folder image.
 */
package browse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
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

import app.browse.dialog.MediaArrayAdapter;
import app.browse.dialog.MixedContentAdapter.ViewHolder;
import app.browse.dialog.AccessGroupFormatter;

public class ThumbnailAdapter extends MediaArrayAdapter<BrowseNode> {
    public Drawable blankThumbnail;
    public Drawable folderThumbnail;

    public ThumbnailAdapter(FragmentActivity activity, List items) {
        super(activity, items, R.layout.row_layout_image);
        // The blank thumbnail comes from the current theme's blankThumbnailImage attribute, and
        // the TypedArray must be recycled once it has been read.
        TypedArray attributes = context.obtainStyledAttributes(new int[] {R.attr.blankThumbnailImage});
        blankThumbnail = attributes.getDrawable(0);
        attributes.recycle();
        folderThumbnail = context.getResources().getDrawable(R.drawable.folder_image_square);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        BrowseNode bn = items.get(position);
        boolean isContainer = bn instanceof Container;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_layout_image, parent, false);
            h = new ViewHolder();
            h.thumbnail = (ImageView)convertView.findViewById(R.id.imageViewThumbnail);
            h.title = (TextView)convertView.findViewById(R.id.textViewTitle);
            h.subtitle = (TextView)convertView.findViewById(R.id.textViewSubtitle);
            convertView.setTag(h);
        }
        else {
            // A recycled row may last have shown either kind of node, so every field below is set
            // again on each call.
            h = (ViewHolder) convertView.getTag();
        }

        h.title.setText(bn.title);
        if (isContainer) {
            h.subtitle.setText(AccessGroupFormatter.getItemCountText(context, (Container)bn));
            h.subtitle.setVisibility(View.VISIBLE);
        }
        else {
            // Resetting the subtitle is needed because a recycled container row left it visible.
            // GONE also drops the space the subtitle took up.
            h.subtitle.setVisibility(View.GONE);
        }

        bindThumbnail(bn, h.thumbnail, blankThumbnail, folderThumbnail);

        return convertView;
    }
}
