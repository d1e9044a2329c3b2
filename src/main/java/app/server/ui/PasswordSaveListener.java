/*
 * Save handler for the set-password dialog. A non-blank password is stored trimmed on the
 * fragment's server and sent with a RemoteAccessTask that reports back to CheckServerFragment.
 */
package app.server.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import app.remote.RemoteAccessTask;
import app.util3.AppUtils;

public final class PasswordSaveListener implements DialogInterface.OnClickListener {
    public final CheckServerFragment fragment;
    public final EditText passwordField;

    public PasswordSaveListener(CheckServerFragment fragment, EditText passwordField) {
        this.fragment = fragment;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String password = this.passwordField.getText().toString();
        // Blank input does nothing. Otherwise the task, the progress spinner and the disabled Add
        // button are all set up before the task starts.
        if (!password.trim().equals("")) {
            this.fragment.saveTask = new RemoteAccessTask(this.fragment);
            this.fragment.setProgressVisible(true);
            this.fragment.positiveButton.setEnabled(false);
            this.fragment.server.password = password.trim();
            CheckServerFragment checkServerFragment = this.fragment;
            AppUtils.executeParallel(checkServerFragment.saveTask, checkServerFragment.server);
        }
    }
}
