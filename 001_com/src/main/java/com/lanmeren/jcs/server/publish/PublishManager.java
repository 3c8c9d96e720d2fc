package com.lanmeren.jcs.server.publish;

import com.lanmeren.jcs.server.communication.SSLSocketWrapper;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.FileDetailUtil;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.worker.JCSAgent;
import com.lanmeren.jcs.server.worker.JCSAgentManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The server's side of publishing files to the agents. The server tells each agent to fetch
 * ("publishexternallib;ip;port" or "publishjdbcfile;ip;port"); the agent then asks back for its lists
 * (synlist, synextrule, synpublishlist: path to MD5 maps and the extrule.xml rules) and for each file
 * that differs (file:, publishfile:), which is streamed raw. The extension libraries are under
 * JCS_SERVER_EXTLIB_PATH, described per agent by its extrule.xml; the JDBC files under
 * JCS_SERVER_SYN_PATH, or, for a publish from the admin UI, under its folder Agent_&lt;agent ip&gt;.
 */
public class PublishManager {

	private static Map publishList = new HashMap();

	private PublishManager() {
	}

	public static synchronized void prepareJdbcPublish() {
		publishList = FileDetailUtil.checksumDirectory(PropertyReader.getProperty("JCS_SERVER_SYN_PATH"));
	}

	/** The admin UI has put each agent's files under JCS_SERVER_SYN_PATH/Agent_&lt;ip&gt;. */
	public static synchronized void prepareAdminUiPublish(String request) {
		new File(PropertyReader.getProperty("JCS_SERVER_SYN_PATH")).mkdirs();
		JCSLog.info(PublishManager.class, "Prepared publish <" + request + "> from the admin UI.");
	}

	public static synchronized void prepareExternalLibPublish() {
		new File(PropertyReader.getProperty("JCS_SERVER_EXTLIB_PATH")).mkdirs();
	}

	public static synchronized Map getPublishList() {
		return new HashMap(publishList);
	}

	public static Map getAgentPublishList(String agentHost) {
		return FileDetailUtil.checksumDirectory(PropertyReader.getProperty("JCS_SERVER_SYN_PATH") + File.separator + "Agent_" + agentHost);
	}

	/** node: "agentIp:agentPort"; the extension library files of that agent and their MD5. */
	public static Map getSyncList(String node) {
		return new HashMap(FileDetailUtil.loadAgentChecksums(PropertyReader.getProperty("JCS_SERVER_EXTLIB_PATH"), agentUids(node)));
	}

	public static List getExtRuleList(String node) {
		return new ArrayList(FileDetailUtil.loadAgentRules(PropertyReader.getProperty("JCS_SERVER_EXTLIB_PATH"), agentUids(node)));
	}

	/** Streams rootPath/fileName; a name that leads outside rootPath sends nothing. */
	public static void sendFile(String rootPath, String fileName, OutputStream out) throws IOException {
		File root = new File(rootPath).getCanonicalFile();
		File file = new File(root, fileName).getCanonicalFile();
		if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
			JCSLog.error(PublishManager.class, "No file [" + fileName + "] to publish under " + rootPath);
			out.close();
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		}
		out.flush();
		out.close();
	}

	/** Tells every agent to fetch: request is the command that the server received. */
	public static void notifyAgents(String request) {
		String command = request.startsWith("publishexternallib") ? "publishexternallib" : "publishjdbcfile";
		String message = command + ";" + PropertyReader.getProperty("{SERVER.IP}") + ";" + PropertyReader.getProperty("{SERVER.TCP}");
		List agents = JCSAgentManager.getInstance().getAgentList();
		for (Iterator it = agents.iterator(); it.hasNext();) {
			JCSAgent agent = (JCSAgent) it.next();
			JCSLog.info(PublishManager.class, "Agent " + agent.getHost() + ":" + agent.getPort() + " replied <"
					+ send(agent, message) + "> to " + command + ".");
		}
	}

	private static String send(JCSAgent agent, String message) {
		try (Socket socket = agent.isUseSsl()
				? new SSLSocketWrapper().createClientSocket(agent.getHost(), agent.getPort(), SystemContext.sslVerifyPeer)
				: new Socket(agent.getHost(), agent.getPort())) {
			socket.setSoTimeout(30000);
			OutputStreamWriter out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			out.write(message + "\n");
			out.flush();
			return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
		} catch (IOException e) {
			return e.getMessage();
		}
	}

	private static List agentUids(String node) {
		List uids = new ArrayList();
		int colon = node.lastIndexOf(':');
		if (colon > 0) {
			try {
				JCSAgent agent = JCSAgentManager.getInstance().findAgent(node.substring(0, colon),
						Integer.valueOf(node.substring(colon + 1).trim()));
				if (agent != null) {
					uids.add(agent.getAgentUid());
				}
			} catch (NumberFormatException e) {
			}
		}
		return uids;
	}
}
