/*
 * Adds release date, source URLs and a file type code to browse nodes for playable items.
 * Subclasses set fileType in their constructors. Media.toString uses that code, and findSource
 * picks a ContentUrl by quality with an optional ORIGINAL fallback. The static helpers format
 * durations given in seconds and join name lists for display.
 */
package app.content;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import app.util.Texts;

import com.garsavia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public abstract class Media extends BrowseNode {

    public String releaseDate;

    /**
     * Holds ContentUrl entries and must be non-null before findSource is called.
     */
    public ArrayList sources;

    /**
     * Each subclass constructor sets this: Clip 3, Movie 2, Episode2 1.
     */
    public int fileType;

    public interface Playable {
        int getDuration();

        boolean isLive();
    }

    public final String getYear() {
        // releaseDate starts with a four-digit year, so "2010-05-01" gives "2010". A null or
        // shorter value means no known year and gives "".
        return this.releaseDate == null || this.releaseDate.length() < 4 ? "" : this.releaseDate.substring(0, 4);
    }

    @Override
    public final String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(Texts.mediaTypeName(this.fileType));
        buf.append(": ");
        buf.append(this.title);
        buf.append(" (");
        return Texts.appendTwo(buf, this.id, ")");
    }

    @SuppressLint({"DefaultLocale"})
    public static String formatDuration(Integer d) {
        String str = "";
        if (d == null) {
            return str;
        }
        int totalSecs = d.intValue();
        int hours = totalSecs / 3600;
        int minutes = (totalSecs % 3600) / 60;
        int seconds = totalSecs % 60;
        if (hours != 0) {
            str = hours + ":";
        }
        // Builds the pattern "%02d", which pads minutes and seconds to two digits.
        String timeFormat = String.format("%%0%dd", Integer.valueOf(2));
        StringBuilder sb2 = new StringBuilder();
        sb2.append(str);
        sb2.append(String.format(timeFormat, Integer.valueOf(minutes)));
        sb2.append(":");
        sb2.append(String.format(timeFormat, Integer.valueOf(seconds)));
        return sb2.toString();
    }

    /**
     * Seconds are dropped. With zero hours, only the minutes plural is returned. Otherwise, the
     * hours plural is followed by a space and the minute count when minutes are non-zero. For
     * example, 7200 gives the hours plural alone.
     */
    public static String formatDurationLocalized(Integer d, Resources res) {
        String str = "";
        if (d == null) {
            return str;
        }
        int totalSecs = d.intValue();
        int hours = totalSecs / 3600;
        int minutes = (totalSecs % 3600) / 60;
        String result = res.getQuantityString(R.plurals.minutes, minutes, new Object[]{Integer.valueOf(minutes)});
        if (hours == 0) {
            return result;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(res.getQuantityString(R.plurals.hours, hours, new Object[]{Integer.valueOf(hours)}));
        if (minutes != 0) {
            str = Texts.concatStringInt(" ", minutes);
        }
        sb.append(str);
        return sb.toString();
    }

    /**
     * Sources are matched by identity on quality. When nothing matches and fallback is set,
     * ORIGINAL is searched once, because the fallback call passes false. Otherwise the result is
     * null, and sources must not be null.
     */
    public final ContentUrl findSource(Quality streamType, boolean fallback) {
        Iterator it = this.sources.iterator();
        while (it.hasNext()) {
            ContentUrl source = (ContentUrl) it.next();
            if (source.quality == streamType) {
                return source;
            }
        }
        if (fallback) {
            return findSource(Quality.ORIGINAL, false);
        }
        return null;
    }

    /**
     * Sorts the caller's list in place and skips empty names. For example, ["b", "", "a"] gives
     * "a, b".
     */
    public static String joinNames(ArrayList names) {
        if (names.size() == 0) {
            return "";
        }
        Collections.sort(names, new NameComparator());
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        Iterator it = names.iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            if (!name.isEmpty()) {
                if (!first) {
                    buf.append(", ");
                }
                buf.append(name);
                first = false;
            }
        }
        return buf.toString();
    }
}
