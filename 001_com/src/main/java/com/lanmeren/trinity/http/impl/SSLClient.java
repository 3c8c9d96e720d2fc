/*
 * Wraps an HttpClient built by HttpClients.createSystem and hands every call on to it, so this
 * class fits wherever a CloseableHttpClient is expected. The deprecated params and connection
 * manager accessors pass through as well.
 */
package com.lanmeren.trinity.http.impl;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * The client of the http notifications: plain http and https, with the JVM's trust store and
 * proxy settings.
 */
@SuppressWarnings("deprecation")
public class SSLClient extends CloseableHttpClient {

	/**
	 * createSystem reads the JVM's system properties, such as the proxy and trust store settings,
	 * when this field is built with the instance.
	 */
	private final CloseableHttpClient client = HttpClients.createSystem();

	@Override
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		return client.execute(target, request, context);
	}

	@Override
	public void close() throws IOException {
		client.close();
	}

	@Override
	public HttpParams getParams() {
		return client.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return client.getConnectionManager();
	}
}
