/*
 * Shows an alert about a permission named by the "permission" argument. Ignore reports the
 * permission as denied and OK reports it as granted, both through the host activity's
 * PermissionRationaleCallback. onAttach rejects any activity that does not implement the callback,
 * which keeps the casts in the button handlers valid. WRITE_EXTERNAL_STORAGE is the only
 * permission with a title and message; any other name throws when the dialog is built.
 */
package com.garsavia.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garsavia.R;

/**
 * Allows the user to continue after denying a permission.
 */
public class PermissionRationaleDialog extends DialogFragment {

  public static final int NONE;

  static {
    NONE = 0;
  }

  public interface PermissionRationaleCallback {

    void onPermissionGranted(String permission);

    void onPermissionDenied(String permission);

  }

  @Override
  public final void onAttach(Activity activity) {
    if (!(activity instanceof PermissionRationaleCallback)) {
      // The check runs before super.onAttach, so a host that does not implement the callback fails
      // at once instead of at the first button press.
      throw new IllegalStateException("Activity must implement PermissionRationalCallback");
    }
    super.onAttach(activity);
  }

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    // The arguments must carry a "permission" string: if it is null, the switch below throws
    // NullPointerException.
    final String permission = getArguments().getString("permission");
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setCancelable(false);
    builder.setNegativeButton(
        R.string.ignore,
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            ((PermissionRationaleCallback)
                getActivity()).onPermissionDenied(permission);
          }
        }
    );
    builder.setPositiveButton(
        R.string.ok,
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            ((PermissionRationaleCallback)
                getActivity()).onPermissionGranted(permission);
          }
        }
    );

    switch (permission) {
      case Manifest.permission.WRITE_EXTERNAL_STORAGE:
        builder.setTitle(R.string.permission_storage_title);
        builder.setMessage(R.string.permission_storage_rational);
        break;
      default:
        // An unrecognised permission fails here, when the dialog is created, rather than showing a
        // dialog with no text.
        throw new IllegalArgumentException("Unknown permission " + permission);
    }

    return builder.create();
  }

}
