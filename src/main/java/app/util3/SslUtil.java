package app.util3;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class SslUtil {

	/** An {@link org.apache.http.conn.ssl.SSLSocketFactory} implementation that does no peer authentication. */
	@SuppressWarnings("deprecation")
	public static final class TrustAllSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {

		public SSLContext sslContext;

		public TrustAllSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(keyStore);
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/** A {@link HostnameVerifier} implementation that does no peer authentication. */
	public static final class AcceptAllHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}

	/** {@link X509TrustManager} used for {@link TrustAllSocketFactory}. */
	public static TrustManager[] trustManagers = { new X509TrustManager() {

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[] {};
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}
	} };

	// For SSL security settings
	public static SSLSocketFactory sslSocketFactory;
	public static AcceptAllHostnameVerifier hostnameVerifier;
	public static TrustAllSocketFactory trustingSocketFactory;

	static {
		hostnameVerifier = new AcceptAllHostnameVerifier();
	}

	/**
	 * Obtain SSLSocketFactory that accepts any certificate and any hostname.
	 * This is used to accept certificates that have not been added to Java's trust store.
	 * @return a SSLSocketFactory instance that accepts any certificate.
	 * @throws IOException Problem creating socket factory
	 */
	public static org.apache.http.conn.ssl.SSLSocketFactory getSslSocketFactory() throws IOException {
		if (trustingSocketFactory == null) {
			try {
				// Create TrustStore
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				keyStore.load(null, null);

				trustingSocketFactory = new TrustAllSocketFactory(keyStore);
			} catch (Exception e) {
				IOException ioException = new IOException("Security exception configuring SSL context");
				ioException.initCause(e);
				throw ioException;
			}
		}

		return trustingSocketFactory;
	}
}
