/*
 * List preference whose dialog shows each choice as a row with a title, a summary and a radio
 * button, with the summaries taken from a separate XML array. onPrepareDialogBuilder refreshes the
 * arrays and the selected index. A row click records its position in selectedIndex and closes the
 * dialog as if it were confirmed. onDialogClosed then stores entryValues at that index when the
 * change listener accepts it, so selectedIndex is the state shared across these steps.
 */
package com.garsavia.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garsavia.R;

public class SummaryListPreference extends ListPreference {
  public CharSequence[] entries;
  public CharSequence[] entrySummaries;
  public CharSequence[] entryValues;
  public int selectedIndex;

  public SummaryListPreference(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    entries = getEntries();
    entryValues = getEntryValues();
    // The summaries come from the entrySummaries attribute of the preference's XML, when it names
    // an array.
    int entrySummariesRes = attrs.getAttributeResourceValue(null, "entrySummaries", 0);
    // Without the attribute, entrySummaries stays null and opening the dialog later throws.
    if (entrySummariesRes != 0) {
      entrySummaries = context.getResources().getTextArray(entrySummariesRes);
    }
    getValue();
  }

  /**
   * Keeps selectedIndex in step with the stored value; a value not among entryValues gives -1,
   * which makes a later confirm store nothing.
   */
  public final void setValueAndIndex(final String value) {
    super.setValue(value);
    selectedIndex = findIndexOfValue(value);
  }

  /**
   * Scans from the end, so with duplicate values the last matching index wins, e.g. values {a, b,
   * a} and 'a' give 2; a null value or no values give -1.
   */
  @Override public final int findIndexOfValue(final String value) {
    if (value != null && entryValues != null) {
      for (int i = entryValues.length - 1; i >= 0; i--) {
        if (entryValues[i].equals(value)) {
          return i;
        }
      }
    }
    return -1;
  }

  @Override public final void onDialogClosed(final boolean positiveResult) {
    super.onDialogClosed(positiveResult);

    // Only a confirmed close with a valid index stores a value; if the change listener rejects it,
    // the old value stays.
    if ((positiveResult) && (selectedIndex >= 0) && (entryValues != null)) {
      String value = entryValues[selectedIndex].toString();
      if (callChangeListener(value)) {
        setValue(value);
      }
    }
  }

  @Override public final void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
    super.onPrepareDialogBuilder(builder);

    entries = getEntries();
    entryValues = getEntryValues();
    String value = getValue();
    selectedIndex = findIndexOfValue(value);

    if (entries == null || entryValues == null || entrySummaries == null) {
      throw new IllegalStateException(
          "SummaryListPreference requires an entries, entryValues and entriesSummaries array.");
    }

    // The backing array only fixes the row count at entries.length. getView reads titles and
    // summaries straight from the fields by position, so entrySummaries needs at least that many
    // items.
    builder.setAdapter(new ArrayAdapter<String>(getContext(),
        R.layout.row_layout_summary_list_preference, new String[entries.length]) {
      @Override public final View getView(final int position, View convertView,
          final ViewGroup parent) {
        LayoutInflater inflater =
            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        // Rows are recycled: a new row looks up its three views once and keeps them in a tag, and
        // later reuse reads them back instead of searching again.
        if (convertView == null) {
          convertView =
              inflater.inflate(R.layout.row_layout_summary_list_preference, parent, false);
          holder = new ViewHolder();
          holder.titleView = (TextView) convertView.findViewById(android.R.id.title);
          holder.summaryView = (TextView) convertView.findViewById(android.R.id.text1);
          holder.radioButton = (RadioButton) convertView.findViewById(android.R.id.checkbox);
          convertView.setTag(holder);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }

        holder.titleView.setText(entries[position]);
        holder.summaryView.setText(entrySummaries[position]);
        holder.radioButton.setChecked(position == selectedIndex);
        return convertView;
      }

      public final class ViewHolder {
        /**
         * The title of the entry.
         */
        public TextView titleView;
        /**
         * The summary.
         */
        public TextView summaryView;
        /**
         * A representation of the selected and unselected states for the list preference.
         */
        public RadioButton radioButton;
      }
    }, new DialogInterface.OnClickListener() {
      @Override public final void onClick(final DialogInterface dialog, final int which) {
        // The position is stored before the simulated confirm, so that onDialogClosed, reached
        // through the dismiss, stores this row's value.
        selectedIndex = which;

        // Clicking on an item simulates the positive button
        // click, and dismisses the dialog.
        SummaryListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
      }
    });

    /*
     * The typical interaction for list-based dialogs is to have
     * click-on-an-item dismiss the dialog instead of the user having to
     * press 'Ok'.
     */
    builder.setPositiveButton(null, null);
  }
}
