/*
 * Two opposite checks on the host activity: alive means attached and not finishing, and gone is
 * true when it is detached or finishing.
 */
package app.browse.dialog;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
   public final boolean isActivityAlive() {
      Activity activity = this.getActivity();
      return activity != null && !activity.isFinishing();
   }

   public final boolean isActivityGone() {
      Activity activity = this.getActivity();
      return activity == null || activity.isFinishing();
   }
}
