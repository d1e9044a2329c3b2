/*
 * Holds the HTTP request in flight so that other code can abort it.
 */
package app.http;

import android.util.Log;

import app.util.Texts;

import org.apache.http.client.methods.HttpUriRequest;

public interface RestClient {

    final class NetworkConnectionHolder {
        public HttpUriRequest request;
        public NetworkConnectionHolder() {}
        public NetworkConnectionHolder(HttpUriRequest req) {
            request = req;
        }
        /**
         * Also records the request in out, when one is given, so the caller's holder can abort it
         * too.
         */
        public NetworkConnectionHolder(HttpUriRequest req, NetworkConnectionHolder out) {
            request = req;
            if (out != null) {
                out.request = req;
            }
        }
        public final void abort() {
            // A null request makes abort a no-op; failures while aborting are logged, not
            // rethrown.
            HttpUriRequest r = request;
            if (r != null) {
                try {
                    r.abort();
                } catch (Exception e) {
                    Log.w("RestClient:NetworkConnectionHolder",
                            Texts.newBuilderWith("[abort:").append(request.getMethod()).append("] Error aborting ").append(request.getURI()).toString(),
                            e);
                }
            }
        }
    }
}
