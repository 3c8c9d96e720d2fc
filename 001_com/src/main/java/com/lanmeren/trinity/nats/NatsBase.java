package com.lanmeren.trinity.nats;

import io.nats.client.Connection;
import io.nats.client.ConnectionListener;
import io.nats.client.Consumer;
import io.nats.client.ErrorListener;
import io.nats.client.JetStreamManagement;
import io.nats.client.Nats;
import io.nats.client.Options;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * This class provides a basic NATS connection management function.
 *
 */
public class NatsBase {
	/**
	 * Stays null until one of the connect methods returns; each connect call overwrites it with
	 * the new connection.
	 */
	protected Connection natsCon = null;
	/**
	 * Both null and empty mean no connection name is sent to the server.
	 */
	protected String connectionName = "";

	/**
	 * Set connect name, the connection name will set to the connect option. It will display at the NATS monitoring.
	 * @param name
	 */
	public void setConnectionName(String name) {
		this.connectionName = name;
	}

	/**
	 * Return the NATS connection object.
	 * @return
	 */
	public Connection getConnection() {
		return this.natsCon;
	}
	
	/**
	 * Connect to server.
	 * @param url The default server is null, in that case, NATS will connect to the local instance.
	 * @return Return NATS connection object after created.
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public Connection connect(String url) throws InterruptedException, IOException {
		// With a null url no server is set, so the client library falls back to its default
		// server.
		Options.Builder b = new Options.Builder();
		if (url != null) {
			b.server(url);
		}
				
		if (connectionName != null && !connectionName.equals("")) {
			b.connectionName(connectionName);
		}
		
		Options o = b.build();
		
		this.natsCon = Nats.connect(o);
		
		return this.natsCon;
	}
	
	/**
	 * Connect to NATS server with connect listener setting. Extend class can override this.
	 * @param url
	 * @return
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public Connection connectWithListener(String url) throws InterruptedException, IOException {
		// With a null url only the two listeners are set, so reconnect count and wait keep the
		// library defaults. With a url, -1 reconnects without limit, two seconds apart.
		Options.Builder b = new Options.Builder();
		if (url == null) {
			b.connectionListener(new MyConnectionListener())
			.errorListener(new MyErrorListener());
		}
		else {
			b.server(url).connectionListener(new MyConnectionListener())
					.maxReconnects(-1)
					.reconnectWait(Duration.ofSeconds(2))
					.errorListener(new MyErrorListener());
		}
		
		if (connectionName != null && !connectionName.equals("")) {
			b.connectionName(connectionName);
		}
		
		Options o = b.build();	
		this.natsCon = Nats.connect(o);
		
		return this.natsCon;
	}
	
	/**
	 * Connect to NATS server with connect listener setting. Extend class can override this.
	 * @param url
	 * @return
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public Connection connectWithListenerWithRetryCount(String url, int retrycount) throws InterruptedException, IOException {
		// Same as connectWithListener, but retrycount becomes the reconnect limit and only applies
		// when url is non-null; a negative value reconnects without limit.
		Options.Builder b = new Options.Builder();
		if (url == null) {
			b.connectionListener(new MyConnectionListener())
			.errorListener(new MyErrorListener());
		}
		else {
			b.server(url).connectionListener(new MyConnectionListener())
					.maxReconnects(retrycount)
					.reconnectWait(Duration.ofSeconds(2))
					.errorListener(new MyErrorListener());
		}
		
		if (connectionName != null && !connectionName.equals("")) {
			b.connectionName(connectionName);
		}
		
		Options o = b.build();	
		this.natsCon = Nats.connect(o);
		
		return this.natsCon;
	}
	
	/**
	 * Does nothing if no connect method has run. flushBuffer pushes pending outgoing bytes to the
	 * socket before the connection is closed; the connection is closed even if the flush fails.
	 */
	public void close() throws IOException, InterruptedException {
		if (this.natsCon == null) {
			return;
		}
		
		try {
			this.natsCon.flushBuffer();
		} finally {
			this.natsCon.close();
		}
	}
	
	public JetStreamManagement getJetStreamManagement() throws IOException {
		// Returns null rather than throwing when not connected, so callers get a null manager
		// before any connect.
		if (this.natsCon == null) {
			return null;
		}
		
		return this.natsCon.jetStreamManagement();
	}
	
	/**
	 * Checks whether a subject is listed exactly, or covered by a one-token "*" entry on its
	 * parent. Example: ["sdm.*"] covers "sdm.test1", but not "sdm.a.b", which only checks
	 * "sdm.a.*". ">" entries are never matched. A null subject throws NullPointerException.
	 */
	public boolean hasSubjectCover(List<String> subjects, String subject) {
		boolean hasCover = false;
		
		// A subject without a dot has no parent, so only an exact match counts.
		if (subject.contains(".") == false) {
			return subjects.contains(subject);
		}
		
		if (subjects.contains(subject)) {
			return true;
		}
		
		// Always finds a dot here, because dotless subjects returned above.
		int idx = subject.lastIndexOf(".");
		if (idx != -1) {
			subject = subject.substring(0, idx);
			hasCover = subjects.contains(subject+".*");
		}
		
		return hasCover;
	}
	
	// Override this function
	protected void listenerFunctionConnected(Connection conn, ConnectionListener.Events type) {
		
	}
	
	// Override this function
	protected void listenerFunctionDisConnected(Connection conn, ConnectionListener.Events type) {
		
	}

	// Override this function
	protected void listenerFunctionReconnected(Connection conn, ConnectionListener.Events type) {
		
	}
	
	// Override this function
	protected void errorListenerError(Connection conn, String str) {
		
	}
	
	// Override this function
	protected void errorListenerException(Connection conn, Exception ex) {
		
	}

	// Override this function
	protected void errorListenerSlowConsumer(Connection conn, Consumer consumer) {
		
	}
	
	/**
	 * Inner class, so events reach the hooks of the enclosing instance. Only CONNECTED,
	 * DISCONNECTED and RECONNECTED are forwarded; every other event type is dropped.
	 */
	protected class MyConnectionListener implements ConnectionListener {

		public void connectionEvent(Connection conn, Events type) {
			if (type == Events.CONNECTED) {
				listenerFunctionConnected(conn, type);
			}
			else if (type == Events.DISCONNECTED) {
				listenerFunctionDisConnected(conn, type);
			}
			else if (type == Events.RECONNECTED) {
				listenerFunctionReconnected(conn, type);
			}
		}

	}
	
	/**
	 * Forwards every error callback to the hooks; the base hooks are empty, so errors stay silent
	 * unless a subclass overrides them.
	 */
	protected class MyErrorListener implements ErrorListener {

		public void errorOccurred(Connection conn, String error) {
			errorListenerError(conn, error);
		}

		public void exceptionOccurred(Connection conn, Exception exp) {
			errorListenerException(conn, exp);
		}

		public void slowConsumerDetected(Connection conn, Consumer consumer) {
			errorListenerSlowConsumer(conn, consumer);
		}
		
	}

}
