/*
 * HTTP client whose https scheme on port 443 uses a TLSv1.2 context built with the JVM's default
 * key and trust managers, plus a browser-compatible hostname check. Any setup failure is rethrown
 * from the constructor unchanged.
 */
package com.lanmeren.jcs.server.notification.http;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class SSLClient extends DefaultHttpClient {

	public SSLClient() {
		super();
		try {
			SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");

			sslcontext.init(null, null, null);

			SSLSocketFactory ssf = new SSLSocketFactory(sslcontext,
					SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			ClientConnectionManager ccm = this.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(new Scheme("https", 443, ssf));
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/* rethrows a checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast to T is unchecked and T is erased, so a checked exception leaves the
		// constructor without a throws clause.
		throw (T) t;
	}

}
