package com.lanmeren.tcpcmd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A TCP connection to a command or RPC server. Each message is one serialized object in a frame
 * that starts with its length.
 */
public class CommandSession {

	/** The classes a server takes in a request: the JDK's, this product's and JDOM documents. */
	public static final ObjectInputFilter REQUEST_FILTER = ObjectInputFilter.Config
			.createFilter("java.**;com.lanmeren.**;org.jdom2.**;!*");

	protected final Socket socket;
	protected final DataInputStream in;
	protected final DataOutputStream out;

	public CommandSession(String ip, int port) throws UnknownHostException, IOException {
		this(ip, port, 0);
	}

	/**
	 * @param timeout read timeout in milliseconds; 0 waits for ever
	 */
	public CommandSession(String ip, int port, int timeout) throws UnknownHostException, IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(ip, port), timeout);
		socket.setSoTimeout(timeout);
		socket.setTcpNoDelay(true);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	public void setKeepAlive(boolean keepAlive) throws IOException {
		socket.setKeepAlive(keepAlive);
	}

	/** Sends a command without values, as "stop", and returns the server's answer. */
	public CommandVO send(String command) throws IOException, ClassNotFoundException {
		return send(new CommandVO(command));
	}

	public synchronized CommandVO send(CommandVO command) throws IOException, ClassNotFoundException {
		writeFrame(out, command);
		Object answer = readFrame(in, null);
		if (CommandVO.CLOSE_SESSION.isCommand(command)) {
			close();
		}
		return (CommandVO) answer;
	}

	public void close() throws IOException {
		socket.close();
	}

	public static void writeFrame(DataOutputStream out, Object value) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(buf)) {
			oos.writeObject(value);
		}
		out.writeInt(buf.size());
		buf.writeTo(out);
		out.flush();
	}

	public static Object readFrame(DataInputStream in, final ClassLoader loader) throws IOException, ClassNotFoundException {
		return readFrame(in, loader, null);
	}

	/**
	 * Reads one frame; classes are looked up in the given loader first (null: the thread's context
	 * loader), then in the loader of this class. A filter, when given, rejects any other class.
	 */
	public static Object readFrame(DataInputStream in, final ClassLoader loader, ObjectInputFilter filter)
			throws IOException, ClassNotFoundException {
		int len = in.readInt();
		if (len < 0) {
			throw new IOException("Invalid frame length: " + len);
		}
		// readNBytes grows with the bytes actually received instead of trusting the length field
		byte[] data = in.readNBytes(len);
		if (data.length < len) {
			throw new EOFException();
		}
		try (ObjectInputStream ois = new LoaderObjectInputStream(new ByteArrayInputStream(data), loader)) {
			if (filter != null) {
				ois.setObjectInputFilter(filter);
			}
			return ois.readObject();
		}
	}

	private static class LoaderObjectInputStream extends ObjectInputStream {
		private final ClassLoader loader;

		LoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
			super(in);
			this.loader = loader != null ? loader : Thread.currentThread().getContextClassLoader();
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			if (loader != null) {
				try {
					return Class.forName(desc.getName(), false, loader);
				} catch (ClassNotFoundException e) {
					// fall back to the default lookup
				}
			}
			return super.resolveClass(desc);
		}
	}
}
