/*
 * Shows the setup requirements text in a confirm dialog with an OK label, and removes itself when
 * OK is pressed. onCreateView builds the text from edition-name string resources and joins the
 * parts with a blank line. While shown, it drops the help and refresh items from the options menu.
 */
package app.server.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.garsavia.R;

import app.browse.dialog.ConfirmDialogFragment;

public class SetupHelpFragment extends ConfirmDialogFragment {

    @Override
    public final int getNegativeLabelRes() {
        return 0;
    }

    @Override
    public final int getPositiveLabelRes() {
        return R.string.ok;
    }

    @Override
    public final String getMessage() {
        return "SetupAdvancedHelpFragment";
    }

    @Override // Fragment
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override // Fragment
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Removes the help and refresh items that other menu owners inflate, after the superclass
        // has added its own items.
        menu.removeItem(R.id.menu_item_help);
        menu.removeItem(R.id.menu_item_refresh);
    }

    // Show the setup requirements text
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent,
                                   Bundle savedInstanceState) {
        View view = createView(inflater, parent, R.layout.fragment_setup_help);

        String name = getString(R.string.server_edition);
        // The edition name fills three placeholders in the requirements string. The license text
        // takes the name plus the purchase-site string.
        String reqText = getString(R.string.info_setup_help_serviio_pro, name, name, name) + "\n\n" + getString(R.string.info_evaluation_license_extend, name,
                getString(R.string.server_buy_pro_site));
        TextView textViewRequirements = view.findViewById(R.id.textViewRequirements);
        textViewRequirements.setText(reqText);

        return view;
    }

    @Override
    public final void notifyPositive() {
        // Picks the manager that matches how the dialog was shown, so the removal commits on the
        // same manager. It runs before super.notifyPositive.
        FragmentManager fm = fromParentFragment ? getParentFragment().getChildFragmentManager() : getActivity().getSupportFragmentManager();
        fm.beginTransaction().remove(this).commit();
        super.notifyPositive();
    }
}
