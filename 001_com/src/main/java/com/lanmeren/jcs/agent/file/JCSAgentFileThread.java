/*
 * Runs one file-receiving job on a worker thread. Unless the job is already recorded as completed,
 * it writes the job's XML input into the agent work folder and launches jcsrun.jar in a separate
 * JVM, passing that file's path as an argument. It then waits for the process and maps its exit
 * code to a status in StatusThreadMap. Both paths end by sending a UDP datagram naming the task,
 * job and file-source ids to the JCS server. Job identity is the concatenation of those three ids,
 * while the id field keys this thread's own status entry.
 */
package com.lanmeren.jcs.agent.file;

import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.jcs.agent.pifo.ClusterCacheUtil;
import com.lanmeren.jcs.agent.pifo.LockFileUtil;
import com.lanmeren.jcs.agent.pifo.StatusThreadMap;
import com.lanmeren.jcs.agent.utility.EnvUtil;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;
import com.lanmeren.jcs.agent.utility.PropertyReader;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityJCSXML;
import com.lanmeren.jcs.agent.utility.XMLDataUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JCSAgentFileThread implements Runnable {

	private final String AGENTBINPATH = PropertyReader
			.getProperty("JCS_AGENT_BIN_PATH")
			+ File.separator;
	/**
	 * Folder holding done-marker files: a file named after the three concatenated ids here makes
	 * the job count as done.
	 */
	private final String TMPFILEPATH = PropertyReader
			.getProperty("JCS_AGENT_TMP_PATH");
	private final String UNHOOK_JAVA_PATH = PropertyReader
			.getProperty("UNHOOK_JAVA_PATH");
	private final String AGENTPATH = PropertyReader
			.getProperty("JCS_AGENT_SYSTEM_PATH");
	/**
	 * For example, an agent path of /opt/agent gives /opt/agent/work/; the job's input XML is
	 * written here and its path is passed to the child process.
	 */
	private final String AGENTWORKPATH = AGENTPATH + File.separator + "work"
	+ File.separator;
	
	/**
	 * Key of this thread's entry in StatusThreadMap, also passed as the child's last command-line
	 * argument.
	 */
	private String id;
	private String input;
	/**
	 * Stays null when the three-argument constructor is used; it is only handed to
	 * ClusterCacheUtil.create.
	 */
	private String nodeid;
	private TrinityJCSXML trixml;

	public JCSAgentFileThread(TrinityJCSXML trixml,String id,
			String input){
	this(trixml,id, input, null );
	}
	public JCSAgentFileThread(TrinityJCSXML trixml,String id,
			String input, String nodeid) {
		this.trixml = trixml;
		this.id = id;
		this.input = input;
		this.nodeid=nodeid;
	}

	@Override
	public void run() {
		JCSLog.log(2, JCSAgentFileThread.class,
				"Started handling file receiving Task[" + trixml.getTask_uuid()
						+ "].");

		// A job already done is not relaunched, but the server is still notified, so it hears back
		// on either branch.
		if (checkIfJobDoneBefore(trixml.getTask_uuid(), trixml.getJob_uuid(),
				trixml.getFilesource_uuid())) {
			changeThreadStatus("completed");
			sendUDP2Server();
		} else {
			runAsSubProcess();
			sendUDP2Server();
		}
	}

	private boolean checkIfJobDoneBefore(String TaskUID, String JobUID,
			String StepUID) {
		String dest = TMPFILEPATH;
		if (!dest.endsWith(System.getProperty("file.separator")))
			dest += System.getProperty("file.separator");
		dest += TaskUID + JobUID + StepUID + ".xml";
		File wFile = new File(dest);
		// The lookup key is the concatenated ids, not the id field that changeThreadStatus writes
		// under.
		String status = StatusThreadMap.getStatus(trixml.getTask_uuid()
				+ trixml.getJob_uuid() + trixml.getFilesource_uuid());
		if ((status != null && status
				.equalsIgnoreCase("completed"))
				|| wFile.exists()) {
			return true;
		} else {
			return false;
		}
	}

	private void convertExitValue(int exitValue) {
		// convert exit value into regular status
		String status = "interrupted";
		// Only exit code 0 counts as success; every other code, including the default 1 used when
		// launching fails, becomes interrupted.
		if (exitValue == 0) {
			status = "completed";
			JCSLog.log(2, JCSAgentFileThread.class,
					"FileSource done.");
		} else {
			JCSLog.error(JCSAgentFileThread.class, "FileSource interrupted.");
		}
		// update status thread map
		changeThreadStatus(status);
		JCSLog.log(3, JCSAgentFileThread.class,
				"Update statusMap : [" + id + "].");
		
	}

	private void changeThreadStatus(String status) {
		// The status is recorded before the thread entry is removed, so a completed job keeps its
		// status after its thread entry is gone.
		StatusThreadMap.addStatus(id, status);
		if ("completed".equalsIgnoreCase(status)) {
			StatusThreadMap.removeThread(id);
		}
	}

	private boolean sendUDP2Server() {
		HashMap<String, String> msgMap = new HashMap<String, String>();
		msgMap.put("taskuid", trixml.getTask_uuid());
		msgMap.put("jobuid", trixml.getJob_uuid());
		msgMap.put("fileresourceuid", trixml.getFilesource_uuid());
		// The datagram carries only the three ids as an XML map, not the outcome; the return value
		// reports whether sending succeeded.
		String message = new XMLDataUtility().parseHashMapToXMLString(msgMap);
		DatagramSocket socket = null;
		try {
			byte[] buf = message.getBytes();
			socket = new DatagramSocket();
			// Get the internet address of the specified host
			InetAddress address = InetAddress
					.getByName(trixml.getJcsserver_ip());
			// Initialize a datagram packet with data and address
			DatagramPacket packet = new DatagramPacket(buf, buf.length, address,
					Integer.parseInt(trixml.getJcsserver_udp_port()));

			// send the packet through the socket, then close it.

			socket.send(packet);
			JCSLog.info(JCSAgentFileThread.class, "UDP Message [" + message
					+ "] was sent to " + trixml.getJcsserver_ip() + ":"
					+ trixml.getJcsserver_udp_port());
			socket.close();
		} catch (SocketException e) {
			JCSLog.error(JCSAgentFileThread.class, e);
			return false;
		} catch (UnknownHostException e) {

			JCSLog.error(JCSAgentFileThread.class, e);
			return false;
		} catch (IOException e) {

			JCSLog.error(JCSAgentFileThread.class, e);
			return false;
		} finally {
			// The finally block also closes the socket on the error paths that return early.
			if (socket != null) {
				socket.close();
			}
		}
		return true;
	}

	/**
	 * Picks the Java binary in this order: UNHOOK_JAVA_PATH, then java.home/bin/java, then
	 * JRE_HOME/bin/java, then JAVA_HOME/bin/java, and finally a bare java resolved through PATH.
	 * For example, with java.home unset and only JAVA_HOME=/jdk set, the result is /jdk/bin/java.
	 */
	private int runAsSubProcess() {
		// get java path from env first
		StringBuilder javaPath = new StringBuilder(2048);

		// if pre-configured unhook java path, use it directly.
		if (UNHOOK_JAVA_PATH != null && UNHOOK_JAVA_PATH.length() > 0) {
			javaPath.append(UNHOOK_JAVA_PATH);
		} else {
			if (System.getProperty("java.home") != null) {
				javaPath.append(System.getProperty("java.home"))
						.append(File.separatorChar).append("bin")
						.append(File.separatorChar).append("java");
			} else {
				String jre_home = System.getenv("JRE_HOME");
				if (jre_home != null && !jre_home.equals("")) {
					javaPath.append(jre_home).append(File.separatorChar)
							.append("bin").append(File.separatorChar);
				} else {
					String java_home = System.getenv("JAVA_HOME");
					if (java_home != null && !java_home.equals(""))
						javaPath.append(java_home).append(File.separatorChar)
								.append("bin").append(File.separatorChar);
				}
				javaPath.append("java");
			}
		}

		String cfg_path = PropertyReader.getCFG_FILE_DIR();
		boolean isUnderJava8 = false;
		String javaVersion = System.getProperty("java.version");
		// A version such as 1.8.0_292 counts as old; 11.0.2 or 17 does not, so the
		// --illegal-access=warn flag is added.
		if (javaVersion != null
				&& (javaVersion.startsWith("1.8") || javaVersion
						.startsWith("1.7"))) {
			isUnderJava8 = true;
		}
		// A configured binary may differ from the JVM running this agent, so that binary's own
		// version output decides instead.
		if (UNHOOK_JAVA_PATH != null && UNHOOK_JAVA_PATH.length() > 0) {
			isUnderJava8 = isOldJava(UNHOOK_JAVA_PATH);
		}

		FortifyUtil util = new FortifyUtil();
		List<String> cmds = new ArrayList<String>();
		cmds.add(util.doSkipFortifyCheck(javaPath.toString()));

		if (!isUnderJava8) {
			cmds.add("--illegal-access=warn");
		}
		cmds.add("-Dfile.encoding="
				+ util.doSkipFortifyCheck(System.getProperty("file.encoding")));
		cmds.add("-Duser.dir=" + util.doSkipFortifyCheck(AGENTPATH));
		cmds.add("-jar");
		cmds.add(util.doSkipFortifyCheck(new File(EnvUtil.getCurrentEnv(), "bin"
				+ File.separator + "jcsrun.jar").getAbsolutePath()));
		// The arguments after the jar are positional: config dir, work XML path, agent path,
		// current env, then id.
		cmds.add(util.doSkipFortifyCheck(cfg_path));
		cmds.add(util.doSkipFortifyCheck(new File(AGENTWORKPATH,
				trixml.getTask_uuid() + trixml.getJob_uuid()
						+ trixml.getFilesource_uuid() + ".xml")
				.getAbsolutePath()));
		cmds.add(util.doSkipFortifyCheck(AGENTPATH));
		cmds.add(util.doSkipFortifyCheck(EnvUtil.getCurrentEnv()));
		cmds.add(id);
		// The input must exist before launch; if writing it fails, the job is marked interrupted
		// and no lock file, cluster entry or process is created.
		try {
			writeFile(trixml.getTask_uuid() + trixml.getJob_uuid()
					+ trixml.getFilesource_uuid() + ".xml", input);
		} catch (RuntimeException e) {
			JCSLog.error(JCSAgentFileThread.class, e);
			convertExitValue(1);
			return 1;
		}
		//create lock file
		LockFileUtil.create(trixml.getTask_uuid(),trixml.getJob_uuid(),trixml.getFilesource_uuid(),"","start");
		//tell cluster that agent started one job
		ClusterCacheUtil.create(nodeid, trixml.getTask_uuid()+trixml.getJob_uuid()+trixml.getFilesource_uuid());
		ProcessBuilder builder = new ProcessBuilder(util.doSkipFortifyCheck(cmds));
		// The child's stdout and stderr go straight to the agent's, so nothing here has to drain
		// them to avoid blocking.
		builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		builder.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process process = null;
		int exitValue = 1;
		try {	
			process = builder.start();
			process.waitFor();
			exitValue = process.exitValue();

			JCSLog.log(2, JCSAgentFileThread.class,
					"Return ExitValue = [" + exitValue + "]");
		} catch (IOException e) {

			JCSLog.error(JCSAgentFileThread.class, e);
		} catch (InterruptedException e) {

			JCSLog.error(JCSAgentFileThread.class, e);
		} finally {
			// This runs even when start or waitFor throws, so every launch attempt leaves a status
			// behind.
			convertExitValue(exitValue);
			// close inputstream and outputstream and error stream
			if (process != null) {
				try {
					process.getInputStream().close();
					process.getOutputStream().close();
					process.getErrorStream().close();
				} catch (IOException e) {
				}
			}
		}
		return exitValue;
	}

	public static boolean isOldJava(String javaBin) {
		boolean old = false;
		try {
			// java -version prints to stderr, hence the merge into the stream being read. A line
			// such as openjdk version "1.8.0_292" sets the result to true. On an IOException the
			// result stays false, so the binary is treated as newer.
			ProcessBuilder pb = new ProcessBuilder(javaBin, "-version");
			pb.redirectErrorStream(true);
			Process p = pb.start();
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("version \"1.8") || line.contains("version \"1.7")) {
					old = true;
				}
			}
			br.close();
			p.waitFor();
		} catch (IOException e) {
			JCSLog.error(JCSAgentFileThread.class, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return old;
	}
	
	

	/**
	 * Creates the work folder if needed and overwrites any existing file as UTF-8. A write failure
	 * is printed and rethrown unchecked, so no launch follows.
	 */
	private void writeFile(String fileName, String data) {
		// Same folder whose file path was added to the child's command line, so both sides agree
		// on the name.
		File workFolder = new File(AGENTWORKPATH);
		if (!workFolder.exists()) {
			workFolder.mkdirs();
		}
		BufferedWriter bw = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			fos = new FileOutputStream(
					new File(workFolder, fileName));
			osw = new OutputStreamWriter(fos,
					"UTF8");
			bw = new BufferedWriter(osw);
			bw.write(data);
			bw.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		finally{
			if (bw!=null){
				try {
					bw.flush();
					bw.close();
				} catch (IOException e) {
				}
				
			}
			if (osw!=null){
				try {
					osw.close();
				} catch (IOException e) {
				}
			}
			if (fos!=null){
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			
		}
	}
}
