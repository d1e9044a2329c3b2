/*
 * Fills the details fragment's text and layout fields by id from its inflated view. unbind sets
 * each field back to null, so the fragment keeps no views past their lifetime.
 */
package com.garsavia.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garsavia.R;

public class AboutActivity$DetailsFragment_ViewBinding implements Unbinder {
  public AboutActivity.DetailsFragment target;

  public AboutActivity$DetailsFragment_ViewBinding(
      final AboutActivity.DetailsFragment target, final View source) {
    this.target = target;

    // Each lookup is required: a layout missing one of these ids fails the binding, and the typed
    // form also checks that the view is a TextView.
    target.mTextViewDonateVersion = Utils.findRequiredViewAsType(source, R.id.textViewDonateVersion, "field 'mTextViewDonateVersion'", TextView.class);
    target.mTextViewSupportedServerVersions = Utils.findRequiredViewAsType(source, R.id.textViewSupportedServerVersions, "field 'mTextViewSupportedServerVersions'", TextView.class);
    target.mLayoutServiio = Utils.findRequiredView(source, R.id.layoutServiio, "field 'mLayoutServiio'");
    target.mLayoutWebsite = Utils.findRequiredView(source, R.id.layoutWebsite, "field 'mLayoutWebsite'");
    target.mLayoutEmail = Utils.findRequiredView(source, R.id.layoutEmail, "field 'mLayoutEmail'");
    target.mLayoutTranslateApp = Utils.findRequiredView(source, R.id.layoutTranslateApp, "field 'mLayoutTranslateApp'");
  }

  /**
   * The binding works once: clearing target first means a repeated unbind throws instead of
   * nulling the fields twice.
   */
  @Override public final void unbind() {
    AboutActivity.DetailsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextViewDonateVersion = null;
    target.mTextViewSupportedServerVersions = null;
    target.mLayoutServiio = null;
    target.mLayoutWebsite = null;
    target.mLayoutEmail = null;
    target.mLayoutTranslateApp = null;
  }
}
