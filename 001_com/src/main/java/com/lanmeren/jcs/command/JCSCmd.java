package com.lanmeren.jcs.command;

import com.lanmeren.jcs.cryptogram.Base64Handler;
import com.lanmeren.jcs.server.communication.ServerCommunication;
import com.lanmeren.jcs.server.utility.XMLDataUtility;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.zip.GZIPInputStream;

/**
 * The job-control command line: sends one command (run, rerun, query, status, list... with the
 * names of CommandContext) to the JCS server and prints its reply: for query the column names and
 * the rows, tab-separated; other replies as they come.
 * <pre>JCSCmd -server IP -port PORT key=KEY command=run job=JOBUID [name=value ...]</pre>
 * Without a password argument the password is read from the environment variable
 * TRINITY_JCSCMD_PWD. The server defaults to 127.0.0.1:9191, the settings file's JCS server.
 */
public class JCSCmd {

	public static void main(String[] args) throws Exception {
		String server = "127.0.0.1";
		int port = 9191;
		Map<String, String> request = new LinkedHashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			if ("-server".equals(args[i]) && i + 1 < args.length) {
				server = args[++i];
			} else if ("-port".equals(args[i]) && i + 1 < args.length) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].indexOf('=') > 0) {
				int eq = args[i].indexOf('=');
				request.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
			} else {
				System.out.println("Usage: JCSCmd [-server IP] [-port PORT] key=KEY command=COMMAND [name=value ...]");
				System.exit(1);
			}
		}
		if (!request.containsKey(CommandContext.COMMAND) && request.containsKey(CommandContext.CMD)) {
			request.put(CommandContext.COMMAND, request.remove(CommandContext.CMD));
		}
		// CommandHandler reads the command under its name in quotes; without it a request is a file duplicate check
		String command = request.remove(CommandContext.COMMAND);
		request.put("\"" + CommandContext.COMMAND + "\"", command);
		if (!request.containsKey(CommandContext.PASSWORD) && System.getenv(CommandContext.PWD_ENV_NAME) != null) {
			request.put(CommandContext.PASSWORD, System.getenv(CommandContext.PWD_ENV_NAME));
		}
		String reply = send(server, port, new XMLDataUtility().toXml(false, request));
		Map props = CommandContext.QUERY.equalsIgnoreCase(command) && reply.startsWith("<")
				? new XMLDataUtility().parse(reply) : new LinkedHashMap();
		if (!props.containsKey("column") || !props.containsKey("data")) {
			System.out.println(reply);
			return;
		}
		List<String> columns = (List<String>) decode((String) props.get("column"));
		System.out.println(String.join("\t", columns));
		for (Map row : (List<Map>) decode((String) props.get("data"))) {
			StringJoiner line = new StringJoiner("\t");
			for (String c : columns) {
				line.add((String) row.get(c));
			}
			System.out.println(line);
		}
	}

	/**
	 * Collections of java.util with strings, boxed numbers and their arrays (a Vector holds an
	 * Object[]); the filter checks an array by its element class and leaves primitive ones alone.
	 */
	private static final ObjectInputFilter REPLY_CLASSES = ObjectInputFilter.Config.createFilter("java.util.*;"
			+ "java.lang.Object;java.lang.String;java.lang.Number;java.lang.Integer;java.lang.Long;java.lang.Short;"
			+ "java.lang.Byte;java.lang.Double;java.lang.Float;java.lang.Boolean;java.lang.Character;!*");

	/** An object as CommandHandler.compressToBase64 sends it: serialized, gzipped, Base64. */
	static Object decode(String base64) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(
				new GZIPInputStream(new ByteArrayInputStream(Base64Handler.decode(base64))))) {
			in.setObjectInputFilter(REPLY_CLASSES);
			return in.readObject();
		}
	}

	static String send(String server, int port, String xml) throws Exception {
		try (Socket socket = new Socket(server, port)) {
			return ServerCommunication.exchange(socket, xml.replace("\r", "").replace("\n", ""));
		}
	}
}
