package app.content;

import app.util.Texts;
import app.util3.AppUtils;

import com.garsavia.App;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;

public final class Episode2 extends Media implements Media.Playable {

    public String path;

    public String displayTitle;

    public String imageUrl;

    public String seasonTitle;

    public String showTitle;

    public Integer episodeNumber;

    public int duration;

    public ArrayList extras = new ArrayList();

    public boolean live = false;

    /**
     * The result is the season line and the show title, with the season dropped when it is null or
     * "Unknown". For example, "Season 1" and "X" give "Season 1\nX". The result is cached after
     * the first call.
     */
    public final String getDisplayTitle() {
        if (this.displayTitle == null) {
            String title1 = "";
            String title2 = "";
            if (!(this.seasonTitle == null || this.seasonTitle.equals("Unknown"))) {
                title1 = this.seasonTitle;
                title2 = "\n";
            }
            String separator = "";
            String str = this.showTitle;
            // When the show is null, neither the newline nor the show is added, so only the season
            // remains.
            if (this.showTitle != null) {
                separator = title2;
            } else {
                str = "";
            }
            this.displayTitle = Texts.concatThree(title1, separator, str);
        }
        return this.displayTitle;
    }

    @Override
    public final boolean isLive() {
        return this.live;
    }

    public Episode2() {
        this.type2 = 1;
    }

    public final String getImageUrl() {
        if (this.imageUrl != null) {
            return this.imageUrl;
        }
        // The ORIGINAL source's file name is parsed from its URL on first use, then cached.
        ContentUrl image = findSource(Quality.ORIGINAL, true);
        if (image.fileName == null) {
            image.parseUrl();
        }
        this.imageUrl = image.fileName;
        return this.imageUrl;
    }

    @Override
    public final int getDuration() {
        return this.duration;
    }

    /**
     * An unknown show gives "Unrecognised/<server>/<image name>/<title><ext>". Otherwise the path
     * is "<show>/<season or Unknown>/<EE title><ext>". The result is cached after the first build.
     */
    public final String getPath() {
        String fileName;
        if (this.path == null) {
            StringBuilder buf = new StringBuilder(50);
            if (this.showTitle == null || this.showTitle.equals("Unknown")) {
                buf.append("Unrecognised/");
                buf.append(App.instance.cdsClient.settings.name);
                buf.append('/');
                buf.append(getImageUrl());
                buf.append('/');
                fileName = this.title;
            } else {
                AppUtils.appendEscaped(buf, this.showTitle);
                buf.append('/');
                if (this.seasonTitle != null) {
                    AppUtils.appendEscaped(buf, this.seasonTitle);
                    buf.append('/');
                } else {
                    buf.append("Unknown/");
                }
                // Episode numbers are zero-padded to two digits, so 3 becomes "03". With no
                // number, ep is "" and the name gets a single leading space.
                Format format = new DecimalFormat("00");
                String ep = "";
                if (this.episodeNumber != null) {
                    ep = format.format(this.episodeNumber);
                }
                // This avoids doubling the number when the title already starts with it, as in "03
                // Pilot".
                if (this.title.startsWith(ep + " ")) {
                    fileName = this.title;
                } else {
                    fileName = ep + " " + this.title;
                }
            }
            ContentUrl source = findSource(Quality.ORIGINAL, true);
            if (source.fileExtension == null) {
                source.parseUrl();
            }
            String fileExtension = source.fileExtension;
            // The extension is appended only when the name does not already end with it.
            if (fileName.endsWith(fileExtension)) {
                AppUtils.appendEscaped(buf, fileName);
            } else {
                AppUtils.appendEscaped(buf, fileName);
                buf.append(fileExtension);
            }
            this.path = buf.toString();
        }
        return this.path;
    }

    public final String getFormattedDuration() {
        return Media.formatDuration(Integer.valueOf(this.duration));
    }
}
