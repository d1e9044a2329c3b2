/*
 * Binds the credits fragment's text view from its inflated view and clears it again on unbind; the
 * lookup fails if the layout lacks that id.
 */
package com.garsavia.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garsavia.R;

public class AboutActivity$CreditsFragment_ViewBinding implements Unbinder {
  public AboutActivity.CreditsFragment target;

  public AboutActivity$CreditsFragment_ViewBinding(
      final AboutActivity.CreditsFragment target, final View source) {
    this.target = target;

    target.mTextViewCredits = Utils.findRequiredViewAsType(source, R.id.textViewCredits, "field 'mTextViewCredits'", TextView.class);
  }

  /**
   * A second unbind finds target already null and throws.
   */
  @Override public final void unbind() {
    AboutActivity.CreditsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextViewCredits = null;
  }
}
