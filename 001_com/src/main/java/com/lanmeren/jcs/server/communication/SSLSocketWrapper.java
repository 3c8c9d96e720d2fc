package com.lanmeren.jcs.server.communication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS sockets of the JCS server when SSL is enabled: client sockets to the agents and the other
 * server, and the server's listening socket. The key store is the JVM's (javax.net.ssl.keyStore). With
 * verifyPeer false a client accepts the peer's certificate as the agents' self-signed ones are.
 */
public class SSLSocketWrapper {

	public Socket createClientSocket(String ip, int port, boolean verifyPeer) throws IOException {
		return createBoundClientSocket(ip, port, null, verifyPeer);
	}

	public Socket createBoundClientSocket(String ip, int port, InetAddress local, boolean verifyPeer) throws IOException {
		Socket plain = new Socket();
		try {
			if (local != null) {
				plain.bind(new InetSocketAddress(local, 0));
			}
			plain.connect(new InetSocketAddress(ip, port), 5000);
			SSLSocket socket = (SSLSocket) context(verifyPeer).getSocketFactory().createSocket(plain, ip, port, true);
			socket.startHandshake();
			return socket;
		} catch (IOException | RuntimeException e) {
			plain.close();
			throw e;
		}
	}

	public ServerSocket createServerSocket5(String ip, Integer port) throws IOException {
		ServerSocket socket = SSLServerSocketFactory.getDefault().createServerSocket();
		socket.bind(new InetSocketAddress(ip, port), 5);
		return socket;
	}

	private static SSLContext context(boolean verifyPeer) throws IOException {
		try {
			if (verifyPeer) {
				return SSLContext.getDefault();
			}
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}

				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}
			} }, null);
			return sc;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	// The client sockets of the mode change, under the names it calls them by.
	public Socket createSocket(String ip, Integer port, InetAddress local, boolean verifyPeer) throws IOException {
		return createBoundClientSocket(ip, port.intValue(), local, verifyPeer);
	}

	public Socket createSocket(String ip, Integer port, boolean verifyPeer) throws IOException {
		return createClientSocket(ip, port.intValue(), verifyPeer);
	}
}
