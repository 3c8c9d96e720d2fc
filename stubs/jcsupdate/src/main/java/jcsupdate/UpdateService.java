/*
 * Stand-in for the JCS agent-update service, which is not in the tree: the web service
 * (lib.api.UpdateUtil) sends it "update|host|port|agentuid|package" on one line and reads its
 * answer until the socket closes. Pushing a package onto an agent machine is not rebuilt: the
 * stand-in checks the command and the package, logs the update of the agent in the repository's
 * jcsagentupdatelog (what /jcsagentupdatelog-resource shows), and answers.
 */
package jcsupdate;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class UpdateService implements Runnable {

	private final ServerSocket server;
	private final String url, user, password;

	/**
	 * Listens on 127.0.0.1:port (0 takes a free one) and logs to the repository at url.
	 */
	public UpdateService(int port, String url, String user, String password) throws Exception {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				out.write(handle(in.readLine()));
				out.flush();
			} catch (Exception e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	String handle(String command) throws Exception {
		String[] f = command == null ? new String[0] : command.split("\\|", -1);
		if (f.length != 5 || !"update".equals(f[0])) {
			return "ERROR unknown command: " + command;
		}
		File pkg = new File(f[4]);
		String status = pkg.isFile() ? "received" : "failed";
		String message = pkg.isFile() ? "Package " + pkg.getName() + " (" + pkg.length() + " bytes) for agent " + f[1] + ":" + f[2]
				: "Package not found: " + f[4];
		try (Connection c = DriverManager.getConnection(url, user, password); PreparedStatement s = c.prepareStatement(
				"INSERT INTO jcsagentupdatelog (agentuid, status, timestamp, log) VALUES (?, ?, now(), ?)")) {
			s.setString(1, f[3]);
			s.setString(2, status);
			s.setString(3, message);
			s.executeUpdate();
		}
		return ("received".equals(status) ? "OK " : "ERROR ") + message;
	}

	public void close() throws Exception {
		server.close();
	}

	/**
	 * UpdateService PORT JDBC_URL USER PASSWORD
	 */
	public static void main(String[] args) throws Exception {
		new UpdateService(Integer.parseInt(args[0]), args[1], args[2], args[3]).run();
	}
}
