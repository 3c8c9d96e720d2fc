package com.lanmeren.jcs.server.runner;

import com.lanmeren.jcs.server.JCSServer;
import com.lanmeren.jcs.server.JCSServerService;
import com.lanmeren.jcs.server.JCSServerUDPService;
import com.lanmeren.jcs.server.redundant.JCSServerStandbyStatus;
import com.lanmeren.jcs.server.utility.PropertyReader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the JCS server: reads its settings file (cfg/jcsserver.conf under the working directory, or
 * the file after -config), then listens on JCS_SERVER_IP:JCS_SERVER_PORT_TCP for commands and on
 * JCS_SERVER_PORT_UDP for the agents' reports, and runs the service until its "stop" command.
 * With -stop it sends that command to the running server instead.
 */
public class ServerRunner {

	public static JCSServerStandbyStatus standbyStatus;
	public static Map serverSettings = new HashMap();

	public static void start(String[] args) {
		String config = new File("cfg", "jcsserver.conf").getAbsolutePath();
		boolean stop = false;
		for (int i = 0; i < args.length; i++) {
			if ("-config".equals(args[i]) && i + 1 < args.length) {
				config = args[++i];
			} else if ("-stop".equals(args[i])) {
				stop = true;
			}
		}
		if (!new File(config).isFile()) {
			System.out.println("Can't find settings file '" + config + "'.");
			return;
		}
		PropertyReader.initBinPath(config);
		loadServerSettings("", "server");
		String ip = (String) serverSettings.get("serverip");
		Integer tcp = Integer.valueOf((String) serverSettings.get("tcp"));
		if (stop) {
			System.out.println(new JCSServer().sendCommand(ip, tcp, "stop"));
			return;
		}
		String udp = (String) serverSettings.get("udp");
		if (udp != null && !udp.isEmpty()) {
			JCSServerUDPService.getInstance().initialize(ip, Integer.valueOf(udp));
			JCSServerUDPService.getInstance().start();
		}
		JCSServerService service = new JCSServerService(ip, tcp);
		service.startListening();
		service.run();
	}

	/**
	 * Puts the address of the server of the given mode ("" for this server, or "primary", "standby")
	 * into serverSettings: serverip, tcp and udp, from JCS_SERVER[_MODE]_IP, _PORT_TCP and _PORT_UDP.
	 */
	public static void loadServerSettings(String mode, String name) {
		String prefix = "JCS_SERVER_" + (mode == null || mode.isEmpty() ? "" : mode.toUpperCase() + "_");
		serverSettings.put("name", name);
		serverSettings.put("serverip", PropertyReader.getProperty(prefix + "IP"));
		serverSettings.put("tcp", PropertyReader.getProperty(prefix + "PORT_TCP"));
		serverSettings.put("udp", PropertyReader.getProperty(prefix + "PORT_UDP"));
	}
}
