/*
 * Talks to a media server over a ServerClient transport. authenticate fetches the application
 * descriptor, settles on an auth token and fills authToken, authQuery and authParams, which later
 * requests send as query parameters. request turns a search into a MediaQuery and a browse into a
 * ContainerPage through fetchAll, which pages through folders, merges child containers or adds
 * virtual "All Music" entries. Browse results in the default mode go into the media index and,
 * unless excluded, are written as numbered raw JSON parts into the persistent responses table, or
 * deleted from it when the listing was rebuilt. reAuthenticate renews the token only while the
 * server's version and database id still match those seen by authenticate, and cancelRequests
 * aborts in-flight transport calls. authenticate must run before request, buildUrl or
 * reAuthenticate, since they read the state it sets.
 */
package app.cache;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import app.log.ErrorLogger;
import app.content.BrowseNode;
import app.content.BrowseRequest;
import app.content.Container;
import app.content.ContainerPage;
import app.content.Entity;
import app.content.Media;
import app.content.MediaQuery;
import app.content.MediaType;
import app.content.PortSettings;
import app.content.Request;
import app.content.SearchRequest;
import app.http.ApiVersions;
import app.http.ConnectionException;
import app.http.HttpException;
import app.http.HttpResponse;
import app.http.ResponseParseException;
import app.http.RestClient;
import app.http.Server;
import app.http.ServerClient;
import app.http.SessionExpiredException;
import app.http.UnsupportedJsonException;
import app.http.UpgradeRequiredException;
import app.license.ApplicationResponse;
import app.cache2.MediaIndex;
import app.cache2.PersistentResponseCache;
import app.util.Texts;
import app.util3.HttpClients;

import com.garsavia.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CdsClient {

    /**
     * Each value is appended raw, with no URL encoding. The result begins with '&', so buildUrl
     * places it after a relative path that already carries a query; token "t" and client "c" give
     * "&authToken=t&clientId=c".
     */
    public static String authQueryString(final String token, final String client) {
        return "&authToken=" + token + "&clientId=" + client;
    }

    /**
     * Picks the login credentials by server API level: at CURRENT_VERSION or above the username
     * and hashed password go to RequestSigner, below it the plain password alone.
     * TextUtils.isEmpty treats both null and "" as missing, and a missing username fails before
     * any login request is sent.
     */
    public static RequestSigner buildCredentials(final ApplicationResponse application, Server settings) throws HttpException {
        if (application.isAtLeast(ApiVersions.CURRENT_VERSION)) {
            if (TextUtils.isEmpty(settings.username)) {
                throw new HttpException(new PortSettings(0));
            }
            return new RequestSigner(settings.username, settings.hashedPassword);
        } else {
            return new RequestSigner(settings.password);
        }
    }

    /**
     * The token is the first parameter of the parsed result. A null token, null parameters or an
     * out-of-bounds index are all reported as UnsupportedJsonException.
     */
    public static String extractToken(final PortSettings result) throws UnsupportedJsonException {
        try {
            final String token = (String) result.parameters.get(0);
            if (token == null) {
                throw new UnsupportedJsonException();
            }
            return token;
        } catch (final NullPointerException | ArrayIndexOutOfBoundsException cause) {
            throw new UnsupportedJsonException(cause);
        }
    }

    /**
     * Database whose "responses" table receives browse results in request; it is opened there on
     * demand when not ready.
     */
    public PersistentResponseCache cacheDatabase;
    /**
     * Starts as the server's databaseId and is replaced by the application response's
     * databaseUpdateId on authenticate; it is stored with each cached row and used as a delete
     * key.
     */
    public String databaseId;
    /**
     * Shared server settings: authenticate and reAuthenticate write the auth token back into its
     * authToken so a later authenticate can reuse it, and reAuthenticate clears it when the token
     * can no longer be renewed.
     */
    public Server server;
    /**
     * In-memory index that request feeds with each search result and browse page.
     */
    public MediaIndex mediaIndex;
    /**
     * Every use in this class casts it to ServerClient, so it must hold one; the constructor
     * always creates a ServerClient.
     */
    public RestClient transport;

    /**
     * accessId is the server username at CURRENT_VERSION or above and the access group id below
     * it; together with databaseId it keys cached rows. serverUrlPrefix is the base URL that
     * buildUrl prepends.
     */
    public String clientId, accessId, serverUrlPrefix;
    /**
     * Alternating name/value pairs for ServerClient.appendQuery carrying authToken and
     * accessGroupId; rebuilt each time the token changes.
     */
    public String[] authParams;
    /**
     * The token plus clientId as an '&'-prefixed query fragment, appended by buildUrl.
     */
    public String authQuery;
    /**
     * Either the literal "ANONYMOUS" when the server allows anonymous access, or a token from a
     * login response or from the server settings.
     */
    public String authToken;

    /**
     * Application response captured by authenticate; reAuthenticate compares the server's current
     * versionName and databaseUpdateId against it.
     */
    public ApplicationResponse authResponse;

    /**
     * Set to true only at the end of a successful authenticate; reAuthenticate never clears it.
     */
    public boolean authenticated;

    /**
     * Builds the transport from the server's URL, which ServerClient rejects with
     * IllegalArgumentException when it holds no ':', and takes the media index and response cache
     * shared through the app. No network traffic happens here; authenticate must follow before
     * requests are made.
     */
    public CdsClient(final App context, final String cdsClientId, final Server server) {
        final ServerClient transport = new ServerClient(server.buildUrl());
        final MediaIndex mediaIndex = context.mediaIndex;
        final PersistentResponseCache cacheDatabase = context.responseCache;
        this.authenticated = false;

        context.getApplicationContext();
        this.clientId = cdsClientId;
        this.server = server;
        this.mediaIndex = mediaIndex;
        this.cacheDatabase = cacheDatabase;
        this.transport = transport;
        this.databaseId = server.databaseId;
        this.serverUrlPrefix = server.buildUrl();

        // This writes a static field, so the setting is process-wide and the most recently
        // constructed CdsClient's server decides its value.
        HttpClients.allowSelfSignedCerts = server.allowSelfSignedCerts;
    }

    /**
     * Aborts each request registered in the transport's activeRequests. A failure on one request
     * is ignored so the rest are still aborted, and a null list is tolerated.
     */
    public final void cancelRequests() {
        if (this.transport != null) {
            try {
                CopyOnWriteArrayList requests = ((ServerClient) this.transport).activeRequests;
                // The CopyOnWriteArrayList iterator walks a snapshot, so ServerClient removing
                // finished requests at the same time cannot break the loop; requests added after
                // this point are not aborted.
                Iterator requestIterator = requests.iterator();
                while (requestIterator.hasNext()) {
                    RestClient.NetworkConnectionHolder request = (RestClient.NetworkConnectionHolder) requestIterator.next();

                    try {
                        request.abort();
                    } catch (NullPointerException | UnsupportedOperationException ignored) {
                    }
                }
            } catch (NullPointerException ignored) {
            }
        }

    }

    /**
     * Establishes a session: fetches "application", checks API level and compatibility, then takes
     * a token in this order: anonymous, the token cached on the server settings, a fresh login.
     * With ignoreMismatch an incompatible server may proceed, and then a login is always made
     * because the cached token is only reused when compatible. A failure throws before
     * authenticated, authQuery or authParams change, though authResponse may already have been
     * replaced.
     */
    public final void authenticate(boolean ignoreMismatch, RestClient.NetworkConnectionHolder connHolder) throws ResponseParseException, SessionExpiredException, HttpException, UpgradeRequiredException, ConnectionException {
        HttpResponse appResponse = ((ServerClient) this.transport).get("application", null, connHolder);
        if (!appResponse.isSuccess()) {
            throw new HttpException(appResponse);
        }
        ApplicationResponse application = new ApplicationResponse(appResponse.body);
        this.authResponse = application;
        boolean mismatch;
        // Servers below LEGACY_VERSION are refused outright, and this runs before the mismatch
        // check, so ignoreMismatch cannot bypass it.
        if (!application.isAtLeast(ApiVersions.LEGACY_VERSION)) {
            throw new UpgradeRequiredException();
        }

        mismatch = !application.isCompatibleWith(this.server);
        if (!ignoreMismatch && mismatch) {
            throw new SessionExpiredException();
        }

        // With anonymous access no login request is sent and the token is the fixed string
        // "ANONYMOUS".
        if (application.cdsAnonymousEnabled) {
            this.authToken = "ANONYMOUS";
        } else {
            String token;
            if (application.isCompatibleWith(this.server) && (token = this.server.authToken) != null) {
                this.authToken = token;
            } else {
                RequestSigner credentials = buildCredentials(application, this.server);
                RestClient transport = this.transport;
                Header[] signedHeaders = credentials.getHeaders();
                // The login POST carries only the signed headers; its body is parsed before the
                // status is checked so a failed login is reported with the server's parsed result.
                appResponse = ((ServerClient) transport).postLogin(signedHeaders, connHolder);
                PortSettings result = JsonParser.parseServerResult(appResponse);
                if (!appResponse.isSuccess()) {
                    throw new HttpException(result);
                }

                this.authToken = extractToken(result);
                // Cached on the server settings so a later authenticate against a compatible
                // server skips the login.
                this.server.authToken = this.authToken;
            }
        }

        // From here on cached rows are keyed by the database id the server reports now, not the
        // one held in the server settings.
        this.databaseId = this.authResponse.databaseUpdateId;
        if (application.isAtLeast(ApiVersions.CURRENT_VERSION)) {
            this.accessId = this.server.username;
        } else {
            this.accessId = this.server.accessGroupId;
        }

        // Done last, after every step that can throw, so a failed call leaves authenticated,
        // authQuery and authParams as they were.
        this.authenticated = true;
        this.authQuery = authQueryString(this.authToken, this.clientId);
        // accessGroupId always comes from the server settings here, even when accessId holds the
        // username.
        this.authParams = new String[]{"authToken", this.authToken, "accessGroupId", this.server.accessGroupId};
    }

    /**
     * Has three paths: a virtual container merges the browses of all real child containers;
     * count 0 pages through everything 500 at a time; any other count makes a single
     * request.
     */
    public final CdsClient.ResponsePage fetchAll(BrowseRequest pageRequest, String[] authQuery, RestClient.NetworkConnectionHolder connHolder) throws ResponseParseException, HttpException, ConnectionException {
        ContainerPage result;
        if (pageRequest.id.endsWith("^A_A_AS_VIRTUAL")) {
            // The virtual container merges the contents of all containers below the real one
            String path = pageRequest.toPath().replace("%5EA_A_AS_VIRTUAL", "");
            HttpResponse response = ((ServerClient) this.transport).get(path, authQuery, connHolder);
            if (!response.isSuccess()) {
                throw new HttpException(response);
            }

            ContainerPage page = JsonParser.parseBrowseResponse(response.body, pageRequest.id);
            ArrayList items = page.children;
            Iterator itemIterator = items.iterator();
            // fullPage stays null until the first container child is fetched; that child's page
            // becomes the accumulator the others are merged into, so it carries that child's id
            // until reset below.
            CdsClient.ResponsePage fullPage = null;

            while (itemIterator.hasNext()) {
                BrowseNode item = (BrowseNode) itemIterator.next();
                // A recursive browse of each child container. Media children directly under the
                // artist are left out, as they are from the virtual entry's count.
                if (!(item instanceof Container)) {
                    continue;
                }
                ResponsePage containerPage = fetchAll(new BrowseRequest((Container) item), authQuery, connHolder);
                if (fullPage == null) {
                    fullPage = containerPage;
                } else {
                    ContainerPage mergeResult = fullPage.page;
                    ContainerPage nextPage = containerPage.page;
                    mergeResult.children.addAll(nextPage.children);
                    // Children and childCount accumulate across the child containers, while
                    // totalMatched and pageToken end up as the last child's values.
                    mergeResult.childCount += nextPage.childCount;
                    mergeResult.totalMatched = nextPage.totalMatched;
                    mergeResult.pageToken = nextPage.pageToken;
                    fullPage.rawResponses.addAll(containerPage.rawResponses);
                }
            }

            // With no container children, a page is built from an empty JSON listing so callers
            // still get a page and one raw part that can be cached.
            if (fullPage == null) {
                JSONObject json = new JSONObject();

                try {
                    json.put("totalMatched", 0);
                    json.put("returnedSize", 0);
                    json.put("objects", new JSONArray());
                } catch (JSONException cause) {
                    throw new RuntimeException(cause);
                }

                String emptyJson = json.toString();
                result = JsonParser.parseBrowseResponse(emptyJson, pageRequest.id);
                fullPage = new CdsClient.ResponsePage(emptyJson, result);
            } else {
                // Rekeys the merged page to the virtual id so the index and the cache store it
                // under the id that was requested.
                fullPage.page.id = pageRequest.id;
            }

            return fullPage;
        } else {
            HttpResponse response;
            // Paging works on a copy of the caller's request, setting count to 500 and
            // advancing offset, so a retry of the caller's request asks for the whole folder again.
            // With totalMatched 1200, the offsets are 0, 500 and 1000, so three requests are made.
            if (pageRequest.count == 0) {
                LinkedList rawResponses = new LinkedList();
                ContainerPage containerPage = null;
                pageRequest = new BrowseRequest(pageRequest.id, pageRequest.parentId, pageRequest.title, pageRequest.browseFlag, pageRequest.mode);
                pageRequest.count = 500;

                // Each pass fetches one page of at most 500, appends it and stops once the
                // accumulated childCount reaches the server's totalMatched. A failed page at any
                // point throws HttpException and the pages fetched so far are dropped.
                while (true) {
                    RestClient transport = this.transport;
                    String path = pageRequest.toPath();
                    response = ((ServerClient) transport).get(path, authQuery, connHolder);
                    if (!response.isSuccess()) {
                        throw new HttpException(response);
                    }

                    result = JsonParser.parseBrowseResponse(response.body, pageRequest.id);
                    // pageToken holds the ETag header value, which ServerClient.get stores in
                    // message, or null when the response had none.
                    result.pageToken = response.message;
                    // Every body is kept, one per request, so the cache later stores them as parts
                    // 1 to n in fetch order.
                    rawResponses.add(response.body);
                    if (containerPage == null) {
                        containerPage = result;
                    } else {
                        containerPage.appendPage(result);
                    }

                    int childCount = containerPage.childCount;
                    int total = containerPage.totalMatched;
                    boolean noMorePages = childCount >= total;
                    if (noMorePages) {
                        break;
                    }

                    // The next offset is the number of children already gathered, e.g. 500 after
                    // the first page of a 1200-entry folder.
                    pageRequest.offset = childCount;
                }

                // The artist test depends only on the request's id and parentId, not on anything
                // in the fetched children.
                MediaType parentType = ErrorLogger.resolveMediaType(pageRequest.id, pageRequest.parentId);
                if (parentType == MediaType.AUDIO_ARTIST && containerPage.findChild(pageRequest.id + "^A_A_AS") == null) {
                    // Add a virtual "All Music" container to artists that have none
                    String pageId = pageRequest.id;
                    // Sums childCount of container children only; for albums with 10 and 12
                    // children the virtual entry advertises 22, and media directly under the
                    // artist add nothing.
                    int artistChildCount = 0;
                    Iterator childIterator = containerPage.children.iterator();

                    while (childIterator.hasNext()) {
                        BrowseNode child = (BrowseNode) childIterator.next();
                        if (child instanceof Container) {
                            artistChildCount += ((Container) child).childCount;
                        }
                    }

                    // The entry is built as server-style JSON and parsed with the same parser, so
                    // it becomes a regular Container and its JSON can be cached alongside the real
                    // pages.
                    JSONObject json = new JSONObject();

                    try {
                        json.put("totalMatched", 0);
                        json.put("returnedSize", 0);
                        JSONObject allMusic = new JSONObject();
                        allMusic.put("type", "CONTAINER");
                        allMusic.put("id", pageId + "^A_A_AS_VIRTUAL");
                        allMusic.put("title", "All Music (Virtual)");
                        allMusic.put("parentId", pageId);
                        allMusic.put("childCount", artistChildCount);
                        JSONArray array = new JSONArray();
                        array.put(allMusic);
                        json.put("objects", array);
                    } catch (JSONException cause) {
                        throw new RuntimeException(cause);
                    }

                    String jsonString = json.toString();
                    ContainerPage parsedJson = JsonParser.parseBrowseResponse(jsonString, pageRequest.id);
                    // A differing id stops the request with IllegalArgumentException rather than
                    // merging pages that belong to different containers.
                    if (!containerPage.id.equals(parsedJson.id)) {
                        throw new IllegalArgumentException("nextResponse has a different id");
                    }

                    // The virtual entry goes first, and its raw JSON is put first too, so the
                    // cached parts stay in the same order as the children.
                    // The page keeps the server's totals and token.
                    containerPage.children.addAll(0, parsedJson.children);
                    containerPage.childCount += parsedJson.childCount;
                    containerPage.totalMatched += parsedJson.totalMatched;
                    rawResponses.addFirst(jsonString);
                }

                // The list becomes the page's rawResponses as is, without copying.
                return new CdsClient.ResponsePage(rawResponses, containerPage);
            } else {
                // A non-zero count is sent as one request with the caller's offset and count, so
                // the result may hold only part of the folder, with a single raw part.
                response = ((ServerClient) this.transport).get(pageRequest.toPath(), authQuery, connHolder);
                if (!response.isSuccess()) {
                    throw new HttpException(response);
                }

                result = JsonParser.parseBrowseResponse(response.body, pageRequest.id);
                result.pageToken = response.message;
                return new CdsClient.ResponsePage(response, result);
            }
        }
    }

    /**
     * Dispatches on request type: searches are parsed here into a MediaQuery, browses go through
     * fetchAll and may be rebuilt, indexed and cached. Both send authParams, so authenticate must
     * have set them first. Any other Request subtype throws IllegalArgumentException.
     */
    public final Entity request(Request pageRequest, RestClient.NetworkConnectionHolder connHolder) throws ResponseParseException, HttpException, ConnectionException {
        if (pageRequest instanceof SearchRequest) {
            SearchRequest searchRequest = (SearchRequest) pageRequest;
            // Produces "search/<type>/<firstChar>/<term>/<count>/<offset>". The term is
            // inserted as given, so it must already be encoded.
            String path = Texts.newBuilderWith("search/").append(Texts.flavorName(Request.defaultMode)).append("/").append(searchRequest.firstChar).append("/").append(searchRequest.encodedTerm).append("/").append(searchRequest.count).append("/").append(searchRequest.offset).toString();
            RestClient transport = this.transport;
            String[] queryParams = this.authParams;
            HttpResponse response = ((ServerClient) transport).get(path, queryParams, connHolder);
            if (!response.isSuccess()) {
                throw new HttpException(response);
            }

            String body = response.body;
            JSONObject data = JsonParser.createJsonObject(body);
            MediaQuery result = new MediaQuery();

            try {
                result.id = searchRequest.term;
                JSONArray categoryArray = data.getJSONArray("categoryResults");
                int categoryCount = categoryArray.length();
                // One CategoryGroup per element of categoryResults, kept in server order.
                result.children = new ArrayList(categoryCount);

                for (int i = 0; i < categoryCount; ++i) {
                    MediaQuery.CategoryGroup group = new MediaQuery.CategoryGroup();
                    JSONObject categoryResult = categoryArray.getJSONObject(i);
                    group.count = categoryResult.getInt("returnedSize");
                    categoryResult.getInt("totalMatched");

                    // A category name absent from MediaQuery.Category maps to UNKNOWN instead of
                    // failing the whole search.
                    try {
                        String categoryName = categoryResult.getString("category");
                        group.category = MediaQuery.Category.valueOf(categoryName);
                    } catch (IllegalArgumentException unknownCategory) {
                        group.category = MediaQuery.Category.UNKNOWN;
                    }

                    JSONArray results = categoryResult.getJSONArray("objects");
                    int resultCount = results.length();
                    group.items = new ArrayList(resultCount);

                    for (int j = 0; j < resultCount; ++j) {
                        JSONObject resultObj = results.getJSONObject(j);
                        BrowseNode entry = JsonParser.parseMediaEntry(resultObj, null, true);
                        // optString yields "" rather than null when context is missing, and each
                        // entry's type is overwritten with its group's category.
                        entry.context = resultObj.optString("context");
                        entry.type = group.category;
                        group.items.add(entry);
                    }

                    result.children.add(group);
                }
            } catch (JSONException cause) {
                // Any missing or mistyped field in the search JSON ends here; the body is kept in
                // the exception for later inspection.
                Log.w("GarsaVia", "[parseSearchResponse]", cause);
                throw new UnsupportedJsonException(cause, body);
            }

            result.kind = searchRequest.firstChar;
            this.mediaIndex.addObject(result);
            return result;
        } else if (pageRequest instanceof BrowseRequest) {
            BrowseRequest browseRequest = (BrowseRequest) pageRequest;
            // The first fetch uses the normal authParams; a rebuilt listing below needs a second
            // full fetch.
            CdsClient.ResponsePage responsePage = this.fetchAll(browseRequest, this.authParams, connHolder);
            ContainerPage contents = responsePage.page;
            // Only single-character ids get the content check below; all other pages keep the
            // fetched children and stay cacheable.
            boolean isAlphaIndex = browseRequest.id.length() == 1;
            boolean isCacheable = true;
            // Children are split three ways: media children by normalized key, non-media ids of up
            // to four characters, and longer non-media ids. A long id counts as unavailable when
            // its normalized key matches no media child.
            if (isAlphaIndex) {
                HashSet shortIds = new HashSet();
                HashSet longIds = new HashSet();
                HashSet contentIds = new HashSet();
                Iterator childIterator = contents.children.iterator();

                while (childIterator.hasNext()) {
                    BrowseNode potentialContent = (BrowseNode) childIterator.next();
                    if (potentialContent instanceof Media) {
                        contentIds.add(ErrorLogger.normalizeKey(potentialContent.id));
                    } else if (potentialContent.id.length() <= 4) {
                        shortIds.add(potentialContent.id);
                    } else {
                        longIds.add(potentialContent.id);
                    }
                }

                HashSet unavailableContentIds = new HashSet();
                HashSet unavailableContentKeys = new HashSet();
                Iterator longIdIterator = longIds.iterator();

                while (longIdIterator.hasNext()) {
                    String id = (String) longIdIterator.next();
                    String key = ErrorLogger.normalizeKey(id);
                    if (!contentIds.contains(key)) {
                        unavailableContentIds.add(id);
                        unavailableContentKeys.add(key);
                    }
                }

                // The page is kept as fetched only with exactly one media key, no short ids and no
                // unavailable long id; the media type then comes from the first child. One media
                // child plus a short container "AB" fails this test and forces the rebuild.
                if (contentIds.size() == 1 && shortIds.isEmpty() && (longIds.isEmpty() || unavailableContentIds.isEmpty())) {
                    String id = ErrorLogger.normalizeKey(((BrowseNode) contents.children.get(0)).id);
                    MediaType parentType = ErrorLogger.resolveMediaType(id, browseRequest.id);
                    contents.mediaType = parentType;
                    isCacheable = true;
                } else if (!contentIds.isEmpty()) {
                    // Refetches with ignoreContentOnlyPresentationSettings=true and keeps, in that
                    // fetch's order, children whose id equals a short id or a media key; for an id
                    // matching an unavailable key, the original page's containers with that key
                    // are taken instead.
                    String[] extendedParams = new String[]{"authToken", this.authToken, "accessGroupId", this.server.accessGroupId, "ignoreContentOnlyPresentationSettings", "true"};
                    ResponsePage result = this.fetchAll(browseRequest, extendedParams, connHolder);
                    ArrayList entries = new ArrayList();
                    Iterator containerIterator = result.page.children.iterator();

                    while (containerIterator.hasNext()) {
                        BrowseNode potentialContainer = (BrowseNode) containerIterator.next();
                        if (shortIds.contains(potentialContainer.id)) {
                            entries.add(potentialContainer);
                        } else if (contentIds.contains(potentialContainer.id)) {
                            entries.add(potentialContainer);
                        } else if (unavailableContentKeys.contains(potentialContainer.id)) {
                            Iterator contentIterator = contents.children.iterator();

                            while (contentIterator.hasNext()) {
                                BrowseNode content = (BrowseNode) contentIterator.next();
                                if (content instanceof Container && potentialContainer.id.equals(ErrorLogger.normalizeKey(content.id))) {
                                    entries.add(content);
                                }
                            }
                        }
                    }

                    // The rebuilt list replaces the children and both counts, so three kept
                    // entries give childCount and totalMatched 3; the token comes from the second
                    // fetch.
                    contents.children = entries;
                    contents.totalMatched = entries.size();
                    contents.childCount = entries.size();
                    contents.pageToken = result.page.pageToken;
                    // The rebuilt page is not stored; below, any stored copy for this object is
                    // deleted instead.
                    isCacheable = false;
                }
            }

            // Pages with no media children skip both branches above and stay cacheable as fetched.
            // The request's id, parentId and title replace whatever parsing produced.
            contents.id = browseRequest.id;
            contents.parentId = browseRequest.parentId;
            contents.title = browseRequest.title;
            contents.status = 2;
            // Only the default mode reaches the index through addObject and the persistent cache;
            // other modes are filed with putFolder and never touch the database.
            if (browseRequest.mode == Request.defaultMode) {
                this.mediaIndex.addObject(contents);
                String id = contents.id;

                // "OF" containers and A_R / A_RA are never persisted
                boolean cacheContents = !(id.length() >= 4 && id.substring(2, 4).equals("OF"))
                        && !id.equals("A_R") && !id.equals("A_RA");

                if (cacheContents) {
                    PersistentResponseCache cache;
                    LinkedList rawResponses;
                    String databaseUpdateId;
                    String targetId;
                    if (isCacheable) {
                        cache = this.cacheDatabase;
                        rawResponses = responsePage.rawResponses;
                        databaseUpdateId = this.databaseId;
                        targetId = this.accessId;
                        // Writes are serialized on the cache object, which is also opened on
                        // demand inside the lock.
                        synchronized (cache) {
                            if (!cache.ready) {
                                cache.open();
                            }

                            // One ContentValues is reused: the shared columns are set once, and
                            // part_number and json are overwritten for each part.
                            ContentValues values = new ContentValues();
                            values.put("object_id", contents.id);
                            values.put("database_id", databaseUpdateId);
                            values.put("access_id", targetId);
                            values.put("cache_id", contents.pageToken);
                            String containerMediaType = contents.getMediaType().toString();
                            values.put("container_type", containerMediaType);
                            // parts records how many rows make up this response, e.g. 3 for a
                            // 1200-entry folder fetched 500 at a time, numbered 1 to 3 below.
                            int pages = rawResponses.size();
                            values.put("parts", pages);

                            try {
                                int i = 0;

                                for (Iterator responseIterator = rawResponses.iterator(); responseIterator.hasNext(); ) {
                                    String response = (String) responseIterator.next();
                                    ++i;
                                    values.put("part_number", i);
                                    values.put("json", response);
                                    // CONFLICT_REPLACE: refetching a page overwrites rows with the
                                    // same key.
                                    cache.database.insertWithOnConflict("responses", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                                }
                            } catch (SQLiteDiskIOException diskError) {
                                // A disk I/O error closes the cache; neither SQLite failure
                                // reaches the caller, so the browse still returns its page without
                                // it being stored.
                                Log.w("PersistentResponseCache", diskError);
                                cache.close();
                            } catch (SQLiteException sqlError) {
                                ErrorLogger.logException(sqlError);
                            }
                        }
                    } else {
                        cache = this.cacheDatabase;
                        databaseUpdateId = this.databaseId;
                        targetId = this.accessId;
                        if (!cache.ready) {
                            cache.open();
                        }

                        try {
                            // Removes all stored parts for this object under the current database
                            // and access ids, so none remain for a page whose listing was rebuilt.
                            cache.database.delete("responses", "database_id = ? AND access_id = ? AND object_id = ?", new String[]{databaseUpdateId, targetId, browseRequest.id});
                        } catch (SQLiteDiskIOException diskError) {
                            Log.w("PersistentResponseCache", diskError);
                            cache.close();
                        } catch (SQLiteException sqlError) {
                            ErrorLogger.logException(sqlError);
                        }
                    }
                }
            } else {
                this.mediaIndex.putFolder(contents, browseRequest.mode);
            }
            return contents;
        } else {
            throw new IllegalArgumentException("Cannot handle request : " + pageRequest + ". Unsupported type : " + pageRequest.getClass());
        }
    }

    /**
     * Renews the token without checking the API level again. Returns false when there is no server
     * or when the server's versionName or databaseUpdateId differs from the stored authResponse,
     * and true once a new token is in place. authResponse must have been set by authenticate
     * first. Unlike authenticate it never reuses server.authToken: it always logs in unless
     * anonymous access is on.
     */
    public final boolean reAuthenticate(RestClient.NetworkConnectionHolder connHolder) throws ResponseParseException, HttpException, ConnectionException {
        if (this.server == null) {
            return false;
        } else {
            HttpResponse response = ((ServerClient) this.transport).get("application", null, connHolder);
            if (!response.isSuccess()) {
                throw new HttpException(response);
            }
            ApplicationResponse application = new ApplicationResponse(response.body);
            boolean compatible;
            // A null stored versionName or databaseUpdateId counts as a mismatch.
            if (this.authResponse.versionName != null && this.authResponse.versionName.equals(application.versionName)) {
                if (this.authResponse.databaseUpdateId != null && this.authResponse.databaseUpdateId.equals(application.databaseUpdateId)) {
                    compatible = true;
                } else {
                    compatible = false;
                }
            } else {
                compatible = false;
            }

            if (!compatible) {
                Log.w("CdsClient", "[reAuthenticate] Server details don't match, cannot get a new authToken");
                // Clearing the cached token makes the next authenticate log in instead of reusing
                // a token from the old server state.
                this.server.authToken = null;
                return false;
            } else {
                if (application.cdsAnonymousEnabled) {
                    this.authToken = "ANONYMOUS";
                } else {
                    RequestSigner credentials = buildCredentials(application, this.server);
                    RestClient transport = this.transport;
                    Header[] signedHeaders = credentials.getHeaders();
                    HttpResponse result = ((ServerClient) transport).postLogin(signedHeaders, connHolder);
                    PortSettings loginResult = JsonParser.parseServerResult(result);
                    if (!result.isSuccess()) {
                        // The cached token is dropped before throwing, so it is not reused after a
                        // refused login.
                        this.server.authToken = null;
                        throw new HttpException(loginResult);
                    }

                    this.authToken = extractToken(loginResult);
                    this.server.authToken = this.authToken;
                }

                // Only the token-derived strings change; authResponse, databaseId, accessId and
                // authenticated keep the values from authenticate.
                this.authQuery = authQueryString(this.authToken, this.clientId);
                this.authParams = new String[]{"authToken", this.authToken, "accessGroupId", this.server.accessGroupId};
                return true;
            }
        }
    }

    /**
     * Concatenates with no separators, so the relative path must end where the '&'-prefixed auth
     * fragment can follow, such as a path that already has its own query.
     */
    public final String buildUrl(String relativePath) {
        return this.serverUrlPrefix + relativePath + this.authQuery;
    }

    /**
     * Pairs a parsed page with the raw JSON body of each request that produced it; request stores
     * these bodies as numbered cache parts.
     */
    public static final class ResponsePage {
        public ContainerPage page;
        public LinkedList<String> rawResponses;

        public ResponsePage(HttpResponse first, ContainerPage page) {
            this.page = page;
            this.rawResponses = new LinkedList();
            this.rawResponses.add(first.body);
        }

        /**
         * Adopts the given list itself, so later changes to that list show up in rawResponses.
         */
        public ResponsePage(LinkedList rawResponses, ContainerPage page) {
            this.page = page;
            this.rawResponses = rawResponses;
        }

        public ResponsePage(String rawResponse, ContainerPage page) {
            this.page = page;
            this.rawResponses = new LinkedList();
            this.rawResponses.add(rawResponse);
        }
    }
}
