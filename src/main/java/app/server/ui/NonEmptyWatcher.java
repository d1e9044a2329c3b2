/*
 * Text watcher that enables a button only while its field holds non-blank text; it drives the
 * credentials dialog's OK button.
 */
package app.server.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

public final class NonEmptyWatcher implements TextWatcher {
    public final EditText textField;
    public final Button okButton;

    public NonEmptyWatcher(EditText textField, Button okButton) {
        this.textField = textField;
        this.okButton = okButton;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public final void afterTextChanged(Editable s) {
        // Reads the field rather than s and trims it, so input of only spaces keeps the button
        // disabled.
        String text = this.textField.getText().toString().trim();
        this.okButton.setEnabled(!TextUtils.isEmpty(text));
    }
}
