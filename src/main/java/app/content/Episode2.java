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

    public String fileName;

    public String album;

    public String artist;

    public Integer trackNumber;

    public int duration;

    public ArrayList genres = new ArrayList();

    public boolean live = false;

    /**
     * The result is the album line and the artist, with the album dropped when it is null or
     * "Unknown". For example, "Album 1" and "X" give "Album 1\nX". The result is cached after
     * the first call.
     */
    public final String getDisplayTitle() {
        if (this.displayTitle == null) {
            String albumLine = "";
            String lineBreak = "";
            if (!(this.album == null || this.album.equals("Unknown"))) {
                albumLine = this.album;
                lineBreak = "\n";
            }
            String separator = "";
            String artistLine = this.artist;
            // When the artist is null, neither the newline nor the artist is added, so only the
            // album remains.
            if (this.artist != null) {
                separator = lineBreak;
            } else {
                artistLine = "";
            }
            this.displayTitle = Texts.concatThree(albumLine, separator, artistLine);
        }
        return this.displayTitle;
    }

    @Override
    public final boolean isLive() {
        return this.live;
    }

    public Episode2() {
        this.fileType = 1;
    }

    public final String getFileName() {
        if (this.fileName != null) {
            return this.fileName;
        }
        // The ORIGINAL source's file name is parsed from its URL on first use, then cached.
        ContentUrl source = findSource(Quality.ORIGINAL, true);
        if (source.fileName == null) {
            source.parseUrl();
        }
        this.fileName = source.fileName;
        return this.fileName;
    }

    @Override
    public final int getDuration() {
        return this.duration;
    }

    /**
     * An unknown artist gives "Unrecognised/<server>/<file name>/<title><ext>". Otherwise the path
     * is "<artist>/<album or Unknown>/<NN title><ext>". The result is cached after the first build.
     */
    public final String getPath() {
        String fileName;
        if (this.path == null) {
            StringBuilder buf = new StringBuilder(50);
            if (this.artist == null || this.artist.equals("Unknown")) {
                buf.append("Unrecognised/");
                buf.append(App.instance.cdsClient.server.name);
                buf.append('/');
                buf.append(getFileName());
                buf.append('/');
                fileName = this.title;
            } else {
                AppUtils.appendEscaped(buf, this.artist);
                buf.append('/');
                if (this.album != null) {
                    AppUtils.appendEscaped(buf, this.album);
                    buf.append('/');
                } else {
                    buf.append("Unknown/");
                }
                // Track numbers are zero-padded to two digits, so 3 becomes "03". With no
                // number, ep is "" and the name gets a single leading space.
                Format format = new DecimalFormat("00");
                String ep = "";
                if (this.trackNumber != null) {
                    ep = format.format(this.trackNumber);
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
