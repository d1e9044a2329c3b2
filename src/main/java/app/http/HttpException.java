/*
 * Carries an HTTP status and a server error code from a failed response and maps the pair to a
 * toast. The codes come either from an already parsed PortSettings or from an HttpResponse whose
 * body is parsed through JsonParser. getMessage renders both numbers, and showError picks the
 * text, appending getMessage in the unknown and bad-request cases.
 */
package app.http;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import app.cache.JsonParser;
import app.content.PortSettings;
import app.util.Texts;

import com.garsavia.R;

public final class HttpException extends ServerException {
    /**
     * Zero when the server gave no error code, the status was 500, or the body could not be
     * parsed.
     */
    public final int errorCode;
    public final int httpCode;

    @Override
    public final String getMessage() {
        // Example: status 503 with error 554 gives "HTTP Code : 503 Error Code : 554"; with error
        // 0 the suffix stays empty, giving "HTTP Code : 503".
        StringBuilder b = Texts.newBuilderWith("HTTP Code : ");
        b.append(httpCode);
        String suffix = "";
        if (errorCode != 0) {
            StringBuilder c = Texts.newBuilderWith(" Error Code : ");
            c.append(errorCode);
            suffix = c.toString();
        }
        b.append(suffix);
        return b.toString();
    }

    @Override
    public final void showError(Context context) {
        int code = httpCode;
        int msgId = R.string.ok;
        // Status 200 shows the ok text and 500 a fixed server-error text. 400, 401 and 503 fall
        // through to the error-code mapping below, and every other status shows the unknown-error
        // text with getMessage.
        if (code != 200) {
            if (code != 500) {
                if (code != 503) {
                    if (code != 400 && code != 401) {
                        Toast.makeText(context, context.getString(R.string.error_unknown) + " (" + getMessage() + ")", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if (errorCode == 554) {
                    Toast.makeText(context, context.getString(R.string.error_invalid_edition,
                            context.getString(R.string.server_edition),
                            context.getString(R.string.server_edition),
                            context.getString(R.string.server_buy_pro_site)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Under 400 or 401, error 554 also maps to the edition text and is shown the same
                // formatted way. Example: status 401 with error 552 ends as a short
                // invalid-password toast.
                if (code != 200) {
                    int err = errorCode;
                    if (err != 700) {
                        if (err == 100551) {
                            msgId = R.string.error_missing_username;
                        } else {
                            switch (err) {
                                case 550:
                                case 551:
                                    msgId = R.string.error_bad_request;
                                    break;
                                case 552:
                                    msgId = R.string.error_invalid_password;
                                    break;
                                case 553:
                                    msgId = R.string.error_session_expired;
                                    break;
                                case 554:
                                    msgId = R.string.error_invalid_edition;
                                    break;
                                case 556:
                                    msgId = R.string.error_password_not_setup;
                                    break;
                                case 557:
                                    msgId = R.string.error_server_not_running;
                                    break;
                                case 558:
                                    msgId = R.string.error_unknown_username;
                                    break;
                                default:
                                    msgId = R.string.error_unknown;
                                    break;
                            }
                        }
                    } else {
                        msgId = R.string.error_bad_request;
                    }
                }
                // Bad-request codes (550, 551 and 700) get getMessage appended, so the raw codes
                // stay visible.
                if (msgId == R.string.error_bad_request) {
                    Toast.makeText(context, context.getString(R.string.error_bad_request) + " (" + getMessage() + ")", Toast.LENGTH_SHORT).show();
                } else if (msgId == R.string.error_invalid_edition) {
                    Toast.makeText(context, context.getString(msgId,
                            context.getString(R.string.server_edition),
                            context.getString(R.string.server_edition),
                            context.getString(R.string.server_buy_pro_site)), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, msgId, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, R.string.error_internal_server_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.ok, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies both codes as they are from an already parsed result.
     */
    public HttpException(PortSettings result) {
        httpCode = result.httpCode;
        errorCode = result.errorCode;
    }

    /**
     * Each path assigns errorCode exactly once, as the final field requires, so every early exit
     * sets it before returning.
     */
    public HttpException(HttpResponse resp) {
        httpCode = resp.statusCode;
        // The body of a 500 response is not parsed for an error code.
        if (httpCode == 500) {
            errorCode = 0;
            return;
        }
        PortSettings result;
        try {
            result = JsonParser.parseServerResult(resp);
        } catch (ResponseParseException e) {
            Log.w("GarsaVia", "[ServerException]", e);
            errorCode = 0;
            return;
        }
        errorCode = result.errorCode;
    }
}
