/*
 * Text watcher attached to both password fields that enables Save only when the two fields match.
 */
package app.server.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

public final class PasswordWatcher implements TextWatcher {
    public final EditText confirmField;
    public final Button saveButton;
    public final EditText passwordField;

    public PasswordWatcher(EditText passwordField, EditText confirmField, Button saveButton) {
        this.passwordField = passwordField;
        this.confirmField = confirmField;
        this.saveButton = saveButton;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public final void afterTextChanged(Editable s) {
        String password = this.passwordField.getText().toString();
        String confirmation = this.confirmField.getText().toString();
        // Matching is exact and untrimmed, so "abc" against "abc " keeps Save off. A blank
        // confirmation also keeps it off even when both fields match.
        this.saveButton.setEnabled(!confirmation.trim().equals("") && password.equals(confirmation));
    }
}
