/*
 * Binds browse nodes to rows that show a title, an optional item-count subtitle and an icon. The
 * constructor fixes three values from the container id and the display theme: hideDetails,
 * lightTheme and placeholderRes. getView reads these to decide, row by row, whether to show counts
 * and which icon to use. With details shown, every row gets the container's own icon; with details
 * hidden, each row's icon is looked up from its own id.
 */
package app.browse.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.content.BrowseNode;
import app.content.Container;
import com.garsavia.R;

import java.util.List;

public class MixedContentAdapter extends MediaArrayAdapter<BrowseNode> {

    public static final class ViewHolder {
        public TextView title, subtitle;
        public ImageView thumbnail;
    }

    public boolean hideDetails = false;

    public int placeholderRes;

    public boolean lightTheme = false;

    public MixedContentAdapter(FragmentActivity activity, List<BrowseNode> data, String containerId) {
        super(activity, data, R.layout.row_layout_mixed);
        // A null or single-character containerId hides details. A two-character id shows them.
        hideDetails = containerId == null || containerId.length() == 1;
        // The style-id comparison reduces to one rule: lightTheme is false only when the display
        // theme is "DARK".
        lightTheme = (AccessGroupFormatter.getDisplayTheme(activity).equals("DARK") ? R.style.Theme_GarsaVia : R.style.Theme_GarsaVia_Light) == R.style.Theme_GarsaVia_Light;
        // Only the detailed case picks an icon here, from the container's id, and every row uses
        // it. Otherwise placeholderRes stays 0 and is never read.
        if (!hideDetails && containerId != null) {
            this.placeholderRes = lightTheme ? AccessGroupFormatter.getLightIconResource(containerId) : AccessGroupFormatter.getIconResource(containerId);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated once and its views are cached in a ViewHolder kept in the tag.
        // Recycled rows reuse that holder, which is why every field, including subtitle
        // visibility, is reset on each call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(rowLayoutRes, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.textViewTitle);
            holder.subtitle = (TextView) convertView.findViewById(R.id.textViewSubtitle);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageViewThumbnail);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BrowseNode item = items.get(position);
        holder.title.setText(item.title);
        String text = null;
        // Counts appear only with details shown and only for Container items. Any other row hides
        // its subtitle completely.
        if (!hideDetails && item instanceof Container) {
            text = AccessGroupFormatter.getItemCountText(context, (Container) item);
        }
        if (text == null) {
            holder.subtitle.setVisibility(View.GONE);
        } else {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(text);
        }
        // With details shown, every row gets the shared placeholderRes. With details hidden, the
        // icon is resolved per item id, in the light or normal variant.
        int iconRes = !hideDetails ? placeholderRes : lightTheme ? AccessGroupFormatter.getLightIconResource(item.id) : AccessGroupFormatter.getIconResource(item.id);
        holder.thumbnail.setImageResource(iconRes);
        return convertView;
    }
}
