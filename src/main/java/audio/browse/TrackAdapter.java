/*
 * Binds track rows for the album screen, numbering each row either by its list position or by the
 * track's own track number. The row views are looked up on every bind rather than kept in a
 * holder.
 */
package audio.browse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.browse.dialog.MediaArrayAdapter;
import app.content.BrowseNode;
import app.content.Episode2;

import com.garsavia.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public final class TrackAdapter extends MediaArrayAdapter<BrowseNode> {

    /**
     * True in album mode, where numbers come from the row position and the album name is added to
     * the subtitle.
     */
    public final boolean numbered;

    /**
     * Pads to at least two digits: 7 becomes "07", 12 stays "12", and 123 stays "123".
     */
    public final DecimalFormat trackNumberFormat = new DecimalFormat("00");

    public TrackAdapter(FragmentActivity activity, ArrayList<BrowseNode> data, boolean numbered) {
        super(activity, data, R.layout.row_layout_audio_album_track);
        this.numbered = numbered;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(rowLayoutRes, parent, false);
        }

        Episode2 track = (Episode2) items.get(position);

        TextView titleView = (TextView)convertView.findViewById(R.id.textViewTitle);
        titleView.setText(track.title);

        TextView trackNumberTextView = (TextView)convertView.findViewById(R.id.textViewTrackNumber);
        TextView subtitleView = (TextView)convertView.findViewById(R.id.textViewSubtitle);

        if (numbered) {
            // Numbering is 1-based: position 0 shows "01" and position 9 shows "10". The album
            // name follows the duration after four spaces.
            trackNumberTextView.setText(trackNumberFormat.format(position + 1));
            subtitleView.setText(track.getFormattedDuration() + "    " + track.album);
        }
        else {
            // Rows are recycled, so the number view is hidden for a track with no number and made
            // visible again for one that has a number.
            if (track.trackNumber != null) {
                trackNumberTextView.setVisibility(View.VISIBLE);
                trackNumberTextView.setText(trackNumberFormat.format(track.trackNumber));
            }
            else {
                trackNumberTextView.setVisibility(View.GONE);
            }
            subtitleView.setText(track.getFormattedDuration());
        }

        return convertView;
    }
}
