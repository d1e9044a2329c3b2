/*
 * Serves a scanned folder through two JDK HttpServer instances that share one daemon thread pool,
 * plus an SSDP responder, all created in start and torn down in stop. Each HTTP request goes
 * through handle, which splits the path after its context into URL-decoded segments and dispatches
 * them to the CDS, UPnP or REST handler; an IllegalArgumentException, NumberFormatException
 * included, becomes 400, and any other runtime failure becomes 500 if no response was sent yet.
 * Login puts random hex tokens into a shared concurrent map that browse, search and resource
 * check. The remote-access map, written by a REST PUT, supplies the key for the older login form.
 */
package mediaserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static mediaserver.Json.obj;

/**
 * A small stand-in for the media server the app is a client of, which can't be had here. It is
 * rebuilt only from what the app's own code sends and reads, and serves one folder for real (see
 * {@link Library} for how the folder becomes containers and ids). It needs the JDK and the
 * metadata-extractor and Gson libraries, and binds to 127.0.0.1 only.
 *
 * <h2>Command line</h2>
 * <pre>
 * java -cp &lt;classes&gt; mediaserver.MediaServer &lt;folder&gt; &lt;password&gt; [user ...]
 *      [--cds-port=N] [--rest-port=N] [--ssdp-port=N] [--brand=WORD]
 * </pre>
 * Arguments starting with "--" are options, all others are the folder, the password, then user
 * names. Every user logs in with the one password. A port of 0 picks a free port. It runs until
 * killed.
 *
 * <h2>Ports and paths</h2>
 * <ul>
 * <li>CDS API, {@code http://127.0.0.1:23424/cds/} (the app's {@code Server.port}, transport 2):
 * {@code GET application}, {@code POST login}, {@code GET browse/<profile>/<id>/<flag>/<filter>/<count>/<start>},
 * {@code GET search/<profile>/<A|V|I>/<term>/<count>/<start>},
 * {@code GET|HEAD resource/<file number>/<MEDIA_ITEM|MANIFEST|COVER_IMAGE|SUBTITLE>/<profile>/<quality>}.
 * Every path but application answers 503 with errorCode 554 while the edition is not PRO.
 * Browse, search and resource need {@code ?authToken=} from login; otherwise 401 with
 * errorCode 553. Flag is BrowseDirectChildren or BrowseMetadata; filter is all, containers or
 * items; count 0 means all; the profile segment is ignored. Browse answers
 * {@code {returnedSize, totalMatched, objects}} with an ETag.</li>
 * <li>Device description, {@code http://127.0.0.1:23424/upnp/description.xml}.</li>
 * <li>REST API, {@code http://127.0.0.1:23423/rest/} (transport 1): {@code GET application},
 * {@code GET users}, {@code GET status}, {@code GET|PUT remote-access}. No auth.</li>
 * <li>SSDP, UDP 127.0.0.1:1900, see {@link Ssdp}.</li>
 * </ul>
 *
 * <h2>Login</h2>
 * {@code Authorization: <scheme> UserName=<user>, Signature=<sig>} and the date header
 * {@code X-<scheme>-Date: <date>}, where sig = Base64(HmacSHA1(date, key)) and key =
 * Base64(HmacSHA1(user + ":" + password, password)). The older form {@code <scheme> <sig>} with
 * key = password (the remote password once one is set) is accepted too. The scheme word is taken from the request (when a brand is set
 * with {@link #setBrand} it must equal it); the date is not checked for freshness. Answers 200
 * {@code {"parameter":[token]}}, or 401 with errorCode 558 (unknown user) or 552 (bad
 * signature), or 400 with 550 (header missing) or 551 (malformed).
 *
 * <h2>Tests</h2>
 * Construct with folder, password, users and ports, then {@link #start()} / {@link #stop()}.
 * It reports {@value #VERSION}, the FREE edition and no licence until {@link #setVersion},
 * {@link #setEdition} or {@link #setLicense} are called; {@link #expireTokens()} invalidates
 * every issued token.
 * Transcoding is not rebuilt: every quality serves the original file.
 */
public final class MediaServer {

    public static final int DEFAULT_CDS_PORT = 23424;
    public static final int DEFAULT_REST_PORT = 23423;
    public static final int DEFAULT_SSDP_PORT = 1900;
    public static final String VERSION = "2.1";
    static final String HOST = "127.0.0.1";

    private static final int MISSING = 550;
    private static final int MALFORMED = 551;
    private static final int INVALID_PASSWORD = 552;
    private static final int INVALID_TOKEN = 553;
    private static final int INVALID_EDITION = 554;
    private static final int UNKNOWN_USER = 558;

    private static final Set<String> EDITIONS = Set.of("FREE", "PRO");
    private static final Set<String> LICENSES = Set.of("NONE", "NORMAL", "UNLIMITED", "BETA", "EVALUATION", "UNKNOWN");

    private final Library library;
    private final String password;
    private final List<String> users;
    private final int cdsPortWanted;
    private final int restPortWanted;
    private final int ssdpPortWanted;

    private volatile String version = VERSION;
    private volatile String edition = "FREE";
    private volatile String licenseType;
    private volatile long licenseExpiresInMinutes;
    private volatile String brand;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Object> remoteAccess = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private HttpServer cds;
    private HttpServer rest;
    private Ssdp ssdp;
    private ExecutorService executor;

    /** Uses the app's ports: CDS 23424, REST 23423, SSDP 1900. */
    public MediaServer(Path folder, String password, List<String> users) {
        this(folder, password, users, DEFAULT_CDS_PORT, DEFAULT_REST_PORT, DEFAULT_SSDP_PORT);
    }

    /**
     * Scans the folder now. A port of 0 picks a free one at {@link #start()}.
     *
     * @throws IllegalArgumentException if the folder is not a folder or the password is empty
     * @throws UncheckedIOException if the folder cannot be read
     */
    public MediaServer(Path folder, String password, List<String> users, int cdsPort, int restPort, int ssdpPort) {
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("password must not be empty");
        }
        this.library = new Library(folder);
        this.password = password;
        this.users = List.copyOf(users);
        this.cdsPortWanted = cdsPort;
        this.restPortWanted = restPort;
        this.ssdpPortWanted = ssdpPort;
        remoteAccess.put("remoteUserPassword", "");
        remoteAccess.put("preferredRemoteDeliveryQuality", "ORIGINAL");
        remoteAccess.put("portMappingEnabled", false);
        remoteAccess.put("externalAddress", "");
        remoteAccess.put("externalPort", DEFAULT_CDS_PORT);
        remoteAccess.put("externalSSLPort", 23524);
    }

    // ---- test-facing API ---------------------------------------------------------------------

    public synchronized void start() throws IOException {
        if (cds != null) {
            return;
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mediaserver-http");
            t.setDaemon(true);
            return t;
        });
        InetAddress host = InetAddress.getByName(HOST);
        try {
            cds = HttpServer.create(new InetSocketAddress(host, cdsPortWanted), 50);
            cds.createContext("/cds/", ex -> handle(ex, this::cdsApi));
            cds.createContext("/upnp/", ex -> handle(ex, this::upnp));
            cds.setExecutor(executor);
            rest = HttpServer.create(new InetSocketAddress(host, restPortWanted), 50);
            rest.createContext("/rest/", ex -> handle(ex, this::restApi));
            rest.setExecutor(executor);
            ssdp = new Ssdp(this, ssdpPortWanted);
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
        cds.start();
        rest.start();
        ssdp.start();
    }

    public synchronized void stop() {
        if (ssdp != null) {
            ssdp.stop();
            ssdp = null;
        }
        if (cds != null) {
            cds.stop(0);
            cds = null;
        }
        if (rest != null) {
            rest.stop(0);
            rest = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** The bound CDS port once started, else the one asked for. */
    public synchronized int getCdsPort() {
        return cds != null ? cds.getAddress().getPort() : cdsPortWanted;
    }

    public synchronized int getRestPort() {
        return rest != null ? rest.getAddress().getPort() : restPortWanted;
    }

    public synchronized int getSsdpPort() {
        return ssdp != null ? ssdp.port() : ssdpPortWanted;
    }

    public String getDescriptionUrl() {
        return "http://" + HOST + ":" + getCdsPort() + "/upnp/description.xml";
    }

    /** The version the server reports in its application answer and device description. */
    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /** "FREE" (the default) or "PRO". */
    public void setEdition(String edition) {
        if (!EDITIONS.contains(edition)) {
            throw new IllegalArgumentException("edition must be one of " + EDITIONS);
        }
        this.edition = edition;
    }

    /**
     * Reports a licence of this type (NONE, NORMAL, UNLIMITED, BETA, EVALUATION or UNKNOWN) that
     * expires in this many minutes (0: no expiry); null type reports no licence (the default).
     */
    public void setLicense(String type, long expiresInMinutes) {
        if (type != null && !LICENSES.contains(type)) {
            throw new IllegalArgumentException("licence type must be one of " + LICENSES);
        }
        this.licenseType = type;
        this.licenseExpiresInMinutes = expiresInMinutes;
    }

    /** Invalidates every token issued so far; their next use gets 401 with errorCode 553. */
    public void expireTokens() {
        tokens.clear();
    }

    /**
     * Sets the brand word: the device description then reports modelName "WORD Media Server"
     * and a modelDescription containing WORD, and login accepts only the auth scheme WORD.
     * Null (the default) reports a generic model and accepts any scheme word.
     */
    public void setBrand(String word) {
        this.brand = word;
    }

    public String getBrand() {
        return brand;
    }

    String udn() {
        return UUID.nameUUIDFromBytes(("mediaserver:" + library.root).getBytes(StandardCharsets.UTF_8)).toString();
    }

    String friendlyName() {
        Path name = library.root.getFileName();
        return "Media server (" + (name == null ? library.root : name) + ")";
    }

    // ---- HTTP plumbing -----------------------------------------------------------------------

    private interface Handler {
        void handle(HttpExchange ex, List<String> path) throws IOException;
    }

    private void handle(HttpExchange ex, Handler handler) {
        try {
            String raw = ex.getRequestURI().getRawPath();
            String context = ex.getHttpContext().getPath();
            List<String> path = new ArrayList<>();
            for (String s : raw.substring(context.length()).split("/", -1)) {
                path.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
            handler.handle(ex, path);
        } catch (IllegalArgumentException e) {
            quietly(ex, 400, MALFORMED);
        } catch (IOException e) {
            // client went away
        } catch (RuntimeException e) {
            e.printStackTrace();
            quietly(ex, 500, 0);
        } finally {
            ex.close();
        }
    }

    private static void quietly(HttpExchange ex, int status, int errorCode) {
        if (ex.getResponseCode() == -1) {
            try {
                error(ex, status, errorCode);
            } catch (IOException ignored) {
                // client went away
            }
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void json(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", Json.write(value));
    }

    private static void error(HttpExchange ex, int status, int errorCode) throws IOException {
        json(ex, status, obj("errorCode", errorCode));
    }

    private static boolean method(HttpExchange ex, String... allowed) throws IOException {
        for (String m : allowed) {
            if (m.equals(ex.getRequestMethod())) {
                return true;
            }
        }
        ex.getResponseHeaders().set("Allow", String.join(", ", allowed));
        error(ex, 405, MALFORMED);
        return false;
    }

    private static int number(String s) {
        int n = Integer.parseInt(s);
        if (n < 0) {
            throw new NumberFormatException(s);
        }
        return n;
    }

    // ---- CDS API -----------------------------------------------------------------------------

    private void cdsApi(HttpExchange ex, List<String> path) throws IOException {
        // Only the paid edition serves the app; application still tells which edition this is.
        if (!path.get(0).equals("application") && !edition.equals("PRO")) {
            error(ex, 503, INVALID_EDITION);
            return;
        }
        switch (path.get(0)) {
            case "application":
                if (method(ex, "GET")) {
                    json(ex, 200, application());
                }
                return;
            case "login":
                if (method(ex, "POST")) {
                    login(ex);
                }
                return;
            case "browse":
            case "search":
            case "resource":
                if (!method(ex, "GET", "HEAD")) {
                    return;
                }
                String token = query(ex).get("authToken");
                if (token == null || !tokens.containsKey(token)) {
                    error(ex, 401, INVALID_TOKEN);
                } else if (path.get(0).equals("browse")) {
                    browse(ex, path);
                } else if (path.get(0).equals("search")) {
                    search(ex, path);
                } else {
                    resource(ex, path);
                }
                return;
            default:
                error(ex, 404, 0);
        }
    }

    private Map<String, Object> application() {
        Map<String, Object> app = obj(
                "version", version,
                "edition", edition,
                "databaseUpdateId", library.updateId,
                "cdsAnonymousEnabled", false);
        String type = licenseType;
        if (type != null) {
            app.put("license", obj("type", type, "expiresInMinutes", licenseExpiresInMinutes));
        }
        return app;
    }

    static String hmacSha1(String value, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void login(HttpExchange ex) throws IOException {
        Headers h = ex.getRequestHeaders();
        String auth = h.getFirst("Authorization");
        if (auth == null) {
            error(ex, 400, MISSING);
            return;
        }
        auth = auth.trim();
        int space = auth.indexOf(' ');
        if (space <= 0) {
            error(ex, 400, MALFORMED);
            return;
        }
        String scheme = auth.substring(0, space);
        String rest = auth.substring(space + 1).trim();
        String wantedBrand = brand;
        if (wantedBrand != null && !wantedBrand.equals(scheme)) {
            error(ex, 400, MALFORMED);
            return;
        }
        String date = h.getFirst("X-" + scheme + "-Date");
        if (date == null) {
            error(ex, 400, MISSING);
            return;
        }
        String user = "";
        String signature;
        String key;
        if (rest.startsWith("UserName=")) {
            int sig = rest.indexOf(", Signature=");
            if (sig < 0) {
                error(ex, 400, MALFORMED);
                return;
            }
            user = rest.substring("UserName=".length(), sig);
            signature = rest.substring(sig + ", Signature=".length()).trim();
            if (!users.contains(user)) {
                error(ex, 401, UNKNOWN_USER);
                return;
            }
            key = hmacSha1(user + ":" + password, password);
        } else {
            signature = rest;
            synchronized (remoteAccess) {
                key = (String) remoteAccess.getOrDefault("remoteUserPassword", password);
            }
        }
        byte[] expected = hmacSha1(date, key).getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.UTF_8))) {
            error(ex, 401, INVALID_PASSWORD);
            return;
        }
        byte[] raw = new byte[16];
        random.nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte b : raw) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), user);
        json(ex, 200, obj("parameter", List.of(token.toString())));
    }

    private static <T> List<T> page(List<T> all, int start, int count) {
        int from = Math.min(start, all.size());
        int to = count == 0 ? all.size() : (int) Math.min(all.size(), (long) from + count);
        return all.subList(from, to);
    }

    private void browse(HttpExchange ex, List<String> path) throws IOException {
        if (path.size() < 7) {
            error(ex, 400, MALFORMED);
            return;
        }
        Library.Node node = library.node(path.get(2));
        if (node == null) {
            error(ex, 404, 0);
            return;
        }
        String flag = path.get(3);
        String filter = path.get(4);
        int start;
        int count;
        try {
            count = number(path.get(5));
            start = number(path.get(6));
        } catch (NumberFormatException e) {
            error(ex, 400, MALFORMED);
            return;
        }
        if (!filter.equals("all") && !filter.equals("containers") && !filter.equals("items")) {
            error(ex, 400, MALFORMED);
            return;
        }
        List<Library.Node> matched = new ArrayList<>();
        if (flag.equals("BrowseMetadata")) {
            matched.add(node);
        } else if (flag.equals("BrowseDirectChildren")) {
            if (node.isContainer()) {
                for (Library.Node child : node.children) {
                    if (filter.equals("all") || child.isContainer() == filter.equals("containers")) {
                        matched.add(child);
                    }
                }
            }
        } else {
            error(ex, 400, MALFORMED);
            return;
        }
        List<Object> objects = new ArrayList<>();
        for (Library.Node n : page(matched, start, count)) {
            objects.add(library.toJson(n, false));
        }
        String body = Json.write(obj(
                "returnedSize", objects.size(),
                "totalMatched", matched.size(),
                "objects", objects));
        ex.getResponseHeaders().set("ETag", "\"" + library.updateId + "-" + Integer.toHexString(body.hashCode()) + "\"");
        send(ex, 200, "application/json; charset=UTF-8", body);
    }

    private void search(HttpExchange ex, List<String> path) throws IOException {
        if (path.size() < 6) {
            error(ex, 400, MALFORMED);
            return;
        }
        String term = path.get(3);
        int start;
        int count;
        try {
            count = number(path.get(4));
            start = number(path.get(5));
        } catch (NumberFormatException e) {
            error(ex, 400, MALFORMED);
            return;
        }
        List<Object> categories = new ArrayList<>();
        for (Map.Entry<String, List<Library.Node>> c : library.search(path.get(2), term).entrySet()) {
            List<Object> objects = new ArrayList<>();
            for (Library.Node n : page(c.getValue(), start, count)) {
                objects.add(library.toJson(n, true));
            }
            categories.add(obj(
                    "category", c.getKey(),
                    "returnedSize", objects.size(),
                    "totalMatched", c.getValue().size(),
                    "objects", objects));
        }
        json(ex, 200, obj("term", term, "categoryResults", categories));
    }

    /** Streams the file's bytes, honouring one "Range: bytes=..." (206, or 416 when unsatisfiable). */
    private void resource(HttpExchange ex, List<String> path) throws IOException {
        if (path.size() < 3) {
            error(ex, 400, MALFORMED);
            return;
        }
        Library.MediaFile file;
        try {
            file = library.file(number(path.get(1)));
        } catch (NumberFormatException e) {
            file = null;
        }
        String kind = path.get(2);
        if (kind.equals("SUBTITLE") && file != null && file.kind == Library.Kind.VIDEO
                && Files.isRegularFile(Library.subtitles(file))) {
            send(ex, 200, "application/x-subrip", Files.readString(Library.subtitles(file)));
            return;
        }
        boolean known = kind.equals("MEDIA_ITEM") || kind.equals("MANIFEST") || kind.equals("COVER_IMAGE");
        if (file == null || !known || (kind.equals("COVER_IMAGE") && file.kind != Library.Kind.IMAGE)) {
            error(ex, 404, 0);
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file.path.toFile(), "r")) {
            long size = in.length();
            long first = 0;
            long last = size - 1;
            int status = 200;
            Headers out = ex.getResponseHeaders();
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
                String spec = range.substring("bytes=".length()).trim();
                int dash = spec.indexOf('-');
                try {
                    if (dash == 0) {
                        long suffix = Long.parseLong(spec.substring(1));
                        first = Math.max(0, size - suffix);
                        if (suffix == 0) {
                            first = size;
                        }
                    } else if (dash > 0) {
                        first = Long.parseLong(spec.substring(0, dash));
                        if (dash < spec.length() - 1) {
                            last = Math.min(last, Long.parseLong(spec.substring(dash + 1)));
                        }
                    } else {
                        throw new NumberFormatException(spec);
                    }
                    if (first >= size || first > last) {
                        out.set("Content-Range", "bytes */" + size);
                        error(ex, 416, 0);
                        return;
                    }
                    status = 206;
                    out.set("Content-Range", "bytes " + first + "-" + last + "/" + size);
                } catch (NumberFormatException e) {
                    // not a range we understand: send the whole file
                    first = 0;
                    last = size - 1;
                }
            }
            long length = last - first + 1;
            out.set("Content-Type", file.mimeType());
            out.set("Accept-Ranges", "bytes");
            if ("HEAD".equals(ex.getRequestMethod()) || length == 0) {
                out.set("Content-Length", String.valueOf(length));
                ex.sendResponseHeaders(status, -1);
                return;
            }
            ex.sendResponseHeaders(status, length);
            in.seek(first);
            byte[] buffer = new byte[64 * 1024];
            try (OutputStream body = ex.getResponseBody()) {
                while (length > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                    if (n < 0) {
                        break;
                    }
                    body.write(buffer, 0, n);
                    length -= n;
                }
            }
        }
    }

    private void upnp(HttpExchange ex, List<String> path) throws IOException {
        if (path.size() == 1 && path.get(0).equals("description.xml")) {
            if (method(ex, "GET", "HEAD")) {
                send(ex, 200, "text/xml; charset=\"utf-8\"", Ssdp.description(this));
            }
        } else {
            error(ex, 404, 0);
        }
    }

    // ---- REST API ----------------------------------------------------------------------------

    private void restApi(HttpExchange ex, List<String> path) throws IOException {
        switch (path.get(0)) {
            case "application":
                if (method(ex, "GET")) {
                    json(ex, 200, application());
                }
                return;
            case "users":
                if (method(ex, "GET")) {
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < users.size(); i++) {
                        list.add(obj("id", String.valueOf(i + 1), "name", users.get(i)));
                    }
                    json(ex, 200, obj("users", list));
                }
                return;
            case "status":
                if (method(ex, "GET")) {
                    json(ex, 200, obj("defaultAccessGroupId", "1"));
                }
                return;
            case "remote-access":
                if (method(ex, "GET", "PUT")) {
                    if (ex.getRequestMethod().equals("PUT")) {
                        putRemoteAccess(ex);
                    } else {
                        synchronized (remoteAccess) {
                            json(ex, 200, new LinkedHashMap<>(remoteAccess));
                        }
                    }
                }
                return;
            default:
                error(ex, 404, 0);
        }
    }

    /**
     * Stores the remote-access settings sent (preferredRemoteDeliveryQuality and
     * portMappingEnabled are required); GET returns them afterwards. A remoteUserPassword
     * becomes the password of the older login form.
     */
    private void putRemoteAccess(HttpExchange ex) throws IOException {
        Object parsed = Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!(parsed instanceof Map)) {
            error(ex, 400, MALFORMED);
            return;
        }
        Map<?, ?> in = (Map<?, ?>) parsed;
        if (!(in.get("preferredRemoteDeliveryQuality") instanceof String) || !(in.get("portMappingEnabled") instanceof Boolean)) {
            error(ex, 400, MISSING);
            return;
        }
        Map<String, Object> updated = new LinkedHashMap<>();
        for (String key : List.of("remoteUserPassword", "preferredRemoteDeliveryQuality", "externalAddress")) {
            if (in.containsKey(key)) {
                if (!(in.get(key) instanceof String)) {
                    error(ex, 400, MALFORMED);
                    return;
                }
                updated.put(key, in.get(key));
            }
        }
        updated.put("portMappingEnabled", in.get("portMappingEnabled"));
        for (String key : List.of("externalPort", "externalSSLPort")) {
            if (in.containsKey(key)) {
                if (!(in.get(key) instanceof Long)) {
                    error(ex, 400, MALFORMED);
                    return;
                }
                updated.put(key, ((Long) in.get(key)).intValue());
            }
        }
        synchronized (remoteAccess) {
            remoteAccess.putAll(updated);
        }
        json(ex, 200, obj("errorCode", 0));
    }

    // ---- command line ------------------------------------------------------------------------

    public static void main(String[] args) throws IOException {
        List<String> positional = new ArrayList<>();
        int cdsPort = DEFAULT_CDS_PORT;
        int restPort = DEFAULT_REST_PORT;
        int ssdpPort = DEFAULT_SSDP_PORT;
        String brandWord = null;
        try {
            for (String a : args) {
                if (a.startsWith("--cds-port=")) {
                    cdsPort = Integer.parseInt(a.substring("--cds-port=".length()));
                } else if (a.startsWith("--rest-port=")) {
                    restPort = Integer.parseInt(a.substring("--rest-port=".length()));
                } else if (a.startsWith("--ssdp-port=")) {
                    ssdpPort = Integer.parseInt(a.substring("--ssdp-port=".length()));
                } else if (a.startsWith("--brand=")) {
                    brandWord = a.substring("--brand=".length());
                } else if (a.startsWith("--")) {
                    throw new IllegalArgumentException("unknown option " + a);
                } else {
                    positional.add(a);
                }
            }
            if (positional.size() < 2) {
                throw new IllegalArgumentException("folder and password are required");
            }
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println("usage: java -cp <classes> mediaserver.MediaServer <folder> <password> [user ...]"
                    + " [--cds-port=N] [--rest-port=N] [--ssdp-port=N] [--brand=WORD]");
            System.exit(2);
            return;
        }
        MediaServer server = new MediaServer(Paths.get(positional.get(0)), positional.get(1),
                positional.subList(2, positional.size()), cdsPort, restPort, ssdpPort);
        server.setBrand(brandWord);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("cds   http://" + HOST + ":" + server.getCdsPort() + "/cds/");
        System.out.println("rest  http://" + HOST + ":" + server.getRestPort() + "/rest/");
        System.out.println("ssdp  udp " + HOST + ":" + server.getSsdpPort() + " -> " + server.getDescriptionUrl());
        System.out.println("library " + server.library.root + " (databaseUpdateId " + server.library.updateId + ")");
    }
}
