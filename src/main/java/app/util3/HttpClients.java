package app.util3;

import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Makes the connections to the media server. While allowSelfSignedCerts is set, HTTPS connections
 * accept self-signed certificates and any host name (see SslUtil).
 */
@SuppressWarnings("deprecation")
public final class HttpClients {
	/**
	 * Whether self-signed certificates are accepted. CdsClient sets it from the server it is made
	 * for.
	 */
	public static boolean allowSelfSignedCerts = false;

	public static ClientHolder create() {
		return new ClientHolder();
	}

	/**
	 * Opens a connection to url. The caller connects it.
	 */
	public static URLConnection openConnection(URL url) throws IOException {
		URLConnection connection = url.openConnection();
		if (allowSelfSignedCerts && connection instanceof HttpsURLConnection) {
			if (SslUtil.sslSocketFactory == null) {
				try {
					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, SslUtil.trustManagers, null);
					SslUtil.sslSocketFactory = sslContext.getSocketFactory();
				} catch (GeneralSecurityException e) {
					throw new IOException("Security exception configuring SSL context", e);
				}
			}
			((HttpsURLConnection) connection).setSSLSocketFactory(SslUtil.sslSocketFactory);
			((HttpsURLConnection) connection).setHostnameVerifier(SslUtil.hostnameVerifier);
		}
		return connection;
	}

	/**
	 * Holds one thread-safe HttpClient, made on first use so that it follows allowSelfSignedCerts
	 * as it is then.
	 */
	public static final class ClientHolder {
		public HttpClient client;

		public synchronized HttpClient client() {
			if (client == null) {
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
				SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
				if (allowSelfSignedCerts) {
					try {
						sslFactory = SslUtil.getSslSocketFactory();
						sslFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
					} catch (IOException e) {
						Log.w("HttpClients", "[client]", e);
					}
				}
				registry.register(new Scheme("https", sslFactory, 443));
				client = new DefaultHttpClient(new PoolingClientConnectionManager(registry));
			}
			return client;
		}
	}
}
