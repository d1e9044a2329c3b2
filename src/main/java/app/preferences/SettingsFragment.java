/*
 * Preference screen that shows each preference's current value as its summary. initPreferences
 * inflates the XML and fills in summaries for every preference, going down into categories. While
 * the fragment is resumed it listens for shared-preference changes and refreshes the summary of
 * the key that changed.
 */
package app.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputType;
import android.widget.EditText;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.garsavia.preference.SummaryListPreference;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Registering here and unregistering in onPause keep summaries live only while the screen is
     * in front.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Unregister the listener while paused
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen; updateSummary then matches no
        // branch and does nothing.
        updateSummary(findPreference(key));
    }

    /**
     * Runs the base onCreate and then inflates layout before any summary work; each top-level
     * entry then goes through updateAllSummaries.
     */
    public final void initPreferences(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(layout);

        for (int count = 0; count < getPreferenceScreen().getPreferenceCount(); count++) {
            Preference preference = getPreferenceScreen().getPreference(count);
            updateAllSummaries(preference);
        }
    }

    public final void updateAllSummaries(Preference preference) {
        // Categories hold no value of their own, so only their children get summaries, to any
        // depth.
        if (preference instanceof PreferenceCategory) {
            PreferenceCategory prefCat = (PreferenceCategory) preference;
            for (int count = 0; count < prefCat.getPreferenceCount(); count++) {
                Preference pref = prefCat.getPreference(count);
                updateAllSummaries(pref); // recursive
            }
        } else {
            updateSummary(preference);
        }
    }

    public void updateSummary(Preference preference) {
        // SummaryListPreference is tested before ListPreference, so it takes the first branch even
        // if it is also a ListPreference.
        if (preference instanceof SummaryListPreference) {
            preference.setSummary(((SummaryListPreference) preference).getEntry());
        } else if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        } else if (preference instanceof EditTextPreference) {
            EditText et = ((EditTextPreference) preference).getEditText();
            // hidden password input
            if (et.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                preference.setSummary(null);
            } else {
                // Any other input type, including text with the password variation plus extra
                // flags, shows the stored text as the summary.
                preference.setSummary(((EditTextPreference) preference).getText());
            }
        }
    }
}
