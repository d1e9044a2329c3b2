/*
 * Builds the two headers that authenticate a request. The date header carries the current time,
 * and Authorization carries an HMAC-SHA1 of that same date string, so each constructor formats the
 * date once and uses it for both. One constructor signs with the password alone; the other adds
 * the user name and signs with hashedPassword.
 */
package app.cache;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import app.util.Texts;
import app.util3.AppUtils;

public final class RequestSigner {

    public static String sign(String username, String password) {
        return AppUtils.hmacSha1(username + ":" + password, password);
    }

    public String date, authorization;

    public RequestSigner(String password) {
        Date now = new Date();
        date = formatDate(now);
        authorization = Texts.concatTwo("Serviio ", AppUtils.hmacSha1(date, password));
    }

    public static String formatDate(Date date) {
        DateFormat sdf;
        try {
            // An English locale fixes the month and day names regardless of the device locale. If
            // creating it throws AssertionError, "en_US" is used instead.
            sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", new Locale("en"));
        } catch (AssertionError e) {
            sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", new Locale("en_US"));
        }
        String dateString = sdf.format(date);
        return dateString;
    }

    public final Header[] getHeaders() {
        return new Header[] {
                new BasicHeader("X-Serviio-Date", date),
                new BasicHeader("Authorization", authorization)};
    }

    public RequestSigner(String username, String hashedPassword) {
        Date now = new Date();
        date = formatDate(now);
        authorization = Texts.concatFour("Serviio UserName=", username, ", Signature=", AppUtils.hmacSha1(date, hashedPassword));
    }
}
