/*
 * Shows the setup help fragment on its own screen and closes on a positive click; a negative click
 * does nothing.
 */
package com.garsavia.ui.setup;

import android.os.Bundle;

import com.garsavia.R;

import app.browse.dialog.BaseThemedActivity;
import app.browse.dialog.ConfirmDialogFragment;

import app.server.ui.SetupHelpFragment;

public class SetupHelpActivity extends BaseThemedActivity implements ConfirmDialogFragment.DialogListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        setupActivity(savedInstanceState, R.layout.activity_setup_help, true);
        if (savedInstanceState == null) {
            // Added only on first creation, since a recreated activity gets the fragment back from
            // the fragment manager.
            getSupportFragmentManager().beginTransaction().replace(R.id.contentFragmentContainer, new SetupHelpFragment(), "SetupAdvancedHelpFragment").commit();
        }
    }

    @Override public final void onPositiveClick(String message) {
        finish();
    }

    @Override public final void onNegativeClick(String message) {
    }

}
