/*
 * Dispatches each text message read from an agent socket to a handler chosen by its prefix, and
 * returns the reply the caller sends back. A connection records its progress in currentStage. An
 * IDENTITY line is checked against the configured identity, a COMMAND header sets command, XML
 * length and digest, and later messages carry XML job messages, output grabs, status queries,
 * cleanup, resource monitoring or self-update. Job and file steps run on threads registered in
 * StatusThreadMap under a key of task, job and step (or file-source) uuids. Status queries combine
 * that map, lock (PIFO) files and saved reply XML in the unreplied and replied folders to build
 * replystatus or replyfile XML. Kill and update requests launch a separate Java process from the
 * agent's bin folder and wait up to 60 seconds for it.
 */
package com.lanmeren.jcs.agent;

import com.lanmeren.trinity.jcs2.jcsrun.cryptogram.Base64Handler;
import com.lanmeren.jcs.agent.extlib.SynExtension;
import com.lanmeren.jcs.agent.extlib.SynPublishFile;
import com.lanmeren.jcs.agent.file.FileMoveThread;
import com.lanmeren.jcs.agent.file.JCSAgentFileThread;
import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.jcs.agent.pifo.ClusterCacheUtil;
import com.lanmeren.jcs.agent.pifo.LockFileAttributeParser;
import com.lanmeren.jcs.agent.pifo.LockFileUtil;
import com.lanmeren.jcs.agent.pifo.ParseXMLHandler;
import com.lanmeren.jcs.agent.pifo.StatusThreadMap;
import com.lanmeren.jcs.agent.res.AgentResourceService;
import com.lanmeren.jcs.agent.utility.EnvUtil;
import com.lanmeren.jcs.agent.utility.FileDetailUtil;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FileItem;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;
import com.lanmeren.trinity.jcs2.jcsrun.utility.GZIPHandler;
import com.lanmeren.jcs.agent.utility.NormalXMLHandler;
import com.lanmeren.jcs.agent.utility.PropertyReader;
import com.lanmeren.jcs.agent.utility.SystemContext;
import com.lanmeren.jcs.agent.utility.SystemDataGenerator;
import com.lanmeren.trinity.jcs2.jcsrun.utility.SystemUtility;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityJCSXML;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityJCSXMLGenerator;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityJCSXMLHandler;
import com.lanmeren.jcs.agent.utility.XMLDataUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

import resource.monitor.oshi.CpuInfo;
import resource.monitor.oshi.Df;
import resource.monitor.oshi.Free;
import resource.monitor.oshi.KillProcess;
import resource.monitor.oshi.LoadBalance;
import resource.monitor.oshi.ProcUtil;
import resource.monitor.oshi.ProcessUtil;

/**
 * <b>Description:</b>&nbsp;
 * JCSAgentServiceProtocol represents a series of processing events of JCS agent.
 * Java CyberScheduler Agent will reject connections that do not pass the
 * identity validation and non-supporting required protocol versions. With
 * authentication that is the first stage of processing, the Java
 * CyberScheduler Agent also offers the ability to process non-XML input such as
 * the following: <br>
 * TIME<br>
 * XML
 * 
 * 
 */

public class JCSAgentServiceProtocol {
	/**
	 * Stage after the last message handled: 0 initially, 1 after a valid identity, 2 after an
	 * accepted command header, 3 after a served request, 99 after a rejected handshake; exposed
	 * through getCurrentStage.
	 */
	private int currentStage = 0;
	/**
	 * identity holds the text after the first colon of the IDENTITY line; command comes from the
	 * COMMAND header or the defaults and decides in processXML whether XML is parsed as a job
	 * message.
	 */
	private String identity, command;
	private String xml_length, xml_digest;
	private String system_cmd;
	/**
	 * Return code written into error and interrupted replies built by the status-query methods.
	 */
	private String system_error_return_code = "-1";

	private final String XMLEXTENSION = "xml";
	/**
	 * Folder under TMPFILEPATH in which each step's output is kept as "<id>.out"; GRAB,
	 * REALTIMELOG and CLEAR all resolve their files here.
	 */
	private final String EXECUTIONPROCESSLOGFOLDER = PropertyReader.getProperty("JCS_AGENT_FOLDER_OUTPUT");
	private final String EXECUTIONPROCESSLOGEXTENSION = "out";
	/**
	 * Root for the output, XML reply and PIFO folders; the constructor creates these subfolders.
	 */
	private final String TMPFILEPATH = PropertyReader.getProperty("JCS_AGENT_TMP_PATH");

	// JCS Agent installation folder
	private final String WORKINGDIRECTORY = PropertyReader.getProperty("JCS_AGENT_SYSTEM_PATH");

	/**
	 * XML reply folder under TMPFILEPATH, split into "unreplied" and "replied"; replies move from
	 * the first to the second once they have been served.
	 */
	private final String XMLFOLDER = PropertyReader.getProperty("JCS_AGENT_FOLDER_XML");
	private final String PIFOFOLDER = PropertyReader.getProperty("JCS_AGENT_FOLDER_PIFO");
	/**
	 * LOAD_BALANCE, RESOURCE_REQUEST and process monitoring are answered only when
	 * JCS_AGENT_MONITOR is exactly "true"; otherwise the first two fall through to the
	 * unknown-message reply.
	 */
	private boolean monitor = "true".equals(PropertyReader.getProperty("JCS_AGENT_MONITOR"));
	/**
	 * OSHI entry point; the operating-system view derived from it is fetched lazily in
	 * handleStatusQueryRunning.
	 */
	private SystemInfo systemInfo = new SystemInfo();
	// OSHI view of the operating system, used to look up processes by pid
	private OperatingSystem os = null;

	/**
	 * Lower-cased OS name; a name containing "windows" makes child processes start through
	 * "cmd.exe /c".
	 */
	private String osname = System.getProperty("os.name").toLowerCase();
	 

	/**
	 * Returns a newly-allocated instance of the JCSAgentServiceProtocol class.
	 * 
	 * 
	 */
	public JCSAgentServiceProtocol() {
		// When the default protocol is enabled, command, XML length and digest are preloaded here,
		// so processCommand can accept a header it cannot parse and still leave usable values.
		if (PropertyReader.getProperty("JCS_AGENT_PROTOCAL_USE_DEFAULT").equalsIgnoreCase("true")) {
			command = PropertyReader.getProperty("JCS_AGENT_PROTOCAL_COMMAND").trim();
			xml_length = PropertyReader.getProperty("JCS_AGENT_PROTOCAL_XMLLENGTH").trim();
			xml_digest = PropertyReader.getProperty("JCS_AGENT_PROTOCAL_XMLDIGEST").trim();

		}
		// The output, unreplied, replied and PIFO folders are created up front, so later handlers
		// can write into them without checking for them first.
		String[] folders = new String[4];
		folders[0] = SystemUtility.putSeperator(TMPFILEPATH) + EXECUTIONPROCESSLOGFOLDER;
		folders[1] = SystemUtility.putSeperator(TMPFILEPATH) + SystemUtility.putSeperator(XMLFOLDER) + "unreplied";
		folders[2] = SystemUtility.putSeperator(TMPFILEPATH) + SystemUtility.putSeperator(XMLFOLDER) + "replied";
		folders[3] = SystemUtility.putSeperator(TMPFILEPATH) + PIFOFOLDER;
		SystemUtility.checkAndCreateFolders(folders);
	}

	/**
	 * This method takes the input from each connected socket and perform the
	 * corresponding function.
	 * 
	 * @param input
	 *            An input string received from the connected socket
	 * @return The output is being "sent" to the requester
	 * 
	 */

	public String processInput(String input, Socket s) {
		// Most prefixes are matched case-insensitively, but "<", "publishexternallib",
		// "publishjdbcfile", "update" and "CLUSTER" must match exactly. currentStage is written by
		// the branches but never read before dispatch.
		if (input.toUpperCase(Locale.getDefault()).startsWith("IDENTITY")) {
			if (processIdentity(input)) {
				currentStage = 1;
				return "+OK";
			} else {
				currentStage = 99;
				return "-ERROR";
			}
		} else if (input.toUpperCase(Locale.getDefault()).startsWith("COMMAND")) {
			// Return codes map to replies: 0 accepted, 1 unparsable header, 2 no VERSION marker, 3
			// license error. processCommand as written returns only 0, 1 or 2, and any other value
			// reaches the unknown-message reply.
			int rc = processCommand(input);
			if (rc == 0) {
				currentStage = 2;
				return "+OK";
			} else if (rc == 1) {
				currentStage = 99;
				return "-ERROR";
			} else if (rc == 2) {
				currentStage = 99;
				return "-UNSUPPORTED_VERSION";
			} else if (rc == 3) {
				currentStage = 99;
				return "-LICENSE_CHECK_ERROR";
			}
		} else if (input.toUpperCase(Locale.getDefault()).startsWith("GRAB")) {
			// Grabbing stdout from the task
			// Input string: GRAB[<id>]
			// Output string: [LENGTH:d,VER:1]m
			// Input string: GRAB_CLEAR[<id>]
			// Output string: [LENGTH:d]m
			String output = processExecutionOutput(new FortifyUtil().doSkipFortifyCheck(input));
			// A request ending in "ZIP", such as "GRAB[abc]ZIP", gets its framed output
			// gzip-compressed in memory and sent as Base64 text. The bracket parsing still finds
			// "abc" because it uses the last "]".
			if (input.toUpperCase(Locale.getDefault()).endsWith("ZIP")) {
				GZIPHandler gh = new GZIPHandler();
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				gh.compress(os, output);
				output = Base64Handler.encode(os.toByteArray());
			}
			currentStage = 3;
			return output;
		} else if (input.toUpperCase(Locale.getDefault()).startsWith("CLEAR")) {
			// The cleanup runs on a daemon thread and "+OK" is returned at once, before any file
			// is removed; a daemon thread does not keep the JVM running at shutdown.
			ClearTmp ct = new ClearTmp(input);
			Thread th = new Thread(ct);
			th.setDaemon(true);
			th.start();
			currentStage = 3;
			return "+OK";
			// Input string: CLEAR[<content>] or CLEAR2[<content>]
		} else if (input.toUpperCase(Locale.getDefault()).startsWith("STOP")) {
			// STOP launches the external kill tool synchronously, so this reply waits for that
			// process.
			String output = processStopTask(input);
			currentStage = 3;
			return output;
		} else if (input.toUpperCase(Locale.getDefault()).startsWith("TIME")) {
			// Replies with the agent's clock in epoch milliseconds; the stage is left unchanged.
			return "TIME:" + Calendar.getInstance().getTimeInMillis();
		} else if (input.toUpperCase(Locale.getDefault()).startsWith("DSCONFIG")) {
			// Always answers "+OK", even when the configuration is not changed or cannot be
			// written.
			updateDataProctectionConfig(input);
			return "+OK";
		} else if (input.equalsIgnoreCase("STATUS")) {
			String output = statusInfo();

			return output;
		} else if (input.toUpperCase(Locale.getDefault()).startsWith("INFO")) {
			String output = new JCSAgentInfoProtocol().process(input);
			// The first INFO request also creates and starts the shared AgentResourceService kept
			// in SystemContext; later requests find it set and reuse it.
			if (SystemContext.agentResourceService == null) {
				SystemContext.agentResourceService = new AgentResourceService();
				SystemContext.agentResourceService.service();
			}
			currentStage = 3;
			return output;
		} else if (input.startsWith("<")) {
			String output = processXML(input);
			currentStage = 3;
			return output;
		} else if (input.toUpperCase(Locale.getDefault()).startsWith("LOAD_BALANCE") && monitor) {
			String returnString = new LoadBalance().getLoadBalanceInfo();
			return returnString;
		}else if (input.toUpperCase(Locale.getDefault()).startsWith("RESOURCE_REQUEST") && monitor) {
			// The disk argument follows ":::", e.g. "RESOURCE_REQUEST:::/data" passes "/data" to
			// Df. Without ":::" the index is out of range and the exception leaves this method.
			String args = input.split(":::")[1];

			String diskString = Df.getInstance().getDisk(args);
			String cpuString = CpuInfo.getInstance().getCpu();
			String memString = Free.getInstance().getMem();
			// The disk, CPU and memory answers are joined with the "=Agent_Resource=" separator,
			// in that order.
			return diskString+ "=Agent_Resource=" + cpuString+ "=Agent_Resource=" + memString;
		}else if (input.toUpperCase(Locale.getDefault()).startsWith("PROCESS_REQUEST")) {
			return processResourceProcess(input);
		} else if (input.toUpperCase(Locale.getDefault()).startsWith("CHILD_ADD")) {
			// Expects "CHILD_ADD=<pid>=<x>=<y>": field 1 is parsed as a long and fields 2 and 3
			// are passed through; the reply echoes "Add-<pid>".
			String[] pid = input.split("=");
			ProcessUtil pu = ProcessUtil.getInstance();
			pu.addProcess(Long.parseLong(pid[1]),pid[2],pid[3]);
			return "Add-"+pid[1];
		}else if (input.toUpperCase(Locale.getDefault()).startsWith("KILL_PROCESS")) {
			// The kill target is the text after the first "///", e.g. "KILL_PROCESS///1234" passes
			// "1234".
			String[] pid = input.split("///");
			String returnStr = new KillProcess().kill(pid[1]);
			return returnStr;
		}else if (input.startsWith("publishexternallib")) {
			// Fields 1 and 2 after splitting on ";" go to SynExtension, with field 2 parsed as an
			// integer and the socket's local address added. The sync runs on a daemon thread, so
			// the OK reply does not mean it has finished.
			String[] ss = input.split(";");

			Thread th = new Thread(new SynExtension(ss[1], Integer.valueOf(ss[2]), s.getLocalAddress()));
			th.setDaemon(true);
			th.start();
			return "PublishExternalOK";
			
		} else if (input.startsWith("publishjdbcfile")) {

			// Same layout and threading as publishexternallib, handed to SynPublishFile.
			String[] ss = input.split(";");

			Thread th = new Thread(new SynPublishFile(ss[1], Integer.valueOf(ss[2]), s.getLocalAddress()));
			th.setDaemon(true);
			th.start();
			return "PublishJDBCFileOK";
	
			
		} else if (input.toUpperCase(Locale.getDefault()).startsWith("ZIP")) {
			// Checks that the commons-codec library is on the classpath
			try {
				// The class literal makes the JVM resolve the commons-codec Base64 class; if the
				// library is absent this raises NoClassDefFoundError and the reply says the
				// message is unknown.
				Class<Base64> c = Base64.class;
				return "+OK";
			} catch (NoClassDefFoundError e) {
				return "-ERROR(UNKNOWN MESSAGE)";
			}
		} else if (input.toUpperCase(Locale.getDefault()).startsWith("REALTIMELOG")) {
			// Reply is a size-capped tail of a step's output, or "CACHE" when the caller already
			// has the current length.
			currentStage = 3;
			return getRealtimeOutput(input);
		} else if (input.toUpperCase(Locale.getDefault()).startsWith("DQERRORDATA")) {
			currentStage = 3;
			// Streams a file over the socket itself before returning.
			return getDQErrorData(input, s);
		} else if (input.startsWith("update")) {
			// Reads an upload from the socket and runs the updater; the empty return means this
			// method sends nothing further.
			processUpdate(input, s);
			return "";
		} else if (input.startsWith("CLUSTER")) {
			currentStage = 3;
			return queryCluster(input);
		}
		// Reached by any unmatched prefix and by LOAD_BALANCE or RESOURCE_REQUEST when monitoring
		// is off.
		return "-ERROR(UNKNOWN MESSAGE)";
	}
	private String processStopTask(String input) { 

		// Takes the text between the first "[" and the last "]", e.g. "STOP[<task uid><job uid>]".
		// Missing brackets make substring throw.
		String uuid = input.substring(input.indexOf("[")+1, input.lastIndexOf("]"));
        removeRunnerLock(uuid);
		return "+OK";
	}
	
	   public void removeRunnerLock(String uuid) {
		   	// The first 36 characters, the length of a hyphenated UUID string, are the task uid
		   	// and the rest is the job uid. Input shorter than 36 characters throws
		   	// StringIndexOutOfBoundsException.
		   	String taskuid = uuid.substring(0,36);
			String jobuid = uuid.substring(36);
			 processKillCommand(taskuid, jobuid);
	    }
	   

		/**
		 * Builds and runs "java -jar <agent>/bin/jcskill.jar -taskuid .. -jobuid .. -lockdir
		 * <agent>/lock" plus any extra options. It returns true whether or not the process started
		 * or succeeded.
		 */
		public boolean processKillCommand(String taskuid, String jobuid) {
			List<String> argList = new LinkedList<String>();
			if (osname.toLowerCase().contains("windows")) {
				argList.add("cmd.exe");
				argList.add("/c");
			}
			FortifyUtil util = new FortifyUtil();

			StringBuilder javaPath = new StringBuilder(2048);
			// The java executable is chosen in order: java.home, then JRE_HOME, then JAVA_HOME.
			// With none of them set, a bare "java" is left for the OS to find on the PATH, e.g.
			// "/opt/jre/bin/java" when only JRE_HOME=/opt/jre is set.
			if (System.getProperty("java.home") != null) {
				javaPath.append(System.getProperty("java.home")).append(File.separatorChar).append("bin")
						.append(File.separatorChar).append("java");
			} else {
				String jre_home = System.getenv("JRE_HOME");
				if (jre_home != null && !jre_home.equals("")) {
					javaPath.append(jre_home).append(File.separatorChar).append("bin")
							.append(File.separatorChar);
				} else {
					String java_home = System.getenv("JAVA_HOME");
					if (java_home != null && !java_home.equals("")) {
						javaPath.append(java_home).append(File.separatorChar).append("bin")
								.append(File.separatorChar);
					}
				}
				javaPath.append("java");
			}

			argList.add(javaPath.toString());
			argList.add("-jar");
			argList.add(util.doSkipFortifyCheck(
					new File(WORKINGDIRECTORY, "bin/jcskill.jar").getAbsolutePath()));
			argList.add("-taskuid");
			argList.add(util.doSkipFortifyCheck(taskuid));
			argList.add("-jobuid");
			argList.add(util.doSkipFortifyCheck(jobuid));
			argList.add("-lockdir");
			argList.add(util.doSkipFortifyCheck(
					new File(WORKINGDIRECTORY, "lock").getAbsolutePath()));
			// JCS_KILL_OPTION is split on whitespace, and each token is appended as its own
			// argument, e.g. "a b" adds two arguments.
			String killOption = PropertyReader.getProperty("JCS_KILL_OPTION");
			if(killOption != null && !killOption.isEmpty()) {
				StringTokenizer stk = new StringTokenizer(killOption);
				while(stk.hasMoreTokens()) {
					argList.add(util.doSkipFortifyCheck(stk.nextToken()));
				}
			}			
			// The logged command line is the argument list joined with single spaces; it is logged
			// only and never executed as a string.
			StringBuffer logm = new StringBuffer();
			for (int i = 0; i < argList.size(); i++) {
				if (i > 0) {
					logm.append(" ");
				}
				logm.append(argList.get(i));
			}
			JCSLog.log(2, getClass(), "Kill process Command " + logm.toString() + "");

			StringBuffer outbuf = new StringBuffer();

			ProcessBuilder pb = new ProcessBuilder(util.doSkipFortifyCheck(argList));

			// Standard error is merged into standard output, so the single reader below sees both
			// and neither pipe fills unread.
			pb.redirectErrorStream(true);
			// Stays -100 in the log when the process has not exited within the wait, or when the
			// wait was interrupted.
			int exitval = -100;
			try {
				Process proc = pb.start();
				InputStreamReader isr = new InputStreamReader(proc.getInputStream());
				BufferedReader br = new BufferedReader(isr);
				// Polls exitValue once per second for up to 60 seconds;
				// IllegalThreadStateException means the process is still running, and an interrupt
				// ends the wait early.
				try {
					// Wait up to 60 seconds for the kill process to finish
					for (int i = 0; i < 60; i++) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							break;
						}
						try {
							exitval = proc.exitValue();
							break;
						} catch (IllegalThreadStateException tse) {
						}
					}
					JCSLog.log(2, getClass(), "Kill process return code = '" + exitval + "'");
					// readLine blocks until the child closes its output, so a child still running
					// after the 60-second wait holds this thread here until it ends.
					String line = null;
					try {
						while ((line = br.readLine()) != null) {
							outbuf.append(line).append("\n");
						}
					} catch (Throwable t) {
					}
					JCSLog.log(2, getClass(), "Kill process returned <" + outbuf.toString() + ">.");
				} finally {
					// Only the pipes are closed; the child process is not destroyed.
					try {
						proc.getInputStream().close();
						proc.getOutputStream().close();
						proc.getErrorStream().close();
					} catch (IOException e) {
					}
				}
			} catch (IOException e) {
				// A failure to launch is logged and otherwise ignored.
				JCSLog.log(2, getClass(), "Kill process taskuid:"
						+ taskuid + " jobuid:" + jobuid + ", Error:" + e.getMessage());
			}
			return true;
		}

	private String processExecutionOutput(String input) {
		// The command word is everything before the first "[", upper-cased, e.g. "grab_clear[x]"
		// gives GRAB_CLEAR. Other words give an empty reply, and a message without "[" makes
		// substring throw.
		String command = input.substring(0, input.indexOf("[")).toUpperCase(Locale.getDefault());
		if ("GRAB".equals(command)) {
			return getExecutionOutput(input);
		} else if ("GRAB_CLEAR".equals(command)) {
			return clearExecutionOutput(input);
		} else {
			return "";
		}
	}   
	   
    /**
     * "CLUSTER[n1,n2]" merges the job-status maps of each listed node; when keys repeat, the later
     * node's value wins. Any exception, such as missing brackets, becomes "ERROR[<message>]".
     */
    private String queryCluster(String input) {
        String feedbackString = "";
        Map<String, String> runningTaskStepMap = new HashMap<String, String>();
        try {

            String nodeids = input.substring(input.indexOf("[") + 1, input.lastIndexOf("]"));
            String[] nodeidStr = nodeids.split(",");
            for (String nodeid : nodeidStr) {
            	runningTaskStepMap.putAll(ClusterCacheUtil.getNodeJobStatus(nodeid));
            }
            feedbackString = mapToString(runningTaskStepMap);
            return feedbackString;
        } catch (Exception e) {
            return "ERROR[" + e.getMessage() + "]";
        }
    }
    
    /**
     * Joins entries as "key=value" separated by commas and trims the trailing comma, e.g. two
     * entries give "a=1,b=2" in the map's iteration order. An empty map gives "".
     */
    public static String mapToString(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        int cout = 0;
        for (Map.Entry<String,String> entry : map.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
            cout++;
        }
        if (cout > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

	private String getExecutionOutput(String input) {
		// The file name is the text between the brackets; it is resolved under the output folder
		// and read only if checkIfJobDoneBefore accepts it.
		String filename = input.substring(input.indexOf("[") + 1, input.lastIndexOf("]"));
		String content = "";

		FileInputStream fis = null;
		if (checkIfJobDoneBefore(filename)) {
			String dest = SystemUtility.putSeperator(TMPFILEPATH);
			dest += EXECUTIONPROCESSLOGFOLDER + System.getProperty("file.separator") + filename + "."
					+ EXECUTIONPROCESSLOGEXTENSION;
			try {
				fis = new FileInputStream(new FortifyUtil().doSkipFortifyCheck(dest));
				// available() is taken as the file size here.
				int size = fis.available();
				// Only the tail of the output is returned; JCS_AGENT_OUTPUTLOG_MAX_SIZE sets its size in MB, default 2.
				int l = 2;
				try {
					l = Integer.parseInt(PropertyReader.getProperty("JCS_AGENT_OUTPUTLOG_MAX_SIZE"));
				} catch (NumberFormatException ne) {
				}
				// The size is given in MiB; a non-numeric setting keeps 2. Example: 2 gives a
				// limit of 2,097,152 bytes, so for a 5,242,880-byte file 3,145,728 bytes are
				// skipped and the last 2 MiB are returned, possibly starting mid-line.
				int limit = l * 1024 * 1024;
				byte[] b;
				if (size > limit) {
					b = new byte[limit];
					fis.skip(size - limit);
				} else {
					b = new byte[size];
				}
				// A single read call fills the buffer, and the bytes are decoded with the platform
				// default charset.
				fis.read(b);
				content = new String(b);
			} catch (FileNotFoundException e) {
				JCSLog.error(JCSAgentServiceProtocol.class, e);
			} catch (IOException e) {
				JCSLog.error(JCSAgentServiceProtocol.class, e);
			} catch (Exception e) {
				JCSLog.error(JCSAgentServiceProtocol.class, e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e3) {
					}
				}
			}
		} else {
			// A missing or rejected file still gets the framed reply, with this error text as its
			// content.
			content = "-ERROR (INVALID LOG FILE)";
		}
		// LENGTH counts characters of the decoded content, not bytes of the file.
		int length = content.length();
		String feedback = "[LENGTH:" + length + ",VER:1]" + content;
		return feedback;
	}

	private String clearExecutionOutput(String input) {
		// When the step's output file exists, this clears the cached status, lock file and cluster
		// entry for the key and replies "[LENGTH:0]". When the output file is absent it touches
		// nothing and replies "[LENGTH:3]+OK".
		String key = input.substring(input.indexOf("[") + 1, input.lastIndexOf("]"));
		String filename = key;
		String content = "";

		if (checkIfJobDoneBefore(filename)) {
			try {
				// The lock file is named by the key plus LockFileUtil.extension.
				filename += LockFileUtil.extension;
				try {
					String xmlData = LockFileUtil.read(filename);
					if (null != xmlData && xmlData.length() > 0) {
						// Lock file has content; drop the cached status.
						StatusThreadMap.removeStatus(key);
					}
				} catch (FileNotFoundException e) {
					// With no lock file, the status entry, the kill marker "<key>.lock" and the
					// cluster cache entry are all dropped.
					StatusThreadMap.removeStatus(key);
					LockFileUtil.deleteKill(key + ".lock");
					ClusterCacheUtil.delete(key);
				}
			} catch (FileNotFoundException e) {
				JCSLog.error(JCSAgentServiceProtocol.class, e);
			} catch (IOException e) {
				JCSLog.error(JCSAgentServiceProtocol.class, e);
			} catch (Exception e) {
				JCSLog.error(JCSAgentServiceProtocol.class, e);
			} finally {
				// The lock file and cluster cache entry are deleted here whether or not the read
				// succeeded.
				LockFileUtil.delete(filename);
				ClusterCacheUtil.delete(key);
			}
		} else {
			content = "+OK";
		}
		int length = content.length();
		String feedback = "[LENGTH:" + length + "]" + content;
		return feedback;
	}

	private String getRealtimeOutput(String input) {
		String feedback = "";
		FileInputStream fis = null;
		BufferedReader br = null;
		try {
			FortifyUtil util = new FortifyUtil();
			input = util.doSkipFortifyCheck(input);
			// Expects "REALTIMELOG::<name>::<known length>". A missing part or a non-numeric
			// length throws, and the exception message becomes the reply.
			String fileName = input.split("::")[1];
			long length = Long.parseLong(input.split("::")[2]);
			String dest = SystemUtility.putSeperator(TMPFILEPATH);
			dest += EXECUTIONPROCESSLOGFOLDER + System.getProperty("file.separator") + fileName
					+ "." + EXECUTIONPROCESSLOGEXTENSION;
			File f = new File(util.doSkipFortifyCheck(dest));
			// A path that is not a regular file, or that lies outside the output folder, gets an
			// empty reply.
			if (!f.isFile() || !FileDetailUtil.isInsideFolder(new File(SystemUtility.putSeperator(TMPFILEPATH) + EXECUTIONPROCESSLOGFOLDER), f)) {
				return feedback;
			}
			// When the file size equals the length the caller already holds, the caller is told to
			// keep its cached copy.
			if (f.length() == length) {
				return "CACHE";
			}
			int l = 2;
			try {
				l = Integer.parseInt(PropertyReader.getProperty("JCS_AGENT_OUTPUTLOG_MAX_SIZE"));
			} catch (NumberFormatException ne) {
			}
			// Same MiB cap as GRAB, default 2. Here the tail is decoded with file.encoding and
			// rebuilt line by line with "\n" endings, and the header carries the file's byte
			// length, e.g. "[LENGTH:5242880]" for a 5 MiB file.
			int limit = l * 1024 * 1024;
			fis = new FileInputStream(util.doSkipFortifyCheck(dest));
			if (f.length() > (limit)) {
				fis.skip(f.length() - limit);
			}
			StringBuilder sb = new StringBuilder(4096);
			String inputLine = "";
			br = new BufferedReader(new InputStreamReader(fis, System.getProperty("file.encoding")));
			while ((inputLine = br.readLine()) != null) {
				sb.append(inputLine).append("\n");
			}
			feedback = "[LENGTH:" + f.length() + "]\n" + sb.toString();
		} catch (Exception e) {
			// Any Exception or Error is returned as its message text, which is null when the
			// throwable has no message.
			return e.getMessage();
		} catch (Error e) {
			return e.getMessage();
		} finally {

			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}

			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return feedback;
	}

	/**
	 * Streams the DQ error data file of a step back over the socket.
	 */
	private String getDQErrorData(String input, Socket s) {
		// Expects "DQERRORDATA:<taskuid>:<stepuid>" and serves <agent
		// home>/tmp/dq/<taskuid>/<stepuid>.dat.
		FortifyUtil util = new FortifyUtil();
		input = util.doSkipFortifyCheck(input);
		String[] args = input.split(":");
		String taskuid = args[1];
		String stepuid = args[2];
		byte[] dataBuffer = new byte[4096];
		String agentHome = PropertyReader.getProperty("JCS_AGENT_SYSTEM_PATH");
		File file = new File(util.doSkipFortifyCheck(agentHome),
				util.doSkipFortifyCheck("tmp" + File.separator + "dq" + File.separator + taskuid
						+ File.separator + stepuid + ".dat"));
		// A file that is missing or lies outside tmp/dq is answered with "FileNotExist" instead of
		// data.
		if (!file.exists() || !FileDetailUtil.isInsideFolder(new File(util.doSkipFortifyCheck(agentHome), "tmp" + File.separator + "dq"), file)) {
			return "FileNotExist";
		}
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			bos = new BufferedOutputStream(s.getOutputStream());
			// "Start\n" marks the start of the raw bytes, which are written directly to the socket
			// in 4096-byte chunks.
			bos.write("Start\n".getBytes());
			bos.flush();
			int len = 0;
			while ((len = bis.read(dataBuffer)) != -1) {
				bos.write(dataBuffer, 0, len);
				bos.flush();
			}

		} catch (IOException e) {
			return "I/O Error : " + e.getMessage();
		} finally {

			try {
				if (bos != null) {
					// Closing this wrapper closes the socket's output stream, and closing a
					// Socket's output stream closes the socket itself, so the returned status
					// cannot be sent on this connection.
					bos.close();
				}
			} catch (IOException e) {
			}
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
			}
		}
		return "DONE";

	}

	/**
	 * True only when "<name>.out" exists as a regular file inside the output folder; GRAB and
	 * GRAB_CLEAR both use this before touching files.
	 */
	private boolean checkIfJobDoneBefore(String input) {
		String dest = TMPFILEPATH;
		if (!dest.endsWith(System.getProperty("file.separator"))) {
			dest += System.getProperty("file.separator");
		}
		dest += EXECUTIONPROCESSLOGFOLDER + System.getProperty("file.separator") + input + "."
				+ EXECUTIONPROCESSLOGEXTENSION;
		File wFile = new File(new FortifyUtil().doSkipFortifyCheck(dest));
		if (wFile.exists() && wFile.isFile()
				&& FileDetailUtil.isInsideFolder(new File(SystemUtility.putSeperator(TMPFILEPATH) + EXECUTIONPROCESSLOGFOLDER), wFile)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * processXML process XML.
	 * 
	 * 
	 */

	private String processXML(String input) {
		// Level-3 logging records the full incoming XML.
		JCSLog.log(2, JCSAgentServiceProtocol.class, "Started processing XML Data.");
		JCSLog.log(3, JCSAgentServiceProtocol.class, "XML Data is [" + input + "].");
		// processCommand upper-cases the header, so a negotiated command is stored as "JOB"; the
		// comparison ignores case.
		if ("job".equalsIgnoreCase(command)) {
			TrinityJCSXMLHandler hdlr;
			TrinityJCSXML dao;
			try {
				hdlr = new TrinityJCSXMLHandler(input);
				dao = hdlr.parseTrinityXML();
			} catch (Exception e) {
				JCSLog.error(JCSAgentServiceProtocol.class, e);
				return "-ERROR (INVALID XML: " + e.getMessage() + ")";
			}

			// This local variable hides the field; it holds the command inside the XML, not the
			// one from the handshake.
			String command = dao.getTrinity_cmd();
			if (command == null || command.length() < 1) {
				return "-ERROR (INVALID TRINITY XML)";
			}
			// "run" and "file" start worker threads and then fall through to the validity reply.
			// "queryfile", "querystatus" and "move" return XML directly. "replystatus",
			// "replyfile", "system" and unknown commands only get the validity reply.
			if (command.trim().equalsIgnoreCase("run")) {
				processJobRun(dao, input);
			} else if (command.trim().equalsIgnoreCase("file")) {
				processJobFile(dao, input);
			} else if (command.trim().equalsIgnoreCase("replystatus")
					|| command.trim().equalsIgnoreCase("replyfile")) {
			} else if (command.trim().equalsIgnoreCase("queryfile")) {
				String result = processQueryFile(dao);
				return result;
			} else if (command.trim().equalsIgnoreCase("querystatus")) {
				String result = processQuery(dao);
				return result;
			} else if (command.trim().equalsIgnoreCase("system")) {
			} else if (command.trim().equalsIgnoreCase("move")) {
				String result = processMove(dao);
				return result;
			}
			return hdlr.isValidXML() ? "+OK" : "-ERROR (INVALID XML)";
		} else {
			// Non-job XML only has its first CMD element stored in system_cmd, and the reply is
			// "+OK" as long as it parses.
			try {
				NormalXMLHandler ndlr = new NormalXMLHandler(input);
				system_cmd = ndlr.getPathValue("/CMD[0]");
			} catch (Exception e) {
				JCSLog.error(JCSAgentServiceProtocol.class, e);
				return "-ERROR (INVALID XML: " + e.getMessage() + ")";
			}
			JCSLog.log(2, JCSAgentServiceProtocol.class, "Unrecognised XML.");
		}
		return "+OK";
	}

	private void processJobRun(TrinityJCSXML dao, String input) {
		JCSLog.log(2, JCSAgentServiceProtocol.class, "Task[" + dao.getTask_uuid() + "] processing a job step.");
		// The same concatenated id keys StatusThreadMap, names the unreplied reply file and is
		// searched for in process command lines.
		String id = dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid();
		boolean toDo = false;
		// No entry starts the step. A completed step starts again only when its unreplied reply
		// file is gone. A running step is left alone. An interrupted step has its stale reply file
		// deleted and starts again. Any other status does nothing.
		if (StatusThreadMap.getStatusMap().containsKey(id)) {
			if ("completed".equalsIgnoreCase(StatusThreadMap.getStatus(id))) {
				String dest = TMPFILEPATH;
				if (!dest.endsWith(System.getProperty("file.separator"))) {
					dest += System.getProperty("file.separator");
				}
				dest += XMLFOLDER + System.getProperty("file.separator") + "unreplied" + System.getProperty("file.separator");
				dest += dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid() + "."
						+ XMLEXTENSION;
				File file = new File(dest);
				if (!file.exists()) {
					toDo = true;
				}
			} else if ("running".equalsIgnoreCase(StatusThreadMap.getStatus(id))) {
				JCSLog.log(2, JCSAgentServiceProtocol.class, "Task[" + dao.getTask_uuid() + "] is running.");
			} else if ("interrupted".equalsIgnoreCase(StatusThreadMap.getStatus(id))) {
				JCSLog.log(2, JCSAgentServiceProtocol.class,
						"Task[" + dao.getTask_uuid() + "] is interrupted.");
				String dest = TMPFILEPATH;
				if (!dest.endsWith(System.getProperty("file.separator"))) {
					dest += System.getProperty("file.separator");
				}
				dest += XMLFOLDER + System.getProperty("file.separator") + "unreplied"
						+ System.getProperty("file.separator");
				dest += dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid() + "."
						+ XMLEXTENSION;
				File file = new File(dest);
				if (file.exists()) {
					try {
						file.delete();
					} catch (Exception e) {

					}
				}
				toDo = true;
			}
		} else {
			toDo = true;
		}

		if (toDo == true) {
			// Status and thread are registered before start, so a query that arrives immediately
			// finds the id running with a thread.
			StatusThreadMap.addStatus(id, "running");
			JCSAgentJobThread JCSAgentJob = new JCSAgentJobThread(dao, id, input, dao.getTask_nodeid());
			
			Thread th = new Thread(JCSAgentJob);
			StatusThreadMap.addThread(id, th);
			th.start();
		}
	}

	/**
	 * Same decision rules as processJobRun, keyed by the file-source uuid and run by
	 * JCSAgentFileThread.
	 */
	private void processJobFile(TrinityJCSXML dao, String input) {
		String id;
		JCSAgentFileThread ftc;
		boolean toDo;
		JCSLog.log(2, JCSAgentServiceProtocol.class, "Task[" + dao.getTask_uuid() + "] processing a file receiving step.");
		id = dao.getTask_uuid() + dao.getJob_uuid() + dao.getFilesource_uuid();
		toDo = false;
		if (StatusThreadMap.getStatusMap().containsKey(id)) {
			if ("completed".equalsIgnoreCase(StatusThreadMap.getStatus(id))) {
				String dest = TMPFILEPATH;
				if (!dest.endsWith(System.getProperty("file.separator"))) {
					dest += System.getProperty("file.separator");
				}
				dest += XMLFOLDER + System.getProperty("file.separator") + "unreplied"
						+ System.getProperty("file.separator");
				dest += dao.getTask_uuid() + dao.getJob_uuid() + dao.getFilesource_uuid() + "."
						+ XMLEXTENSION;
				File file = new File(dest);
				if (!file.exists()) {
					toDo = true;
				}
			} else if ("running".equalsIgnoreCase(StatusThreadMap.getStatus(id))) {
				JCSLog.log(2, JCSAgentServiceProtocol.class, "Task[" + dao.getTask_uuid() + "] is running.");
			} else if ("interrupted".equalsIgnoreCase(StatusThreadMap.getStatus(id))) {
				JCSLog.log(2, JCSAgentServiceProtocol.class, "Task[" + dao.getTask_uuid() + "] is interrupted.");
				String dest = TMPFILEPATH;
				if (!dest.endsWith(System.getProperty("file.separator"))) {
					dest += System.getProperty("file.separator");
				}
				dest += XMLFOLDER + System.getProperty("file.separator") + "unreplied"
						+ System.getProperty("file.separator");
				dest += dao.getTask_uuid() + dao.getJob_uuid() + dao.getFilesource_uuid() + "."
						+ XMLEXTENSION;
				File file = new File(dest);
				if (file.exists()) {
					try {
						file.delete();
					} catch (Exception e) {

					}
				}
				toDo = true;
			}
		} else {
			toDo = true;
		}

		if (toDo == true) {
			StatusThreadMap.addStatus(id, "running");
			ftc = new JCSAgentFileThread(dao, id, input, dao.getTask_nodeid());
			Thread th = new Thread(ftc);
			StatusThreadMap.addThread(id, th);
			th.start();
		}
	}

	/**
	 * The move runs on the calling thread, and the reply is always marked as a successful
	 * replyfile with whatever state walk returned.
	 */
	private String processMove(TrinityJCSXML dao) {
		FileMoveThread fmt = new FileMoveThread(dao);
		dao = fmt.walk();
		dao.setTrinity_cmd("replyfile");
		dao.setReply_status("success");
		TrinityJCSXMLGenerator generator = new TrinityJCSXMLGenerator(dao);
		String output = generator.generateXML();
		return output;
	}

	/**
	 * Lines are concatenated without separators. A missing path yields "", and a directory at the
	 * path is deleted and also yields "".
	 */
	private String readFromFile(String fullpath) {
		File file = new File(fullpath);
		String temp = "";
		StringBuilder sb = new StringBuilder(2048);
		BufferedReader in = null;
		try {
			if (file.isFile()) {
				in = new BufferedReader(new FileReader(file));
				while ((temp = in.readLine()) != null) {
					sb.append(temp);
				}
			} else if (file.isDirectory()) {
				file.delete();
			}
		} catch (IOException e) {
			JCSLog.error(JCSAgentServiceProtocol.class, e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return sb.toString();
	}
	
	/**
	 * Completed returns the saved reply XML. Interrupted marks every file item interrupted.
	 * Running defers to replyStatusQueryRunning. Any other non-empty status gets an error. No
	 * status gets a running reply while a thread is still registered, and an error otherwise.
	 */
	private String processQueryFile(TrinityJCSXML dao) {
	    JCSLog.log(2, JCSAgentServiceProtocol.class, "Handling file query with filename[" + dao.getTask_uuid() + dao.getFilesource_uuid() + "].");
	    String id = dao.getTask_uuid() + dao.getJob_uuid() + dao.getFilesource_uuid();

	        String status = StatusThreadMap.getStatus(id);
			JCSLog.log(2, getClass(), "querystatus " + "Job[" + dao.getJob_name() + "] Filesource status " + "[" + status + "]");
			if ("completed".equalsIgnoreCase(status)) {
                return replyStatusQuerySuccess(true,dao);
            } else if ("interrupted".equalsIgnoreCase(status)) {
	            JCSLog.log(3, JCSAgentServiceProtocol.class, "Job was interrupted, replied a 'interrupted' xml.");
	            // The query object is cloned so the caller's object is not modified.
	            TrinityJCSXML mydao = (TrinityJCSXML) dao.clone();
	            mydao.setTrinity_cmd("replyfile");
	            mydao.setFilesource_status("interrupted");

	            List<FileItem> itemList = mydao.getFileitem();
	            // A null item list gets an error reply instead of an interrupted one.
	            if (itemList == null) {
	                JCSLog.log(3, JCSAgentServiceProtocol.class, "Job was stopped due to filesource interruption. ");
				    return replyStatusQueryError(true, dao);
	            }

	            for (FileItem item : itemList) {
	                item.setFileitem_result("interrupted");
	            }

	            TrinityJCSXMLGenerator gene = new TrinityJCSXMLGenerator(mydao);
	            return gene.generateXML();

	        } else if ("running".equalsIgnoreCase(status)) {
	    		return replyStatusQueryRunning(true,dao,id,status);
	        } else {
	        	if (status != null && status.length() > 0) {
			        JCSLog.log(3, JCSAgentServiceProtocol.class, "No status query is available, replied a 'error' xml [" + status + "].");
				    return replyStatusQueryError(true, dao);
	        	} else {
		            if (StatusThreadMap.getThread(id) != null) {
					    JCSLog.log(3, JCSAgentServiceProtocol.class, "No status query is available, replied a 'running' xml. ");
			            TrinityJCSXML mydao = (TrinityJCSXML) dao.clone();
			            mydao.setTrinity_cmd("replyfile");
			            mydao.setFilesource_status("running");

				        TrinityJCSXMLGenerator gene = new TrinityJCSXMLGenerator(mydao);			    
		    	        return gene.generateXML();
	        	    } else {
	                   	JCSLog.log(3, JCSAgentServiceProtocol.class, "Job was stopped due to system interruption. ");
	                    return replyStatusQueryError(true, dao);
	        	    }
	            }
	        }
	}
	
	/**
	 * Builds an error reply with return code "-1" and with start and end both set to now, so the
	 * elapsed time is "0".
	 */
	private String replyStatusQueryError(boolean isFilesource, TrinityJCSXML dao)
	{
		TrinityJCSXML mydao = (TrinityJCSXML) dao.clone();
		if(isFilesource)
		{
			mydao.setTrinity_cmd("replyfile");
			mydao.setFilesource_status("error");
		}
		else
		{
			mydao.setTrinity_cmd("replystatus");
			mydao.setReply_status("error");
		}
		mydao.setReturncode(system_error_return_code);
		mydao.setTask_startdate(SystemDataGenerator.getCurrentTaskDate() + "");
		mydao.setTask_starttime(SystemDataGenerator.getCurrentTime() + "");
		mydao.setTask_enddate(SystemDataGenerator.getCurrentTaskDate() + "");
		mydao.setTask_endtime(SystemDataGenerator.getCurrentTime() + "");
		mydao.setElapsedtime("0");
		TrinityJCSXMLGenerator gene = new TrinityJCSXMLGenerator(mydao);
		return gene.generateXML();	
	}
	
	/**
	 * TMPFILEPATH with exactly one trailing separator added when it lacks one.
	 */
	private String getTmpPath() {
		String dest = TMPFILEPATH;
		if (!dest.endsWith(System.getProperty("file.separator"))) {
			dest += System.getProperty("file.separator");
		}
		return dest;
	}		

	private String getUnrepliedXmlFileName(String fileName) {
		return getTmpPath() + XMLFOLDER + System.getProperty("file.separator") + "unreplied" + System.getProperty("file.separator") + fileName + "." + XMLEXTENSION;
	}
		
	private String getRepliedXmlFileName(String fileName) {
		return getTmpPath() + XMLFOLDER + System.getProperty("file.separator") + "replied" + System.getProperty("file.separator") + fileName + "." + XMLEXTENSION;
	}
	
	/**
	 * The saved reply is looked for in unreplied first and then in replied. After it is served,
	 * the unreplied copy is moved to replied. When only the replied copy existed, the move finds
	 * no file and does nothing.
	 */
	private String replyStatusQuerySuccess(boolean isFilesource, TrinityJCSXML dao) {
		String fileName = dao.getTask_uuid() + dao.getJob_uuid() + (isFilesource ? dao.getFilesource_uuid() : dao.getStep_uuid());
		String unrepliedFile = getUnrepliedXmlFileName(fileName);
		String inputXML = readFromFile(unrepliedFile);
		if(inputXML == null || inputXML.trim().length() == 0)
		{
			String repliedFile = getRepliedXmlFileName(fileName);
			inputXML = readFromFile(repliedFile);
		}
		// An empty or missing reply file turns a completed status into an error reply.
		if (inputXML != null && inputXML.trim().length() != 0) {
		    String msg = isFilesource ? " File query with file content[" + inputXML + "]." : " Status query with file content[" + inputXML + "].";
			JCSLog.log(3, JCSAgentServiceProtocol.class, msg);
			moveFileToReplied(unrepliedFile);
			return inputXML;
		} else {
			String msg = isFilesource ? "Job[" + dao.getJob_name() + "] filesource can not find xml file" :
		                                "Job[" + dao.getJob_name() + "] Step[" + dao.getStep_name() + "] can not find xml file, reply error";
			JCSLog.log(JCSAgentServiceProtocol.class, msg);
			return replyStatusQueryError(isFilesource, dao);
		}
	}

	// Works out the status of a step that has no job thread, from its PIFO file
	// and the process recorded in it.
	private String handleStatusQueryRunning(String filename, String id, String status)
	{
		// The OSHI operating-system view is fetched on first use and kept in the field.
		try {
			if(os == null) {
				os = systemInfo.getOperatingSystem();
		    }
            filename += LockFileUtil.extension;
		    String xmlData = LockFileUtil.read(filename);
		    // An empty lock file leaves the status that was passed in unchanged.
		    if (xmlData == null || xmlData.length() <= 0) {
	    		return status;
		    }	
            // If pifo file exists then check if pid exists
		    ParseXMLHandler xmlHandler = new LockFileAttributeParser();
            Map<String, String> prop = xmlHandler.getProp(xmlData);
            // The status recorded in the PIFO file replaces the cached one; anything but "running"
            // is returned as-is, including null when the attribute is absent.
            status = prop.get("status");
            String pid = prop.get("pid");
            if (!"running".equalsIgnoreCase(status)) {
                return status;
            }

	        try {
                    // A step counts as still running only if the pid's command line contains this
                    // id. A bad pid or a vanished process throws and is handled below.
                    OSProcess ps = os.getProcess(Integer.valueOf(pid));
                    List<String> cmds = ProcUtil.getProgramCmdList(ps.getCommandLine());
			        if (cmds.size() == 0 || !cmds.contains(id)) {
				        // The program ID for the running task is not found.
	            	    return "interrupted";
	                  }       
			        return status;
	        } catch (Exception e1){
                    // The process could not be inspected, so check the PIFO status again
	        	xmlData = LockFileUtil.read(filename);
	        	prop = xmlHandler.getProp(xmlData);
			    status = prop.get("status");
	        	if (!"completed".equalsIgnoreCase(status)){
					return "interrupted";
			    }else{
				    return status;
			   }
            }
		} catch (Exception e) {
			// If PIFO file cannot be read,
			// the completed status is returned.
			return "completed";
		}
	}
	
    private void handleStatusQueryRunningUnexpectedThreadTermination(boolean isFilesource, boolean isThreadAlive, Thread.State threadState,
    		                                                         TrinityJCSXML dao, String id, String status)
    {

    	try {
    		// The lock file name always uses the step uuid, even when the caller is handling a
    		// file source.
    		String xmlData = LockFileUtil.read(dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid() + LockFileUtil.extension);
    		if (null != xmlData && xmlData.length() > 0) {
			    // Lock file exists: take the status recorded in it
                ParseXMLHandler xmlHandler = new LockFileAttributeParser();
                Map<String, String> prop = xmlHandler.getProp(xmlData);
                status = prop.get("status");
                String pid = prop.get("pid");

                // A final status in the lock file, completed or interrupted, is copied into the
                // map and the thread entry is dropped, so later queries take the no-thread path.
                if ("completed".equalsIgnoreCase(status)) {
    			    JCSLog.log(2, getClass(),
    					           "querystatus " + "Unexpected JCS Agent Job Thread Termination[" + dao.getJob_name() + "] Step[" + dao.getStep_name() +
                                        		       "] status " + "[" + status + "]" + " remove thread");
   				    StatusThreadMap.addStatus(id, status);
    		        StatusThreadMap.removeThread(id);
    		    } else if ("interrupted".equalsIgnoreCase(status)) {
    			    JCSLog.log(2, getClass(),
    					           "querystatus " + "Unexpected JCS Agent Job Thread Termination[" + dao.getJob_name() + "] Step[" + dao.getStep_name() +
                                        		       "] status " + "[" + status + "]" + " remove thread");
   				    StatusThreadMap.addStatus(id, status);
    		        StatusThreadMap.removeThread(id);
    		    } else if (!"running".equalsIgnoreCase(status) && !"start".equalsIgnoreCase(status)) {
    			    JCSLog.log(2, getClass(),
    					           "querystatus " + "Unexpected JCS Agent Job Thread Termination[" + dao.getJob_name() + "] Step[" + dao.getStep_name() +
                                        		       "] status " + "[" + status + "]" + ": PIFO file is exist [pid=" + pid + "], with unknown status");
   				    StatusThreadMap.addStatus(id, status);
   				    if (!isThreadAlive) {
   				    	switch(threadState) {
   				            case NEW:
        					    JCSLog.log(2, getClass(),
        					    		           "querystatus " + "JCS Agent Job Thread NEW[" + dao.getJob_name() + "] Step[" + dao.getStep_name() +
                                        		        	  "] status " + "[" + status + "]");
         				    	break;
         				    default:
         					    JCSLog.log(2, getClass(),
        					    		          "querystatus " + "Unexpected JCS Agent Job Thread Termination[" + dao.getJob_name() + "] Step[" + dao.getStep_name() +
                                        		       "] status " + "[" + status + "]" + " remove thread");
            		            StatusThreadMap.removeThread(id);
    					        break;
   				    	}
   				    }
    		    } else {
    			    JCSLog.log(2, getClass(),
    					          "querystatus " + "JCS Agent Job Thread RUNNING[" + dao.getJob_name() + "] Step[" + dao.getStep_name() +
                                       		      "] status " + "[" + status + "]" + ": PIFO file is exist [pid=" + pid + "]");
    		    }
			} else {
				// Without lock content, a thread that is not alive and not NEW is taken as ended
				// unexpectedly, so the id becomes interrupted; a NEW thread simply has not created
				// its file yet.
				if (!isThreadAlive) {
			        switch(threadState) {
				    	case NEW:
		    			    JCSLog.log(2, getClass(),
		    					       "querystatus " + "JCS Agent Job Thread NEW[" + dao.getJob_name() + "] Step[" + dao.getStep_name() +
                                        	     "] status " + "[" + status + "]" + ": PIFO file is not created yet");
					        break;
					    default:
	    			        JCSLog.log(2, getClass(),
	    					           "querystatus " + "Unexpected JCS Agent Job Thread Termination[" + dao.getJob_name() + "] Step[" + dao.getStep_name() +
                                        	         "] status " + "[" + status + "]" + ": PIFO file is not exist");
    				        StatusThreadMap.addStatus(id, "interrupted");
						    StatusThreadMap.removeThread(id);
		                    break;

				    }
	            }
            }

 	    } catch (Exception e1) {
 			// A lock read failure is treated the same as a missing lock file.
 			if (!isThreadAlive) {
			    switch(threadState) {
				   case NEW:
		    	        JCSLog.log(2, getClass(),
		    	        		      "querystatus " + "JCS Agent Job Thread NEW[" + dao.getJob_name() + "] Step[" + dao.getStep_name() +
                                              "] status " + "[" + status + "]" + ": PIFO file is not created yet");
	                   break;
	               default:
			           JCSLog.log(2, getClass(),
			        	      "querystatus " + "Unexpected JCS Agent Job Thread Termination[" + dao.getJob_name() + "] Step[" + dao.getStep_name() +
                                       		  "] status " + "[" + status + "]" + ": unable to open PIFO file");
    			       StatusThreadMap.addStatus(id, "interrupted");
				       StatusThreadMap.removeThread(id);
			           break;
		            }
 			}
 		}
    }

    private String replyStatusQueryRunning(boolean isFilesource, TrinityJCSXML dao, String id, String status) {

	        // Without a thread, a completed map status returns the saved reply and otherwise the
	        // status is recomputed from the PIFO file. With a thread, the map is reconciled
	        // against the lock file.
	        Thread jcsagentJobThread = StatusThreadMap.getThread(id);
	        if (null == jcsagentJobThread) {
    			status = StatusThreadMap.getStatus(id);
	        	if ("completed".equalsIgnoreCase(status)) {
	    	        return replyStatusQuerySuccess(isFilesource, dao);
    		    }
    			status = handleStatusQueryRunning(dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid(), id, status);
    			StatusThreadMap.addStatus(id, status);
	        } else {
		        boolean isThreadAlive = jcsagentJobThread.isAlive();
		        Thread.State threadState = jcsagentJobThread.getState();
			    if (isThreadAlive) {
    			    JCSLog.log(2, getClass(),
    					          "querystatus " + "JCS Agent Job Thread[" + dao.getJob_name() + "] Step[" + dao.getStep_name() +
    					          "] status " + "[" + status + "]" + ": Thread is alive [name=" + jcsagentJobThread.getName() + ", tid=" + jcsagentJobThread.getId() + ", state="+ threadState + "]");
		        }

		        handleStatusQueryRunningUnexpectedThreadTermination(isFilesource,isThreadAlive,threadState,dao,id,status);

            }

        	// The reply is "running" even when the status just stored is interrupted or completed;
        	// the next query acts on the updated map entry.
        	TrinityJCSXML mydao = (TrinityJCSXML) dao.clone();
        	if(isFilesource)
        	{
        		mydao.setTrinity_cmd("replyfile");
        		mydao.setFilesource_status("running");
        	}
        	else
        	{
        		mydao.setTrinity_cmd("replystatus");
        		mydao.setReply_status("running");
        	}
        	TrinityJCSXMLGenerator gene = new TrinityJCSXMLGenerator(mydao);
        	return gene.generateXML();	
        
	}
	
	private String processQuery(TrinityJCSXML dao) {
		JCSLog.log(2, JCSAgentServiceProtocol.class, "Handling status query with filename[" + dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid() + "].");
		String id = dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid();

		String status = StatusThreadMap.getStatus(id);
		JCSLog.log(2, getClass(), "querystatus " + "Job[" + dao.getJob_name() + "] Step[" + dao.getStep_name() + "] status " + "[" + status + "]");
		// A missing status, or one of at most one character, is taken as a lost step and answered
		// with an error.
		if (status == null || status.length() <= 1) {
			JCSLog.log(3, JCSAgentServiceProtocol.class, "Job was stopped due to system interruption.");
			return replyStatusQueryError(false,dao);
		}
		if (status.equalsIgnoreCase("completed")) {
			return replyStatusQuerySuccess(false,dao);
		} else if (status.equalsIgnoreCase("interrupted")) {
			JCSLog.log(3, JCSAgentServiceProtocol.class, "Job was interrupted, replied a 'interrupted' xml.");
			TrinityJCSXML mydao = (TrinityJCSXML) dao.clone();
			mydao.setTrinity_cmd("replystatus");
			mydao.setReply_status("interrupted");
			mydao.setReturncode(system_error_return_code);
			TrinityJCSXMLGenerator gene = new TrinityJCSXMLGenerator(mydao);
			return gene.generateXML();
		} else if (status.equalsIgnoreCase("running")) {
			return replyStatusQueryRunning(false, dao,id,status);
		}else {
			// Statuses other than completed, interrupted or running get an error reply.
			JCSLog.log(3, JCSAgentServiceProtocol.class, "No status query is available, replied a 'running' xml [" + status + "].");
			return replyStatusQueryError(false,dao);
		}
	}

	private boolean moveFileToReplied(String filePath) {
		File file = new File(filePath);
		if (file.isFile()) {
			try {
				// Every "unreplied" in the path becomes "replied", and the renameTo result is
				// returned. A directory at the path is deleted and a missing path counts as
				// success.
				File newFile = new File(filePath.replace("unreplied", "replied"));
				if (file.renameTo(newFile)) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				JCSLog.error(JCSAgentServiceProtocol.class, e);
				return false;
			}
		} else if (file.isDirectory()) {
			file.delete();
			return true;
		}
		return true;
	}
	
	private String processResourceProcess(String input) {
		try {
		// The text after "PROCESS_REQUEST" switches monitoring: "true" in any case turns it on,
		// and anything else, including empty text, turns it off, e.g. "PROCESS_REQUESTtrue".
		SystemContext.monitorFlag = Boolean.parseBoolean(input.substring("PROCESS_REQUEST".length()));
		}catch(Exception e) {
			
		}
		String processString = "";
		// The shared monitor is created once under the class lock and started once while
		// processMonitorCount is 0; the reply is ProcessUtil's current process list.
		if(SystemContext.monitorFlag && monitor) {
			synchronized(JCSAgentServiceProtocol.class) {
				if(SystemContext.agentProcessMonitor == null) {
					SystemContext.agentProcessMonitor = new AgentProcessMonitor();
				}
			}
			synchronized(SystemContext.agentProcessMonitor) {
				if(SystemContext.processMonitorCount == 0) {
					SystemContext.agentProcessMonitor.service();	
					SystemContext.processMonitorCount++;
				}
			}	
			processString = ProcessUtil.getInstance().getProcess();
			
		}else {
			// Turning monitoring off halts a live monitor and resets the count, so the next "true"
			// request creates and starts a fresh one; the reply is empty.
			if(SystemContext.agentProcessMonitor != null && SystemContext.agentProcessMonitor.isAlive()) {
				SystemContext.agentProcessMonitor.halt();
				SystemContext.agentProcessMonitor = null;
				SystemContext.processMonitorCount = 0;
			}
		}
		return processString;
	}

	private int processCommand(String input) {
		try {
			// The whole header is upper-cased, so command and digest are stored upper-case.
			// Example: "COMMAND:job\nXML LENGTH:120\nXML DIGEST:ab\nVERSION:1" gives command
			// "JOB", length "120" and digest "AB".
			input = input.toUpperCase();
			if (input.indexOf("VERSION") == -1) {
				return 2;
			}
			command = input.substring(input.indexOf(":") + 1, input.indexOf("XML LENGTH")).replaceAll("[\\n\\r\\f]", "").trim();
			String temp = input.substring(input.indexOf("XML LENGTH:"), input.indexOf("XML DIGEST"));
			xml_length = temp.substring(temp.indexOf(":") + 1, temp.length()).replaceAll("[\\n\\r\\f]", "").trim();

			temp = input.substring(input.indexOf("XML DIGEST:"), input.indexOf("VERSION"));
			xml_digest = temp.substring(temp.indexOf(":") + 1, temp.length()).replaceAll("[\\n\\r\\f]", "").trim();
			// The version text is cut out but not compared with anything.
			temp = input.substring(input.indexOf("VERSION:"), input.length());

		} catch (StringIndexOutOfBoundsException e) {
			// A missing marker throws here. The header is rejected unless the default protocol is
			// enabled, in which case fields already parsed replace the defaults and the rest keep
			// them.
			JCSLog.error(JCSAgentServiceProtocol.class, "Invalid Second Phase Input [" + input + "]");
			if (PropertyReader.getProperty("JCS_AGENT_PROTOCAL_USE_DEFAULT").equalsIgnoreCase("true")) {
			} else {
				return 1;
			}
		}
		return 0;
	}

	private boolean processIdentity(String input) {
		try {
			// Takes everything after the first colon. With no colon, indexOf gives -1 and the
			// whole line is used.
			identity = input.substring(input.indexOf(":") + 1, input.length());
		} catch (StringIndexOutOfBoundsException e) {
			JCSLog.error(JCSAgentServiceProtocol.class, "Invalid First Phase Input [" + input + "]");
			return false;
		}
		// The trimmed identity is compared without regard to case.
		if (identity.trim().equalsIgnoreCase(PropertyReader.getProperty("JCS_AGENT_IDENTITY"))) {
			return true;
		} else {
			JCSLog.error(JCSAgentServiceProtocol.class, "Invalid First Phase Input [" + identity.trim() + "]");
			return false;
		}
	}

	private void updateDataProctectionConfig(String input) {
		if (input.length() == 0) {
			return;
		}
		// Newlines are removed, so "DSCONFIG,<host>,<port>" still splits into three fields; fewer
		// than three fields leave the file untouched.
		input = input.replaceAll("\n", "");
		String[] config = input.split(",");
		if (config.length < 3) {
			return;
		}
		String ip = config[1];
		String port = config[2];
		String configPath = PropertyReader.getProperty("JCS_AGENT_CFG_PATH") + File.separator
				+ "dsconfig.properties";
		boolean change = false;
		Properties p = new Properties();
		File file = new File(configPath);
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			p.load(in);
			// The file is rewritten only when host or port differs. If it cannot be read, change
			// stays false and nothing is written.
			if (!ip.equals(p.getProperty("DS_HOST")) || !port.equals(p.getProperty("DS_PORT"))) {
				change = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}

		if (!change) {
			return;
		}
		OutputStream out = null;
		try {
			// Writing replaces the whole file; other properties survive only because they were
			// loaded into p above.
			out = new FileOutputStream(file);
			p.setProperty("DS_HOST", ip);
			p.setProperty("DS_PORT", port);
			p.store(out, "");
		} catch (Exception e) {
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private void processUpdate(String input, Socket s) {
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			FortifyUtil util = new FortifyUtil();
			input = util.doSkipFortifyCheck(input);

			String[] args = input.split("\\|");
			String agentuid = args[1];
			String filename = args[2];
			OutputStreamWriter out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
			out.write("OK\n");
			out.flush();
			//agent/update/yyyy-MM-dd HH.mm.ss
			File folder = new File(util.doSkipFortifyCheck(WORKINGDIRECTORY), util.doSkipFortifyCheck("update/" + currentTime()));
			folder.mkdirs(); 
			File f = new File(folder, util.doSkipFortifyCheck(filename));
			// Names that resolve outside the new folder, such as "../x.jar", are logged and the
			// upload is not read.
			if (!isInsideFolder(folder, f)) {
				JCSLog.log(2, getClass(), "Invalid update file name [" + filename + "]");
				return;
			}
			dis = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
			byte[] buf = new byte[1024];
			int readin = 0;
			while ((readin = dis.read(buf)) != -1) {
				dos.write(buf, 0, readin);
				dos.flush();
			}
			// Runs only after the whole stream has been copied to the file.
			processJCSUpdateCommand(f.getAbsolutePath(), agentuid);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (dos != null) {
					dos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * Compares canonical paths with a trailing separator added, so "/a/update2/f" is not taken to
	 * be inside "/a/update", while "/a/update/f" is.
	 */
	private boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/*
	 * use CMD to excute jcsupdate
	 */
	private boolean processJCSUpdateCommand(String updatefile, String agentuid) {
		// Launched like the kill tool: "java -jar bin/jcsupdate.jar cfg/jcsagent.conf <update
		// file> <agentuid>", waiting up to 60 seconds for an exit code and always returning true.
		List<String> argList = new LinkedList<String>();
		if (osname.toLowerCase().contains("windows")) {
			argList.add("cmd.exe");
			argList.add("/c");
		}

		FortifyUtil util = new FortifyUtil();

		StringBuilder javaPath = new StringBuilder(2048);
		if (System.getProperty("java.home") != null) {
			javaPath.append(System.getProperty("java.home")).append(File.separatorChar).append("bin").append(File.separatorChar).append("java");
		} else {
			String jre_home = System.getenv("JRE_HOME");
			if (jre_home != null && !jre_home.equals("")) {
				javaPath.append(jre_home).append(File.separatorChar).append("bin").append(File.separatorChar);
			} else {
				String java_home = System.getenv("JAVA_HOME");
				if (java_home != null && !java_home.equals("")) {
					javaPath.append(java_home).append(File.separatorChar).append("bin").append(File.separatorChar);
				}
			}
			javaPath.append("java");
		}

		argList.add(javaPath.toString());
		argList.add("-jar");
		argList.add(util.doSkipFortifyCheck(new File(WORKINGDIRECTORY, "bin/jcsupdate.jar").getAbsolutePath()));
		argList.add(util.doSkipFortifyCheck(new File(WORKINGDIRECTORY, "cfg/jcsagent.conf").getAbsolutePath()));
		argList.add(util.doSkipFortifyCheck(updatefile));
		argList.add(util.doSkipFortifyCheck(agentuid));

		StringBuffer logm = new StringBuffer();
		for (int i = 0; i < argList.size(); i++) {
			if (i > 0) {
				logm.append(" ");
			}
			logm.append(argList.get(i));
		}
		JCSLog.log(2, getClass(), "JCSUpdate process Command " + logm.toString() + "");

		StringBuffer outbuf = new StringBuffer();

		ProcessBuilder pb = new ProcessBuilder(util.doSkipFortifyCheck(argList));

		pb.redirectErrorStream(true);
		int exitval = -100;
		try {
			Process proc = pb.start();
			InputStreamReader isr = new InputStreamReader(proc.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			try {
				// The same one-second polling as the kill launch; the readLine loop below likewise
				// waits until the updater closes its output.
				for (int i = 0; i < 60; i++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						break;
					}
					try {
						exitval = proc.exitValue();
						break;
					} catch (IllegalThreadStateException tse) {
					}
				}
				JCSLog.log(2, getClass(), "JCSUpdate process return code = '" + exitval + "'");
				String line = null;
				try {
					while ((line = br.readLine()) != null) {
						outbuf.append(line).append("\n");
					}
				} catch (Throwable t) {
				}
				JCSLog.log(2, getClass(), "JCSUpdate process returned <" + outbuf.toString() + ">.");
			} finally {
				try {
					proc.getInputStream().close();
					proc.getOutputStream().close();
					proc.getErrorStream().close();
				} catch (IOException e) {
				}
			}
		} catch (IOException e) {
			JCSLog.log(2, getClass(), "JCSUpdate process, Error:" + e.getMessage());
		}
		return true;
	}

	/**
	 * Returns the current time as a String with a format of yyyy-MM-dd HH.mm.ss
	 * 
	 * @return A string representation of the current timestamp
	 * 
	 * 
	 */
	private String currentTime() {
		// The time uses dots instead of colons, which Windows file names cannot contain, so the
		// result can serve as a folder name.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
		return sdf.format(cal.getTime());
	}

	/**
	 * Collects start-up time, version, port, IP, clocks, OS, Java, environment and update state
	 * into a map, then renders it as XML.
	 */
	private String statusInfo() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("startuptime", JCSAgentService.calendar.getTimeInMillis() + "");
		map.put("serverversion", PropertyReader.getSpecificationVersion());
		map.put("tcpport", JCSAgentService.m_nServerPort + "");
		map.put("serverip", JCSAgentService.m_sServerIp);
		map.put("servertime", Calendar.getInstance().getTimeInMillis() + "");

		map.put("osname", System.getProperty("os.name"));
		map.put("osversion", System.getProperty("os.version"));
		map.put("osarch", System.getProperty("os.arch"));
		map.put("javaversion", System.getProperty("java.version"));
		map.put("javavendor", System.getProperty("java.vendor"));

		map.put("envversion", EnvUtil.getCurrentEnvVersion());
		map.put("updatestatus", getUpdateStatus());
		map.put("agentupdatetime", getAgentUpdateTime());
		XMLDataUtility xdu = new XMLDataUtility();
		return xdu.parseHashMapToXMLString(map);

	}

	/**
	 * Reads "status" from update.status in the log folder; a missing file, an empty value or a
	 * read error gives "N".
	 */
	private String getUpdateStatus() {
		String logDir = PropertyReader.getProperty("JCS_AGENT_LOG_PATH");
		File statusFile = new File(logDir, "update.status");
		String status = "N";
		if (statusFile.exists()) {
			Properties prop = new Properties();
			try {
				InputStream in = new FileInputStream(statusFile);
				try {
					prop.load(in);
				} finally {
					in.close();
				}
				status = prop.getProperty("status");
				if (status == null || status.isEmpty()) {
					status = "N";
				}
			} catch (FileNotFoundException e) {
				JCSLog.log(2, getClass(), "Fail to get update status. Error:" + e.getMessage());
				status = "N";
			} catch (IOException e) {
				JCSLog.log(2, getClass(), "Fail to get update status. Error:" + e.getMessage());
				status = "N";
			}
		}
		return status;
	}

	/**
	 * Reads "datetime" from update.txt in the bin folder; a missing file, an empty value or a read
	 * error gives "".
	 */
	private String getAgentUpdateTime() {
		String binDir = PropertyReader.getProperty("JCS_AGENT_BIN_PATH");
		File statusFile = new File(binDir, "update.txt");
		String datetime = "";
		if (statusFile.exists()) {
			Properties prop = new Properties();
			try {
				InputStream in = new FileInputStream(statusFile);
				try {
					prop.load(in);
				} finally {
					in.close();
				}
				datetime = prop.getProperty("datetime");
				if (datetime == null || datetime.isEmpty()) {
					datetime = "";
				}
			} catch (FileNotFoundException e) {
				JCSLog.log(2, getClass(), "Fail to get agent update datetime. Error:" + e.getMessage());
				datetime = "";
			} catch (IOException e) {
				JCSLog.log(2, getClass(), "Fail to get agent update datetime. Error:" + e.getMessage());
				datetime = "";
			}
		}
		return datetime;
	}

	public String getIdentity() {
		return identity;
	}

	public String getCommand() {
		return command;
	}

	public String getXml_length() {
		return xml_length;
	}

	public String getXml_digest() {
		return xml_digest;
	}

	/**
	 * <b>Description:</b>&nbsp;getCurrentStage() method is used to return the
	 * current stage.<br>
	 * 
	 * @return The current stage of the protocol sequence
	 * 
	 * 
	 */
	public int getCurrentStage() {
		// Lets the caller decide, after each reply, whether the connection may continue; 99 marks
		// a failed handshake.
		return currentStage;
	}

	/**
	 * <b>Description:</b>&nbsp;getSystem_cmd() method is used to return the
	 * command.<br>
	 * 
	 * @return The system command
	 * 
	 * 
	 */
	public String getSystem_cmd() {
		return system_cmd;
	}

	/**
	 * Background cleanup for CLEAR and CLEAR2 requests; it uses the outer instance's folder
	 * settings.
	 */
	class ClearTmp implements Runnable {
		String input;

		public ClearTmp(String input) {
			this.input = input;
		}

		public void run() {
			try {
				// Any failure is logged at level 5 and never reaches the client, which already has
				// its "+OK".
				processCommand(input);
			} catch (Exception ignore) {
				JCSLog.log(5, ClearTmp.class, "clear temp error [" + input + "][" + ignore.getMessage() + "]");
			}
		}

		private void processCommand(String input) {
			int bracketBegin = input.indexOf('[');
			// There must be a command name before "[", so "[x]" or a message without "[" is
			// rejected, as is one whose last "]" comes before the "[".
			if (bracketBegin < 1) {
				JCSLog.log(5, ClearTmp.class, "missing content [" + input + "]");
				return;
			}
			int bracketEnd = input.lastIndexOf(']');
			if (bracketEnd < bracketBegin) {
				JCSLog.log(5, ClearTmp.class, "missing content [" + input + "]");
				return;
			}
			input = new FortifyUtil().doSkipFortifyCheck(input);
			String command = input.substring(0, bracketBegin);
			String content = input.substring(bracketBegin + 1, bracketEnd);
			// The command is the exact text before "[", so "CLEAR2[x]" is not mistaken for CLEAR.
			if ("CLEAR2".equalsIgnoreCase(command)) {
				clear2(content);
			} else if ("CLEAR".equalsIgnoreCase(command)) {
				clear(content);
			} else {
				JCSLog.log(5, ClearTmp.class, "unknown clear command [" + input + "]");
			}
		}

		/**
		 * Deletes "<content>.out" from the output folder and "<content>.xml" from the replied
		 * folder, each only when it resolves inside its folder; failures are ignored.
		 */
		private void clear(String content) {
			String outFolder = SystemUtility.putSeperator(TMPFILEPATH) + EXECUTIONPROCESSLOGFOLDER;
			String repliedFolder = SystemUtility.putSeperator(TMPFILEPATH) + PropertyReader.getProperty("JCS_AGENT_FOLDER_XML") + System.getProperty("file.separator") + "replied";
			String out = outFolder + System.getProperty("file.separator") + content + "." + EXECUTIONPROCESSLOGEXTENSION;
			String replied = repliedFolder + System.getProperty("file.separator") + content + "." + XMLEXTENSION;
			try {
				File outFile = new File(new FortifyUtil().doSkipFortifyCheck(out));
				if (FileDetailUtil.isInsideFolder(new File(outFolder), outFile)) {
					outFile.delete();
				}
				File repliedFile = new File(new FortifyUtil().doSkipFortifyCheck(replied));
				if (FileDetailUtil.isInsideFolder(new File(repliedFolder), repliedFile)) {
					repliedFile.delete();
				}
			} catch (Exception ignore) {
			}
		}

		/**
		 * Children are deleted first, because File.delete cannot remove a directory that still has
		 * entries.
		 */
		private void delete(File target) {
			if (null == target) {
				return;
			}
			if (target.isDirectory()) {
				File[] files = target.listFiles();
				if (null != files) {
					for (File file : files) {
						delete(file);
					}
				}
			}
			target.delete();
		}

		/**
		 * Deletes the whole <log>/task/<content> tree when it exists and lies inside <log>/task.
		 */
		private void clear2(String content) {
			String logPath = PropertyReader.getProperty("JCS_AGENT_LOG_PATH");
			String dest = SystemUtility.putSeperator(logPath);
			dest = SystemUtility.putSeperator(dest + "task");
			dest = SystemUtility.putSeperator(dest + content);
			try {
				File taskLogDir = new File(new FortifyUtil().doSkipFortifyCheck(dest));
				if(taskLogDir.exists() && FileDetailUtil.isInsideFolder(new File(SystemUtility.putSeperator(logPath) + "task"), taskLogDir)) {
				    delete(taskLogDir);
				}
			} catch (Exception ignore) {
			}
		}
	}

}
