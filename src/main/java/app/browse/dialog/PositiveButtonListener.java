/*
 * Passes a positive-button click to the owning fragment's notifyPositive, so subclasses that
 * override it change what the click does.
 */
package app.browse.dialog;

import android.view.View;

public final class PositiveButtonListener implements View.OnClickListener {
   public final ConfirmDialogFragment owner;

   public PositiveButtonListener(ConfirmDialogFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View view) {
      this.owner.notifyPositive();
   }
}
