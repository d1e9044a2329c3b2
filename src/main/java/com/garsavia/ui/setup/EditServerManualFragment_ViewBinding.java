/*
 * Connects EditServerManualFragment's view fields to views found by id in the inflated layout, and
 * clears them again on unbind. The constructor fills all nine fields and fails if a required view
 * is absent or of the wrong type. unbind nulls the same fields and its own target, so it can run
 * once, and a second call throws.
 */
package com.garsavia.ui.setup;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garsavia.R;

public class EditServerManualFragment_ViewBinding implements Unbinder {
  public EditServerManualFragment target;

  public EditServerManualFragment_ViewBinding(EditServerManualFragment target, View source) {
    this.target = target;

    target.mTextName = Utils.findRequiredViewAsType(source, R.id.editTextName, "field 'mTextName'", EditText.class);
    target.mTextAddress = Utils.findRequiredViewAsType(source, R.id.editTextAddress, "field 'mTextAddress'", EditText.class);
    target.mTextUsername = Utils.findRequiredViewAsType(source, R.id.editTextUsername, "field 'mTextUsername'", EditText.class);
    target.mTextPassword = Utils.findRequiredViewAsType(source, R.id.editTextPassword, "field 'mTextPassword'", EditText.class);
    target.mCheckBoxSSL = Utils.findRequiredViewAsType(source, R.id.checkBoxSSL, "field 'mCheckBoxSSL'", CompoundButton.class);
    target.mCheckBoxAllowSelfSigned = Utils.findRequiredViewAsType(source, R.id.checkBoxSelfSignedCerts, "field 'mCheckBoxAllowSelfSigned'", CompoundButton.class);
    target.mSpinnerAccessGroup = Utils.findRequiredViewAsType(source, R.id.spinnerAccessGroup, "field 'mSpinnerAccessGroup'", Spinner.class);
    // These two rows are only toggled for visibility, so they are looked up as plain View without
    // a type check.
    target.mLayoutAccessGroup = Utils.findRequiredView(source, R.id.layoutAccessGroup, "field 'mLayoutAccessGroup'");
    target.mLayoutUsername = Utils.findRequiredView(source, R.id.layoutUsername, "field 'mLayoutUsername'");
  }

  @Override
  public final void unbind() {
    EditServerManualFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind hit the exception above.
    this.target = null;

    target.mTextName = null;
    target.mTextAddress = null;
    target.mTextUsername = null;
    target.mTextPassword = null;
    target.mCheckBoxSSL = null;
    target.mCheckBoxAllowSelfSigned = null;
    target.mSpinnerAccessGroup = null;
    target.mLayoutAccessGroup = null;
    target.mLayoutUsername = null;
  }
}
