/*
 * Base for the settings screens: it sets up the themed activity with the settings layout and turns
 * on the action bar's up arrow.
 */
package app.preferences;

import android.os.Bundle;

import com.garsavia.R;

import app.browse.dialog.BaseThemedActivity;

public abstract class BaseSettingsActivity extends BaseThemedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setupActivity(savedInstanceState, R.layout.activity_settings, false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
