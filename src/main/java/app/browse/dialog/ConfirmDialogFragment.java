/*
 * Base for confirmation views hosted as fragments. createView inflates the subclass layout and
 * wires whichever buttons it finds, with labels from the subclass. onAttach picks the callback
 * target: a parent fragment if there is one, otherwise the activity. Both buttons report to that
 * DialogListener, passing the subclass's getMessage() text.
 */
package app.browse.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garsavia.R;

public abstract class ConfirmDialogFragment extends BaseFragment {
   public boolean fromParentFragment = false;
   public DialogListener listener;
   public Button negativeButton;
   public Button positiveButton;

   /**
    * The positive button is looked up as buttonPositive, then buttonOK. Any button missing from
    * the layout is skipped without an error.
    */
   public final View createView(LayoutInflater inflater, ViewGroup container, int layoutRes) {
      View view = inflater.inflate(layoutRes, container, false);
      this.negativeButton = (Button)view.findViewById(R.id.buttonNegitive);
      if (this.negativeButton != null) {
         this.negativeButton.setText(this.getNegativeLabelRes());
         this.negativeButton.setOnClickListener(new NegativeButtonListener(this));
      }

      this.positiveButton = (Button)view.findViewById(R.id.buttonPositive);
      if (this.positiveButton == null) {
         this.positiveButton = (Button)view.findViewById(R.id.buttonOK);
      }

      if (this.positiveButton != null) {
         this.positiveButton.setText(this.getPositiveLabelRes());
         this.positiveButton.setOnClickListener(new PositiveButtonListener(this));
      }

      return view;
   }

   public abstract String getMessage();

   public abstract int getNegativeLabelRes();

   public abstract int getPositiveLabelRes();

   /**
    * Does nothing when no listener is set. It is not final, so subclasses can change what a
    * positive click does.
    */
   public void notifyPositive() {
      if (this.listener != null) {
         this.listener.onPositiveClick(this.getMessage());
      }

   }

   /**
    * A parent fragment takes priority. If it exists but does not implement DialogListener, this
    * throws even when the activity implements it. fromParentFragment records which host was
    * chosen.
    */
   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      if (this.getParentFragment() != null) {
         if (this.getParentFragment() instanceof DialogListener) {
            this.listener = (DialogListener)this.getParentFragment();
            this.fromParentFragment = true;
            return;
         }

         throw new IllegalStateException("Parent fragment must implement ActivityDialogFragmentInterface");
      } else if (activity instanceof DialogListener) {
         this.listener = (DialogListener)this.getActivity();
      } else {
         throw new IllegalStateException("Parent activity must implement ActivityDialogFragmentInterface");
      }
   }

   public interface DialogListener {
      void onNegativeClick(String message);

      void onPositiveClick(String message);
   }
}
