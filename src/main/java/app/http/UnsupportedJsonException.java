/*
 * Parse failure for server JSON that lacks an expected field or value; the JSON-error constructor
 * also keeps the raw body in responseBody, and showError reports it as a short toast.
 */
package app.http;

import android.content.Context;
import android.widget.Toast;

import com.garsavia.R;

import org.json.JSONException;

public final class UnsupportedJsonException extends ResponseParseException {

    public String responseBody;

    public UnsupportedJsonException() {
    }

    public UnsupportedJsonException(final RuntimeException cause) {
        super(cause);
    }

    public UnsupportedJsonException(final JSONException cause, String body) {
        super(cause);
        responseBody = body;
    }

    @Override
    public final void showError(final Context context) {
        Toast.makeText(context, R.string.error_unsupported_json, Toast.LENGTH_SHORT).show();
    }
}
