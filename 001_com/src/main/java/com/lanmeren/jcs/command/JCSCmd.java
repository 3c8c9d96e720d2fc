package com.lanmeren.jcs.command;

import com.lanmeren.jcs.server.communication.ServerCommunication;
import com.lanmeren.jcs.server.utility.XMLDataUtility;

import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The job-control command line: sends one command (run, rerun, query, status, list... with the
 * names of CommandContext) to the JCS server and prints its reply.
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
		if (!request.containsKey(CommandContext.PASSWORD) && System.getenv(CommandContext.PWD_ENV_NAME) != null) {
			request.put(CommandContext.PASSWORD, System.getenv(CommandContext.PWD_ENV_NAME));
		}
		System.out.println(send(server, port, new XMLDataUtility().toXml(false, request)));
	}

	static String send(String server, int port, String xml) throws Exception {
		try (Socket socket = new Socket(server, port)) {
			return ServerCommunication.exchange(socket, xml.replace("\r", "").replace("\n", ""));
		}
	}
}
