/*
 * Extends DefaultHttpClient so that its connection manager registers one scheme only: https on the
 * given port. That scheme uses an SSL socket factory built from the PKCS12 trust store read from
 * the stream. The stream is read when createClientConnectionManager runs, not in the constructor.
 */
package com.jaldezo.medcert.utils;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

import java.io.InputStream;
import java.security.KeyStore;

/**
 * HTTP client whose https scheme, on the given port, trusts only the certificates of the PKCS12
 * trust store read from the stream (the raw certservice and mirservice resources).
 */
public class MyHTTPClient extends DefaultHttpClient {

	private static final char[] TRUST_STORE_PASSWORD = "medcert".toCharArray();

	private final InputStream trustStore;
	private final int port;

	public MyHTTPClient(InputStream trustStore, int port) {
		this.trustStore = trustStore;
		this.port = port;
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("https", newSslSocketFactory(), port));
		return new SingleClientConnManager(getParams(), registry);
	}

	private SSLSocketFactory newSslSocketFactory() {
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			try {
				// The stream is closed whether the load succeeds or fails, so it serves one client
				// only.
				store.load(trustStore, TRUST_STORE_PASSWORD);
			} finally {
				trustStore.close();
			}
			return new SSLSocketFactory(store);
		} catch (Exception e) {
			// Any failure while loading or building the factory becomes an IllegalStateException
			// that keeps its cause. ExceptionHelper.message falls back to the class name when the
			// cause has no message.
			throw new IllegalStateException("Trust store not readable: " + ExceptionHelper.message(e), e);
		}
	}
}
