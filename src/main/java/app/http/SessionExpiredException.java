/*
 * Signals an expired session and shows a short session-expired toast, with no cause or details.
 */
package app.http;

import android.content.Context;
import android.widget.Toast;

import com.garsavia.R;

public final class SessionExpiredException extends ServerException {
    @Override
    public final void showError(Context context) {
        Toast.makeText(context, R.string.error_session_expired, Toast.LENGTH_SHORT).show();
    }
}
