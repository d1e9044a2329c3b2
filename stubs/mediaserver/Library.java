package mediaserver;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.jaudiotagger.audio.AudioFileIO;

/**
 * The catalogue of the stand-in media server (the real media server the app talks to can't be had
 * here): scans one folder once and builds the container tree the app browses and searches.
 *
 * <h2>Files</h2>
 * Files and folders whose name starts with '.' are skipped. The kind comes from the extension:
 * video (mp4 m4v mov mkv avi mpg mpeg ts m2ts flv wmv webm 3gp ogv), audio (mp3 m4a aac flac ogg
 * oga wma wav mp2), image (jpg jpeg png gif); anything else is ignored. All recognised files,
 * sorted by their path relative to the folder, are numbered 1, 2, 3... ; that number is the
 * file's id in resource URLs. An image named cover/folder/front/poster/albumart/thumb, or in a
 * folder that also holds audio or video files, is artwork, not an image item. A folder's cover
 * is its image with one of those names, else (unless the folder holds videos) its first image;
 * a video's thumbnail is the image with the same base name, else the folder cover; a track's
 * thumbnail is the folder cover; an image is its own thumbnail; a container's is its folder's
 * cover (seasons and episodes fall back to the series cover). A video with a .srt file of the
 * same base name next to it has those subtitles (subtitlesUrl, served as resource kind SUBTITLE).
 * A video named "Title (Year)" is served with the title "Title" and the date "Year"; every other
 * file's title is its base name and its date the file's modified day.
 *
 * <h2>Media facts</h2>
 * A track's length in seconds (duration) is read with the jaudiotagger library (MP3 of any
 * bitrate and version, FLAC, Ogg Vorbis, M4A, WAV, WMA...); a track whose length it can't read (a
 * broken file, a format it doesn't know) is served with duration 0, since the app requires the
 * field of every track. A video's length and, for videos and images, the size ("WIDTHxHEIGHT",
 * the resolution of each content URL) are read from the headers with the metadata-extractor
 * library (MP4, MOV, AVI, JPEG, PNG, GIF...); what it can't read is left out of the answer.
 *
 * <h2>Sidecar data</h2>
 * What a file can't tell, the user gives in a properties file beside a video with the same base
 * name and the extension ".properties" ("Big Trip (2010).properties"), with any of the keys
 * contentType (MOVIE, EPISODE or UNKNOWN for a plain video; by default EPISODE for a video named
 * as an episode, see below, else MOVIE), rating (the video is listed under Ratings, in a
 * container named by it) and the online ids IMDB, TMDB and TVDB (served as onlineIdentifiers):
 * <pre>
 * rating=PG-13
 * IMDB=tt0550
 * </pre>
 *
 * <h2>Ids</h2>
 * Ids are hierarchical: below the fixed top-level ids every id is its parent's id, '^', and a
 * local part, so the parent of an id is the part before its last '^' ("V_S" has parent "V",
 * "V", "A" and "I" have parent "0"). Local parts: FOL_d (folder, d = folder number in sorted
 * walk order), SER_k (series k), SEA_s (season s, so a season id ends in "_" and its number),
 * ART_k (artist k), ALB_m (album m), MI_n (item for file n).
 * <pre>
 * 0                          root: A (Audio), I (Image), V (Video)
 * V_M^MI_n                   movies: every video of contentType MOVIE
 * V_S^SER_k^SEA_s^MI_n       series, seasons, episodes (episode title "EE name", EE two digits)
 * V_F^FOL_d^...^MI_n         video folders: the folder tree, only folders holding video
 * V_R^RAT_r^MI_n             ratings (only when a video has one), by name, and their videos
 * A_A^ART_k^ALB_m^MI_n       album artists, their albums, tracks
 * A_ALB^ALB_m^MI_n           all albums, tracks
 * A_F^FOL_d^...^MI_n         audio folders
 * I_F^FOL_d^...^MI_n         image folders (artwork images excluded)
 * </pre>
 *
 * <h2>Series and music</h2>
 * A video is an episode when its name holds SxxEyy or NxNN (season, episode), or when its folder
 * is named like a season ("Season 2", "Series 2", "S2"; the episode number is then the file
 * name's leading number, e.g. "03 Name" or "E03 Name", else its position in the folder). The
 * series is the season folder's parent folder, else the name part before SxxEyy, else the
 * file's own folder, else "Unknown". A track's album is its folder's name and its artist the name
 * of the folder above that (either is "Unknown" when that folder is the scanned folder itself); a
 * leading number ("01 Name", "01 - Name") is the track number.
 */
final class Library {

    enum Kind { VIDEO, AUDIO, IMAGE }

    /** One recognised file. */
    static final class MediaFile {
        int number;
        Path path;
        Kind kind;
        String ext;
        long size;
        String title;
        String date;
        /** "WIDTHxHEIGHT" as read from the file, or null. */
        String resolution;
        final Properties sidecar = new Properties();
        boolean artwork;
        MediaFile thumbnail;
        /**
         * Extra item fields for the JSON (duration, contentType, onlineIdentifiers, album, artist,
         * originalTrackNumber).
         */
        final Map<String, Object> extra = new LinkedHashMap<>();

        String mimeType() {
            String m = MIME.get(ext);
            return m != null ? m : "application/octet-stream";
        }

        String profile(boolean thumbnail) {
            if (thumbnail && kind == Kind.IMAGE) {
                return ext.equals("png") ? "PNG_TN-0" : ext.equals("gif") ? "GIF_LRG-0" : "JPEG_TN-0";
            }
            String p = PROFILE.get(ext);
            return p != null ? p : ext.toUpperCase(Locale.ROOT) + "-0";
        }
    }

    /** One container or item as the app sees it. */
    static final class Node {
        final String id;
        final String title;
        final Node parent;
        final MediaFile file;
        final List<Node> children;
        MediaFile thumbnail;

        Node(String id, String title, Node parent, MediaFile file) {
            this.id = id;
            this.title = title;
            this.parent = parent;
            this.file = file;
            this.children = file == null ? new ArrayList<>() : null;
            this.thumbnail = file != null ? file.thumbnail : null;
        }

        boolean isContainer() {
            return file == null;
        }

        String parentId() {
            return parent == null ? "-1" : parent.id;
        }

        /**
         * Titles below the top level's category down to the parent, joined by '/': an episode's
         * is "Series/Season 1", as the app reads it.
         */
        String context() {
            StringBuilder b = new StringBuilder();
            for (Node p = parent; p != null && p.parent != null && p.parent.parent != null && p.parent.parent.parent != null; p = p.parent) {
                b.insert(0, b.length() == 0 ? p.title : p.title + "/");
            }
            return b.toString();
        }
    }

    static final Map<String, Kind> KINDS = new HashMap<>();
    static final Map<String, String> PROFILE = new HashMap<>();
    static final Map<String, String> MIME = new HashMap<>();

    private static void type(Kind kind, String exts, String profile, String mime) {
        for (String e : exts.split(" ")) {
            KINDS.put(e, kind);
            PROFILE.put(e, profile);
            MIME.put(e, mime);
        }
    }

    static {
        // Profile ids are the ones the app maps to file extensions.
        type(Kind.VIDEO, "mp4 m4v mov", "AVC_MP4_HP_HD_AAC-0", "video/mp4");
        type(Kind.VIDEO, "mkv", "MATROSKA-0", "video/x-matroska");
        type(Kind.VIDEO, "avi", "AVI-0", "video/x-msvideo");
        type(Kind.VIDEO, "mpg mpeg", "MPEG_PS_PAL-0", "video/mpeg");
        type(Kind.VIDEO, "ts m2ts", "MPEG_TS_SD_EU_ISO-0", "video/mp2t");
        type(Kind.VIDEO, "flv", "FLV-0", "video/x-flv");
        type(Kind.VIDEO, "wmv", "WMVHIGH_FULL-0", "video/x-ms-wmv");
        type(Kind.VIDEO, "webm", "WEBM-0", "video/webm");
        type(Kind.VIDEO, "3gp", "MPEG4_P2_3GPP_SP_L0B_AAC-0", "video/3gpp");
        type(Kind.VIDEO, "ogv", "OGG-0", "video/ogg");
        type(Kind.AUDIO, "mp3", "MP3-0", "audio/mpeg");
        type(Kind.AUDIO, "mp2", "MP2_MPS-0", "audio/mpeg");
        type(Kind.AUDIO, "m4a aac", "AAC_ISO-0", "audio/mp4");
        type(Kind.AUDIO, "flac", "FLAC-0", "audio/flac");
        type(Kind.AUDIO, "ogg oga", "OGG-0", "audio/ogg");
        type(Kind.AUDIO, "wma", "WMA_FULL-0", "audio/x-ms-wma");
        type(Kind.AUDIO, "wav", "LPCM-0", "audio/wav");
        type(Kind.IMAGE, "jpg jpeg", "JPEG_LRG-0", "image/jpeg");
        type(Kind.IMAGE, "png", "PNG_LRG-0", "image/png");
        type(Kind.IMAGE, "gif", "GIF_LRG-0", "image/gif");
    }

    private static final Pattern SXE = Pattern.compile("(?i)(?:^|[^a-z0-9])s(\\d{1,2})[ ._-]?e(\\d{1,3})(?![0-9])");
    private static final Pattern NXN = Pattern.compile("(?:^|[^0-9])(\\d{1,2})x(\\d{2,3})(?![0-9])");
    private static final Pattern SEASON_DIR = Pattern.compile("(?i)^(?:season|series|s)[ ._-]*(\\d{1,3})$");
    private static final Pattern LEADING_NUMBER = Pattern.compile("(?i)^(?:e|ep|episode)?[ ._-]*(\\d{1,3})(?:[ ._-]+(.*))?$");
    private static final Pattern TITLE_YEAR = Pattern.compile("^(.+?)\\s*\\((\\d{4})\\)$");
    private static final Pattern TRACK_NUMBER = Pattern.compile("^(\\d{1,3})[ ._-]+(.+)$");
    private static final List<String> COVER_NAMES = List.of("cover", "folder", "front", "poster", "albumart", "thumb");
    private static final Comparator<String> BY_NAME =
            String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder());

    final Path root;
    final String updateId;
    final Node rootNode;
    private final Map<String, Node> nodes = new HashMap<>();
    private final Map<Integer, MediaFile> files = new HashMap<>();
    private final Map<Path, Integer> dirNumbers = new HashMap<>();
    private final Map<Path, List<Path>> subdirs = new HashMap<>();
    private final Map<Path, List<MediaFile>> filesByDir = new HashMap<>();
    /** Search candidates: top-level letter, then category name, then nodes. */
    private final Map<Character, Map<String, List<Node>>> searchIndex = new LinkedHashMap<>();

    Library(Path folder) {
        root = folder.toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) {
            throw new IllegalArgumentException("Not a folder: " + root);
        }
        CRC32 crc = new CRC32();
        try {
            scan(crc);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        updateId = Long.toString(crc.getValue());
        rootNode = add(null, "0", "Root", null);
        buildVideo(add(rootNode, "V", "Video", null));
        buildAudio(add(rootNode, "A", "Audio", null));
        buildImages(add(rootNode, "I", "Image", null));
        // The app seeds its root page in the order A, I, V.
        rootNode.children.sort(Comparator.comparing(n -> n.id));
    }

    Node node(String id) {
        return nodes.get(id);
    }

    MediaFile file(int number) {
        return files.get(number);
    }

    // ---- scanning ----------------------------------------------------------------------------

    private String rel(Path p) {
        return root.relativize(p).toString().replace('\\', '/');
    }

    private void scan(CRC32 crc) throws IOException {
        List<Path> all;
        try (Stream<Path> walk = Files.walk(root)) {
            all = walk.filter(p -> !p.equals(root))
                    .filter(p -> {
                        for (Path part : root.relativize(p)) {
                            if (part.toString().startsWith(".")) {
                                return false;
                            }
                        }
                        return true;
                    })
                    .sorted(Comparator.comparing(this::rel, BY_NAME))
                    .collect(Collectors.toList());
        }
        dirNumbers.put(root, 0);
        subdirs.put(root, new ArrayList<>());
        filesByDir.put(root, new ArrayList<>());
        for (Path p : all) {
            if (Files.isDirectory(p)) {
                dirNumbers.put(p, dirNumbers.size());
                subdirs.put(p, new ArrayList<>());
                filesByDir.put(p, new ArrayList<>());
                subdirs.get(p.getParent()).add(p);
            }
        }
        for (Path p : all) {
            if (!Files.isRegularFile(p)) {
                continue;
            }
            String name = p.getFileName().toString();
            int dot = name.lastIndexOf('.');
            String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
            Kind kind = KINDS.get(ext);
            if (kind == null) {
                continue;
            }
            MediaFile f = new MediaFile();
            f.number = files.size() + 1;
            f.path = p;
            f.kind = kind;
            f.ext = ext;
            f.size = Files.size(p);
            Instant modified = Files.getLastModifiedTime(p).toInstant();
            f.date = modified.atZone(ZoneOffset.UTC).toLocalDate().toString();
            f.title = baseName(f);
            Matcher year = TITLE_YEAR.matcher(f.title);
            if (kind == Kind.VIDEO && year.matches()) {
                f.title = year.group(1);
                f.date = year.group(2);
            }
            readHeaders(f);
            Path sidecar = f.path.resolveSibling(baseName(f) + ".properties");
            if (kind == Kind.VIDEO && Files.isRegularFile(sidecar)) {
                try (Reader r = Files.newBufferedReader(sidecar)) {
                    f.sidecar.load(r);
                }
            }
            List<Object> ids = new ArrayList<>();
            for (String db : new String[] {"IMDB", "TMDB", "TVDB"}) {
                if (f.sidecar.getProperty(db) != null) {
                    ids.add(Json.obj("type", db, "id", f.sidecar.getProperty(db)));
                }
            }
            if (!ids.isEmpty()) {
                f.extra.put("onlineIdentifiers", ids);
            }
            files.put(f.number, f);
            filesByDir.get(p.getParent()).add(f);
            if (kind == Kind.VIDEO && Files.isRegularFile(subtitles(f))) {
                f.extra.put("subtitlesUrl", "/cds/resource/" + f.number + "/SUBTITLE/SRT/ORIGINAL?v=0");
            }
            crc.update((rel(p) + "|" + f.size + "|" + modified.toEpochMilli() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Artwork and thumbnails.
        for (List<MediaFile> inDir : filesByDir.values()) {
            boolean hasPlayable = inDir.stream().anyMatch(f -> f.kind != Kind.IMAGE);
            MediaFile cover = cover(inDir);
            for (MediaFile f : inDir) {
                if (f.kind == Kind.IMAGE) {
                    f.artwork = hasPlayable || isCoverName(f);
                    f.thumbnail = f;
                } else if (f.kind == Kind.AUDIO) {
                    f.thumbnail = cover;
                } else {
                    String base = baseName(f);
                    f.thumbnail = inDir.stream()
                            .filter(i -> i.kind == Kind.IMAGE && baseName(i).equalsIgnoreCase(base))
                            .findFirst().orElse(cover);
                }
            }
        }
    }

    /**
     * A track's duration (seconds) as jaudiotagger reads it, else 0. A video's duration and
     * "WIDTHxHEIGHT", an image's size: MP4 and MOV give "Duration in Seconds", AVI "Duration" as
     * hh:mm:ss, videos "Width"/"Height", images "Image Width"/"Image Height". A file the library
     * can't read keeps neither.
     */
    private static void readHeaders(MediaFile f) {
        if (f.kind == Kind.AUDIO) {
            try {
                f.extra.put("duration", AudioFileIO.read(f.path.toFile()).getAudioHeader().getTrackLength());
            } catch (Exception e) {
                f.extra.put("duration", 0);
            }
            return;
        }
        Object width = null;
        Object height = null;
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(f.path.toFile());
            for (Directory d : metadata.getDirectories()) {
                for (Tag t : d.getTags()) {
                    Object v = d.getObject(t.getTagType());
                    String name = t.getTagName().replace("Image ", "");
                    if (name.equals("Duration in Seconds") && v instanceof Rational) {
                        f.extra.put("duration", (int) Math.round(((Rational) v).doubleValue()));
                    } else if (name.equals("Duration") && v instanceof String) {
                        int seconds = 0;
                        for (String part : ((String) v).split(":")) {
                            seconds = seconds * 60 + Integer.parseInt(part.trim());
                        }
                        f.extra.put("duration", seconds);
                    } else if (name.equals("Width") && width == null) {
                        width = v;
                    } else if (name.equals("Height") && height == null) {
                        height = v;
                    }
                }
            }
        } catch (Exception e) {
            // Not a format the library reads, or a broken header: nothing more is known.
        }
        if (width instanceof Integer && height instanceof Integer) {
            f.resolution = width + "x" + height;
        }
    }

    private static boolean isCoverName(MediaFile f) {
        return COVER_NAMES.contains(baseName(f).toLowerCase(Locale.ROOT));
    }

    private static MediaFile cover(List<MediaFile> inDir) {
        MediaFile first = null;
        boolean hasVideo = false;
        for (MediaFile f : inDir) {
            if (f.kind != Kind.IMAGE) {
                hasVideo |= f.kind == Kind.VIDEO;
                continue;
            }
            if (isCoverName(f)) {
                return f;
            }
            if (first == null) {
                first = f;
            }
        }
        return hasVideo ? null : first;
    }

    private MediaFile dirCover(Path dir) {
        return dir == null ? null : cover(filesByDir.getOrDefault(dir, List.of()));
    }

    /** A video's subtitles: the .srt file with the same base name next to it. */
    static Path subtitles(MediaFile f) {
        return f.path.resolveSibling(baseName(f) + ".srt");
    }

    static String baseName(MediaFile f) {
        String name = f.path.getFileName().toString();
        return name.substring(0, name.length() - f.ext.length() - 1);
    }

    private static String clean(String s) {
        String c = s.replaceAll("[._]+", " ").trim();
        c = c.replaceAll("^[-\\s]+|[-\\s]+$", "");
        return c.trim();
    }

    private String dirName(Path dir) {
        return dir.equals(root) ? "Unknown" : dir.getFileName().toString();
    }

    // ---- tree building -----------------------------------------------------------------------

    private Node add(Node parent, String id, String title, MediaFile file) {
        Node n = new Node(id, title, parent, file);
        nodes.put(id, n);
        if (parent != null) {
            parent.children.add(n);
        }
        return n;
    }

    private Node item(Node parent, MediaFile f, String title) {
        return add(parent, parent.id + "^MI_" + f.number, title, f);
    }

    private void index(char top, String category, Node n) {
        searchIndex.computeIfAbsent(top, k -> new LinkedHashMap<>())
                .computeIfAbsent(category, k -> new ArrayList<>()).add(n);
    }

    private boolean holds(Path dir, Kind kind) {
        for (MediaFile f : filesByDir.get(dir)) {
            if (f.kind == kind && !f.artwork) {
                return true;
            }
        }
        for (Path sub : subdirs.get(dir)) {
            if (holds(sub, kind)) {
                return true;
            }
        }
        return false;
    }

    private void folders(Node parent, Path dir, Kind kind, char top) {
        for (Path sub : subdirs.get(dir)) {
            if (holds(sub, kind)) {
                Node c = add(parent, parent.id + "^FOL_" + dirNumbers.get(sub), sub.getFileName().toString(), null);
                c.thumbnail = dirCover(sub);
                index(top, "FOLDERS", c);
                folders(c, sub, kind, top);
            }
        }
        for (MediaFile f : filesByDir.get(dir)) {
            if (f.kind == kind && !f.artwork) {
                Node n = item(parent, f, f.title);
                if (kind == Kind.IMAGE) {
                    index(top, "FILES", n);
                }
            }
        }
    }

    private static final class Episode {
        MediaFile file;
        String series;
        Path seriesDir;
        int season;
        int number;
        String name;
    }

    private Episode episode(MediaFile f, int position) {
        String base = baseName(f);
        Path dir = f.path.getParent();
        Matcher seasonDir = SEASON_DIR.matcher(dir.equals(root) ? "" : dir.getFileName().toString());
        boolean inSeasonDir = seasonDir.matches();
        Episode e = new Episode();
        e.file = f;
        String prefix = null;
        Matcher m = SXE.matcher(base);
        boolean found = m.find();
        if (!found) {
            m = NXN.matcher(base);
            found = m.find();
        }
        if (found) {
            e.season = Integer.parseInt(m.group(1));
            e.number = Integer.parseInt(m.group(2));
            prefix = clean(base.substring(0, m.start()));
            e.name = clean(base.substring(m.end()));
        } else if (inSeasonDir) {
            e.season = Integer.parseInt(seasonDir.group(1));
            Matcher lead = LEADING_NUMBER.matcher(base);
            if (lead.matches()) {
                e.number = Integer.parseInt(lead.group(1));
                e.name = lead.group(2) == null ? "" : clean(lead.group(2));
            } else {
                e.number = position;
                e.name = clean(base);
            }
        } else {
            return null;
        }
        if (inSeasonDir && !dir.getParent().equals(root)) {
            e.seriesDir = dir.getParent();
            e.series = dirName(e.seriesDir);
        } else if (prefix != null && !prefix.isEmpty()) {
            e.series = prefix;
        } else if (!inSeasonDir && !dir.equals(root)) {
            e.seriesDir = dir;
            e.series = dirName(dir);
        } else {
            e.series = "Unknown";
        }
        if (e.name.isEmpty()) {
            e.name = "Episode " + e.number;
        }
        return e;
    }

    private void buildVideo(Node video) {
        Node movies = add(video, "V_M", "Movies", null);
        Node series = add(video, "V_S", "Series", null);
        Node folders = add(video, "V_F", "Folders", null);

        Map<String, TreeMap<Integer, List<Episode>>> bySeries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Path> seriesDirs = new HashMap<>();
        List<MediaFile> movieFiles = new ArrayList<>();
        Map<String, List<MediaFile>> byRating = new TreeMap<>(BY_NAME);
        for (List<MediaFile> inDir : filesByDir.values()) {
            int position = 0;
            for (MediaFile f : inDir) {
                if (f.kind != Kind.VIDEO) {
                    continue;
                }
                Episode e = episode(f, ++position);
                String type = f.sidecar.getProperty("contentType", e == null ? "MOVIE" : "EPISODE");
                f.extra.put("contentType", type);
                if (f.sidecar.getProperty("rating") != null) {
                    byRating.computeIfAbsent(f.sidecar.getProperty("rating"), r -> new ArrayList<>()).add(f);
                }
                if (type.equals("MOVIE")) {
                    movieFiles.add(f);
                } else if (e != null && type.equals("EPISODE")) {
                    bySeries.computeIfAbsent(e.series, k -> new TreeMap<>())
                            .computeIfAbsent(e.season, k -> new ArrayList<>()).add(e);
                    if (e.seriesDir != null) {
                        seriesDirs.putIfAbsent(e.series.toLowerCase(Locale.ROOT), e.seriesDir);
                    }
                }
            }
        }

        movieFiles.sort(Comparator.comparing(Library::baseName, BY_NAME));
        for (MediaFile f : movieFiles) {
            index('V', "MOVIES", item(movies, f, f.title));
        }

        int k = 0;
        for (Map.Entry<String, TreeMap<Integer, List<Episode>>> s : bySeries.entrySet()) {
            String title = s.getValue().firstEntry().getValue().get(0).series;
            Node sn = add(series, "V_S^SER_" + (++k), title, null);
            MediaFile seriesCover = dirCover(seriesDirs.get(s.getKey().toLowerCase(Locale.ROOT)));
            sn.thumbnail = seriesCover;
            index('V', "SERIES", sn);
            for (Map.Entry<Integer, List<Episode>> season : s.getValue().entrySet()) {
                Node sea = add(sn, sn.id + "^SEA_" + season.getKey(), "Season " + season.getKey(), null);
                List<Episode> eps = season.getValue();
                eps.sort(Comparator.<Episode>comparingInt(e -> e.number).thenComparing(e -> e.name, BY_NAME));
                MediaFile seasonCover = dirCover(eps.get(0).file.path.getParent());
                sea.thumbnail = seasonCover != null ? seasonCover : seriesCover;
                if (sn.thumbnail == null) {
                    sn.thumbnail = sea.thumbnail;
                }
                for (Episode e : eps) {
                    Node n = item(sea, e.file, String.format("%02d %s", e.number, e.name));
                    if (n.thumbnail == null) {
                        n.thumbnail = sea.thumbnail;
                    }
                    index('V', "EPISODES", n);
                }
            }
        }

        folders(folders, root, Kind.VIDEO, 'V');

        Node ratings = byRating.isEmpty() ? null : add(video, "V_R", "Ratings", null);
        int r = 0;
        for (Map.Entry<String, List<MediaFile>> rating : byRating.entrySet()) {
            Node rn = add(ratings, "V_R^RAT_" + (++r), rating.getKey(), null);
            rating.getValue().sort(Comparator.comparing((MediaFile f) -> f.title, BY_NAME));
            for (MediaFile f : rating.getValue()) {
                item(rn, f, f.title);
            }
        }
    }

    private static final class Album {
        Path dir;
        String title;
        String artist;
        final List<MediaFile> tracks = new ArrayList<>();
    }

    private static Integer trackNumber(MediaFile f) {
        Object n = f.extra.get("originalTrackNumber");
        return n instanceof Integer ? (Integer) n : null;
    }

    private void buildAudio(Node audio) {
        Node artists = add(audio, "A_A", "Artists", null);
        Node albums = add(audio, "A_ALB", "Albums", null);
        Node folders = add(audio, "A_F", "Folders", null);

        Map<Path, Album> byDir = new HashMap<>();
        Map<MediaFile, String> titles = new HashMap<>();
        for (Map.Entry<Path, List<MediaFile>> d : filesByDir.entrySet()) {
            for (MediaFile f : d.getValue()) {
                if (f.kind != Kind.AUDIO) {
                    continue;
                }
                Path dir = d.getKey();
                Album a = byDir.computeIfAbsent(dir, p -> {
                    Album n = new Album();
                    n.dir = p;
                    n.title = dirName(p);
                    n.artist = p.equals(root) ? "Unknown" : dirName(p.getParent());
                    return n;
                });
                a.tracks.add(f);
                String base = baseName(f);
                Matcher m = TRACK_NUMBER.matcher(base);
                Integer number = null;
                String title = base;
                if (m.matches()) {
                    number = Integer.parseInt(m.group(1));
                    title = m.group(2).trim();
                }
                titles.put(f, title);
                f.extra.put("album", a.title);
                f.extra.put("artist", a.artist);
                f.extra.put("originalTrackNumber", number);
            }
        }
        Comparator<MediaFile> trackOrder = Comparator
                .comparing(Library::trackNumber, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(titles::get, BY_NAME);
        List<Album> all = new ArrayList<>(byDir.values());
        all.sort(Comparator.comparing((Album a) -> a.title, BY_NAME)
                .thenComparing(a -> a.artist, BY_NAME)
                .thenComparing(a -> rel(a.dir), BY_NAME));
        Map<Album, Integer> albumNumbers = new HashMap<>();
        for (Album a : all) {
            albumNumbers.put(a, albumNumbers.size() + 1);
            a.tracks.sort(trackOrder);
        }

        Map<String, List<Album>> byArtist = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Album a : all) {
            byArtist.computeIfAbsent(a.artist, x -> new ArrayList<>()).add(a);
        }
        int k = 0;
        for (List<Album> list : byArtist.values()) {
            Node an = add(artists, "A_A^ART_" + (++k), list.get(0).artist, null);
            index('A', "ALBUM_ARTISTS", an);
            for (Album a : list) {
                Node al = add(an, an.id + "^ALB_" + albumNumbers.get(a), a.title, null);
                al.thumbnail = dirCover(a.dir);
                if (an.thumbnail == null) {
                    an.thumbnail = al.thumbnail;
                }
                for (MediaFile f : a.tracks) {
                    item(al, f, titles.get(f));
                }
            }
        }
        for (Album a : all) {
            Node al = add(albums, "A_ALB^ALB_" + albumNumbers.get(a), a.title, null);
            al.thumbnail = dirCover(a.dir);
            index('A', "ALBUMS", al);
            for (MediaFile f : a.tracks) {
                index('A', "MUSIC_TRACKS", item(al, f, titles.get(f)));
            }
        }

        folders(folders, root, Kind.AUDIO, 'A');
    }

    private void buildImages(Node images) {
        folders(add(images, "I_F", "Folders", null), root, Kind.IMAGE, 'I');
    }

    // ---- search ------------------------------------------------------------------------------

    /**
     * Nodes whose title contains term (case-insensitive), by category, for the top level named
     * by the first letter (A, I or V; any other letter searches all three). Categories without
     * a match are left out.
     */
    Map<String, List<Node>> search(String top, String term) {
        String needle = term.toLowerCase(Locale.ROOT);
        Map<String, List<Node>> result = new LinkedHashMap<>();
        for (Map.Entry<Character, Map<String, List<Node>>> t : searchIndex.entrySet()) {
            if (top.length() == 1 && "AIV".contains(top) && t.getKey() != top.charAt(0)) {
                continue;
            }
            for (Map.Entry<String, List<Node>> c : t.getValue().entrySet()) {
                for (Node n : c.getValue()) {
                    if (n.title.toLowerCase(Locale.ROOT).contains(needle)) {
                        result.computeIfAbsent(c.getKey(), x -> new ArrayList<>()).add(n);
                    }
                }
            }
        }
        return result;
    }

    // ---- JSON --------------------------------------------------------------------------------

    String mediaUrl(MediaFile f, String quality) {
        return "/cds/resource/" + f.number + "/MEDIA_ITEM/" + f.profile(false) + "/" + quality + "?v=" + updateId;
    }

    String coverUrl(MediaFile art) {
        return "/cds/resource/" + art.number + "/COVER_IMAGE/" + art.profile(true) + "/ORIGINAL?v=" + updateId;
    }

    Map<String, Object> toJson(Node n, boolean withContext) {
        Map<String, Object> m = Json.obj("type", n.isContainer() ? "CONTAINER" : "ITEM");
        if (!n.isContainer()) {
            m.put("fileType", n.file.kind.name());
        }
        m.put("id", n.id);
        m.put("title", n.title);
        m.put("parentId", n.parentId());
        if (n.thumbnail != null) {
            m.put("thumbnailUrl", coverUrl(n.thumbnail));
        }
        if (n.isContainer()) {
            m.put("childCount", n.children.size());
        } else {
            MediaFile f = n.file;
            m.put("date", f.date);
            m.put("live", false);
            List<Object> urls = new ArrayList<>();
            // No transcoding here: every quality is the original file.
            String[] qualities = f.kind == Kind.VIDEO
                    ? new String[] {"LOW", "MEDIUM", "HIGH", "ORIGINAL"} : new String[] {"ORIGINAL"};
            for (String q : qualities) {
                Map<String, Object> url = Json.obj("quality", q, "url", mediaUrl(f, q), "transcoded", false, "fileSize", f.size);
                if (f.resolution != null) {
                    url.put("resolution", f.resolution);
                }
                urls.add(url);
            }
            m.put("contentUrls", urls);
            m.putAll(f.extra);
        }
        if (withContext) {
            m.put("context", n.context());
        }
        return m;
    }
}
