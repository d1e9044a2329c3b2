/*
 * Adapter that lists a media's available content URLs as rows, each labelled with a quality name
 * and its resolution in brackets. For example, if R.string.medium reads "Medium" and the
 * resolution is "720p", ordinal 2 shows "Medium (720p)".
 */
package app.browse.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.content.ContentUrl;
import app.util.Texts;

import com.garsavia.R;

import java.util.ArrayList;

public final class PlaybackQualityAdapter extends MediaArrayAdapter<ContentUrl> {
   /**
    * Used only to look up the localised quality names; the list itself is built with the
    * constructor's context.
    */
   public final Activity activity;

   public PlaybackQualityAdapter(FragmentActivity context, ArrayList items, FragmentActivity activity) {
      super(context, items, R.layout.row_layout_playback_quality);
      this.activity = activity;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      // A new row is inflated on every call and convertView is never reused, so each row that
      // scrolls into view costs one inflation.
      LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View row = inflater.inflate(this.rowLayoutRes, parent, false);
      ContentUrl item = this.items.get(position);
      String label;
      // Switches on the quality ordinal, so reordering that enum changes the labels. Ordinals
      // 1, 2 and 4 get localized names and the others show the enum name. The name, " (", resolution
      // and ")" go to Texts.appendTwo.
      switch(item.quality.ordinal()) {
      case 1:
         label = Texts.appendTwo(((new StringBuilder()).append(this.activity.getString(R.string.low)).append(" (")), item.resolution, ")");
         break;
      case 2:
         label = Texts.appendTwo(((new StringBuilder()).append(this.activity.getString(R.string.medium)).append(" (")), item.resolution, ")");
         break;
      case 4:
         label = Texts.appendTwo(((new StringBuilder()).append(this.activity.getString(R.string.original)).append(" (")), item.resolution, ")");
         break;
      default:
         label = Texts.appendTwo(((new StringBuilder()).append(item.quality.toString()).append(" (")), item.resolution, ")");
      }

      ((TextView)row.findViewById(android.R.id.title)).setText(label);
      return row;
   }
}
