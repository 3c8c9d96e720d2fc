/*
 * Entry point for one agent step. It loads properties, reads and parses the job XML and picks a
 * worker by its command, file or run. The worker's lock file must already exist or the process
 * exits with -1. The worker runs on a new thread while the XML file is deleted, and any setup
 * failure ends the JVM with status 1.
 */
package com.lanmeren.trinity.jcs2.jcsrun.jobhandler;

import com.lanmeren.trinity.jcs2.jcsrun.lock.LockFileUtil;
import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;
import com.lanmeren.trinity.jcs2.jcsrun.utility.PropertyReader;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityJCSXML;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityJCSXMLHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class JobHandler {
	
	private String confPath;
	private String trinityXMLPath;
	private String workingDirectory;
	private String agentEnvDirectory;
    private String id;
    public static String PID;

	public JobHandler(String[] args) {
		// Needs at least five arguments in constructor order; fewer throws
		// ArrayIndexOutOfBoundsException.
		this(args[0],args[1],args[2],args[3],args[4]);
	}

	/**
	 * JobHandler constructor
	 * @param confPath
	 * @param trinityXMLPath
	 * @param workingDirectory
	 * @param agentEnvDirectory
	 * @param id
	 */
	public JobHandler(String confPath, String trinityXMLPath, String workingDirectory, String agentEnvDirectory, String id) {
		this.confPath = confPath;
		this.trinityXMLPath = trinityXMLPath;
		this.workingDirectory = workingDirectory;
		this.agentEnvDirectory = agentEnvDirectory;
		this.id = id;
		String procName = ManagementFactory.getRuntimeMXBean().getName();
		// RuntimeMXBean names usually read pid@host, so the part before @ is kept; it is static so
		// JCSAgentFileThread can write it into the lock file.
		PID = procName.split("@")[0];
	}

	/**
	 * The entry of bin/jcsrun.jar, which the agent starts for each step with the arguments cfg
	 * file, job XML path, agent path, environment folder and id.
	 */
	public static void main(String[] args) {
		new JobHandler(args).start();
	}

	/**
	 * Read the trinity XML file and
	 * run command received from the file above
	 */
	public void start() {
		
		try {			
			
			// Must come first: JCSAgentFileThread reads properties in its field initializers.
			PropertyReader.init(confPath);
			JCSLog.log(2, JobHandler.class, "Start jobhandler.");
			
			Path xmlPath = Paths.get(trinityXMLPath);
			String input;
			try (Stream<String> lines = Files.lines(xmlPath)) {
				// Lines are joined with no separator, e.g. "<a>" and "<b>" become "<a><b>"; this
				// string is both parsed and sent as the file worker's input.
				input = lines.sequential().collect(Collectors.joining());
			}
			
			TrinityJCSXMLHandler hdlr = new TrinityJCSXMLHandler(input);
			TrinityJCSXML dao = null;
			dao = hdlr.parseTrinityXML();

			String command = dao.getTrinity_cmd();
			Thread th;
			String id;
			String lockFileName;
			// Trimmed and case-insensitive, so " File " selects the file worker; a null command
			// throws and exits with 1.
			if(command.trim().equalsIgnoreCase("file")){
				lockFileName = dao.getTask_uuid() + dao.getJob_uuid() + dao.getFilesource_uuid();
				id = dao.getTask_uuid() + dao.getJob_uuid() + dao.getFilesource_uuid();
				JCSAgentFileThread aft = new JCSAgentFileThread(dao,agentEnvDirectory,id,input,lockFileName);
				th = new Thread(aft);
			}else if(command.trim().equalsIgnoreCase("run")){
				lockFileName = dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid();
				JCSAgentJobThread ajt = new JCSAgentJobThread(dao,workingDirectory,agentEnvDirectory,lockFileName);
				th = new Thread(ajt);
			}else{
				throw new Exception("Unknown/Unsupported trinity command : " + command);
			}
			
			if(!LockFileUtil.exist(lockFileName)){
				JCSLog.error(this.getClass(), "Lock file does not exist, name : "+lockFileName);
				System.exit(-1);
			}
            
            // E.g. Thread-0 with PID 4321 becomes Thread-0-4321.
            th.setName(th.getName() + "-" + PID);
    		th.start();
			
			// The worker already holds the text, so the file is removed while it runs; if deletion
			// throws, System.exit(1) below also stops that worker.
			Files.delete(xmlPath);
		} catch (FileNotFoundException e) {
			JCSLog.error(JobHandler.class, e);
			System.exit(1);
		} catch (IOException e) {
			JCSLog.error(JobHandler.class, e);
			System.exit(1);
		} catch (Exception e) {
			JCSLog.error(JobHandler.class, e);
			System.exit(1);
		}
	}

	/**
	 * Get id field's value
	 * @return id
	 */
	public String getId(){
		// The local id in start shadows this field, so this returns the constructor's fifth
		// argument.
		return id;
	}
	
}
