/*
 * Models one playable video or clip and splits episode titles into series, season and episode
 * fields. Callers call parseTitle before reading seriesTitle, season or episodeTitle; those fields
 * stay null until then, and the parsed flag records that the call happened. The parse path chosen
 * depends on contentType and on the prefix of id. Subtitle entries in the subtitles list are
 * looked up by online database code. getDisplayTitle builds on Media.getYear for content type 1.
 */
package app.content;

import app.log.ErrorLogger;
import app.util.Texts;

import metadata.ExtraInfo;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

public final class Clip extends Media implements Media.Playable {

    /**
     * Type 2 is the only value that parseTitle splits, and type 1 is the only value that
     * getDisplayTitle gives a year suffix.
     */
    public int contentType;

    public String resolutionLabel;

    public int duration;

    public boolean live;

    public ArrayList subtitles;

    public String subtitlesUrl;

    public ExtraInfo extraInfo;

    public String description;

    public Boolean hd;

    public String season;

    public String episodeTitle;

    public String seriesTitle;

    public ArrayList genres = new ArrayList();

    /**
     * Set only at the end of parseTitle, whatever branch ran.
     */
    public boolean parsed = false;

    /**
     * One subtitle reference, which pairs an online database code with the id used in that
     * database.
     */
    public static final class Subtitle {

        public int onlineDb;

        public String id;

        @Override
        public final String toString() {
            return Texts.onlineDbName(this.onlineDb) + ": " + this.id;
        }
    }

    // True when a "WIDTHxHEIGHT" resolution is at least 1280 wide or 720 high.
    public static boolean isHighRes(String resolution) {
        try {
            // For example, "1920x1080" and "1024x768" both return true. Null input, a value with
            // no 'x' (such as "") and non-numeric parts return false.
            int xIndex = resolution.lastIndexOf("x");
            // The width is everything before the last 'x'. With no 'x', xIndex is -1, so this call
            // throws IndexOutOfBoundsException and the catch returns false.
            String substring = (String) resolution.subSequence(0, xIndex);
            int width = Integer.parseInt(substring);
            int height = Integer.parseInt(resolution.substring(xIndex + 1));
            return width >= 1280 || height >= 720;
        } catch (NumberFormatException | NullPointerException | IndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * Returns null when there is no subtitle list or no online database matches.
     */
    public final Subtitle findOnlineId(int onlineDb) {
        // Returns the first entry with a matching code, so duplicates after it are never reached.
        if (this.subtitles != null) {
            Iterator it = this.subtitles.iterator();
            while (it.hasNext()) {
                Subtitle subtitle = (Subtitle) it.next();
                if (subtitle.onlineDb == onlineDb) {
                    return subtitle;
                }
            }
        }
        return null;
    }

    @Override
    public final boolean isLive() {
        return this.live;
    }

    @Override
    public final int getDuration() {
        return this.duration;
    }

    public Clip() {
        // This sets the fileType value that Media.toString passes to Texts.mediaTypeName.
        this.fileType = 3;
    }

    // Splits episode titles into series, season and episode parts. Titles are
    // either "Series (S/EE): Episode" or "Episode: (S/EE) Series".
    public final void parseTitle() {
        // Only content type 2 is split. Every other type is just marked as parsed.
        if (this.contentType == 2) {
            // For "V_S" ids, the title must begin with two digits, or this parse throws an
            // uncaught NumberFormatException. The season comes from the text after the last '_' in
            // the parent id.
            if (this.id.startsWith("V_S")) {
                String substring = this.title;
                this.episodeTitle = substring;
                Integer.parseInt(substring.substring(0, 2));
                String parentId = ErrorLogger.parentIdOf(this.id);
                // 95 is '_'. When there is no underscore, index becomes 0 and the whole parent id
                // is used. A single character after it is padded, so "X_3" gives "03" and "X_12"
                // gives "12".
                int index = parentId.lastIndexOf(95) + 1;
                if (index + 1 == parentId.length()) {
                    this.season = Texts.newBuilderWith("0").append(parentId.charAt(index)).toString();
                } else {
                    this.season = parentId.substring(index);
                }
            } else if (this.id.startsWith("V_F")) {
                this.episodeTitle = this.title;
            } else {
                String title = this.title;
                // Splits on " (S/EE): ". For example, "Show (2/05): Pilot" gives ["Show",
                // "Pilot"], and i = 4 + 2 = 6 points at the season digit.
                String[] parts = title.split("\\s\\([0-9]{1,2}\\/[0-9][0-9]\\):\\s");
                String[] result = null;
                parse: {
                    int i;
                    if (parts.length == 2) {
                        i = parts[0].length() + 2;
                    } else {
                        // For the reversed form, "Pilot: (2/05) Show" gives ["Pilot", "Show"]. The
                        // parts are swapped so series comes first, and i = 5 + 3 = 8 skips ": (".
                        String[] swapped = title.split(":\\s\\([0-9]{1,2}\\/[0-9][0-9]\\)\\s");
                        if (swapped.length != 2) {
                            break parse;
                        }
                        parts = new String[2];
                        parts[0] = swapped[1];
                        parts[1] = swapped[0];
                        i = parts[1].length() + 3;
                    }
                    // The five-character window spans both numbers: "2/05)" for a one-digit season
                    // or "12/05" for a two-digit one. The episode is always the two characters
                    // after the slash.
                    String window = title.substring(i, i + 5);
                    int indexOf = window.indexOf("/");
                    int seasonNumber;
                    int episodeNumber;
                    try {
                        seasonNumber = Integer.parseInt(window.substring(0, indexOf));
                        episodeNumber = Integer.parseInt(window.substring(indexOf + 1, indexOf + 3));
                    } catch (NumberFormatException e) {
                        // Breaking out leaves result null, so the whole title becomes the episode
                        // title.
                        break parse;
                    }
                    result = new String[4];
                    result[0] = parts[0];
                    // The "00" pattern pads both numbers, so season 2 becomes "02". The first
                    // example then yields season "02", series "Show" and episode title "05.
                    // Pilot".
                    NumberFormat format = new DecimalFormat("00");
                    result[1] = format.format(seasonNumber);
                    result[2] = format.format(episodeNumber);
                    result[3] = parts[1];
                }
                if (result != null) {
                    this.seriesTitle = result[0];
                    this.season = result[1];
                    Integer.parseInt(result[2]);
                    this.episodeTitle = result[2] + ". " + result[3];
                } else {
                    this.episodeTitle = this.title;
                }
            }
        }
        this.parsed = true;
    }

    public final String getDisplayTitle() {
        if (this.contentType == 1 && !getYear().isEmpty()) {
            // Content type 1 appends the year from getYear, for example "Title (2010)", when one is
            // known.
            return this.title + " (" + getYear() + ")";
        }
        return this.title;
    }
}
