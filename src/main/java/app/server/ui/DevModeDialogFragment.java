/*
 * Developer-mode dialog with one text field whose Done action checks a typed code. The only code
 * it recognises throws a RuntimeException that crashes the app. Any other input shows an
 * invalid-code toast and leaves the dialog open.
 */
package app.server.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.garsavia.R;

public class DevModeDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {
    public EditText input;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_dev_mode_config, container);
        this.input = (EditText) view.findViewById(R.id.editText);
        getDialog().setTitle("Developer Mode");
        this.input.requestFocus();
        // SOFT_INPUT_STATE_VISIBLE shows the keyboard for the focused field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        this.input.setOnEditorActionListener(this);
        return view;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_DONE is handled. Other actions return false and get default handling.
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        // Input is trimmed and lower-cased, so " Crash " also matches.
        String text = this.input.getText().toString().trim().toLowerCase();
        if (text.equals("crash")) {
            throw new RuntimeException("Dev mode force crash test exception");
        }
        Toast.makeText(getActivity(), "Invalid code.", Toast.LENGTH_SHORT).show();
        // Returning true consumes Done, so the action gets no further handling after an invalid
        // code.
        return true;
    }
}
