/*
 * Signals a response body that could not be read; showError shows the same parse-failure toast
 * whatever the cause or constructor.
 */
package app.http;

import android.content.Context;
import android.widget.Toast;

import com.garsavia.R;

public class ResponseParseException extends ServerException {
    public ResponseParseException(Exception e) { super(e); }
    public ResponseParseException() { super(0); }
    @Override
    public void showError(Context c) { Toast.makeText(c, R.string.error_failed_to_parse_response, Toast.LENGTH_SHORT).show(); }
}
