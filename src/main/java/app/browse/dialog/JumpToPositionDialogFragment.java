/*
 * Lets the user type a playback position and reports it to the host activity in seconds. onAttach
 * rejects any host that does not implement PositionListener, which lets the OK handler cast the
 * activity later without a check. The "duration" argument chooses between mm:ss and hh:mm:ss
 * input. TimeTextWatcher rewrites the field after every edit so that it always keeps that fixed
 * shape. OK parses the digits, clamps each field, calls onPositionChosen and then dismisses the
 * dialog; Cancel only dismisses it.
 */
package app.browse.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.util.Texts;
import com.garsavia.R;

import java.util.Locale;

public class JumpToPositionDialogFragment extends DialogFragment {

    public static final String TAG = JumpToPositionDialogFragment.class.getName();

    public EditText inputField;

    public Button negativeButton;

    public Button positiveButton;

    public static interface PositionListener {

        public void onPositionChosen(long position);
    }

    // Keeps the input in a fixed mm:ss or hh:mm:ss form while the user types.
    public static final class TimeTextWatcher implements TextWatcher {

        public EditText editText;

        public final boolean withHours;

        public final String zeroTemplate;

        public String hint;

        public TimeTextWatcher(EditText editText, int duration) {
            this.editText = editText;
            // Hours are shown unless duration is nonzero and below 3600. For example, 1800 gives
            // mm:ss, while 0 or 3600 gives hh:mm:ss.
            withHours = !(duration != 0 && duration / 3600 == 0);
            zeroTemplate = withHours ? "000000" : "0000";
            hint = withHours ? "00:00:00" : "00:00";
            editText.setHint(hint);
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            // setText at the end calls back into this method with the formatted text, which by
            // then equals hint, so returning here ends the recursion.
            if (s.toString().equals(hint)) return;
            // Colons and every other non-digit except '.' are removed, which leaves only the digit
            // string that is rebuilt below.
            String clean = s.toString().replaceAll("[^\\d.]", "");
            int selectionPosition = start + count;
            int length = clean.length();
            // A single digit typed at index 1 or 4 puts the cursor just before a colon, so the
            // cursor moves past the colon. For example, typing after the first digit of "12:34"
            // leaves the cursor at 3.
            if (before == 0 && count == 1) {
                if (start == 1 || start == 4) selectionPosition++;
            } else if (before == 1 && count == 0) {
                // Deleting at index 2 or 5 removes a colon, so the digit before it is cleared
                // instead. For example, "12:34" becomes the digits "1234", which are rebuilt as
                // "1034" and shown as "10:34"; the cursor steps back one.
                if (start == 2 || start == 5) {
                    // When start is 5 in hh:mm:ss, start / 3 is 1. So "12:34:56" gives "123" + '0'
                    // + "56", which is shown as "12:30:56".
                    String firstPart = clean.substring(0, start - 1 - start / 3);
                    String lastPart = clean.substring(start - start / 3);
                    clean = firstPart + '0' + lastPart;
                    selectionPosition--;
                }
            }
            String toAppend;
            int hour, minute, second;
            if (length < (withHours ? 6 : 4)) {
                // When there are fewer digits than the full form, the rest is padded on the right
                // from zeroTemplate. For example, "12" in mm:ss becomes "1200" and is shown as
                // "12:00".
                toAppend = Texts.newBuilderWith(clean).append(zeroTemplate.substring(clean.length())).toString();
            } else if (withHours) {
                hour = Integer.parseInt(clean.substring(0, 2));
                minute = Integer.parseInt(clean.substring(2, 4));
                second = Integer.parseInt(clean.substring(4, 6));
                // Fields are clamped to 99 hours and 59 minutes or seconds, so "9975" in mm:ss
                // form shows as "59:59".
                hour = hour > 99 ? 99 : hour;
                minute = minute > 59 ? 59 : minute;
                second = second > 59 ? 59 : second;
                toAppend = String.format(Locale.ENGLISH, "%02d%02d%02d", hour, minute, second);
            } else {
                // Only the first four digits are read, so any extra digit is dropped. Typing 5
                // after the "1" in "12:34" gives "15234", which is shown as "15:23", so input
                // behaves like overwriting.
                minute = Integer.parseInt(clean.substring(0, 2));
                second = Integer.parseInt(clean.substring(2, 4));
                minute = minute > 59 ? 59 : minute;
                second = second > 59 ? 59 : second;
                toAppend = String.format(Locale.ENGLISH, "%02d%02d", minute, second);
            }
            // The digits are regrouped with colons. The result is also stored in hint, so the call
            // that setText triggers is recognized and returns early.
            hint = withHours ? String.format("%s:%s:%s", toAppend.substring(0, 2), toAppend.substring(2, 4), toAppend.substring(4, 6)) : String.format("%s:%s", toAppend.substring(0, 2), toAppend.substring(2, 4));
            editText.setText(hint);
            // The cursor is clamped to the end of the rebuilt text, because the skip past a colon
            // can point beyond it.
            editText.setSelection(selectionPosition < hint.length() ? selectionPosition : hint.length());
        }

        @Override
        public final void afterTextChanged(Editable s) {
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        // The host must implement PositionListener. Otherwise attaching fails at once, instead of
        // failing later when OK is pressed.
        if (activity instanceof PositionListener) {
            super.onAttach(activity);
        } else {
            throw new IllegalStateException(Texts.newBuilderWith("Activity must implement ").append(PositionListener.class.getName()).toString());
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.jump_to);
        View rootView = inflater.inflate(R.layout.fragment_select_playback_position, container, false);
        inputField = (EditText) rootView.findViewById(R.id.editText);
        // getArguments() must be set. A missing "duration" key reads as 0, which selects hh:mm:ss.
        int duration = getArguments().getInt("duration");
        inputField.addTextChangedListener(new TimeTextWatcher(inputField, duration));
        // The cancel button is optional in the layout and is only wired up when it is found.
        negativeButton = (Button) rootView.findViewById(R.id.buttonNegitive);
        if (negativeButton != null) {
            negativeButton.setText(R.string.cancel);
            negativeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });
        }
        positiveButton = (Button) rootView.findViewById(R.id.buttonPositive);
        // The OK button is looked up under two ids so that either layout variant works.
        if (positiveButton == null) positiveButton = (Button) rootView.findViewById(R.id.buttonOK);
        if (positiveButton != null) {
            positiveButton.setText(R.string.ok);
            positiveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    // Nothing is reported and the dialog stays open if the activity is gone or
                    // finishing.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    PositionListener listener = (PositionListener) getActivity();
                    String hourMinSecondString = inputField.getText().toString();
                    long result = 0;
                    // Empty input reports 0. Four digits are read as mm:ss, for example "12:34"
                    // gives 12 * 60 + 34 = 754. Any other length is read as hh:mm:ss, for example
                    // "01:02:03" gives 3600 + 120 + 3 = 3723.
                    if (hourMinSecondString != null && !hourMinSecondString.trim().isEmpty()) {
                        hourMinSecondString = hourMinSecondString.replaceAll("[^\\d.]", "");
                        if (hourMinSecondString.length() == 4) {
                            int minutes = Integer.parseInt(hourMinSecondString.substring(0, 2));
                            int seconds = Integer.parseInt(hourMinSecondString.substring(2, 4));
                            result = (minutes > 59 ? 59 : minutes) * 60 + (seconds > 59 ? 59 : seconds);
                        } else {
                            int hours = Integer.parseInt(hourMinSecondString.substring(0, 2));
                            int minutes = Integer.parseInt(hourMinSecondString.substring(2, 4));
                            int seconds = Integer.parseInt(hourMinSecondString.substring(4, 6));
                            result = (hours > 99 ? 99 : hours) * 60 * 60 + ((minutes > 59 ? 59 : minutes) * 60 + (seconds > 59 ? 59 : seconds));
                        }
                    }
                    listener.onPositionChosen(result);
                    dismissAllowingStateLoss();
                }
            });
        }
        return rootView;
    }
}
