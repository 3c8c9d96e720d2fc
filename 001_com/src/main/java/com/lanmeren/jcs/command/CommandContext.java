/*
 * Defines shared string constants (command words, option names and task types) and a version
 * string. The version is computed once, during class initialization, by finding the jar that holds
 * JCSCmd and reading that jar's manifest.
 */
package com.lanmeren.jcs.command;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class CommandContext {

	public static final String KEY = "key";
	
	public static final String CMD = "cmd";
	
	public static final String COMMAND = "command";
	
	public static final String LISTTYPE = "listtype";
	
	public static final String TASKTYPE = "tasktype";
	public static final String TASKTYPE_JOB = "job";
	public static final String TASKTYPE_FLOW = "flow";
	public static final String TASKTYPE_DAG = "dag";
	
	public static final String RUN = "run";
	
	public static final String RERUN = "rerun";
	
	public static final String QUERY = "query";
	
	public static final String QUERY_ERR_OUTPUT = "queryerrout";
	
	public static final String STATUS = "status";

	public static final String LIST = "list";
	
	public static final String TASKUID = "taskuid";
	
	public static final String BUSSENTITY = "busentity";
	
	public static final String CATEGORY = "category";
	
	public static final String JOB = "job";
	public static final String FLOW = "flow";
	public static final String DAG = "dag";
	

	public static final String RUNTIME_VARIABLE = "runtimevariable";


	
	public static final String OVERWRITE_VARIABLE = "overwritevariable";

	
	public static final String PRIORITY = "priority";
	
	public static final String TIMEWINDOWBEGIN = "timewindowbegin";
	
	public static final String TIMEWINDOWEND = "timewindowend";
	
	public static final String EXTERNALID = "externalid";
	
	public static final String RERUNSTEP = "rerunstep";
	
	public static final String USERID = "userid";
	
	public static final String PASSWORD = "password";

	
	public static final String SESSION_UID = "sessionuid";
	
	public static final String WAIT = "wait";
	
	public static final String NOWAIT = "nowait";

	public static final String RERUNSINGLESTEP = "rerunsinglestep";

	public static final String TIME = "time";

	public static final String DATE = "date";

	public static final String JOBSTREAM = "jobstream";
	public static final String TXDATE = "txdate";
	public static final String TXDATEVAR = "txdatevar";
	
	/**
	 * Mutable static with no initializer, so it stays null until some caller assigns it; unboxing
	 * it before then throws NullPointerException.
	 */
	public static Integer SEND_RETRY;

	public final static String PWD_ENV_NAME = "TRINITY_JCSCMD_PWD";
	
	/**
	 * Evaluated during static initialization, so an unchecked exception in the lookup makes the
	 * whole class fail to initialize.
	 */
	public static final String version = getSpecificationVersion();

	// Reads the Specification-Version from the manifest of the jar containing JCSCmd
	private static String getSpecificationVersion() {
		String className = JCSCmd.class.getSimpleName();
		String classFileName = className + ".class";
		// A simple name resolves against JCSCmd's own package; inside a jar this gives a URL such
		// as "jar:file:/app/jcs.jar!/com/lanmeren/jcs/command/JCSCmd.class". If the resource is
		// not found, toString on null throws.
		String pathToThisClass = JCSCmd.class.getResource(classFileName).toString();

		// When classes load from a directory there is no "!", so mark is -1 and substring(0, 0) is
		// empty. The path then becomes "/META-INF/MANIFEST.MF", which new URL rejects as
		// malformed, returning "Unknown version".
		int mark = pathToThisClass.indexOf("!");

		// Keeping the "!" yields "jar:file:/app/jcs.jar!/META-INF/MANIFEST.MF" once the suffix is
		// appended.
		String pathToManifest = pathToThisClass.toString().substring(0, mark + 1);
		pathToManifest = pathToManifest + "/META-INF/MANIFEST.MF";

		Attributes attr;
		try (InputStream in = new URL(pathToManifest).openStream()) {
			Manifest manifest = new Manifest(in);
			attr = manifest.getMainAttributes();
		} catch (MalformedURLException e) {
			return "Unknown version";
		} catch (IOException e) {
			return "Unknown version";
		}
		// Returns null when the manifest has no Specification-Version entry.
		return attr.getValue(Attributes.Name.SPECIFICATION_VERSION);
	}
}
