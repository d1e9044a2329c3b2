/*
 * On click, asks the host BrowseCDSActivity to refresh its container, but only while the
 * fragment's activity is alive; the cast requires that host type.
 */
package app.browse.dialog;

import android.view.View;

import com.garsavia.ui.BrowseCDSActivity;

public final class BrowseClickListener implements View.OnClickListener {
   public final BaseContentFragment fragment;

   public BrowseClickListener(BaseContentFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      if (this.fragment.isActivityAlive()) {
         ((BrowseCDSActivity)this.fragment.getActivity()).refreshContainer();
      }

   }
}
