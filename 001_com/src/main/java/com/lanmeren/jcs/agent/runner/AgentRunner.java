/*
 * Command-line entry point for the agent. run fills in any missing -config, -server and -port
 * arguments from the JCSAGENT_HOME environment variable and the config file. goMain then parses
 * all arguments into the shared static map m_hmAction, validates them, loads the config and
 * dispatches to one action. For -start, it binds the port briefly to check it is free, then
 * launches JCSAgentService on its own thread. The other actions connect to a running agent as a
 * client and send a command through a line-based exchange, so checkArguments must fill m_hmAction
 * before any action method reads it.
 */
package com.lanmeren.jcs.agent.runner;

import com.lanmeren.jcs.agent.JCSAgent;
import com.lanmeren.jcs.agent.JCSAgentService;
import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.jcs.agent.pifo.CheckPifoService;
import com.lanmeren.jcs.agent.sslsocketwrapper.SSLSocketWrapper;
import com.lanmeren.jcs.agent.utility.EnvUtil;
import com.lanmeren.jcs.agent.utility.PropertyReader;
import com.lanmeren.jcs.agent.utility.SystemContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentRunner {

	
	/**
	 * Builds a complete argument list and hands it to goMain. Options already supplied by the
	 * caller are kept, and only absent ones are appended from the config file.
	 */
	public static void run(String[] args){
		
		boolean hasServerIP=false;
		boolean hasTCPPort=false;
		boolean hasConfig=false;
		String configFile="";
		// Flags are matched here ignoring case, as checkArguments later matches -server, -port and -config.
		for(int i=0;i<args.length;i++){
			if(args[i].equalsIgnoreCase(sArgServer)){
				hasServerIP=true;
				
			}else if(args[i].equalsIgnoreCase(sArgPort)){
				hasTCPPort=true;
			}else if(args[i].equalsIgnoreCase(sArgConfig)){
				hasConfig=true;
				configFile=args[++i];
			}else if(args[i].equalsIgnoreCase(sArgVersion)){
				// -version prints and returns before any config file is read or any other argument
				// is looked at.
				System.out.println("Trinity JCSAgent service "+PropertyReader.getSpecificationVersion());
				return;
			}
		}
		
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size and cannot
		// be appended to.
		List<String> argArray=new ArrayList<String>(Arrays.asList(args));
		
		if(hasConfig&&hasServerIP&&hasTCPPort){
			
			goMain(args);
			
		}else{
			
			if(hasConfig){
				PropertyReader.init(configFile);
				JCSLog.log(JCSAgent.class, "Reading configuration file ["+configFile+"]");
			}else{
				// The environment is scanned so the variable name matches regardless of case; if
				// several names match, whichever is iterated last wins.
				String jcshome="";
			    Map<String, String> env = System.getenv();
			    for (String envName : env.keySet()) {
			    	if(envName.equalsIgnoreCase("JCSAGENT_HOME")){
			    		jcshome=env.get(envName);
			    	}
			    }
			    
			    if(jcshome==null||jcshome.length()==0){
			    	log("Error - The config is not specified");
					return;
			    }else{
			    	
			    	// Example: on a system whose file.separator is "/", JCSAGENT_HOME "/opt/jcs"
			    	// becomes "/opt/jcs/cfg/jcsagent.conf", while "/opt/jcs/" gets no second
			    	// separator.
			    	if(!jcshome.endsWith("\\")&&!jcshome.endsWith("/")){
				    	  jcshome+=System.getProperty("file.separator");
				    }
			    	jcshome+="cfg"+System.getProperty("file.separator")+"jcsagent.conf";
			    }
			    
			    // The config is loaded here so the getProperty calls below can supply a missing IP
			    // or port; goMain loads it again from the -config argument.
			    PropertyReader.init(jcshome);
			    argArray.add(sArgConfig);
			    argArray.add(jcshome);
			    
			    JCSLog.log(JCSAgent.class, "Reading configuration file ["+jcshome+"]");
			    
			}
			
			if(!hasServerIP){
				argArray.add(sArgServer);
				argArray.add(PropertyReader.getProperty("JCS_AGENT_IP"));
			}
			
			if(!hasTCPPort){
				argArray.add(sArgPort);
				argArray.add(PropertyReader.getProperty("JCS_AGENT_PORT_TCP"));
			}
			
			String[] argu =null;
			if(args.length==argArray.size()){
				argu=args;
			}else{
				argu=argArray.toArray(new String[0]);
			}
			
			for(int index=0;index<argu.length;index++){
				JCSLog.log(3, JCSAgent.class, "Arguement "+index+" ["+argu[index]+"]");
			}
			goMain(argu);
			
		}
		
	}
	
	public static void goMain(String[] args) {

		envInfo();

		log("JCS Agent "
				+ PropertyReader.getSpecificationVersion());

		// checkArguments clears and refills m_hmAction, which every later step and action method
		// reads.
		if (!checkArguments(args)) {
			log("The argument has error");
			return;
		}

		// check argument for action
		String action = m_hmAction.get("action");

		if (action == null) {
			log("Error - The action is not specified");
			return;
		}

		// check argument for server ip
		String serverip = m_hmAction.get("serverip");

		if (serverip == null) {
			log("Error - The server is not specified");
			return;
		}
		
		SystemContext.serverip=serverip;

		// check argument for port
		String port = m_hmAction.get("port");

		if (port == null) {
			log("Error - The port is not specified");
			return;
		} else {
			try {
				// Only checks that the port parses as an integer; the string itself stays in the
				// map and is parsed again by each action.
				Integer.valueOf(port);
			} catch (NumberFormatException e) {
				log("Error - The port is not correct");
				return;
			}
		}

		// check argument for TCP port
		int iTCPPort = -1;
		// The free-port check applies only to -start, because the other actions connect to an
		// agent that already holds the port.
		if (m_hmAction.get("action") != null
				&& m_hmAction.get("action").equalsIgnoreCase("-start")) {
			iTCPPort = Integer.parseInt(port);
			// check port usage
			if (!checkPort(serverip, iTCPPort)) {
				log("Error - TCP port " + serverip + ":" + port + " occupied.");
				return;
			}// end checkport usage
		}// end check parameter for start action

		// check argument for config
		String config = m_hmAction.get("config");

		if (config == null) {
			log("Error - The config is not specified");
			return;
		}

		if (!PropertyReader.init(m_hmAction.get("config").toString())) {
			log("Error - Cannot read config file");
			return;
		}
		
		// check if to use SSL
		SystemContext.useSSL = PropertyReader.getProperty("JCS_AGENT_SSL_ENABLED").equals("true");
		if (SystemContext.useSSL) {
			SSLSocketWrapper sw = new SSLSocketWrapper();
			sw.logSSLinfo();
		}

		// Actions are compared case-sensitively, matching checkArguments, which only stores the
		// exact lower-case flags.
		if (action.equals("-start")) {
			startServer();
		} else if (action.equals("-stop")) {
			stopServer();
		} else if (action.equals("-suspend")) {
			suspendServer();
		} else if (action.equals("-resume")) {
			resumeServer();
		} else if (action.equals("-status")) {
			statusServer();
		}

	}// end main

	/**
	 * Returns true if a throwaway ServerSocket can bind to the address with a backlog of 1. Any
	 * IOException, for example the port already being in use, gives false. The socket is closed in
	 * both cases so the real server can bind afterwards.
	 */
	private static boolean checkPort(String serverip, int port) {

		ServerSocket srv = null;
		try {
			srv = new ServerSocket();
			SocketAddress endpoint = null;
			// "*" binds to the wildcard address on all interfaces. Any other value is resolved as
			// a host, taken from the map, which goMain fills with the same value it passes in.
			if (serverip.equals("*")) {
				endpoint = new InetSocketAddress(port);
			} else {
				endpoint = new InetSocketAddress(m_hmAction.get("serverip"),
						port);
			}
			srv.bind(endpoint, 1);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (srv != null)
					srv.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}// end check port

	/**
	 * Each value flag consumes the token after it. Unknown tokens are skipped. A second action,
	 * server, port or config returns false, while -xxx and -backlog may repeat with the last value
	 * winning. Example: "-start -server * -port 9000 -config a.conf" gives action=-start,
	 * serverip=*, port=9000, config=a.conf.
	 */
	private static boolean checkArguments(String[] args) {

		// The map is static, so it is cleared so that no values from an earlier call leak into
		// this parse.
		m_hmAction.clear();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals(sArgStart)) {
				if (m_hmAction.containsKey("action"))
					return false;
				m_hmAction.put("action", args[i]);
			} else if (args[i].equals(sArgStop)) {
				if (m_hmAction.containsKey("action"))
					return false;
				m_hmAction.put("action", args[i]);
			} else if (args[i].equals(sArgSuspend)) {
				if (m_hmAction.containsKey("action"))
					return false;
				m_hmAction.put("action", args[i]);
			} else if (args[i].equals(sArgResume)) {
				if (m_hmAction.containsKey("action"))
					return false;
				m_hmAction.put("action", args[i]);
			} else if (args[i].equals(sArgStatus)) {
				if (m_hmAction.containsKey("action"))
					return false;
				m_hmAction.put("action", args[i]);
			} else if (args[i].equalsIgnoreCase(sArgServer)) {
				if (m_hmAction.containsKey("serverip"))
					return false;
				m_hmAction.put("serverip", args[++i]);
			} else if (args[i].equalsIgnoreCase(sArgPort)) {
				if (m_hmAction.containsKey("port"))
					return false;
				m_hmAction.put("port", args[++i]);
			} else if (args[i].equalsIgnoreCase(sArgConfig)) {
				if (m_hmAction.containsKey("config"))
					return false;
				m_hmAction.put("config", args[++i]);
			} else if (args[i].equals(sArgXXX)) {
				m_hmAction.put("XXX", "true");
			} else if (sArgBacklog.equals(args[i])) {
				m_hmAction.put("backlog", args[++i]);
			}
		}// end for

		return true;
	}// end checkArguments

	private static void initialiseIPAllow() {
		String ip = PropertyReader.getProperty("JCS_AGENT_IP_ALLOW");
		if (null != ip && ip.length() > 0) {
			String[] ipArray = ip.split(",");
			SystemContext.allowIP = Arrays.asList(ipArray);

		}
	}

	private static void startServer() {
		JCSLog.info(JCSAgent.class,
				"Trinity JCSAgent service "+PropertyReader.getSpecificationVersion());
		JCSLog.info(JCSAgent.class, "Initializing JCSAgent TCP service.");
		// initialise PIFO
		CheckPifoService.init();
		
		initialiseIPAllow();

		EnvUtil.checkCurrentVersion();

		JCSAgentService server = new JCSAgentService();
		String ip = m_hmAction.get("serverip");
		String port = m_hmAction.get("port");
		String backlogStr = m_hmAction.get("backlog");

		// The backlog is the listen queue length passed to server.init. Example: "-backlog 0" logs
		// a warning and uses 50, while "-backlog abc" falls back to 50 without a message.
		int backlog = 50;
		if (ip == null) {
			log("Error - The agent ip is not specified");
			return;
		}
		if (port == null) {
			log("Error - The agent port is not specified");
			return;
		}
		if (backlogStr == null) {
			log("Warn - The agent backlog is not specified, use default 50");
		} else {
			try {
				backlog = Integer.parseInt(backlogStr);
				if (backlog <= 0) {
					log("Warn - The agent backlog is less or equals to zero, use defualt 50");
					backlog = 50;
				}
			} catch (NumberFormatException e) {
				backlog = 50;
			}
		}

		try {
			// The service runs on a separate thread, so startServer returns right after starting
			// it. A RuntimeException from init is printed, but the shutdown hook below is still
			// registered.
			server.init(ip, Integer.valueOf(port), backlog);
			Thread t = new Thread(server);
			t.start();
			JCSLog.status(JCSAgent.class, "JCSAgent TCP service started.");
			log("JCSAgent TCP service started at " + ip + ":" + port + ".");
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}

		// add shutdown handler
		addShutdownHandler();
		isStopCmd = false;
	}// end startServer

	private static void stopServer() {
		String ip = m_hmAction.get("serverip");
		if (ip == null) {
			log("Error - The server ip is not specified");
			return;
		}
		// "*" is only meaningful for binding, so the client connects to loopback instead; suspend,
		// resume and status do the same.
		if ("*".equals(ip)) {
			ip = "127.0.0.1";
		}
		String port = m_hmAction.get("port");
		if (port == null) {
			log("Error - The agent port is not specified");
			return;
		}

		sendCommand(ip, Integer.valueOf(port), "stop");
	}// end stopServer

	private static void suspendServer() {

		JCSLog.info(JCSAgent.class, "Suspending JCSAgent service.");

		String ip = m_hmAction.get("serverip");
		String port = m_hmAction.get("port");
		if (ip == null) {
			log("Error - The agent ip is not specified");
			return;
		}
		if ("*".equals(ip)) {
			ip = "127.0.0.1";
		}
		if (port == null) {
			log("Error - The agent port is not specified");
			return;
		}

		sendCommand(ip, Integer.valueOf(port), "suspend");
	}// end suspendServer

	private static void resumeServer() {

		JCSLog.info(JCSAgent.class, "Resuming JCSAgent service.");

		String ip = m_hmAction.get("serverip");
		String port = m_hmAction.get("port");
		if (ip == null) {
			log("Error - The agent ip is not specified");
			return;
		}
		if ("*".equals(ip)) {
			ip = "127.0.0.1";
		}
		if (port == null) {
			log("Error - The agent port is not specified");
			return;
		}

		sendCommand(ip, Integer.valueOf(port), "resume");
	}// end resumeServer

	private static void statusServer() {
		String ip = m_hmAction.get("serverip");
		String port = m_hmAction.get("port");
		if (ip == null) {
			log("Error - The agent ip is not specified");
			return;
		}
		if ("*".equals(ip)) {
			ip = "127.0.0.1";
		}
		if (port == null) {
			log("Error - The agent port is not specified");
			return;
		}
		sendCommand(ip, Integer.valueOf(port), "status");
	}// end statusServer

	/**
	 * Connects to the agent and runs a three-step exchange. It sends the IDENTITY line, and each
	 * "+OK" reply sends the next message. After the third message is sent, the next reply line is
	 * printed and the loop ends. Other replies are logged and reading continues until the stream
	 * ends or the 60-second read timeout raises an IOException.
	 */
	private static void sendCommand(String ip, Integer port, String command) {
		Socket s = null;
		OutputStreamWriter out = null;
		BufferedReader in = null;
		SocketAddress endpoint = null;
		try {
			endpoint = new InetSocketAddress(ip, port);
			if (!SystemContext.useSSL) {
				s = new Socket(ip, port);
			} else {
				SSLSocketWrapper sw = new SSLSocketWrapper();
				s = sw.getSSLSocket(ip, port, SystemContext.debug);
			}

			// The plain Socket(ip, port) constructor already connects, so the explicit 5-second
			// connect runs only for a socket returned unbound.
			if (!s.isBound())
				s.connect(endpoint, 5000);
			// Linger enabled with a timeout of 0 makes close reset the connection and discard any
			// unsent data instead of waiting.
			s.setSoLinger(true, 0);
			s.setSoTimeout(60000);
			out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
			in = new BufferedReader(new InputStreamReader(s.getInputStream(),
					"UTF-8"));

			String identity = PropertyReader
					.getProperty("JCS_AGENT_IDENTITY");
			String xmllength = PropertyReader
					.getProperty("JCS_AGENT_XMLLENGTH");
			String xmldigest = PropertyReader
					.getProperty("JCS_AGENT_XMLDIGEST");

			String[] messages = {
					"IDENTITY:" + identity,
					"COMMAND:SYSTEM XML LENGTH:"
							+ xmllength + " XML DIGEST:"
							+ xmldigest + " VERSION:v4.1.1",
					"<CMD>" + command + "</CMD>" };

			int messageCounter = 0;

			out.write(messages[messageCounter] + "\n");
			out.flush();
			JCSLog.info(JCSAgent.class, "Sent message <"
					+ messages[messageCounter]
					+ "> to JCSServer TCP service.");
			messageCounter++;

			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				JCSLog.info(JCSAgent.class, "Received message <" + inputLine
						+ "> for <" + messages[messageCounter - 1]
						+ "> from JCSAgent TCP service.");
				// messageCounter reaches 3 only after the <CMD> message is sent. Example: IDENTITY
				// is sent (1), "+OK" sends COMMAND (2), "+OK" sends <CMD> (3), then the next line
				// is shown to the user.
				if (messageCounter == messages.length) {
					log("JCSAgent TCP service : " + inputLine);
					break;
				} else if (inputLine.equalsIgnoreCase("+OK")) {
					out.write(messages[messageCounter] + "\n");
					out.flush();
					JCSLog.info(JCSAgent.class, "Sent message <"
							+ messages[messageCounter]
							+ "> to JCSAgent TCP service.");
					messageCounter++;
				}
			}

		} catch (UnknownHostException ex) {
			log(ex.toString());
			log(ex.getMessage());
		} catch (IOException ex) {
			log(ex.toString());
			log(ex.getMessage());
		} finally {
			if (null != in)
				try {
					in.close();
				} catch (IOException e) {
				}
			if (null != out)
				try {
					out.close();
				} catch (IOException e) {
				}
			if (s != null)
				try {
					s.close();
				} catch (IOException e) {
				}
		}

	}// end sendCommand

	/**
	 * Writes to standard output for the console user, separately from JCSLog.
	 */
	private static void log(String s) {
		System.out.println(s);
	}

	private static void envInfo() {
		String osName = System.getProperty("os.name");
		String osVersion = System.getProperty("os.version");
		String osArch = System.getProperty("os.arch");
		String javaVersion = System.getProperty("java.version");
		String javaVendor = System.getProperty("java.vendor");
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		System.out.println(sdf.format(cal.getTime()));
		System.out.println("The name of OS is : " + osName);
		System.out.println("The version of OS is : " + osVersion);
		System.out.println("The arch of OS is : " + osArch);
		System.out.println("The version of JAVA is : " + javaVersion);
		System.out.println("The vendor of JAVA is : " + javaVendor);
	}

	/**
	 * Action flags are matched case-sensitively; -server, -port and -config ignore case in
	 * checkArguments, and -backlog must match exactly.
	 */
	static final String sArgStart = "-start";
	static final String sArgStop = "-stop";
	static final String sArgSuspend = "-suspend";
	static final String sArgResume = "-resume";
	static final String sArgStatus = "-status";
	static final String sArgVersion = "-version";
	static final String sArgXXX = "-xxx";
	static final String sArgServer = "-server";
	static final String sArgPort = "-port";
	static final String sArgBacklog = "-backlog";
	static final String sArgConfig = "-config";
	static final String sArgUnhook = "-unhook";

	/**
	 * Parsed arguments are keyed by "action", "serverip", "port", "config", "XXX" and "backlog".
	 * This map is written by checkArguments and read by goMain, checkPort and every action method.
	 */
	static final HashMap<String, String> m_hmAction = new HashMap<String, String>();

	/**
	 * Runs when the JVM shuts down and logs an error only if isStopCmd is false at that moment;
	 * startServer sets the flag to false after registering the hook.
	 */
	private static void addShutdownHandler() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				if (!isStopCmd)
					JCSLog.error(JCSAgent.class, "unexpected termination.");
			}
		});
	}

	/**
	 * Public, so code outside this class can set it to suppress the shutdown hook's error log.
	 */
	public static boolean isStopCmd = false;

}
