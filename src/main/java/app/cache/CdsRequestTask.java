/*
 * Runs a batch of content requests on a background thread, using the shared client, media index
 * and response cache held by App.instance. Before a default-mode browse request it may rebuild the
 * page from rows in the cache's "responses" table, store it in the media index, and then either
 * publish it as progress or skip the network call when its page token is current. Each network
 * call gets one retry after re-authentication on an expired token. The first error stops the batch
 * and is returned; onPostExecute hands it, with the last request, to the listener unless the task
 * was cancelled.
 */
package app.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.garsavia.App;

import app.cache2.MediaIndex;
import app.cache2.PersistentResponseCache;
import app.content.ApiResponse;
import app.content.BrowseRequest;
import app.content.ContainerPage;
import app.content.Entity;
import app.content.MediaType;
import app.content.Request;
import app.http.HttpException;
import app.http.ResponseParseException;
import app.http.RestClient.NetworkConnectionHolder;
import app.http.Server;
import app.http.ServerException;
import app.log.ErrorLogger;
import app.util3.CallbackTask;

import java.util.Date;

/**
 * Requests are the inputs, ApiResponse values are the progress items, and an Exception or null is
 * the result passed to onPostExecute.
 */
public class CdsRequestTask extends CallbackTask<Request, ApiResponse, Exception, CdsRequestTask.ResponseListener> {
    /**
     * Set in doInBackground to the last element of the batch. It is the request reported to
     * onFinished and the only one whose cached page is published as progress.
     */
    public Request request;

    public interface ResponseListener {
        void onPendingLoadFinished(Exception error);
        void onFinished(Exception error, Request request, CdsRequestTask caller);
        void onProgress(ApiResponse[] progress);
    }

    /**
     * Created anew for each run and passed to every authenticate, request and reAuthenticate call
     * of that run.
     */
    public NetworkConnectionHolder connection;

    public CdsRequestTask(ResponseListener callback) {
        super(callback);
    }

    /**
     * A cancelled task reports nothing. Otherwise a null error means every request in the batch
     * was sent without error or was served from the cache.
     */
    @Override
    public void onPostExecute(Exception error) {
        if (callback != null  &&  !isCancelled())
            callback.onFinished(error, request, this);
    }

    @Override
    public final Exception doInBackground(Request... requests) {
        connection = new NetworkConnectionHolder();

        // The last request passed in "requests" is the one the task was started for.
        // Its result is reported to the listener, so it is also saved as a class field
        request = requests[requests.length-1];

        CdsClient cdsClient = App.instance.cdsClient;
        // With no client the task returns null, so the listener gets onFinished with no error
        // although nothing was requested.
        if (cdsClient == null)
            return null;

        if (!cdsClient.authenticated) {
            try {
                // A ServerException from authentication ends the task before any request is sent
                // and becomes the task's error.
                cdsClient.authenticate(false, connection);
            } catch (ServerException e) {
                Log.w("CdsRequestTask", "[doInBackground] Failed to connect", e);
                return e;
            }
            // The client, now authenticated, is stored back in the application object.
            App.instance.setCdsClient(cdsClient);
        }

        boolean authTokenIsInvalid;
        // Cache rows are keyed by database id, access id and object id, so these values are
        // captured once for the whole batch.
        final String databaseId = cdsClient.databaseId;
        final String accessId = cdsClient.accessId;
        final MediaIndex mediaIndex = App.instance.mediaIndex;
        final PersistentResponseCache cache = App.instance.responseCache;

        for (Request req : requests) {
            if (isCancelled())
                return null;

            final String requestId = req.getId();
            // The cache is only read for default-mode browse requests (the only ones written to it)
            // whose object is not already in the media index.
            if (req instanceof BrowseRequest  &&  ((BrowseRequest) req).mode == Request.defaultMode  &&  !mediaIndex.objects.containsKey(req.getId())) {
                final BrowseRequest browse = (BrowseRequest) req;
                ContainerPage oldPage = null;  // null = failed to read anything

                // All use of the cache database is serialized on the cache object, and the cache
                // is opened the first time it is needed.
                synchronized (cache) {
                    if (!cache.ready) {
                        cache.open();
                    }
                    Cursor cursor = null;
                    try {
                        SQLiteDatabase db = cache.database;
                        cursor = db.query("responses",
                                new String[]{
                                        "cache_id",
                                        "json",
                                        "parts",
                                        "part_number",
                                        "container_type"},
                                "database_id = ? AND access_id = ? AND object_id = ?",
                                new String[]{databaseId, accessId, browse.id}, null, null, null);
                    } catch (SQLiteDiskIOException e) {
                        // A disk I/O error closes the cache and leaves cursor null, so this
                        // request goes straight to the network. Other SQLite errors are only
                        // logged, with the same effect.
                        Log.w("PersistentResponseCache", e);
                        cache.close();
                    } catch (SQLiteException e) {
                        ErrorLogger.logException(e);
                    }

                    if (cursor != null  &&  cursor.getCount() != 0) {
                        int expectedPartNumber = -1;
                        String pageToken = null;
                        MediaType containerType = null;

                        // Rows are merged in query order. The first row supplies the last part
                        // number ("parts"), the page token and the container type. Reading stops
                        // at the row whose part_number equals that value, or when the rows run
                        // out. For example, with parts = 3 and rows numbered 1, 2, 3, the three
                        // pages are merged and the loop ends after the third row.
                        while (true) {
                            if (cursor.moveToNext()) {
                                if (expectedPartNumber == -1) {
                                    expectedPartNumber = cursor.getInt(cursor.getColumnIndex("parts"));
                                    pageToken = cursor.getString(cursor.getColumnIndex("cache_id"));
                                    containerType = MediaType.valueOf(cursor.getString(cursor.getColumnIndex("container_type")));
                                }
                                int part = cursor.getInt(cursor.getColumnIndex("part_number"));
                                String json = cursor.getString(cursor.getColumnIndex("json"));
                                ContainerPage newPage;
                                try {
                                    newPage = JsonParser.parseBrowseResponse(json, browse.id);

                                } catch (ResponseParseException ex) {
                                    // A part that fails to parse discards everything read so far,
                                    // so the request falls through to the network.
                                    ErrorLogger.logException(ex);
                                    oldPage = null;
                                    cursor.close();
                                    break;
                                }

                                if (oldPage == null)
                                    oldPage = newPage;
                                else {
                                    // each further part is merged into the first one
                                    oldPage.appendPage(newPage);
                                }

                                // The final part has not been reached yet, so the next row is
                                // read.
                                if (part != expectedPartNumber)
                                    continue;
                            }
                            // Reached both after the final part and when moveToNext finds no more
                            // rows.
                            oldPage.pageToken = pageToken;
                            oldPage.mediaType = containerType;
                            cursor.close();
                            break;
                        }
                    } else if (cursor != null) {
                        cursor.close();
                    }
                }

                if (oldPage != null) {
                    // The identity fields come from the request, not from the cached JSON.
                    oldPage.id = browse.id;
                    oldPage.parentId = browse.parentId;
                    oldPage.title = browse.title;

                    // The cached page matches the token kept in the media index
                    boolean tokenMatches = oldPage.pageToken != null  &&
                            oldPage.pageToken.equals(mediaIndex.keys.get(ErrorLogger.toKey(browse.id)));

                    if (isCancelled())
                        return null;

                    // These request ids are always sent to the network, even when the cached token
                    // matches.
                    boolean isTopResponse = requestId.equals("V_LV") ||
                            requestId.equals("A_LVA") ||
                            requestId.startsWith("V_S^SER");
                    // For a stale or top-level page, the cached copy is shown with status 3 while
                    // the network request below still runs. CallbackRequestTask instances skip
                    // this step, so they show no cached page first.
                    if (!tokenMatches  ||  isTopResponse) {
                        if (!(this instanceof CallbackRequestTask)) {
                            oldPage.status = 3;
                            mediaIndex.addObject(oldPage);
                            if (req == request)
                                // only the request the task was started for is published right away
                                publishProgress(oldPage);
                        }
                    } else if (tokenMatches) {
                        // With a matching token, the cached page is stored with status 2 and this
                        // request is not sent; the task goes on with the next one.
                        oldPage.status = 2;
                        mediaIndex.addObject(oldPage);
                        continue;
                    }
                }
            }

            Exception error = null;
            Entity result = null;
            int retry = 0;
            // Each request gets at most two attempts: the first, and one more after
            // re-authentication.
            while (retry <= 1) {
                if (isCancelled())
                    return null;

                Exception requestError;
                try {
                    result = cdsClient.request(req, connection);
                    requestError = null;

                } catch (HttpException e) {
                    requestError = e;
                    Log.w("CdsRequestTask", "[doInBackground]", e);
                    // Only HTTP 401 with error code 553 counts as an expired token. Any other HTTP
                    // error, or the same one on the second attempt, ends the loop with that error.
                    authTokenIsInvalid = e.httpCode == 401  &&  e.errorCode == 553;
                    if (!authTokenIsInvalid  ||  retry == 1) {
                        error = requestError;
                        break;
                    }

                } catch (Exception e) {
                    Log.w("CdsRequestTask", "[doInBackground]", e);
                    error = e;
                    break;
                }

                if (isCancelled())
                    return null;

                // A null result leads to re-authentication, whether it follows the 401/553 case or
                // request returned null without throwing.
                if (result == null) {
                    Log.w("CdsRequestTask", "[doInBackground] authToken is invalid, requesting a new one");
                    try {
                        boolean success = cdsClient.reAuthenticate(connection);

                        // session can modify server - update it
                        Server server = cdsClient.server;
                        // The server record is updated from the auth response and saved even when
                        // re-authentication fails; checkedAt is refreshed only on success.
                        server.updateFrom(cdsClient.authResponse);
                        if (success)
                            server.checkedAt = new Date();
                        App.instance.serverStore.saveServer(server);

                        if (success) {
                            error = requestError;
                            retry++;
                            continue;
                        }

                    } catch (Exception e) {
                        // An exception while re-authenticating is recorded, yet the second attempt
                        // is still made, and its outcome replaces this error.
                        Log.w("CdsRequestTask", "[doInBackground]", e);
                        error = e;
                        retry++;
                        continue;
                    }
                }

                // Reached on success, where requestError is null, or when reAuthenticate returned
                // false, which leaves the 401 error.
                error = requestError;
                break;
            }

            if (isCancelled())
                return null;
            // The first failing request ends the batch, so later requests are not sent.
            if (error != null)
                return error;
        }
        return null;
    }

    @Override
    public final void onProgressUpdate(ApiResponse[] request) {
        if (callback != null)
            callback.onProgress(request);
    }
}
