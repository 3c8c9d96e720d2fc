/*
 * Declares the contract for a runner that is configured through setters (program, command program,
 * script or script file, arguments, environment map, directories, credentials, server and port,
 * encoding, identifiers, FTP list, log writer, options, profile and lock file) and started by
 * exec, which returns an int or throws. Getters return the output log, the exit value and an SQL
 * report key and file name. No implementation is shown, so any required call order is up to each
 * implementation.
 */
package com.lanmeren.jcs.runner;

import java.util.List;
import java.util.Map;

public interface IJCSRunner {
	
	public void setProgram(String source);

	public void setCommandProgram(String source);

	public void setScript(String script);
	
	public void setScriptFile(String scriptFile);
	
	public void setArgument(String source);
	/**
	 * Set the environment variable.
	 * @param source
	 */
	public void setEnvVar(Map<String, String> source);
	
	/**
	 * This setter and the next two return a boolean, while every other setter here returns void;
	 * what the boolean signals is left to the implementation.
	 */
	public boolean setWorkingDirectory(String source);

	public boolean setAgentEnvDirectory(String source);
	
	public boolean setTmpFilePath(String source);
	
	public void setDataFile(List<String> source);
	
	public void interrupt();

	public String getOutputLog();

	public int getExitValue();

	public int exec() throws Exception;

	public void setProcessMonitorFlag(boolean monitor);

	public void setUserID(String userid);

	public void setPassword(String pwd);

	public void setServer(String server);

	public void setPort(String port);

	public void setEncoding(String codePage);
	
	public void setUUID(String uuid);
	
	public void setUUIDAddStep(String uuidAddStep);

	public void setFtpList(List<Map<String, String>> list);
	
	/**
	 * The OutputLogWriter passed here is the file writer defined alongside this interface.
	 */
	public void setOutputLogWriter(OutputLogWriter logWriter);
	
	public void setOption(String option);
	
	public void setLoadProfile(String profile);
	
	public void setLockFileName(String fileName);
	
	public String getSQLReportKey();
	
	public String getSQLReportFileName();
}
