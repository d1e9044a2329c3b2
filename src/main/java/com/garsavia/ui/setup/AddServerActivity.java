/*
 * Hosts the server setup flow in one content container, swapping between a server search fragment
 * and a manual edit fragment, with a help fragment shown over it in a second container. The
 * intent's "id" extra picks the start: no extra means adding a server via search, and any other
 * value opens the editor for that stored server. Fragments report back through onPositiveClick and
 * onNegativeClick with a message string, which these methods match against fragment tags to choose
 * the next screen or to finish. The back key is routed through the same tags before the default
 * handling runs.
 */
package com.garsavia.ui.setup;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garsavia.R;

import app.browse.dialog.BaseThemedActivity;
import app.browse.dialog.ConfirmDialogFragment;

import app.server.ui.FindServerFragment;
import app.server.ui.SetupHelpFragment;

public class AddServerActivity extends BaseThemedActivity implements ConfirmDialogFragment.DialogListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        setupActivity(savedInstanceState, R.layout.activity_add_server, true);
        long id = getIntent().getLongExtra("id", -1L);
        // -1L is both the default for a missing extra and the add-mode marker, so an intent
        // without "id" shows the search screen.
        boolean isAddMode = (id == -1L);
        getSupportActionBar().setTitle(isAddMode ? R.string.add_server : R.string.edit_server);
        // On recreation the fragment manager restores the fragments already shown, so adding them
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            if (isAddMode) {
                ft.replace(R.id.contentFragmentContainer, new FindServerFragment(), "FindServerSSDPFragment");
            } else {
                Bundle bundle = new Bundle();
                bundle.putLong("id", id);
                Fragment fragment = new EditServerManualFragment();
                fragment.setArguments(bundle);
                ft.replace(R.id.contentFragmentContainer, fragment, "EditServerManualFragment");
            }
            ft.commit();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_server, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes the help overlay, then returns from the server check to the
            // search; the default handling runs only when neither tag is present.
            if (getSupportFragmentManager().findFragmentByTag("SetupAdvancedHelpFragment") != null) {
                // close advanced help
                final FragmentManager fm = getSupportFragmentManager();
                final FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(getSupportFragmentManager().findFragmentByTag("SetupAdvancedHelpFragment"));
                transaction.commit();
                // Undoes the hiding done when help was opened from the menu.
                findViewById(R.id.contentFragmentContainer).setVisibility(View.VISIBLE);
                return true;
            } else if (getSupportFragmentManager().findFragmentByTag("CheckServerFragment") != null) {
                // go back to the server search
                final FragmentManager fm = getSupportFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.contentFragmentContainer, new FindServerFragment(), "FindServerSSDPFragment");
                ft.commit();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_item_help) {
            // The content fragment stays in its container but hidden, so closing help by back or
            // by a positive click only has to make the container visible again.
            findViewById(R.id.contentFragmentContainer).setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.helpFragmentContainer, new SetupHelpFragment(), "SetupAdvancedHelpFragment").commit();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override public final void onPositiveClick(String message) {
        // Each branch keys on the message a fragment sends; "EditServerManualFragment", sent after
        // a successful save, falls to the finish branch.
        if ("SetupAdvancedHelpFragment".equals(message)) {
            findViewById(R.id.contentFragmentContainer).setVisibility(View.VISIBLE);
        } else if ("FindServerSSDPFragment".equals(message)) {
            FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            Bundle bundle = new Bundle();
            // -1 makes the editor start a new, empty server.
            bundle.putLong("id", -1L);
            Fragment fragment = new EditServerManualFragment();
            fragment.setArguments(bundle);
            ft.replace(R.id.contentFragmentContainer, fragment, "EditServerManualFragment");
            ft.commit();
        } else {
            finish();
        }
    }

    @Override public final void onNegativeClick(String message) {
        if ("CheckServerFragment".equals(message)) {
            FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.contentFragmentContainer, new FindServerFragment(), "FindServerSSDPFragment");
            ft.commit();
        } else {
            finish();
        }
    }
}
