/*
 * Supplies the connection manager that DefaultHttpClient asks for through
 * createClientConnectionManager. The override registers plain http on port 80 and, when a TLS
 * context can be set up, https on port 443 with a socket factory built from that context. Both
 * schemes then share one SingleClientConnManager, built from the client's own params.
 */
package com.dalnovik.wifiautoconnect;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * A DefaultHttpClient whose https accepts any certificate and host name, for hotspots whose login
 * page has a self-signed certificate.
 */
public class NotTrustedHttpClient extends DefaultHttpClient {

	public NotTrustedHttpClient(HttpParams params) {
		// The params are kept by the superclass and read back through getParams() when the
		// connection manager is built.
		super(params);
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// The trust manager's check methods have empty bodies and return normally, so the
			// handshake goes on for any chain it is given.
			sslContext.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			SSLSocketFactory socketFactory = new SSLSocketFactory(sslContext.getSocketFactory());
			// The host name verifier is replaced as well, so a certificate issued for another name
			// still lets the connection through.
			socketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			registry.register(new Scheme("https", socketFactory, 443));
		} catch (GeneralSecurityException e) {
			// When the context can't be had, the error is only logged and the registry keeps just
			// the http scheme, so the manager has no https scheme.
			Log.e("NotTrustedHttpClient: fail to accept untrusted certificates", e);
		}
		return new SingleClientConnManager(getParams(), registry);
	}
}
