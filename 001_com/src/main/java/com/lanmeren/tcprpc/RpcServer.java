/*
 * Runs calls from RpcSession clients. start binds the port and starts an acceptor that wraps each
 * socket in a Connection thread. Each Connection reads frames and either handles a CommandVO or
 * runs the call array by reflection. When the caller waits, it answers {true, result} or {false,
 * throwable}. Answering objects come from the registered handler classes and are cached per server
 * or per session; the acceptor, each Connection, the timeout task and stopServer share the
 * connections set.
 */
package com.lanmeren.tcprpc;

import com.lanmeren.tcpcmd.CommandSession;
import com.lanmeren.tcpcmd.CommandVO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP RPC server: serves the interfaces registered with setRpcHandler to RpcSession clients. Each
 * connection has its own thread; the "stop" and "exit" commands stop the server.
 */
public class RpcServer {

	private final Logger log = LoggerFactory.getLogger(RpcServer.class);

	/** A session that sends nothing for this long is closed by the timeout service. */
	private static final long SESSION_IDLE_TIMEOUT = TimeUnit.MINUTES.toMillis(10);

	/**
	 * Keyed by the interface name a client sends as call[0]; registering a name again replaces the
	 * class, but objects already made stay cached.
	 */
	private final Map<String, Class<?>> handlers = new ConcurrentHashMap<String, Class<?>>();
	private final Map<String, Object> singletons = new HashMap<String, Object>();
	/**
	 * Filled by the acceptor, emptied by each ending Connection and walked by the timeout task and
	 * stopServer on other threads, hence a concurrent set.
	 */
	private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
	private ClassLoader contextClassLoader;
	private volatile ServerSocket serverSocket;
	private ScheduledExecutorService timeoutService;

	public <T> void setRpcHandler(Class<T> type, Class<? extends T> handler) {
		handlers.put(type.getName(), handler);
	}

	public void setContextClassLoader(ClassLoader loader) {
		this.contextClassLoader = loader;
	}

	private ClassLoader loader() {
		return contextClassLoader != null ? contextClassLoader : getClass().getClassLoader();
	}

	/**
	 * Binds the port and starts accepting in a thread of its own; an ip of "*" or empty binds every
	 * address.
	 */
	public void start(String ip, int port) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		if (ip == null || ip.isEmpty() || "*".equals(ip)) {
			ss.bind(new InetSocketAddress(port));
		} else {
			ss.bind(new InetSocketAddress(ip, port));
		}
		// Stored before the acceptor starts, because accept() reads this field once and its loop
		// does not run while it is null.
		serverSocket = ss;
		Thread acceptor = new Thread("RpcServer-" + port) {
			public void run() {
				accept();
			}
		};
		acceptor.start();
		log.info("RPC server listens on {}:{}", ip, port);
	}

	private void accept() {
		ServerSocket ss = serverSocket;
		// Closing the socket makes accept throw; the isClosed check then ends the loop without
		// logging, while errors on an open socket are logged and accepting goes on.
		while (ss != null && !ss.isClosed()) {
			try {
				Socket socket = ss.accept();
				Connection c = new Connection(socket);
				connections.add(c);
				c.start();
			} catch (IOException e) {
				if (!ss.isClosed())
					log.error("RPC accept error", e);
			}
		}
	}

	/** Closes sessions that have been idle longer than the session timeout. */
	public synchronized void startTimeoutService() {
		// A second call returns here, so only one timeout task runs.
		if (timeoutService != null)
			return;
		timeoutService = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "RpcServer-timeout");
			t.setDaemon(true);
			return t;
		});
		// Runs every minute after a one-minute delay and skips busy sessions, so an idle session
		// is closed about 10 to 11 minutes after its last request.
		timeoutService.scheduleWithFixedDelay(() -> {
			long now = System.currentTimeMillis();
			for (Connection c : connections) {
				if (!c.busy && now - c.lastUsed > SESSION_IDLE_TIMEOUT) {
					log.info("RPC session {} timed out", c.socket.getRemoteSocketAddress());
					// Closing the socket makes that session's blocked read fail, which ends its
					// thread.
					c.close();
				}
			}
		}, 1, 1, TimeUnit.MINUTES);
	}

	public void stopServer() throws IOException {
		// Clears the field first, then stops the timeout task, closes every session and last the
		// server socket, which ends the accept loop; a second call finds null and skips the close.
		ServerSocket ss = serverSocket;
		serverSocket = null;
		synchronized (this) {
			if (timeoutService != null) {
				timeoutService.shutdownNow();
				timeoutService = null;
			}
		}
		for (Connection c : connections) {
			c.close();
		}
		if (ss != null) {
			ss.close();
			log.info("RPC server stopped");
		}
	}

	/**
	 * The handler needs a no-argument constructor; an unregistered name throws
	 * ClassNotFoundException, which invoke sends back as {false, exception}.
	 */
	private Object newHandler(String typeName) throws Exception {
		Class<?> handler = handlers.get(typeName);
		if (handler == null)
			throw new ClassNotFoundException("No RPC handler for " + typeName);
		// A server that registers its own class (NetServerService) serves its calls itself.
		if (handler == getClass())
			return this;
		return handler.getDeclaredConstructor().newInstance();
	}

	/**
	 * Made once per interface name; the lock keeps two first calls from creating two objects.
	 */
	private Object singleton(String typeName) throws Exception {
		synchronized (singletons) {
			Object o = singletons.get(typeName);
			if (o == null) {
				o = newHandler(typeName);
				singletons.put(typeName, o);
			}
			return o;
		}
	}

	/**
	 * Matches public methods, inherited ones included, by name and by Class.getName of each
	 * parameter, e.g. put(int, String) needs {"int", "java.lang.String"}; the first match wins.
	 */
	private static Method findMethod(Class<?> type, String name, String[] paramTypes) throws NoSuchMethodException {
		for (Method m : type.getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != paramTypes.length)
				continue;
			Class<?>[] p = m.getParameterTypes();
			boolean same = true;
			for (int i = 0; i < p.length && same; i++) {
				same = p[i].getName().equals(paramTypes[i]);
			}
			if (same)
				return m;
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}

	private class Connection extends Thread {
		final Socket socket;
		/** The objects of this session, for InstanceType.ThreadLocal. */
		final Map<String, Object> locals = new HashMap<String, Object>();
		/**
		 * Updated after every request; busy marks a request in progress so the timeout task leaves
		 * that session alone.
		 */
		volatile long lastUsed = System.currentTimeMillis();
		volatile boolean busy;

		Connection(Socket socket) {
			super("RpcSession-" + socket.getRemoteSocketAddress());
			this.socket = socket;
			setDaemon(true);
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		public void run() {
			setContextClassLoader(loader());
			try (Socket s = socket) {
				s.setTcpNoDelay(true);
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				while (true) {
					// Blocks until the next frame; a client that disconnects gives EOFException,
					// which ends the session quietly.
					Object request = CommandSession.readFrame(in, loader(), CommandSession.REQUEST_FILTER);
					busy = true;
					try {
						// Anything but a CommandVO is cast to a call array; any other type fails
						// the cast, is logged and ends the session.
						if (request instanceof CommandVO) {
							if (!command((CommandVO) request, out))
								return;
						} else {
							Object[] call = (Object[]) request;
							Object[] answer = invoke(call);
							// call[5] is the wait flag; a call sent without it still runs, but its
							// result or exception is dropped.
							if (Boolean.TRUE.equals(call[5]))
								writeAnswer(out, answer);
						}
					} finally {
						busy = false;
						lastUsed = System.currentTimeMillis();
					}
				}
			} catch (EOFException | SocketException e) {
				// the client went away or the session was closed
			} catch (Exception e) {
				log.error("RPC session error", e);
			} finally {
				connections.remove(this);
			}
		}

		/** Runs a command; returns false when the session ends. */
		private boolean command(CommandVO cmd, DataOutputStream out) throws IOException {
			// Replies OK, then stops the whole server, which also closes this session's socket.
			if (cmd.isCommand("stop") || cmd.isCommand("exit")) {
				CommandSession.writeFrame(out, CommandVO.OK);
				stopServer();
				return false;
			}
			if (CommandVO.CLOSE_SESSION.isCommand(cmd)) {
				CommandSession.writeFrame(out, CommandVO.CLOSE_SESSION);
				return false;
			}
			CommandVO answer = new CommandVO(CommandVO.EXCEPTION.getCommand());
			answer.put(new UnsupportedOperationException("Unknown command: " + cmd.getCommand()));
			CommandSession.writeFrame(out, answer);
			return true;
		}

		private Object[] invoke(Object[] call) {
			// Call layout: [0] interface name, [1] InstanceType, [2] method name, [3] parameter
			// type names, [4] arguments; any type but Singleton, null included, uses this
			// session's objects.
			String typeName = (String) call[0];
			try {
				Object target;
				if (call[1] == InstanceType.Singleton) {
					target = singleton(typeName);
				} else {
					target = locals.get(typeName);
					if (target == null) {
						target = newHandler(typeName);
						locals.put(typeName, target);
					}
				}
				// The method is looked up on the named interface, not on the handler class, so
				// only that interface's public methods can be called.
				Class<?> type = Class.forName(typeName, false, loader());
				Method m = findMethod(type, (String) call[2], (String[]) call[3]);
				return new Object[] { Boolean.TRUE, m.invoke(target, (Object[]) call[4]) };
			} catch (InvocationTargetException e) {
				return new Object[] { Boolean.FALSE, e.getCause() };
			} catch (Throwable e) {
				// Lookup, construction, argument and cast errors come back as the answer instead
				// of ending the session.
				return new Object[] { Boolean.FALSE, e };
			}
		}

		/**
		 * An answer that cannot be serialized is replaced by {false, RuntimeException}; a
		 * throwable keeps its toString as message, a result only the serialization error text.
		 */
		private void writeAnswer(DataOutputStream out, Object[] answer) throws IOException {
			try {
				CommandSession.writeFrame(out, answer);
			} catch (NotSerializableException e) {
				Object value = answer[1];
				String text = value instanceof Throwable ? value.toString() : "Result can not be sent: " + e.getMessage();
				CommandSession.writeFrame(out, new Object[] { Boolean.FALSE, new RuntimeException(text) });
			}
		}
	}
}
