/*
 * Rewrites a payload's actors and genres fields in place, from pipe-separated text into
 * comma-separated lists. Actors are capped at the mutable maxItems, with "..." marking a cut, and
 * genres are capped at three. Null or blank fields are left untouched.
 */
package text.format;

import app.util.Texts;
import model.ReportPayload;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class PipeListFormatter {
    /**
     * Cap on listed actors; it is public and non-final, so other code can change it before
     * formatting.
     */
    public static int maxItems = 8;

    // Transforms pipe-separated list into comma-separated-list
    public static void formatFields(ReportPayload payload) {
        String actors = payload.actors;

        int count;
        int index;
        if (actors != null && !actors.trim().equals("")) {
            // The leading pipe is dropped first, because split would otherwise return an empty
            // first item.
            if (payload.actors.charAt(0) == '|') {
                payload.actors = payload.actors.substring(1);
            }

            List<String> values = Arrays.asList(payload.actors.split("\\|"));
            count = Math.min(maxItems, values.size());
            String actorsCsv = "";

            index = 0;
            for (Iterator iter = values.iterator(); iter.hasNext(); ++index) {
                String value = (String) iter.next();
                actorsCsv = Texts.concatTwo(actorsCsv, value);
                // Example with maxItems 8 and ten names: items 0 to 6 get ", " after them, item 7
                // takes the else branch, gets "..." appended directly with no space, and the loop
                // stops.
                if (index < count - 1) {
                    actorsCsv = Texts.concatTwo(actorsCsv, ", ");
                } else {
                    if (values.size() > maxItems) {
                        actorsCsv = Texts.concatTwo(actorsCsv, "...");
                    }
                    break;
                }
            }

            payload.actors = actorsCsv;
        }

        String genres = payload.genres;

        if (genres != null && !genres.trim().equals("")) {
            if (payload.genres.charAt(0) == '|') {
                payload.genres = payload.genres.substring(1);
            }

            List<String> values = Arrays.asList(payload.genres.split("\\|"));
            // Extra genres are dropped silently. Example: "a|b|c|d" becomes "a, b, c".
            count = Math.min(3, values.size());
            String genresCsv = "";
            index = 0;
            for (Iterator iter = values.iterator(); iter.hasNext(); ++index) {
                String value = (String) iter.next();
                genresCsv = Texts.concatTwo(genresCsv, value);
                // Same loop as for actors but with no ellipsis, so the third item simply ends the
                // string.
                if (index < count - 1) {
                    genresCsv = Texts.concatTwo(genresCsv, ", ");
                } else {
                    break;
                }
            }

            payload.genres = genresCsv;
        }

    }
}
