/*
 * Adapter for browse rows that shows a node's title, an item-count subtitle for containers, and a
 * rating icon picked from the title. It reuses recycled row views by keeping a ViewHolder in each
 * view's tag, so views are looked up only once per inflated row.
 */
package app.browse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.browse.dialog.MixedContentAdapter;
import app.browse.dialog.AccessGroupFormatter;
import app.content.BrowseNode;
import app.content.Container;

import com.garsavia.R;

import java.util.List;

/**
 * Uses the row layout, context, items and lightTheme inherited from MixedContentAdapter.
 */
public final class RatingAdapter extends MixedContentAdapter {

    public RatingAdapter(FragmentActivity activity, List<BrowseNode> items) {
        super(activity, items, null);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        MixedContentAdapter.ViewHolder viewHolder;
        // A null convertView means no recycled row is available, so one is inflated and its child
        // views are cached in a new ViewHolder stored as the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(rowLayoutRes, parent, false);

            viewHolder = new MixedContentAdapter.ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.textViewTitle);
            viewHolder.subtitle = (TextView) convertView.findViewById(R.id.textViewSubtitle);
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.imageViewThumbnail);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries its ViewHolder, so the findViewById lookups are
            // skipped.
            viewHolder = (MixedContentAdapter.ViewHolder) convertView.getTag();
        }

        // position indexes items directly, and no header offset is applied here.
        BrowseNode node = items.get(position);

        viewHolder.title.setText(node.title);
        String statusText = null;
        if (node instanceof Container) {
            statusText = AccessGroupFormatter.getItemCountText(context, (Container) node);
        }
        // Non-Container nodes always hide the subtitle, as does any Container whose count text is
        // null. The visibility is set on both paths because a recycled row may still hold the
        // other state.
        if (statusText == null) {
            viewHolder.subtitle.setVisibility(View.GONE);
        } else {
            viewHolder.subtitle.setVisibility(View.VISIBLE);
            viewHolder.subtitle.setText(statusText);
        }

        // The icon comes from an exact, case-sensitive title match. Any other title, including
        // null, gets the unknown icon. A light theme uses the _light drawables.
        viewHolder.thumbnail.setImageResource(
                "NC-17".equals(node.title) ? lightTheme ? R.drawable.icon_video_rating_nc_17_light : R.drawable.icon_video_rating_nc_17
                        : "R".equals(node.title) ? lightTheme ? R.drawable.icon_video_rating_r_light : R.drawable.icon_video_rating_r
                        : "PG-13".equals(node.title) ? lightTheme ? R.drawable.icon_video_rating_pg_13_light : R.drawable.icon_video_rating_pg_13
                        : "PG".equals(node.title) ? lightTheme ? R.drawable.icon_video_rating_pg_light : R.drawable.icon_video_rating_pg
                        : "G".equals(node.title) ? lightTheme ? R.drawable.icon_video_rating_g_light : R.drawable.icon_video_rating_g : lightTheme ? R.drawable.icon_video_rating_unknown_light : R.drawable.icon_video_rating_unknown);

        return convertView;
    }
}
