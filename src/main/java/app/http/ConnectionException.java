/*
 * Shows a long toast for a failed connection, choosing the text by the type of the wrapped cause
 * and appending the cause's message when there is one.
 */
package app.http;

import android.content.Context;
import android.widget.Toast;

import com.garsavia.R;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

public class ConnectionException extends ServerException {
    @Override
    public void showError(Context context) {
        Throwable cause = getCause();
        int msgId;
        if (cause == null) {
            msgId = R.string.error_failed_to_connect;
            Toast.makeText(context, msgId, Toast.LENGTH_LONG).show();
            return;
        }
        // Socket, unknown-host and connect-timeout failures share the open-connection text; read
        // timeouts and SSL failures get their own, and anything else gets the generic one.
        if (!(cause instanceof SocketException) && !(cause instanceof UnknownHostException)
                && !(cause instanceof ConnectTimeoutException)) {
            if (cause instanceof SocketTimeoutException) msgId = R.string.error_network_interrupted;
            else if (cause instanceof SSLException) msgId = R.string.error_ssl_error;
            else msgId = R.string.error_failed_to_connect;
        } else {
            msgId = R.string.error_failed_to_open_connection;
        }
        String msg = context.getString(msgId);
        // Example: an UnknownHostException with message "nas" shows the open-connection text, a
        // blank line, then "nas".
        if (cause.getMessage() != null) {
            msg = msg + "\n\n" + cause.getMessage();
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
    public ConnectionException(IOException e) { super(e); }
    public ConnectionException() { super(); }
}
