/*
 * Passes a negative-button click to the owning ConfirmDialogFragment's listener, along with the
 * fragment's message, and does nothing while no listener is set.
 */
package app.browse.dialog;

import android.view.View;

public final class NegativeButtonListener implements View.OnClickListener {
   public final ConfirmDialogFragment owner;

   public NegativeButtonListener(ConfirmDialogFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View view) {
      ConfirmDialogFragment fragment = this.owner;
      ConfirmDialogFragment.DialogListener listener = fragment.listener;
      if (listener != null) {
         listener.onNegativeClick(fragment.getMessage());
      }

   }
}
