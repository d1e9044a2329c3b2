/*
 * OK handler for the credentials dialog in CheckServerFragment. It stores the chosen username and
 * a signed password on the fragment's server, then adds a ConnectFragment to log in.
 */
package app.server.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import app.cache.RequestSigner;

public final class CredentialsSaveListener implements DialogInterface.OnClickListener {
    public final CheckServerFragment fragment;
    public final EditText passwordField;
    public final Spinner usernameSpinner;

    public CredentialsSaveListener(CheckServerFragment fragment, Spinner usernameSpinner, EditText passwordField) {
        this.fragment = fragment;
        this.usernameSpinner = usernameSpinner;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.fragment.server.username = this.usernameSpinner.getSelectedItem().toString();
        // Only the result of RequestSigner.sign over the username and the trimmed password is
        // stored, not the password itself; NonEmptyWatcher keeps OK disabled while the password is
        // blank.
        this.fragment.server.hashedPassword = RequestSigner.sign(this.fragment.server.username, this.passwordField.getText().toString().trim());

        this.fragment.getFragmentManager().beginTransaction()
                .add(ConnectFragment.newInstance(this.fragment.server), "ConnectFragment")
                .commit();
    }
}
