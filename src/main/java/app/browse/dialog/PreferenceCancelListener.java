/*
 * When a dialog is cancelled, writes the given value under key in the default SharedPreferences.
 * It then sets the given summary on the SummaryListPreference and selects that value, so the
 * stored setting and the shown setting match again.
 */
package app.browse.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.garsavia.preference.SummaryListPreference;

public final class PreferenceCancelListener implements DialogInterface.OnCancelListener {

    public final Activity activity;

    public final String key;

    public final String value;

    public final SummaryListPreference preference;

    public final CharSequence summary;

    @Override
    @SuppressLint("CommitPrefEdits")
    public final void onCancel(DialogInterface dialog) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        // apply() updates the preferences in memory at once and writes them to disk in the
        // background.
        editor.apply();
        // The summary and the selection are set after the save, so the preference shows the value
        // that was just stored.
        preference.setSummary(summary);
        preference.setValueAndIndex(value);
    }

    public PreferenceCancelListener(FragmentActivity activity, String key, String value, SummaryListPreference preference, CharSequence summary) {
        this.activity = activity;
        this.key = key;
        this.value = value;
        this.preference = preference;
        this.summary = summary;
    }
}
