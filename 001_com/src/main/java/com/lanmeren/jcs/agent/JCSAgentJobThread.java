/*
 * Runs one job step by writing its XML input into the work folder, creating the step's lock and
 * cluster-cache entries, and launching jcsrun.jar in a child JVM that it polls until exit. run
 * skips the launch when the step is already completed in StatusThreadMap or has an unreplied XML
 * file. Otherwise it takes the exit value from runAsSubProcess, re-reads the lock file when that
 * value signals a pifo problem, and records "completed" or "interrupted". Both the early-return
 * path and the normal path end by sending the task, job and step uids to the JCS server as one UDP
 * datagram.
 */
package com.lanmeren.jcs.agent;

import com.lanmeren.jcs.agent.file.JCSAgentFileThread;
import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.jcs.agent.pifo.ClusterCacheUtil;
import com.lanmeren.jcs.agent.pifo.LockFileAttributeParser;
import com.lanmeren.jcs.agent.pifo.LockFileUtil;
import com.lanmeren.jcs.agent.pifo.ParseXMLHandler;
import com.lanmeren.jcs.agent.pifo.StatusThreadMap;
import com.lanmeren.jcs.agent.utility.EnvUtil;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;
import com.lanmeren.jcs.agent.utility.PropertyReader;
import com.lanmeren.jcs.agent.utility.StreamGobbler;
import com.lanmeren.jcs.agent.utility.SystemContext;
import com.lanmeren.trinity.jcs2.jcsrun.utility.SystemUtility;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityJCSXML;
import com.lanmeren.jcs.agent.utility.XMLDataUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JCSAgentJobThread implements Runnable {  
	/**
	 * Zero is the only value changeStatusJob turns into "completed"; the agent itself sets 10001
	 * or 10002 when the pifo lock data is missing or unreadable, and run re-checks the lock file
	 * for either.
	 */
	private final int UNHOOK_EXIT_VALUE_SUCCESS = 0;
	private final int UNHOOK_EXIT_VALUE_ERROR_GENERAL = 1;
	private final int UNHOOK_EXIT_VALUE_ERROR_PIFO_NOT_FOUND = 10001;
	private final int UNHOOK_EXIT_VALUE_ERROR_PIFO_UNKNOWN = 10002;
	
    /**
     * Supplies the task, job and step uuids and names, plus the server IP and UDP port used for
     * the reply.
     */
    private TrinityJCSXML dao;  
    /**
     * Key that changeStatusJob writes into StatusThreadMap, also the name given to the output
     * gobbler and the last argument passed to jcsrun.
     */
    private String id;  
    private String input;
    /**
     * Passed to ClusterCacheUtil.create; it is null when the three-argument constructor is used.
     */
    private String nodeid;
    
	/**
	 * These paths are read from PropertyReader once per instance, when the object is constructed.
	 */
	private final String AGENTPATH = PropertyReader.getProperty("JCS_AGENT_SYSTEM_PATH");
	private final String TMPFILEPATH = PropertyReader.getProperty("JCS_AGENT_TMP_PATH");		
	private final String XMLFOLDER = PropertyReader.getProperty("JCS_AGENT_FOLDER_XML");
	private final String AGENTBINPATH = PropertyReader.getProperty("JCS_AGENT_BIN_PATH") + File.separator;
	/**
	 * For example, an AGENTPATH of /opt/agent gives /opt/agent/work/, the folder that holds each
	 * step's <task><job><step>.xml.
	 */
	private final String AGENTWORKPATH = AGENTPATH + File.separator + "work" + File.separator;	
    private final String XMLEXTENSION= "xml";    
	/**
	 * A non-empty UNHOOK_JAVA_PATH replaces the resolved java executable, and UNHOOK_JAR_ARG
	 * supplies extra JVM options separated by spaces.
	 */
	private final String UNHOOK_JAVA_PATH = PropertyReader.getProperty("UNHOOK_JAVA_PATH");
	private final String UNHOOK_JAR_ARG = PropertyReader.getProperty("UNHOOK_JAR_ARG");
    
    public JCSAgentJobThread( TrinityJCSXML dao,String id ,  String input){  
        this(dao,id,input,null);  
    }  
    
    public JCSAgentJobThread( TrinityJCSXML dao,String id ,  String input,String nodeid){  
        this.dao = dao;  
        this.id = id;  
        this.input = input;  
        this.nodeid = nodeid;
    }  
    
    public void run() {
    	// We need to check if the job is done before.
    	// If done, then we simply send the UDP back to server
    	// and return immediately.
    	if(checkIfJobDoneBefore(dao.getTask_uuid(),dao.getJob_uuid(),dao.getStep_uuid())){
			// This path uses the uuid concatenation as its key, not this.id. It marks the step
			// completed and drops its thread entry without launching anything.
			String id = dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid();	
			changeThreadStatus(id,"completed");
			sendUDP2Server();
			return;
		}
    	
    	// Create a process to run the jcsrun.jar.
    	int exitValue = UNHOOK_EXIT_VALUE_ERROR_GENERAL;
    	// exitValue starts as a general error, so if runAsSubProcess throws, the finally block
    	// still records "interrupted" and notifies the server before the exception propagates.
    	try {
    		exitValue = runAsSubProcess();
    		
    	} finally {
    		// If the pifo could not be read, check the lock file once more
    		// before deciding on the final exit value.
    		
    		switch (exitValue) {
    		// Only the two pifo codes get a second look at the lock file; every other exit value
    		// goes straight to the status update.
    		case UNHOOK_EXIT_VALUE_ERROR_PIFO_NOT_FOUND:
    		case UNHOOK_EXIT_VALUE_ERROR_PIFO_UNKNOWN:
        		JCSLog.log(3, JCSAgentJobThread.class, "missing pifo, check again: Task ["
        				+ dao.getTask_uuid() + "] Job[" + dao.getJob_name()
    					+ "] Step[" + dao.getStep_name() + "]");
        		String lockName = dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid();
        		String xmlData = null;
        		// A read failure here replaces exitValue with the matching pifo code, so the step
        		// ends up "interrupted".
        		try {
        			xmlData = LockFileUtil
    						.read(lockName + LockFileUtil.extension);
        		} catch (FileNotFoundException fnfex) {
        			exitValue = UNHOOK_EXIT_VALUE_ERROR_PIFO_NOT_FOUND;
        		} catch (Exception pifoReadException) {
        			exitValue = UNHOOK_EXIT_VALUE_ERROR_PIFO_UNKNOWN;
        		}
        		
        		// If there was a lock file, we should make a more precise decision on success or general error based on its status.
        		if (xmlData == null || xmlData.length() <= 0) {
        			JCSLog.log(JCSAgentJobThread.class, "missing pifo, check again: Task ["
            				+ dao.getTask_uuid() + "] Job[" + dao.getJob_name()
        					+ "] Step[" + dao.getStep_name() + "] pifo is missing");
    			} else {
	        		// "completed" turns the result into success. "running", any other status, or a
	        		// parse failure keeps the pifo code, although statuses other than "running"
	        		// are logged.
	        		ParseXMLHandler xmlHandler = new LockFileAttributeParser();
					Map<String, String> prop = null;
					try {
						prop = xmlHandler.getProp(xmlData);
						String status = prop.get("status");
						if (!"running".equals(status)) {
							if ("completed".equals(status)) {
								exitValue = UNHOOK_EXIT_VALUE_SUCCESS;
							}
							JCSLog.log(JCSAgentJobThread.class,
									"missing pifo, check again: Task [" + dao.getTask_uuid()
											+ "] Job[" + dao.getJob_name() + "] Step["
											+ dao.getStep_name() + "] status is already [" + status
											+ "]");
						}
					} catch (Exception ignore) {
						// ignore it and report exit value as before.
					}
    			}
        		break;
    		default:
    			// do nothing
    		}
    			
    		// Any nonzero value, pifo codes included, becomes "interrupted" under this.id.
    		changeStatusJob(this.id, exitValue);
    		
    		// Finally send UDP back to server anyway.
			sendUDP2Server();
    	}
    }  
    
    /**
     * Builds an XML message from the three uuids and sends it once from an ephemeral socket. It
     * returns true after the send, or false after logging a socket, host or I/O error. A
     * non-numeric port string throws NumberFormatException out of the method, because that
     * exception is not among those caught.
     */
    private boolean sendUDP2Server(){
		// Notify the server that the job is done.
		HashMap<String,String> msgMap = new HashMap<String,String>();
		msgMap.put("taskuid", dao.getTask_uuid());
		msgMap.put("jobuid", dao.getJob_uuid());
		msgMap.put("stepuid", dao.getStep_uuid());		
		String message = new XMLDataUtility().parseHashMapToXMLString(msgMap);
				
		DatagramSocket socket = null;
		try {
			// getBytes without a charset encodes with the platform default.
			byte[] buf = message.getBytes();
			socket = new DatagramSocket();
			InetAddress address = InetAddress.getByName(dao.getJcsserver_ip());
			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					address, Integer.parseInt(dao.getJcsserver_udp_port()));
			socket.send(packet);
			JCSLog.log(2, JCSAgentJobThread.class,"Message [" + message + "] was sent to "
					+ dao.getJcsserver_ip() + ":" + dao.getJcsserver_udp_port());
			return true;
		} catch (SocketException e) {
			JCSLog.error(JCSAgentJobThread.class, e);
		} catch (UnknownHostException e) {
			JCSLog.error(JCSAgentJobThread.class, e);
		} catch (IOException e) {
			JCSLog.error(JCSAgentJobThread.class, e);
		} finally {
			// The socket is closed whether or not the send succeeded.
			if (socket != null) {
				socket.close();
				socket = null;
			}
		}		
		return false;
    }

	/**
	 * Checks whether the job was already done: either its status in the status
	 * map is completed or its unreplied xml file exists.
	 * 
	 * @param TaskUID
	 * @param JobUID
	 * @param StepUID
	 * @return true if the job is done before
	 */
	private boolean checkIfJobDoneBefore( String TaskUID, String JobUID , String StepUID ){
		// dest is the putSeperator result for TMPFILEPATH followed by
		// XMLFOLDER/unreplied/<task><job><step>.xml.
		String dest = SystemUtility.putSeperator(TMPFILEPATH);
		dest = dest + XMLFOLDER + System.getProperty("file.separator") +
							"unreplied" + System.getProperty("file.separator") +
							TaskUID + JobUID + StepUID +
							"." + XMLEXTENSION;
		File wFile = new File(dest);
		String status = null;
		// && binds before ||, so this is true when the status is "completed" in any letter case or
		// when the unreplied file exists. The status lookup uses dao's uuids, which are the same
		// values run passes in.
		if(( status = StatusThreadMap.getStatus(dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid())) != null && status.equalsIgnoreCase("completed") || wFile.exists() ){
			return true;
		}	
		return false;
	}
	
	/**
	 * An exit value of 0 gives "completed"; every other value, including 10001 and 10002, gives
	 * "interrupted".
	 */
	private void changeStatusJob( String id ,int exit){
		String status = "interrupted";
		if(exit == 0){
			status = "completed";
			JCSLog.log(2, JCSAgentJobThread.class, "JobHandler done.");
		}
		changeThreadStatus(id,status);
		JCSLog.log(3, JCSAgentJobThread.class, "Update statusMap : [" + id + "]" + "[exit="+exit+"]");
	}	

	/**
	 * The status is stored before the thread entry is removed.
	 */
	private void changeThreadStatus( String id,String status){
		// Update status map
		StatusThreadMap.addStatus(id,status);
		// Remove thread from thread map
		StatusThreadMap.removeThread(id);		
	}
	
    /**
     * The java executable is chosen in this order: UNHOOK_JAVA_PATH used as-is; then
     * java.home/bin/java, for example /usr/lib/jvm/jre/bin/java; then JRE_HOME/bin/java or
     * JAVA_HOME/bin/java; and finally a bare "java" left for the operating system to find.
     */
    private int runAsSubProcess() {
		StringBuilder javaPath = new StringBuilder(1024);
		if (UNHOOK_JAVA_PATH != null && UNHOOK_JAVA_PATH.length() > 0) {
			javaPath.append(UNHOOK_JAVA_PATH);
		} else if (System.getProperty("java.home") != null) {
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
				if (java_home != null && !java_home.equals("")) {
					javaPath.append(java_home).append(File.separatorChar)
							.append("bin").append(File.separatorChar);
				}
			}
			javaPath.append("java");
		}

		String cfg_path = PropertyReader.getCFG_FILE_DIR();
		
		// Java version.
		FortifyUtil util = new FortifyUtil();
		// For example, "1.8.0_292" sets isUnderJava8, "21.0.1" sets isUnderJava21, and "17.0.2"
		// sets none of the three flags.
		boolean isUnderJava8 = false;
		boolean isUnderJava11 = false;
		boolean isUnderJava21 = false;
        String javaVersion = System.getProperty("java.version");
        if (javaVersion != null) {
            // The version tested is the agent's own JVM; an old JVM given in UNHOOK_JAVA_PATH is
            // checked below. Version 1.7 is grouped with 1.8.
            if (javaVersion.startsWith("1.8") || javaVersion.startsWith("1.7")) {
            	isUnderJava8 = true;
            } else if (javaVersion.startsWith("11")) {
            	isUnderJava11 = true;
            } else if (javaVersion.startsWith("21")) {
       	    	isUnderJava21 = true;
            }
        }
        // When the override JVM is judged old by isOldJava, the command is built for version 8 and
        // the options for version 21 are dropped.
        if (UNHOOK_JAVA_PATH != null && UNHOOK_JAVA_PATH.length() > 0 && JCSAgentFileThread.isOldJava(UNHOOK_JAVA_PATH)) {
        	isUnderJava8 = true;
        	isUnderJava21 = false;
        }

        // Hands the agent's monitor flag to the child, for example as -Dprocessmonitor=true.
        String systemProperty = "-Dprocessmonitor="+SystemContext.monitorFlag;

		List<String> cmds = new ArrayList<String>();
		cmds.add(util.doSkipFortifyCheck(javaPath.toString()));
		cmds.add(systemProperty);
		// --illegal-access=warn is added for any version grouped as neither 8 nor 21, such as 11
		// or 17.
		if (isUnderJava8 == false && isUnderJava21 == false) {
			cmds.add("--illegal-access=warn");
		}
		cmds.add("-Dfile.encoding="
				+ util.doSkipFortifyCheck(System.getProperty("file.encoding")));
		cmds.add("-Duser.dir=" + util.doSkipFortifyCheck(AGENTPATH));
		// Splitting on a single space turns "-Xmx512m -Xms64m" into two arguments; two spaces in a
		// row would produce an empty argument.
		if (UNHOOK_JAR_ARG != null && UNHOOK_JAR_ARG.length() > 0) {
			String[] args = UNHOOK_JAR_ARG.split(" ");
			for (String arg : args) {
				cmds.add(util.doSkipFortifyCheck(arg));
			}
		}
		// The same jcsrun.jar under <env>/bin serves as the -javaagent, with the env path as its
		// option string, and as the -jar target.
		File jarFile = new File(EnvUtil.getCurrentEnv(), "bin/jcsrun.jar");
		cmds.add("-javaagent:" + jarFile.getAbsolutePath() + "="
				+ EnvUtil.getCurrentEnv());
		if (isUnderJava21) {
			cmds.add("--add-opens");
			cmds.add("java.base/java.lang=ALL-UNNAMED");
			cmds.add("--add-opens");
			cmds.add("java.base/java.nio=ALL-UNNAMED");
		}
		// JVM options must come before -jar. What follows the jar path reaches jcsrun as program
		// arguments in this order: config dir, job XML path, agent path, env path, id.
		cmds.add("-jar");
		cmds.add(util.doSkipFortifyCheck(new File(EnvUtil.getCurrentEnv(), "bin"
				+ File.separator + "jcsrun.jar").getAbsolutePath()));
		cmds.add(util.doSkipFortifyCheck(cfg_path));
		cmds.add(util.doSkipFortifyCheck(new File(AGENTWORKPATH, dao
				.getTask_uuid()
				+ dao.getJob_uuid() + dao.getStep_uuid() + ".xml")
				.getAbsolutePath()));
		cmds.add(util.doSkipFortifyCheck(AGENTPATH));
		cmds.add(util.doSkipFortifyCheck(EnvUtil.getCurrentEnv()));
		cmds.add(id);
		
		// This is the same file name as the job XML path argument added above.
		String jobFileName = dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid()
				+ ".xml";
		// The canonical-path check rejects names that resolve outside the work folder, such as
		// uuids containing "../". It returns a general error before any file, lock or process is
		// created.
		if (!isInWorkFolder(jobFileName)) {
			JCSLog.log(JCSAgentJobThread.class, "invalid job file name [" + jobFileName + "]");
			return UNHOOK_EXIT_VALUE_ERROR_GENERAL;
		}
		// writeFile wraps any failure in IllegalStateException, which this catch handles as a
		// RuntimeException.
		try {
			writeFile(jobFileName, input);
		} catch (RuntimeException e) {
			JCSLog.error(JCSAgentJobThread.class, e);
			return UNHOOK_EXIT_VALUE_ERROR_GENERAL;
		}
		// The lock is created with status "start" before the launch, so the polling loop always
		// has a lock file to read.
		LockFileUtil.create(dao.getTask_uuid(), dao.getJob_uuid(), dao
				.getStep_uuid(), "", "start");
		ClusterCacheUtil.create(nodeid, dao.getTask_uuid() + dao.getJob_uuid()
				+ dao.getStep_uuid());
		ProcessBuilder builder = new ProcessBuilder(cmds);

		Process process = null;
		int exitValue = UNHOOK_EXIT_VALUE_ERROR_GENERAL;
		StreamGobbler sg = null;
        try {  
        	// redirect error stream to out stream
        	builder.redirectErrorStream(true);
            process = builder.start();  
            sg = new StreamGobbler(id, process.getInputStream()); 
            sg.setDaemon(true);
            sg.start();            
            // cnt starts at 1 and rises by one on each one-second poll, so the first lock check
            // comes after about 600 seconds.
            int cnt = 1;
            // Poll the process every second; every 600 polls check the pifo status.
            while(true){
            	try {
            		// exitValue() throws IllegalThreadStateException while the child is still
            		// running, which makes it a non-blocking poll.
            		exitValue = process.exitValue();
            		JCSLog.log(2, JCSAgentJobThread.class,"Return ExitValue = [" + exitValue + "]");
             		break;
            	}catch( IllegalThreadStateException e ){
            		// If the child has not yet moved the lock past "start", the status is not
            		// "running", so the loop breaks and the general error from before stands.
            		if(cnt >= 600){
            			String pifoName = dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid();
                		String xmlData = null;
                		try {
							// A missing file (10001) or other read error (10002) is rethrown to
							// the outer catch, which logs it, so the method returns that code.
							xmlData = LockFileUtil.read(pifoName + LockFileUtil.extension);
						} catch (FileNotFoundException fnfex) {
							exitValue = UNHOOK_EXIT_VALUE_ERROR_PIFO_NOT_FOUND;
							JCSLog.log(3, JCSAgentJobThread.class, "pifo file is not found [" + pifoName + "]");
							throw fnfex;
						} catch (Exception pifoReadException) {
							exitValue = UNHOOK_EXIT_VALUE_ERROR_PIFO_UNKNOWN;
							JCSLog.log(3, JCSAgentJobThread.class, "read pifo file error [" + pifoName + "][" + pifoReadException.getClass().getSimpleName() + "]: " + pifoReadException.getMessage());
							throw pifoReadException;
						}
						
						// Empty lock data ends polling with the general error still set.
						if (xmlData == null || xmlData.length() <= 0) {
							JCSLog.log(JCSAgentJobThread.class, "Task ["
									+ dao.getTask_uuid() + "] Job[" + dao.getJob_name()
									+ "] Step[" + dao.getStep_name() + "] pifo is missing");
							break;
						} else {
			        		ParseXMLHandler xmlHandler = new LockFileAttributeParser();
							Map<String, String> prop = null;
							try {
								prop = xmlHandler.getProp(xmlData);
								String status = prop.get("status");
								// Setting cnt to 0 and then incrementing it back to 1 means the
								// next lock check comes after another 600 polls.
								if ("running".equals(status)) {
									cnt = 0;
								} else {
									if ("completed".equals(status)) {
										exitValue = UNHOOK_EXIT_VALUE_SUCCESS;
									}
									JCSLog.log(JCSAgentJobThread.class,
											"Task [" + dao.getTask_uuid()
													+ "] Job[" + dao.getJob_name() + "] Step["
													+ dao.getStep_name() + "] status is already [" + status
													+ "]");
									break;
								}
							} catch (Exception ignore) {
								throw ignore;
							}
						}
            		}
            		cnt++;
            		// An interrupt during the sleep stops polling and keeps whatever exitValue
            		// already holds.
            		try{Thread.sleep(1000);}catch(InterruptedException ie){break;}
            	}
            }
        }catch(Exception e){  
			// Any failure after the launch is logged, and the method still returns the current
			// exitValue.
			JCSLog.error(JCSAgentJobThread.class,e);
        }catch(Throwable e){  
			JCSLog.error(JCSAgentJobThread.class,e);
        }finally {
        	// The child's streams are closed once polling ends; a failure while closing them is
        	// ignored.
        	if(null != sg) sg.closeStdout();
        	if(process != null){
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
	
	
	/**
	 * The base path ends with a separator, so a sibling such as /a/work2/x does not pass the
	 * prefix test for /a/work/.
	 */
	private boolean isInWorkFolder(String fileName) {
		try {
			String base = new File(AGENTWORKPATH).getCanonicalPath() + File.separator;
			String target = new File(AGENTWORKPATH, fileName).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the data as UTF-8. A write failure is printed and rethrown unchecked, so no launch follows.
	 */
	private void writeFile(String fileName, String data) {
		// The work folder is created on first use when it is missing.
		File workFolder = new File(AGENTWORKPATH);
		if (!workFolder.exists()) {
			workFolder.mkdirs();
		}
		BufferedWriter bw = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			fos = new FileOutputStream(new File(workFolder, fileName));
			// "UTF8" is the Java alias for the UTF-8 charset.
			osw = new OutputStreamWriter(fos, "UTF8");
			bw = new BufferedWriter(osw);
			bw.write(data);
			bw.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} finally {
			// Closing the BufferedWriter also closes the streams it wraps; the later close calls
			// on them have no further effect.
			if (bw != null) {
				try {
					bw.flush();
					bw.close();
				} catch (IOException e) {
				}
			}
			if (osw != null) {
				try {
					osw.close();
				} catch (IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}    
    
}
