/*
 * Shows only the no-network toast; as a ConnectionException, it is caught wherever that type is
 * caught.
 */
package app.http;

import android.content.Context;
import android.widget.Toast;

import com.garsavia.R;

public final class NoNetworkException extends ConnectionException {
    @Override
    public final void showError(Context context) {
        Toast.makeText(context, R.string.error_no_network, Toast.LENGTH_SHORT).show();
    }
}
