/*
 * Tells the user that an upgrade blocks the request. Built with a cause, failureKind is 0 and the
 * toast says a library upgrade is running; without one, it is 1 and the toast names the minimum
 * server version and download site.
 */
package app.http;

import android.content.Context;
import android.widget.Toast;

import com.garsavia.R;

public final class UpgradeRequiredException extends ServerException {
    public final int failureKind;
    @Override
    public void showError(Context context) {
        if (failureKind == 0) Toast.makeText(context, context.getString(R.string.error_library_upgrade_in_progress), Toast.LENGTH_LONG).show();
        else Toast.makeText(context, context.getString(R.string.error_server_too_old, context.getString(R.string.server_minimum_version), context.getString(R.string.server_download_site)), Toast.LENGTH_LONG).show();
    }
    public UpgradeRequiredException(Throwable t) { super(t); failureKind = 0; }
    public UpgradeRequiredException() { super(); failureKind = 1; }
}
