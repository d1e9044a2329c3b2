/*
 * Sends GET, login POST and PUT requests with an Apache HttpClient obtained from HttpClients, all
 * against a base URL built once in the constructor. Each call first checks that a network is
 * connected or connecting, registers a NetworkConnectionHolder in activeRequests while it runs so
 * another thread can abort it, and removes it in finally whether the call succeeds or fails.
 * Responses come back with status and body whatever the status code, so callers decide success;
 * only I/O failures become ConnectionException.
 */
package app.http;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.util.Texts;
import app.util3.AppUtils;
import app.util3.HttpClients;

import com.garsavia.App;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

public final class ServerClient implements RestClient {

    /**
     * Always ends in '/', so paths such as "application" or "login" are appended directly.
     */
    public final String baseUrl;

    public final HttpClients.ClientHolder httpClientFactory;
    public final ConnectivityManager connectivityManager;

    /**
     * Requests currently executing; copy-on-write so CdsClient.cancelRequests can iterate it while
     * requests add and remove themselves.
     */
    public CopyOnWriteArrayList activeRequests;

    /**
     * Expects host and port; an address without ':' is rejected before the URL or HTTP client is
     * built.
     */
    public ServerClient(String netAddressWithPort) {
        activeRequests = new CopyOnWriteArrayList();

        if (!netAddressWithPort.contains(":")) {
            throw new IllegalArgumentException(Texts.concatTwo("Supplied address does not contain a port number: ", netAddressWithPort));
        }

        this.baseUrl = Texts.buildPair(netAddressWithPort, "/").append(Texts.transportName(2)).append("/").toString();

        final HttpClients.ClientHolder clientFactory = HttpClients.create();
        this.httpClientFactory = clientFactory;

        this.connectivityManager = (ConnectivityManager) App.instance.getSystemService("connectivity");
    }

    /**
     * Always uses plain http, with both the port and the path segment derived from protocol.
     */
    public ServerClient(final String host, final int protocol) {
        activeRequests = new CopyOnWriteArrayList();
        this.baseUrl = "http://" + host + ":" + Texts.portForProtocol(protocol) + "/" + Texts.transportName(protocol) + "/";

        final HttpClients.ClientHolder clientFactory = HttpClients.create();
        this.httpClientFactory = clientFactory;

        this.connectivityManager = (ConnectivityManager) App.instance.getSystemService("connectivity");
    }

    // Params are given as alternating names and values
    public static void appendQuery(final StringBuilder builder, final String[] params) {
        // Null adds nothing, not even '?', while an empty array adds a lone '?'. Names and values
        // are appended without encoding, and the array must have even length, since an odd one
        // reads past its end. {"a","1","b","2"} gives "?a=1&b=2".
        if (params == null) {
            return;
        }
        builder.append('?');
        for (int i = 0; i < params.length; i++) {
            if (i != 0) {
                builder.append('&');
            }
            builder.append(params[i]);
            builder.append('=');
            // The second increment of i in each pass steps from the name to its value.
            i++;
            builder.append(params[i]);
        }
    }

    public final void checkNetwork() throws NoNetworkException {
        final NetworkInfo activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
        // Runs before any request object is built, so nothing is registered when there is no
        // network.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
            throw new NoNetworkException();
        }
    }

    public final HttpResponse get(final String path, final String[] query, final NetworkConnectionHolder networkHolder)
            throws NoNetworkException, ConnectionException {
        checkNetwork();
        final HttpResponse result = new HttpResponse();
        final StringBuilder builder = new StringBuilder();
        builder.append(baseUrl);
        builder.append(path);
        appendQuery(builder, query);
        final HttpGet httpGet = new HttpGet(builder.toString());

        // The caller's holder is wrapped together with this request, and the wrapper is registered
        // before execute so an abort can reach the request while it blocks.
        final NetworkConnectionHolder connectionHolder = new NetworkConnectionHolder(httpGet, networkHolder);
        activeRequests.add(connectionHolder);

        httpGet.setHeader("Content-Type", "application/json");
        httpGet.setHeader("Accept", "application/json");
        httpGet.setHeader("Accept-Charset", "UTF-8");
        final HttpClient client = (HttpClient) httpClientFactory.client();

        InputStream inputStream = null;
        try {
            final org.apache.http.HttpResponse basicHttpResponse = client.execute(httpGet);
            result.statusCode = basicHttpResponse.getStatusLine().getStatusCode();
            final HttpEntity entity = basicHttpResponse.getEntity();
            if (entity != null) {
                inputStream = entity.getContent();
                result.body = AppUtils.readStream(inputStream);
                // ETag is read only when there is a body and lands in message, which CdsClient
                // uses as the page token; without the header message stays unset.
                final Header etagHeader = basicHttpResponse.getFirstHeader("ETag");
                if (etagHeader != null) {
                    result.message = etagHeader.getValue();
                }
            }
        } catch (IOException cause) {
            throw new ConnectionException(cause);
        } finally {
            // Runs on success and failure alike, so a finished or failed request is never left in
            // activeRequests.
            AppUtils.closeQuietly(inputStream);
            activeRequests.remove(connectionHolder);
        }
        return result;
    }

    /**
     * Signed headers go on first through setHeaders, which replaces any headers already on the
     * request, and the Accept headers are set after so they are not wiped. Unlike get, no ETag is
     * read and no Content-Type is set.
     */
    public final HttpResponse postLogin(final Header[] headers, final NetworkConnectionHolder networkHolder)
            throws NoNetworkException, ConnectionException {
        checkNetwork();
        HttpResponse result = new HttpResponse();
        final String baseUrl = this.baseUrl;
        final HttpClient client = (HttpClient) this.httpClientFactory.client();
        final HttpPost post = new HttpPost(baseUrl + "login");
        post.setHeaders(headers);
        post.setHeader("Accept", "application/json");
        post.setHeader("Accept-Charset", "UTF-8");
        final NetworkConnectionHolder connectionHolder = new NetworkConnectionHolder(post, networkHolder);
        this.activeRequests.add(connectionHolder);
        InputStream inputStream = null;
        try {
            final org.apache.http.HttpResponse basicHttpResponse = client.execute(post);
            result.statusCode = basicHttpResponse.getStatusLine().getStatusCode();
            final HttpEntity entity = basicHttpResponse.getEntity();
            if (entity != null) {
                inputStream = entity.getContent();
                result.body = AppUtils.readStream(inputStream);
            }
            return result;
        } catch (final IOException cause) {
            throw new ConnectionException(cause);
        } finally {
            AppUtils.closeQuietly(inputStream);
            activeRequests.remove(connectionHolder);
        }
    }

    /**
     * Sends the body as UTF-8 JSON to "remote-access"; the request is registered under a holder of
     * its own, with no caller holder.
     */
    public final HttpResponse putRemoteAccess(final String body) throws NoNetworkException, ConnectionException {
        checkNetwork();

        final HttpResponse result = new HttpResponse();
        final String url = Texts.appendTwo(new StringBuilder(), baseUrl, "remote-access");
        final HttpPut httpPut = new HttpPut(url);

        final NetworkConnectionHolder connectionHolder = new NetworkConnectionHolder(httpPut);
        activeRequests.add(connectionHolder);

        httpPut.setHeader("Content-Type", "application/json");
        httpPut.setHeader("Accept", "application/json");
        final HttpClient client = (HttpClient) httpClientFactory.client();

        InputStream inputStream = null;
        try {
            try {
                // Building the entity inside the try means an encoding failure from StringEntity
                // is also wrapped as ConnectionException.
                httpPut.setEntity(new StringEntity(body, "UTF-8"));
                final org.apache.http.HttpResponse basicHttpResponse = client.execute(httpPut);
                result.statusCode = basicHttpResponse.getStatusLine().getStatusCode();
                final HttpEntity entity = basicHttpResponse.getEntity();
                if (entity != null) {
                    inputStream = entity.getContent();
                    result.body = AppUtils.readStream(inputStream);
                }
            } catch (IOException cause) {
                throw new ConnectionException(cause);
            }
        } finally {
            AppUtils.closeQuietly(inputStream);
            activeRequests.remove(connectionHolder);
        }

        return result;
    }
}
