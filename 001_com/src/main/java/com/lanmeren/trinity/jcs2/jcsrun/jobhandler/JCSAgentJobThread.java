/*
 * Runs one job step in the agent. run() picks a handler from the step type text; the handler
 * builds a runner, fills it from the step descriptor dao with ${...} placeholders substituted, and
 * starts it on a ScriptFileThread. Each runner is loaded by class name through ExternalJarLoader,
 * except the SQL report runner, which is created directly. The handler then polls the shared
 * ScriptFileResult once a second until it reports completion, and copies the return code into the
 * returnCode field. runProcessEnd applies the step's success rule, writes any collected error XML
 * and the reply-status XML under TMPFILEPATH, marks the lock file completed and ends the JVM.
 * errMsgXML, returnCode and the two SQL report fields carry state from the handlers to that end
 * phase.
 */
package com.lanmeren.trinity.jcs2.jcsrun.jobhandler;

import com.lanmeren.jcs.runner.IJCSRunner;
import com.lanmeren.jcs.runner.RunnerSQLReport;
import com.lanmeren.trinity.jcs2.jcsrun.cryptogram.Crypto;
import com.lanmeren.trinity.jcs2.jcsrun.dmparser.DMXMLGenerator;
import com.lanmeren.trinity.jcs2.jcsrun.dmparser.VODataManagement;
import com.lanmeren.trinity.jcs2.jcsrun.dmparser.VOFile;
import com.lanmeren.trinity.jcs2.jcsrun.dmparser.VOPlugin;
import com.lanmeren.trinity.jcs2.jcsrun.dmparser.VOProperty;
import com.lanmeren.trinity.jcs2.jcsrun.execution.ExternalJarLoader;
import com.lanmeren.trinity.jcs2.jcsrun.execution.MyClassLoader;
import com.lanmeren.trinity.jcs2.jcsrun.execution.ScriptFileResult;
import com.lanmeren.trinity.jcs2.jcsrun.execution.ScriptFileThread;
import com.lanmeren.trinity.jcs2.jcsrun.jna.JNAManager;
import com.lanmeren.trinity.jcs2.jcsrun.lock.LockFileUtil;
import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FileBomUtil;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FileItem;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;
import com.lanmeren.trinity.jcs2.jcsrun.utility.PropertyReader;
import com.lanmeren.jcs.agent.utility.SystemDataGenerator;
import com.lanmeren.trinity.jcs2.jcsrun.utility.SystemUtility;
import com.lanmeren.trinity.common.util.SystemVariableDrawer;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityDMTransformerHandler;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityErrorMessageXMLGenerator;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityJCSXML;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityJCSXMLGenerator;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * The class is to run an agent thread
 * 
 */
public class JCSAgentJobThread implements Runnable {
	/**
	 * Gates the print helper: trace messages reach standard output only while this flag is true.
	 */
	private final boolean SYSTEMOUTPRINT = false;
	
	/**
	 * Step descriptor given to the constructor. Every handler reads its settings from it, and some
	 * handlers write substituted values back into it. run() records timing and status on a clone
	 * of it instead.
	 */
	private TrinityJCSXML dao;

	/**
	 * Wall-clock stamps taken in run() and runProcessEnd(). The elapsed time in the reply is
	 * computed from their whole-second parts.
	 */
	private long startTimeInMilis;
	private long endTimeInMilis;
	/**
	 * Runner exit code, copied from ScriptFileResult by whichever handler ran. It stays 0 when the
	 * handler throws before the runner finishes, or when no handler matches the step type.
	 * runProcessEnd checks it against the success rule.
	 */
	private int returnCode;

	/**
	 * Folder under TMPFILEPATH whose unreplied subfolder receives the reply-status XML written at
	 * the end of every completed step.
	 */
	private final String XMLFOLDER = PropertyReader.getProperty("JCS_AGENT_FOLDER_XML");
	/**
	 * Folder under TMPFILEPATH that holds the file lists written by writeToUIDList. CMDEXTENSION
	 * below gives their extension.
	 */
	private final String CMDFOLDER = PropertyReader.getProperty("JCS_AGENT_FOLDER_FILELIST");
	private final String CMDEXTENSION = "lst";
	/**
	 * Root temp directory. The four configured folders are created beneath it, and embedded
	 * scripts and big data XML files are written into it or into its bdtmp subfolder.
	 */
	private final String TMPFILEPATH = PropertyReader.getProperty("JCS_AGENT_TMP_PATH");
	/**
	 * Both are handed to every runner. workingDirectory is also the base of the cert folder used
	 * for mail signature keystores, and agentEnvDirectory is given to each ExternalJarLoader.
	 */
	private final String workingDirectory, agentEnvDirectory; 
	/**
	 * Base program command and option string shared by the data management and big data runners.
	 * processDataManagement and processBigData append memory and flag settings to the program
	 * part.
	 */
	private final String DATAMGT_MAIN_PROGRAMPATH = PropertyReader.getProperty("DATAMGT_MAIN_PROGRAMPATH");
	private final String DATAMGT_MAIN_PROGRAMOPTION = PropertyReader.getProperty("DATAMGT_MAIN_PROGRAMOPTION");
	/**
	 * Folder under TMPFILEPATH where runProcessEnd writes the .out error XML.
	 */
	private final String OUTPUTFOLDER = PropertyReader.getProperty("JCS_AGENT_FOLDER_OUTPUT");
	private final String PIFOFOLDER = PropertyReader.getProperty("JCS_AGENT_FOLDER_PIFO");
	/**
	 * When this property reads true in any case, writeToUIDList adds each file's control file name
	 * after its path on the same line.
	 */
	private final String APPEND_CONTORLFILE_NAME = PropertyReader.getProperty("FILESOURCE_OUTPUTLIST_APPEND_CONTROLFILE");

	/**
	 * Collects error messages from the handlers and from run(). runProcessEnd writes it to a file
	 * only if it holds at least one message.
	 */
	private final TrinityErrorMessageXMLGenerator errMsgXML = new TrinityErrorMessageXMLGenerator();

	/**
	 * JVM exit statuses. SUCCESS ends every step that reaches the end phase, whatever its reply
	 * status. INTERRUPTED ends a step whose handler was interrupted, before any reply is written.
	 */
	private final int SUCCESS = 0;
	private final int INTERRUPTED = 1;

	/**
	 * Filled only by processSQLReport from the runner after it finishes. runProcessEnd copies both
	 * into the reply when the key is not blank.
	 */
	private String sqlReportKey;
	private String sqlReportFileName;
	
	/**
	 * Lock file name given to each runner; runProcessEnd updates it with status completed.
	 */
	private String lockFileName;
	
	/**
	 * One loader shared by every instance of this class. It starts with no URLs and uses the
	 * loader of this class as its parent.
	 */
	public static final MyClassLoader classLoader = new MyClassLoader(new URL[] {}, JCSAgentJobThread.class.getClassLoader());
	
	/**
	 * Placeholder in an external command that marks where the path of the written embedded script
	 * is inserted. If the command lacks it, the path is appended at the end instead.
	 */
	private final String EMBEDDED_SCRIPT = "${EMBEDDED_SCRIPT}";
	
	/**
	 * Only prepares state; no step work happens until run() is called. The folders created below
	 * mean later writes into the output, list and XML folders find their parent already present.
	 */
	public JCSAgentJobThread(TrinityJCSXML xml, String workingDirectory, String agentEnvDirectory, String lockFileName) {
		this.dao = xml;
		this.workingDirectory = workingDirectory;
		this.agentEnvDirectory = agentEnvDirectory;
		this.lockFileName = lockFileName;
		// Each folder is TMPFILEPATH with a trailing separator ensured by putSeperator, followed
		// by the configured folder name.
		String[] folders = { SystemUtility.putSeperator(TMPFILEPATH) + OUTPUTFOLDER,
				SystemUtility.putSeperator(TMPFILEPATH) + CMDFOLDER,
				SystemUtility.putSeperator(TMPFILEPATH) + XMLFOLDER,
				SystemUtility.putSeperator(TMPFILEPATH) + PIFOFOLDER };
		SystemUtility.checkAndCreateFolders(folders);
	}


	/**
	 * The method is to implement run in Runnable interface
	 */
	public void run() {
		// The reply is assembled on this clone: timing, return code and status are set there,
		// while the handlers keep reading and editing the original dao.
		TrinityJCSXML mydao = (TrinityJCSXML) dao.clone();
		JNAManager.configUnhook();

		// set task start date and start time
		mydao.setTask_startdate(SystemDataGenerator.getCurrentTaskDate() + "");
		mydao.setTask_starttime(SystemDataGenerator.getCurrentTime() + "");

		// Millisecond start stamp; only its whole seconds count toward the elapsed time reported
		// later.
		startTimeInMilis = Calendar.getInstance().getTimeInMillis();

		boolean processHasError = false;
		// Step types are matched ignoring case, so 'SQL Script' and 'sql script' take the same
		// branch. A type that matches no branch runs no handler and goes straight to the end phase
		// with return code 0 and no error.
		try {
			//check step type
			if (mydao.getStep_type().equalsIgnoreCase("external command")) {
				JCSLog.log(2, JCSAgentJobThread.class, "Step["
						+ dao.getStep_uuid() + "] processing external command.");
				this.processExternalCommand();
			} else if (mydao.getStep_type().equalsIgnoreCase("script file")) {
				JCSLog.log(2, JCSAgentJobThread.class, "Step["
						+ dao.getStep_uuid() + "] processing script file.");
				this.processScriptFile();
			} else if (mydao.getStep_type().equalsIgnoreCase("sql script")) {
				JCSLog.log(2, JCSAgentJobThread.class, "Step["
						+ dao.getStep_uuid() + "] processing sql script.");
				this.processSQLScript();
			} else if (mydao.getStep_type().equalsIgnoreCase("data management")) {
				JCSLog.log(2, JCSAgentJobThread.class, "Step["
						+ dao.getStep_uuid() + "] processing data management.");
				// Data management and its recovery share one handler; the flag only decides which
				// runner class property is read.
				this.processDataManagement(false);
			} else if (mydao.getStep_type().equalsIgnoreCase("data management recovery")) {
				JCSLog.log(2, JCSAgentJobThread.class, "Step["
						+ dao.getStep_uuid() + "] processing data management recovery.");
				this.processDataManagement(true);
			} else if (mydao.getStep_type().equalsIgnoreCase("send mail")) {
				JCSLog.log(2, JCSAgentJobThread.class, "Step ["
						+ dao.getStep_uuid() + "] processing send mail.");
				this.processSendMail();
			} else if (mydao.getStep_type().equalsIgnoreCase("ftp")) {
				JCSLog.log(2, JCSAgentJobThread.class, "Step["
						+ dao.getStep_uuid() + "] processing ftp.");
				this.processFTP();
			} else if (mydao.getStep_type().equalsIgnoreCase("bigdata")) {
				JCSLog.log(2, JCSAgentJobThread.class, "Step["
						+ dao.getStep_uuid() + "] processing big data.");
				this.processBigData();
			} else if (mydao.getStep_type().equalsIgnoreCase("sql report")) {
				JCSLog.log(2, JCSAgentJobThread.class, "Step ["
						+ dao.getStep_uuid() + "] processing sql report.");
				this.processSQLReport();
			} else if (mydao.getStep_type().equalsIgnoreCase("rest client")) {
				JCSLog.log(2, JCSAgentJobThread.class, "Step ["
						+ dao.getStep_uuid() + "] processing rest client.");
				this.processRestClient();
			}
		} catch (InterruptedException e) {
			// An interrupt ends the JVM with INTERRUPTED right here, so runProcessEnd never runs:
			// no reply XML is written and the lock file is not marked completed.
			JCSLog.log(2, JCSAgentJobThread.class, "Step["
					+ dao.getStep_uuid() + "] was interrupted.");
			System.exit(INTERRUPTED);
		} catch (Exception e) {
			// Any other failure is recorded for the error XML, and processHasError then forces an
			// error reply whatever returnCode holds.
			errMsgXML.addErrorMessage(e);
			JCSLog.error(this.getClass(), e);
			processHasError = true;
		}

		// Reached after a normal return from a handler or after a non-interrupt failure.
		runProcessEnd(mydao, processHasError);
	}
	
	/**
	 * Turns the handler outcome into the reply: error file, end stamps, elapsed seconds, return
	 * code, report fields and status. The finally block then writes the reply XML, updates the
	 * lock and exits, even when building the reply failed.
	 */
	private void runProcessEnd(TrinityJCSXML mydao, boolean processHasError) {
		try {
			// The error XML goes to <TMPFILEPATH>/<output folder>/<task uuid><job uuid><step
			// uuid>.out. This is the same base name every handler gives its ScriptFileResult.
			if (!errMsgXML.isEmpty()) {
				writeErrorOutputFile(dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid(),
						"out", 
						errMsgXML.toXML());
			}
			// set task end date and end time
			mydao.setTask_enddate(SystemDataGenerator.getCurrentTaskDate() + "");
			mydao.setTask_endtime(SystemDataGenerator.getCurrentTime() + "");
			endTimeInMilis = Calendar.getInstance().getTimeInMillis();
			// Each stamp is cut to whole seconds before subtracting. A start at 1999 ms and an end
			// at 2001 ms count as 2 - 1 = 1 second, while 1000 ms to 1999 ms counts as 0.
			String elapsed = ((endTimeInMilis / 1000) - (startTimeInMilis / 1000)) + "";
			JCSLog.log(3, this.getClass(), "Step["
					+ dao.getStep_uuid() + "] start time in milis is "
					+ startTimeInMilis + ", end time in milis is "
					+ endTimeInMilis + " and elapsed time is "
					+ elapsed + ".");

			// set elapse time
			mydao.setElapsedtime(elapsed);
			// set return code.
			mydao.setReturncode(this.returnCode + "");

			// Only a SQL report step sets sqlReportKey, so for other steps these reply fields keep
			// whatever the clone already held.
			if (sqlReportKey != null && !sqlReportKey.trim().isEmpty()) {
				mydao.setSqlReportKey(sqlReportKey);
				mydao.setReport_zipfilename(sqlReportFileName);
			}

			// set reply status
			if (processHasError) {
				// An internal exception from a handler overrides any success rule.
				mydao.setReply_status("error");
				JCSLog.log(3, this.getClass(), "Step["
						+ dao.getStep_uuid() + "] has internal exception. Return " + mydao.getReply_status() + ".");
			} else if (dao.getSuccessrule_rule().equalsIgnoreCase("2")) {
				if (this.returnCode <= Integer.parseInt(dao.getSuccessrule_value2())
						&& this.returnCode >= Integer.parseInt(dao
								.getSuccessrule_value1())) {
					mydao.setReply_status("success");
				} else {
					mydao.setReply_status("error");
				}
				JCSLog.log(3, this.getClass(), "Step["
						+ dao.getStep_uuid() + "] return code is "
						+ this.returnCode + " and success rule is "
						+ dao.getSuccessrule_rule()
						+ " and success value 1 is "
						+ dao.getSuccessrule_value1()
						+ " and success value 2 is "
						+ dao.getSuccessrule_value2() + ". Return "
						+ mydao.getReply_status() + ".");
			} else if (dao.getSuccessrule_rule().equalsIgnoreCase("1")) {

				// Rule 1 needs an exact match: with value1 0, only return code 0 is success.
				if (this.returnCode == Integer.parseInt(dao.getSuccessrule_value1())) {
					mydao.setReply_status("success");
				} else {
					mydao.setReply_status("error");
				}

				JCSLog.log(3, this.getClass(), "Step["
						+ dao.getStep_uuid() + "] return code is "
						+ this.returnCode + " and success rule is "
						+ dao.getSuccessrule_rule()
						+ " and success value is "
						+ dao.getSuccessrule_value1() + ". Return "
						+ mydao.getReply_status() + ".");
			} else {
				mydao.setReply_status("success");
				JCSLog.log(3, this.getClass(), "Step["
						+ dao.getStep_uuid()
						+ "] does not have success rule. Return "
						+ mydao.getReply_status() + ".");
			}
		} catch (Exception e) {
			// A failure while building the reply, such as a null rule or a non-numeric bound,
			// marks the step as error and still reaches the finally block.
			JCSLog.log(2, JCSAgentJobThread.class, "Step["
					+ dao.getStep_uuid()
					+ "] error with uncatch exception in closing: "
					+ e.getMessage());
			mydao.setReply_status("error");
		} finally {
			// write into xml.
			writeUnreplyXml(mydao);		
			
			// mark the lock file as completed
        	try {
        		// The lock file content is updated with status completed rather than removed.
        		HashMap<String, String> content = new HashMap<String, String>();
        		content.put("status", "completed");
        		try {
					LockFileUtil.update(lockFileName, content);
				} catch(FileNotFoundException fnfe) {
					//just ignore when job already delete the lock file
				}
			} catch (Exception e) {
				//just ignore when job already delete the lock file
				if (! (e instanceof FileNotFoundException)) {
					// Any other lock update failure is rethrown unchecked from the finally block,
					// so the exit call below is not reached.
					throw new RuntimeException(e);
				}
			}
        	//exit jvm
			System.exit(SUCCESS);
		}
	}
	
	/**
	 * Builds and runs the data management runner. It widens the program command from the DM
	 * properties and chooses the JVM option string. It substitutes placeholders into every plugin,
	 * injects the step's file items into system-input plugins, and serializes the definition with
	 * DMXMLGenerator as the runner's script. Returns false; the outcome stays in returnCode.
	 */
	private boolean processDataManagement(boolean isRecovery) throws Exception {
		try {
			String runnerclass = null;
			if (isRecovery) {
				// Recovery and normal runs differ only in this runner class property.
				runnerclass = PropertyReader.getProperty("DMRECOVERY_MAIN");
			} else {
				runnerclass = PropertyReader.getProperty("DATAMGT_MAIN");
			}
			
			ExternalJarLoader jar = new ExternalJarLoader(agentEnvDirectory);

			VODataManagement datamgt = dao.getDm();
			String progra = DATAMGT_MAIN_PROGRAMPATH;
			String option = DATAMGT_MAIN_PROGRAMOPTION;
			
			String userOption = "";
			String userOptionMode = "0";

			String encoding = "";
			// The property map drives the command line. When the map is null or empty, the program
			// stays the bare configured path and the encoding stays empty.
			HashMap<String, String> propmap = datamgt.getProp();
			if (propmap != null && propmap.size() > 0) {
				String minmem = (propmap.get("minmem") == null) ? "" : propmap
						.get("minmem");
				String maxmem = (propmap.get("maxmem") == null) ? "" : propmap
						.get("maxmem");
				String debug = (propmap.get("debug") == null) ? "" : propmap
						.get("debug");
				String simple = (propmap.get("simple") == null) ? "" : propmap
						.get("simple");
				String pushdown = (propmap.get("pushdown") == null) ? ""
						: propmap.get("pushdown");
				
				// A missing or empty encoding falls back to the platform file.encoding value.
				encoding = propmap.get("encoding");
				if (encoding == null || encoding.length() == 0) {
					encoding = new FortifyUtil().doSkipFortifyCheck(System.getProperty("file.encoding"));
				}
				
				// jvmsetting selects how jvmoption is combined with the configured option below;
				// it defaults to 0.
				userOptionMode = (propmap.get("jvmsetting") == null) ? "0" : propmap
						.get("jvmsetting");
				userOption = (propmap.get("jvmoption") == null) ? "" : propmap
						.get("jvmoption");
						
				// Pieces are joined with single spaces, so an empty minmem still leaves its space.
				// Path P with only maxmem X and debug true gives 'P  X <encoding> -debug'.
				progra = progra + " " + minmem + " " + maxmem + " " + encoding
						+ ((debug.trim().equalsIgnoreCase("true")) ? " -debug"
								: "")
						+ ((simple.trim().equalsIgnoreCase("true")) ? " -simple"
								: "")
						+ ((pushdown.trim().equalsIgnoreCase("true")) ? " -pushdown"
								: "");
			}
			
			// Mode 1 appends the user option to the configured option, or uses it alone when none
			// is configured. Mode 2 replaces the configured option. Any other mode keeps the
			// configured option and ignores jvmoption.
			if("1".equals(userOptionMode)) {
				if(option!=null && !option.trim().isEmpty()) {
					option = option + " " + userOption;
				} else {
					option = userOption;
				}
			}else if("2".equals(userOptionMode)) {
				option = userOption;
			}
			
			
            // Plugins and their properties are edited in place inside dao's data management
            // object, so DMXMLGenerator later serializes the substituted values.
            for (VOPlugin plugin : datamgt.getPlugin()) {
            	for (VOProperty property : plugin.getPlugin_prop()) {
            		String propertyValue = property.getProp_value();
            		// Domain variables are resolved first, then date variables, for each property
            		// value.
            		String newPropertyValue = replaceTXDate(replaceDomainVariables(propertyValue), dao.getTask_txdate(), dao.getTask_pretxdate());
            		property.setProp_value(newPropertyValue);
            	}
            	
            	if (plugin.getInputFile_type() != null && plugin.getInputFile_type().equalsIgnoreCase("system")) {
        			List<VOFile> fileList = new ArrayList<VOFile>();
        			
        			StringBuilder buff= new StringBuilder(2048);
        			// Requires a non-null file item list in dao. Items keep their list order in
        			// both the VOFile list and the XML.
        			for (FileItem item : dao.getFileitem()) {
        				
        				VOFile file=new VOFile();
        				file.setFile_count(item.getFileitem_record());
        				file.setFile_name(item.getFileitem_filename());
        				file.setFile_path(item.getFileitem_filepath());
        				file.setFile_size(item.getFileitem_size());
        				file.setFile_control(item.getFileitem_controlfile());
        				fileList.add(file);
        				
        				// Each item contributes one self-closing element with attributes in path,
        				// name, size, count, controlfile order.
        				buff.append("<file path=\"" + item.getFileitem_filepath() + 
        						"\" name=\"" + item.getFileitem_filename() + 
        						"\" size=\"" + item.getFileitem_size() + 
        						"\" count=\"" + item.getFileitem_record() + 
        						"\" controlfile=\"" + item.getFileitem_controlfile() +
        						"\"/>" );
        				
        			}
        			String xml = plugin.getPlugin_xml();
        			String header = "";
        			String footer = "";
        			// The file elements are spliced in just before the first <column-meta> tag, or
        			// the empty <column-meta/> tag. If neither tag is present, header and footer
        			// stay empty and the plugin XML becomes only the file elements.
        			if (xml.indexOf("<column-meta>") != -1) {
        				header = xml.substring(0, xml.indexOf("<column-meta>"));
        				footer = xml.substring(xml.indexOf("<column-meta>"), xml.length());
        			} else if (xml.indexOf("<column-meta/>") != -1) {
        				header = xml.substring(0, xml.indexOf("<column-meta/>"));
        				footer = xml.substring(xml.indexOf("<column-meta/>"), xml.length());
        			}
        			String nxml = header + buff.toString() + footer;
        			
        			plugin.setPlugin_xml(nxml);
        			
        			plugin.setFile(fileList);
        		}
            	// After the optional splice, the whole plugin XML is substituted and passed
            	// through TrinityDMTransformerHandler with the variable map and both dates. Its
            	// parsed result replaces the plugin XML.
            	String pluginxml = plugin.getPlugin_xml();
            	pluginxml = replaceTXDate(replaceDomainVariables(pluginxml), dao.getTask_txdate(), dao.getTask_pretxdate());
            	TrinityDMTransformerHandler th = new TrinityDMTransformerHandler(pluginxml,collectMapVariables(dao.getDomain_var()), dao.getTask_txdate(), dao.getTask_pretxdate());
            	plugin.setPlugin_xml(th.parseTransformerXML());
			}
            // Server address, both ports and the task, job and step ids go into the definition
            // before it is serialized.
            datamgt.setServer(dao.getJcsserver_ip());
            datamgt.setUdpPort(dao.getJcsserver_udp_port());
            datamgt.setTcpPort(dao.getJcsserver_tcp_port());
            datamgt.setTaskuid(dao.getTask_uuid());
            datamgt.setJobuid(dao.getJob_uuid());
            datamgt.setStepuid(dao.getStep_uuid());
            

			DMXMLGenerator gene = new DMXMLGenerator(datamgt);
			String XMLString = gene.generateXML();

			// A missing runner class property is reported in the error XML and also thrown; run()
			// records the thrown exception too, so two messages reach the file.
			if (runnerclass == null || runnerclass.length() < 1) {
				this.errMsgXML.addErrorMessage(new Exception(
						"Failed to load class. Class is not provided."));
				throw new ClassNotFoundException("Step["
						+ dao.getStep_uuid()
						+ "] runner class not provided.");
			}
			
			// The loader result is cast straight to IJCSRunner, so it must already be a runner
			// instance. A null result means loading failed.
			Object rplyClass = jar.loadClass(runnerclass);
			
			IJCSRunner runner = (IJCSRunner) rplyClass;
			
			if (runner == null) {
				this.errMsgXML.addErrorMessage(new Exception(
						"Failed to load class[" + runnerclass + "]."));
				throw new ClassNotFoundException("Step["
						+ dao.getStep_uuid() + "] cannot find "
						+ runnerclass + ".");
			}

			runner.setLockFileName(lockFileName);			
			List<String> dataFile = collectFilePath(dao.getFileitem());
			runner.setDataFile(dataFile);
			
			runner.setProgram(progra);
			runner.setScript(XMLString);
			runner.setWorkingDirectory(workingDirectory);
			runner.setAgentEnvDirectory(agentEnvDirectory);
			// The runner UUID is the task uuid plus the job uuid, without the step uuid.
			runner.setUUID(dao.getTask_uuid() + dao.getJob_uuid());
			runner.setOption(option);

			// The encoding is passed only when it differs from the platform file.encoding value.
			if (!encoding.equals(System.getProperty("file.encoding"))) {
				runner.setEncoding(encoding);
			}

			JCSLog.log(3, this.getClass(), "Step["
					+ dao.getStep_uuid() + "] runner's DataFile size is '"
					+ dataFile.size() + "' Runner Class is '" + runnerclass
					+ "' Program is '" + progra + "' Script is [" + XMLString
					+ "]Working Directory is [" + workingDirectory + "].");

			// ScriptFileResult is shared with the runner thread. It carries naming data for the
			// output file and is polled for completion, return code and error.
			ScriptFileResult sfr = new ScriptFileResult();
			sfr.setScripttype("Data Management");
			sfr.setFilename(dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid());
			sfr.setExtention("out");
			sfr.setBussentity(dao.getJob_bussentity());
			sfr.setCategory(dao.getJob_category());
			sfr.setJob(dao.getJob_name());
			sfr.setStep(dao.getStep_name());
			sfr.setTaskdate(dao.getTask_taskdate());
			sfr.setTasktime(dao.getTask_tasktime());
			ScriptFileThread sft = new ScriptFileThread(sfr, runner);
			Thread myThread = new Thread(sft);
			// From here the step thread only waits; the runner itself executes on myThread.
			myThread.start();

			try {
				// Polling in one-second steps means the step can finish up to a second after the
				// runner does.
				while (!sfr.isCompletetask()) {
					Thread.sleep(1000); // check every second.
				}

				// returnCode is set only after completion is reported, so the end phase never sees
				// a value from a runner still in progress.
				returnCode = sfr.getReturncode();
				if (sfr.isError()) {
					String message = sfr.getMessage();
					if (message != null && message.length() > 5) { // only adds error message when message length is more than 5
						this.errMsgXML.addErrorMessage(message);
					}
				}

				return false;
			} catch (InterruptedException ec) {
				// On interrupt, the runner is told to stop before the exception reaches run(),
				// which exits the JVM with INTERRUPTED.
				runner.interrupt();
				throw ec;
			}

		} catch (Exception e) {
			// Rethrown unchanged so run() records it in the error XML.
			throw e;
		}
	}

	/**
	 * The method is to process a script file
	 * 
	 * @return boolean: always false; the result is kept in returnCode
	 * @throws Exception
	 *             DG: MSG Exception in processing: 1)replace SystemVariable,
	 *             2)get new instance class, 3) runner is null, 4)
	 *             FileNotFoundException, 5) IOException
	 */
	private boolean processScriptFile() throws Exception {
		try {
			// 1. get origionnal script
			String script = null;
			// An embedded script comes from dao with a newline added. Otherwise the file at script
			// path plus name is read, which can also store a byte-order-mark encoding into dao.
			if (Boolean.valueOf(dao.getEmbeddedsql())) {
				script = dao.getScriptsql() + "\n";
			} else {
				script = readScriptFile(dao.getScriptpath(), dao.getScriptname(), dao.getScriptencoding());
			}

			String runnerclass = null;
			String programPath = "";
			
			// The trimmed type selects the runner class and program path properties, matched
			// ignoring case.
			String scripttype = dao.getScripttype().trim();

			boolean useFile = false;
			// The first five types get placeholder substitution on the script text. The shell and
			// perl wrapper types set useFile and hand the runner the script file path instead, so
			// their text is not substituted here.
			if (scripttype.equalsIgnoreCase("bteq")) { // has Systemvariable
				runnerclass = PropertyReader.getProperty("SCRIPTFILE_BTEQ");
				script = replaceTXDate(replaceDomainVariables(script),  dao.getTask_txdate(), dao.getTask_pretxdate());
				programPath = PropertyReader
						.getProperty("SCRIPTFILE_BTEQ_PROGRAMPATH");
			} else if (scripttype.equalsIgnoreCase("fastload")) { // has Systemvariable
				runnerclass = PropertyReader.getProperty("SCRIPTFILE_FASTLOAD");
				script = replaceTXDate(replaceDomainVariables(script),  dao.getTask_txdate(), dao.getTask_pretxdate());
				programPath = PropertyReader
						.getProperty("SCRIPTFILE_FASTLOAD_PROGRAMPATH");
			} else if (scripttype.equalsIgnoreCase("multiload")) { // has Systemvariable
				runnerclass = PropertyReader
						.getProperty("SCRIPTFILE_MULTILOAD");
				script = replaceTXDate(replaceDomainVariables(script),  dao.getTask_txdate(), dao.getTask_pretxdate());
				programPath = PropertyReader
						.getProperty("SCRIPTFILE_MULTILOAD_PROGRAMPATH");
			} else if (scripttype.equalsIgnoreCase("tpump")) { // has Systemvariable
				runnerclass = PropertyReader.getProperty("SCRIPTFILE_TPUMP");
				script = replaceTXDate(replaceDomainVariables(script),  dao.getTask_txdate(), dao.getTask_pretxdate());
				programPath = PropertyReader
						.getProperty("SCRIPTFILE_TPUMP_PROGRAMPATH");
			} else if (scripttype.equalsIgnoreCase("fastexport")) { // has Systemvariable
				runnerclass = PropertyReader
						.getProperty("SCRIPTFILE_FASTEXPORT");
				script = replaceTXDate(replaceDomainVariables(script),  dao.getTask_txdate(), dao.getTask_pretxdate());
				programPath = PropertyReader
						.getProperty("SCRIPTFILE_FASTEXPORT_PROGRAMPATH");
			} else if (scripttype.equalsIgnoreCase("perl with bteq")) {
				useFile = true;
				runnerclass = PropertyReader
						.getProperty("SCRIPTFILE_PERLWITHBTEQ");
				programPath = PropertyReader
						.getProperty("SCRIPTFILE_PERLWITHBTEQ_PROGRAMPATH");
			} else if (scripttype.equalsIgnoreCase("perl with fastload")) {
				useFile = true;
				runnerclass = PropertyReader
						.getProperty("SCRIPTFILE_PERLWITHFASTLOAD");
				programPath = PropertyReader
						.getProperty("SCRIPTFILE_PERLWITHFASTLOAD_PROGRAMPATH");
			} else if (scripttype
					.equalsIgnoreCase("perl with multiload")) {
				useFile = true;
				runnerclass = PropertyReader
						.getProperty("SCRIPTFILE_PERLWITHMULTILOAD");
				programPath = PropertyReader
						.getProperty("SCRIPTFILE_PERLWITHMULTILOAD_PROGRAMPATH");
			} else if (scripttype.equalsIgnoreCase("perl with tpump")) {
				useFile = true;
				runnerclass = PropertyReader
						.getProperty("SCRIPTFILE_PERLWITHTPUMP");
				programPath = PropertyReader
						.getProperty("SCRIPTFILE_PERLWITHTPUMP_PROGRAMPATH");
			} else if (scripttype
					.equalsIgnoreCase("perl with fastexport")) {
				useFile = true;
				runnerclass = PropertyReader
						.getProperty("SCRIPTFILE_PERLWITHFASTEXPORT");
				programPath = PropertyReader
						.getProperty("SCRIPTFILE_PERLWITHFASTEXPORT_PROGRAMPATH");
			} else if (scripttype
					.equalsIgnoreCase("shell with bteq")) {
				useFile = true;
				runnerclass = PropertyReader
						.getProperty("SCRIPTFILE_SHELLWITHBTEQ");
				programPath = PropertyReader
						.getProperty("SCRIPTFILE_SHELLWITHBTEQ_PROGRAMPATH");
			} else if (scripttype
					.equalsIgnoreCase("shell with fastload")) {
				useFile = true;
				runnerclass = PropertyReader
						.getProperty("SCRIPTFILE_SHELLWITHFASTLOAD");
				programPath = PropertyReader
						.getProperty("SCRIPTFILE_SHELLWITHFASTLOAD_PROGRAMPATH");
			} else if (scripttype
					.equalsIgnoreCase("shell with multiload")) {
				useFile = true;
				runnerclass = PropertyReader
						.getProperty("SCRIPTFILE_SHELLWITHMULTILOAD");
				programPath = PropertyReader
						.getProperty("SCRIPTFILE_SHELLWITHMULTILOAD_PROGRAMPATH");
			} else if (scripttype
					.equalsIgnoreCase("shell with tpump")) {
				useFile = true;
				runnerclass = PropertyReader
						.getProperty("SCRIPTFILE_SHELLWITHTPUMP");
				programPath = PropertyReader
						.getProperty("SCRIPTFILE_SHELLWITHTPUMP_PROGRAMPATH");
			} else if (scripttype
					.equalsIgnoreCase("shell with fastexport")) {
				useFile = true;
				runnerclass = PropertyReader
						.getProperty("SCRIPTFILE_SHELLWITHFASTEXPORT");
				programPath = PropertyReader
						.getProperty("SCRIPTFILE_SHELLWITHFASTEXPORT_PROGRAMPATH");
			}

			// Class loader for external jar files
			ExternalJarLoader jar = new ExternalJarLoader(agentEnvDirectory);

			// An unknown script type leaves runnerclass null, as does a missing property; both end
			// here with a ClassNotFoundException.
			if (runnerclass == null || runnerclass.length() < 1) {
				this.errMsgXML.addErrorMessage(new Exception(
						"Failed to load class. Class is not provided."));
				throw new ClassNotFoundException("Step["
						+ dao.getStep_uuid() + "] runner class not provided.");
			}
			
			JCSLog.log(3, this.getClass(), "Step[" + dao.getStep_uuid() + "] runner class is " + runnerclass + ".");

			Object rplyClass = jar.loadClass(runnerclass);
			IJCSRunner runner = (IJCSRunner) rplyClass;			
			if (runner == null) {
				this.errMsgXML.addErrorMessage(new Exception("Failed to load class[" + runnerclass + "]."));
				throw new ClassNotFoundException("Step["+ dao.getStep_uuid() + "] cannot find " + runnerclass + ".");
			}
			
			runner.setLockFileName(lockFileName);	
			// File items become full paths through collectFilePath, which returns an empty list
			// when there are none.
			List<String> dataFile = collectFilePath(dao.getFileitem());
			HashMap<String, String> envVar = collectMapVariables(dao.getDomain_var());		
			if (envVar == null) {
				JCSLog.log(3, this.getClass(), "Environment variables map is null.");
			} else {
				for (String key : envVar.keySet()) {
					// set value to empty before setcurrentenv var to avoid
					// null in env var
					if (envVar.get(key) == null) {
						envVar.put(key, "");
					}
				}
			}
			runner.setDataFile(dataFile);
			// Runs after readScriptFile, so an encoding detected from a byte-order mark and stored
			// in dao reaches the runner.
			runner.setEncoding(dao.getScriptencoding());
			runner.setEnvVar(envVar);
			runner.setProgram(programPath);
			runner.setUUID(dao.getTask_uuid() + dao.getJob_uuid());
			String logending = "";
			// Wrapper types get the script file path, built from dao's path and name with
			// putSeperator; the other types get the processed script text.
			if (useFile) {
				logending = "Script File is [" + SystemUtility
						.putSeperator(dao.getScriptpath())
						+ dao.getScriptname() + "].";
				runner.setScriptFile(SystemUtility.putSeperator(dao.getScriptpath()) + dao.getScriptname());
			} else {
				// always send the processed content of script.
				logending = "Script is [" + script + "].";
				runner.setScript(script);
			}
			// Script arguments are passed only when set, and without placeholder substitution.
			if (dao.getScriptargs() != null) {
				runner.setArgument(dao.getScriptargs());
			}
			runner.setWorkingDirectory(workingDirectory);
			runner.setAgentEnvDirectory(agentEnvDirectory);

			for (String key : dataFile) {
				JCSLog.log(3, this.getClass(), "DataFile[" + key
						+ "]");
			}

			JCSLog.log(3, this.getClass(), "Step["
					+ dao.getStep_uuid() + "] runner's DataFile size is '"
					+ dataFile.size() + "' Runner Class is '" + runnerclass
					+ "' Program Path is '" + programPath
					+ "' Working Directory is [" + workingDirectory + "]"
					+ "Env. Variable size is '" + envVar.size() + "' "
					+ logending);

			// Base name of task, job and step uuids, the same name runProcessEnd uses for the
			// error file.
			ScriptFileResult sfr = new ScriptFileResult();
			sfr.setFilename(dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid());
			sfr.setExtention("out");
			sfr.setBussentity(dao.getJob_bussentity());
			sfr.setCategory(dao.getJob_category());
			sfr.setJob(dao.getJob_name());
			sfr.setTaskdate(dao.getTask_taskdate());
			sfr.setStep(dao.getStep_name());
			sfr.setTasktime(dao.getTask_tasktime());
			sfr.setScripttype(scripttype);
			ScriptFileThread sft = new ScriptFileThread(sfr, runner);
			Thread myThread = new Thread(sft);
			myThread.start();
			try {
				while (!sfr.isCompletetask()) {
					Thread.sleep(1000); // check every second.
				}
				returnCode = sfr.getReturncode();

				if (sfr.isError()) {
					sfr.getMessage();
				}

				return false;
			} catch (InterruptedException ec) {
				runner.interrupt();
				throw ec;
			}

		} catch (Exception e) {			
			throw e;
		}
	}

	/**
	 * The method is to process an external command
	 * 
	 * @return boolean: always false; the result is kept in returnCode
	 * @throws Exception
	 *             DG MSG: Any exception happened in execution.
	 */
	private boolean processExternalCommand() throws Exception {
		String runnerclass = "com.lanmeren.jcs.runner.RunnerExternalCommand";
		// A non-empty run-as user switches to the runner class that executes the command under
		// another account.
		if (dao.getRunas_user() != null && dao.getRunas_user().length() > 0) {
			runnerclass = "com.lanmeren.jcs.runner.RunnerExternalCommandOtherUser";
		}

		// class loader for external jar files
		ExternalJarLoader jar = new ExternalJarLoader(agentEnvDirectory);		
		
		JCSLog.log(3, this.getClass(), "Step[" + dao.getStep_uuid() + "] runner class is " + runnerclass + ".");
		
		Object rplyClass = jar.loadClass(runnerclass); 
		IJCSRunner runner = (IJCSRunner) rplyClass;			
		if (runner == null) {
			this.errMsgXML.addErrorMessage(new Exception("Failed to load class[" + runnerclass + "]."));
			throw new ClassNotFoundException("Step["+ dao.getStep_uuid() + "] cannot find " + runnerclass + ".");
		}

		runner.setLockFileName(lockFileName);
		String command = dao.getCommand_cmd();
		
		JCSLog.log(3, this.getClass(),  "Command [" + command + "].");
		
		String arguments = dao.getCommand_args();
	
		// In automation file mode, only the first file item's control file is passed. Otherwise
		// every file item is listed in a .lst file, and that file's path is passed.
		boolean isAutomationFilemode = "true".equalsIgnoreCase(PropertyReader.getProperty("AUTOMATION_FILEMODE"));
	
		// set value for command and arguments.
		
		String files = ""; // the file list information from the file items
		// Command and arguments are substituted before the embedded script path is added, so the
		// inserted path is never itself substituted.
		command = replaceDomainVariables(command); 
		command = replaceTXDate(command, dao.getTask_txdate(), dao.getTask_pretxdate());
		arguments = replaceDomainVariables(arguments); 
		arguments = replaceTXDate(arguments, dao.getTask_txdate(), dao.getTask_pretxdate());

		List<FileItem> fItem = dao.getFileitem();
		// With no file items, files stays empty. When the file argument is applied, the arguments
		// are then followed by a single trailing space.
		if(fItem!=null && fItem.size()>0){
			if (isAutomationFilemode) {
				files = fItem.get(0).getFileitem_controlfile();
			} else {
				// write file list to a file.
				String filename = dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid();
				
				// writeToUIDList returns an empty string when the write fails; in that case no
				// list path is added.
				String filepath = writeToUIDList(filename, fItem);
				
				if(filepath!=null && filepath.length()>0){
					files = files + filepath + " ";
				}
			}
		}
		// For an embedded script, the text is written to <TMPFILEPATH>/<task uuid><step
		// uuid><extension>, and the command receives that path.
		if (Boolean.valueOf(dao.getEmbeddedsql())) {
			writeEmbeddedScriptFile();
			String fileExtensions = dao.getFileextensions();
			if (fileExtensions == null) {
				fileExtensions = "";
			}
			// The extension always starts with a dot: 'sh' becomes '.sh', '.bat' stays as it is,
			// and a missing extension leaves just '.'.
			if (!fileExtensions.startsWith(".")) {
				fileExtensions = "." + fileExtensions;
			}
			String filePath = SystemUtility.putSeperator(TMPFILEPATH)
					+ dao.getTask_uuid() + dao.getStep_uuid() + fileExtensions;
			// Every occurrence of ${EMBEDDED_SCRIPT} in the command is replaced. Without the
			// placeholder, the path becomes the last word of the command.
			if (command.indexOf(EMBEDDED_SCRIPT) != -1) {
				command = command.replace(EMBEDDED_SCRIPT, filePath);
			} else {
				command = command + " " + filePath;
			}
		}
		
		runner.setEncoding(dao.getScriptencoding());
		runner.setProgram(command);
		// command program path from the agent properties file.
		String commandProgramPath = PropertyReader.getProperty("EXTERNAL_COMMAND_EXECUTOR"); 
		// The executor from the agent properties is handed over separately from the command text
		// built above.
		runner.setCommandProgram(commandProgramPath);
		
		// Only the text false, in any case, adds the file list after the arguments; any other
		// value sends the arguments alone.
		if (dao.getDNTApplyFileArg().equalsIgnoreCase("false")) {
			runner.setArgument(arguments + " " + files);
		}else {
			runner.setArgument(arguments);
		}
		runner.setWorkingDirectory(workingDirectory);
		runner.setAgentEnvDirectory(agentEnvDirectory);
		runner.setUUID(dao.getTask_uuid() + dao.getJob_uuid());
		HashMap<String, String> envVar = collectMapVariables(dao.getDomain_var());
		runner.setUserID(dao.getRunas_user());
		// The stored run-as password is passed through Crypto.getDeparseString before the runner
		// receives it.
		runner.setPassword(Crypto.getDeparseString(dao.getRunas_pwd()));
		runner.setPort(dao.getRunas_port());
		runner.setLoadProfile(dao.getLoadUserProfile());
		
		if (envVar == null) {
			JCSLog.log(3, this.getClass(),  "Environment variables map is null.");
		} else {
			for (String key : envVar.keySet()) {
				if (envVar.get(key) == null) { // set value to empty before set
												// current env var to avoid null
												// in env var
					envVar.put(key, "");
				}
			}
		}
		runner.setEnvVar(envVar);	
		
		ScriptFileResult sfr = new ScriptFileResult();
		sfr.setFilename(dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid());
		sfr.setExtention("out");
		sfr.setBussentity(dao.getJob_bussentity());
		sfr.setCategory(dao.getJob_category());
		sfr.setJob(dao.getJob_name());
		sfr.setTaskdate(dao.getTask_taskdate());
		sfr.setTasktime(dao.getTask_tasktime());
		sfr.setStep(dao.getStep_name());
		sfr.setScripttype("External Command");
		
		
		ScriptFileThread sft = new ScriptFileThread(sfr, runner);
		Thread myThread = new Thread(sft);
		myThread.start();
		try {
			while (!sfr.isCompletetask()) {
				Thread.sleep(1000); // check every second.
			}
			returnCode = sfr.getReturncode();

			// The embedded script file is removed only after the runner completes normally; an
			// interrupt leaves it in place.
			if (Boolean.valueOf(dao.getEmbeddedsql())) {
				deleteEmbeddedScriptFile();
			}
			
			if (sfr.isError()) {
				sfr.getMessage();
			}

			return false;
		} catch (InterruptedException ec) {
			runner.interrupt();
			throw ec;
		}
	}

	/**
	 * The method is to process a SQL script file
	 * 
	 * @return boolean: always false; the result is kept in returnCode
	 * @throws Exception
	 *             DG MSG: Exception in file reading/system variable
	 *             replacement/Exception in running class runner
	 */
	private boolean processSQLScript() throws Exception {
		try {
			// 1. get origionnal script
			String script = null;
			if (Boolean.valueOf(dao.getEmbeddedsql())) {
				script = dao.getScriptsql() + "\n";
			} else {
				script = readScriptFile(dao.getScriptpath(), dao.getScriptname(), dao.getScriptencoding());
			}
					
			String runnerclass = null;
			String programPath = "";
			String scripttype = dao.getScripttype().trim();
			// Unlike processScriptFile, every SQL type gets placeholder substitution, done once
			// before the type is matched.
			script = replaceTXDate(replaceDomainVariables(script), dao.getTask_txdate(), dao.getTask_pretxdate()); // has Systemvariable

			if (scripttype.equalsIgnoreCase("sql-db2")) {
				runnerclass = PropertyReader.getProperty("SCRIPTFILE_SQLDB2"); 
				programPath = PropertyReader.getProperty("SCRIPTFILE_SQLDB2_PROGRAMPATH");
			} else if (scripttype.equalsIgnoreCase("sql-mysql")) {
				runnerclass = PropertyReader.getProperty("SCRIPTFILE_SQLMYSQL");
				programPath = PropertyReader.getProperty("SCRIPTFILE_SQLMYSQL_PROGRAMPATH");
			} else if (scripttype.equalsIgnoreCase("sql-mssql")) {
				runnerclass = PropertyReader.getProperty("SCRIPTFILE_SQLMSSQL"); 
				programPath = PropertyReader.getProperty("SCRIPTFILE_SQLMSSQL_PROGRAMPATH");
			} else if (scripttype.equalsIgnoreCase("sql-oracle")) {
				runnerclass = PropertyReader.getProperty("SCRIPTFILE_SQLORACLE");
				programPath = PropertyReader.getProperty("SCRIPTFILE_SQLORACLE_PROGRAMPATH");
			} else if (scripttype.equalsIgnoreCase("sql-postgresql")) {
				runnerclass = PropertyReader.getProperty("SCRIPTFILE_SQLPOSTGRESQL");
				programPath = PropertyReader.getProperty("SCRIPTFILE_SQLPOSTGRESQL_PROGRAMPATH");
			} else if (scripttype.equalsIgnoreCase("sql-netezza")) {
				runnerclass = PropertyReader.getProperty("SCRIPTFILE_SQLNETEZZA");
				programPath = PropertyReader.getProperty("SCRIPTFILE_SQLNETEZZA_PROGRAMPATH");
			} else if (scripttype.equalsIgnoreCase("sql-sybaseiq")) {
				runnerclass = PropertyReader.getProperty("SCRIPTFILE_SQLSYBASEIQ");
				programPath = PropertyReader.getProperty("SCRIPTFILE_SQLSYBASEIQ_PROGRAMPATH");
			} else if (scripttype.equalsIgnoreCase("sql-vertica")) {
				runnerclass = PropertyReader.getProperty("SCRIPTFILE_SQLVERTICA");
				programPath = PropertyReader.getProperty("SCRIPTFILE_SQLVERTICA_PROGRAMPATH");
			} else {	
				// handle dynamic jdbc driver types through properties
				scripttype = scripttype.trim();
				// Types outside the fixed list are looked up as SCRIPTFILE_<TYPE> and
				// SCRIPTFILE_<TYPE>_PROGRAMPATH. If that fails, the type is reduced to ASCII
				// letters and digits and tried again, so 'abc-x_1' tries SCRIPTFILE_ABC-X_1 and
				// then SCRIPTFILE_ABCX1.
				runnerclass = PropertyReader.getProperty("SCRIPTFILE_" + scripttype.toUpperCase());
				programPath = PropertyReader.getProperty("SCRIPTFILE_" + scripttype.toUpperCase() + "_PROGRAMPATH");
				String tempString = "";
				if (runnerclass == null || runnerclass.length() == 0) {
					tempString = this.retrieveCharacters(scripttype);
					runnerclass = PropertyReader.getProperty("SCRIPTFILE_" + tempString.toUpperCase());
					programPath = PropertyReader.getProperty("SCRIPTFILE_" + tempString.toUpperCase() + "_PROGRAMPATH");
				}
				if (runnerclass == null || runnerclass.length() == 0) {
					this.errMsgXML.addErrorMessage(new Exception("Failed to load class. Property[SCRIPTFILE_" + scripttype.toUpperCase()
									+ "] or [SCRIPTFILE_"
									+ tempString.toUpperCase() + "] not found."));
					throw new ClassNotFoundException("Step["
							+ dao.getStep_uuid() + "] cannot find Property[SCRIPTFILE_" + scripttype.toUpperCase()
									+ "] or [SCRIPTFILE_"
									+ tempString.toUpperCase() + "]");
				}
			}

			// Class loader for external jar files
			ExternalJarLoader jar = new ExternalJarLoader(agentEnvDirectory);

			// This check covers the fixed types, whose runner class property may be missing from
			// the agent properties.
			if (runnerclass == null || runnerclass.length() < 1) {
				this.errMsgXML.addErrorMessage(new Exception(
						"Failed to load class. Class is not provided."));
				throw new ClassNotFoundException("Step["
						+ dao.getStep_uuid() + "] runner class not provided.");
			}

			JCSLog.log(3, this.getClass(),  "Step[" + dao.getStep_uuid() + "] runner class is " + runnerclass + ".");
			
			Object rplyClass = jar.loadClass(runnerclass);			
			IJCSRunner runner = (IJCSRunner) rplyClass;			
			if (runner == null) {
				this.errMsgXML.addErrorMessage(new Exception("Failed to load class[" + runnerclass + "]."));
				throw new ClassNotFoundException("Step["+ dao.getStep_uuid() + "] cannot find " + runnerclass + ".");
			}
			
			runner.setLockFileName(lockFileName);	
			List<String> dataFile = collectFilePath(dao.getFileitem());
			HashMap<String, String> envVar = collectMapVariables(dao.getDomain_var());
			
			if (envVar == null) {
				JCSLog.log(3, this.getClass(),  "Environment variables map is null.");
			} else {
				for (String key : envVar.keySet()) {
					// set value to empty before setcurrentenv var to avoid
					// null in env var
					if (envVar.get(key) == null) {
						envVar.put(key, "");
					}
				}
			}

			runner.setDataFile(dataFile);
			runner.setEnvVar(envVar);
			runner.setProgram(programPath);
			// The target user, the target password after Crypto.getDeparseString, and the target
			// server are passed to the runner directly as well as through the variable map.
			runner.setUserID(dao.getTarget_userid());
			runner.setPassword(Crypto.getDeparseString(dao.getTarget_password())); 
			runner.setServer(dao.getTarget_server());
			runner.setEncoding(dao.getScriptencoding());
			runner.setUUID(dao.getTask_uuid() + dao.getJob_uuid());
			
			String logending = "";
			
			logending = "Script is [" + script + "].";
			runner.setScript(script);
			
			if (dao.getScriptargs() != null) {
				runner.setArgument(dao.getScriptargs());
			}
			
			runner.setWorkingDirectory(workingDirectory);
			runner.setAgentEnvDirectory(agentEnvDirectory);
			for (String key : dataFile) {
				JCSLog.log(3, this.getClass(),  "DataFile[" + key + "]");
			}	
			
			JCSLog.log(
					3,
					this.getClass(),
					"Step[" + dao.getStep_uuid() + "] runner's DataFile size is '" + dataFile.size() + "' Runner Class is '" + runnerclass 
					+ "' Program Path is '" + programPath + "' Working Directory is ["	+ workingDirectory + "]" 
					+ "Env. Variable size is '" + envVar.size() + "' " + logending);
			
			ScriptFileResult sfr = new ScriptFileResult();
			sfr.setFilename(dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid());
			sfr.setExtention("out");
			sfr.setBussentity(dao.getJob_bussentity());
			sfr.setCategory(dao.getJob_category());
			sfr.setJob(dao.getJob_name());
			sfr.setTaskdate(dao.getTask_taskdate());
			sfr.setTasktime(dao.getTask_tasktime());
			sfr.setStep(dao.getStep_name());
			sfr.setScripttype(scripttype);
			ScriptFileThread sft = new ScriptFileThread(sfr, runner);
			Thread myThread = new Thread(sft);
			myThread.start();
			try {
				while (!sfr.isCompletetask()) {
					Thread.sleep(1000); // check every second.
				}
				returnCode = sfr.getReturncode();
				if (sfr.isError()) {
					sfr.getMessage();
				}
				return false;
			} catch (InterruptedException ec) {
				runner.interrupt();
				throw ec;
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * The method is to process a ftp script
	 * 
	 * @return boolean: always false; the result is kept in returnCode
	 * @throws Exception
	 *             DG MSG: 1)reCreate instance: Create an instance for the
	 *             class, 2) runner is null.
	 */
	private boolean processFTP() throws Exception {
		try {
			// The FTP runner class is fixed rather than read from the agent properties.
			String runnerclass = "com.lanmeren.jcs.runner.RunnerFTP";

			// Class loader for external jar files
			ExternalJarLoader jar = new ExternalJarLoader(agentEnvDirectory);		

			if (runnerclass == null || runnerclass.length() < 1) {
				this.errMsgXML.addErrorMessage(new Exception(
						"Failed to load class. Class is not provided."));
				throw new ClassNotFoundException("Step["
						+ dao.getStep_uuid() + "] runner class not provided.");
			}

			JCSLog.log(3, this.getClass(),  "Step[" + dao.getStep_uuid() + "] runner class is " + runnerclass + ".");
			
			Object rplyClass = jar.loadClass(runnerclass);			
			IJCSRunner runner = (IJCSRunner) rplyClass;			
			if (runner == null) {
				this.errMsgXML.addErrorMessage(new Exception("Failed to load class[" + runnerclass + "]."));
				throw new ClassNotFoundException("Step["+ dao.getStep_uuid() + "] cannot find " + runnerclass + ".");
			}
	
			runner.setLockFileName(lockFileName);	
			List<String> dataFile = collectFilePath(dao.getFileitem());
			HashMap<String, String> envVar = collectMapVariables(dao.getDomain_var());
			
			// FTP settings go into the copied variable map and overwrite any domain variable with
			// the same key. Only move_path gets placeholder substitution.
			envVar.put("targetdir", dao.getTarget_targetdir());
			envVar.put("mode", dao.getFtp_mode());
			envVar.put("binary", dao.getFtp_binary());
			envVar.put("checksize", dao.getFtp_checksize());
			envVar.put("passive", dao.getFtp_passive());
			envVar.put("sftp", dao.getFtp_sftp());
			envVar.put("file_check", dao.getFtp_file_check());
			envVar.put("move_act", dao.getFtp_move_act());
			envVar.put("file_type", dao.getFtp_file_type());
			envVar.put("move_path", replaceTXDate(replaceDomainVariables(dao.getFtp_move_path()),  dao.getTask_txdate(), dao.getTask_pretxdate()));
			

			for (String key : envVar.keySet()) {
				if (envVar.get(key) == null) { // set value to empty before set
												// current env var to avoid null
												// in env var
					envVar.put(key, "");
				}
			}

			
			
			runner.setDataFile(dataFile);
			runner.setEnvVar(envVar);
			runner.setWorkingDirectory(workingDirectory);
			runner.setAgentEnvDirectory(agentEnvDirectory);
			runner.setUserID(dao.getTarget_userid());
			runner.setPassword(Crypto.getDeparseString(dao.getTarget_password()));
			runner.setServer(dao.getTarget_server());
			
			List<Map<String, String>> ftpList = new ArrayList<Map<String, String>>();
			// Each transfer entry map has every value substituted and is then added to ftpList,
			// keeping the order the entries were returned.
			Iterator<Map<String, String>> iter = dao.getFtp_data().iterator();
			Map<String, String> map;
			String value;
			while (iter.hasNext()) {
				map = iter.next();
				for (String key : map.keySet() ) {
					value = map.get(key);
					value = replaceTXDate(replaceDomainVariables(value), dao.getTask_txdate(), dao.getTask_pretxdate());
					map.put(key, value);
				}
				ftpList.add(map);
			}
			// The runner receives the whole list of substituted transfer entries at once.
			runner.setFtpList(ftpList);
			runner.setUUID(dao.getTask_uuid() + dao.getJob_uuid());
			String logending = "";
			
			if (dao.getScriptargs() != null) {
				runner.setArgument(dao.getScriptargs());
			}

			for (String key : dataFile) {
				JCSLog.log(3, this.getClass(),  "DataFile[" + key + "]");
			}
			
			JCSLog.log(
					3,
					this.getClass(),
					"Step[" + dao.getStep_uuid() + "] runner's DataFile size is '" + dataFile.size() + "' Runner Class is '" + runnerclass 
					+ "' Working Directory is ["	+ workingDirectory + "]" 
					+ "Env. Variable size is '" + envVar.size() + "' " + logending);
			
			ScriptFileResult sfr = new ScriptFileResult();
			sfr.setFilename(dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid());
			sfr.setExtention("out");
			sfr.setBussentity(dao.getJob_bussentity());
			sfr.setCategory(dao.getJob_category());
			sfr.setJob(dao.getJob_name());
			sfr.setTaskdate(dao.getTask_taskdate());
			sfr.setTasktime(dao.getTask_tasktime());
			sfr.setStep(dao.getStep_name());

			ScriptFileThread sft = new ScriptFileThread(sfr, runner);
			Thread myThread = new Thread(sft);
			myThread.start();
			try {
				while (!sfr.isCompletetask()) {
					Thread.sleep(1000); // check every second.
				}
				returnCode = sfr.getReturncode();

				if (sfr.isError()) {
					sfr.getMessage();
				}

				return false;
			} catch (InterruptedException ec) {
				runner.interrupt();
				throw ec;
			}
			
		} catch (Exception e) {			
			throw e;
		}
	}
	
	/**
	 * Builds and runs the mail runner. RunnerSendMail is loaded from an explicit jar list, and
	 * every mail, move and signature setting goes to it through the variable map. Addresses file
	 * path, attachment path, subject, content, sender, attach flag, move action and move path are
	 * substituted. Returns false; the outcome stays in returnCode.
	 */
	private boolean processSendMail() throws Exception {
		
		String runnerclass = "com.lanmeren.jcs.runner.RunnerSendMail";
		ExternalJarLoader jar = new ExternalJarLoader(agentEnvDirectory);
		JCSLog.log(3, this.getClass(),  "Step[" + dao.getStep_uuid() + "] runner class is " + runnerclass + ".");
		String libPath,javaMail,commonMail,sentence,bin,jarPath;
		libPath = PropertyReader.getProperty("JCS_AGENT_LIB_PATH");
		javaMail = PropertyReader.getProperty("JAVA_MAIL");
		commonMail = PropertyReader.getProperty("COMMON_MAIL");
		sentence = PropertyReader.getProperty("DATAMGT_JAR_EXTENTION");
		bin = PropertyReader.getProperty("JCS_AGENT_BIN_PATH");
		// The jar list is three paths joined with ';': the two mail libraries under the lib path
		// and the extension jar under the bin path.
		jarPath = libPath + "/" + javaMail + ";" + libPath + "/" + commonMail + ";" + bin + "/" + sentence;

		Object rplyClass = jar.multiJarload(jarPath, runnerclass);

		IJCSRunner runner = (IJCSRunner) rplyClass;

		if (runner == null) {

			this.errMsgXML.addErrorMessage(new Exception("Failed to load class["

					+ runnerclass + "]."));

			throw new ClassNotFoundException("Step["

					+ dao.getStep_uuid() + "] cannot find "

					+ runnerclass + ".");

		}
		runner.setLockFileName(lockFileName);
		runner.setEncoding(dao.getScriptencoding());
		runner.setWorkingDirectory(workingDirectory);
		runner.setAgentEnvDirectory(agentEnvDirectory);
		runner.setUUID(dao.getTask_uuid() + dao.getJob_uuid());
		
		HashMap<String, String> envVar = collectMapVariables(dao.getDomain_var());
		// Mail settings overwrite any domain variable with the same key in the copied map; the
		// password passes through Crypto.getDeparseString.
		envVar.put("mail_server", dao.getStep_mail_server());
		envVar.put("mail_port", dao.getStep_mail_port());
		envVar.put("mail_user", dao.getStep_mail_user());
		envVar.put("mail_password", Crypto.getDeparseString(dao.getStep_mail_password()));
		String to_path = dao.getStep_mail_to_path();
		to_path = replaceTXDate(replaceDomainVariables(to_path), dao.getTask_txdate(), dao.getTask_pretxdate());
		String attach_path = dao.getStep_mail_attach_path();
		attach_path = replaceTXDate(replaceDomainVariables(attach_path), dao.getTask_txdate(), dao.getTask_pretxdate());
		String subject = dao.getStep_mail_subject();
		subject = replaceTXDate(replaceDomainVariables(subject), dao.getTask_txdate(), dao.getTask_pretxdate());
		String content = dao.getStep_mail_content();
		content = replaceTXDate(replaceDomainVariables(content), dao.getTask_txdate(), dao.getTask_pretxdate());
		String mailFrom = dao.getStep_mail_from();
		mailFrom = replaceTXDate(replaceDomainVariables(mailFrom), dao.getTask_txdate(), dao.getTask_pretxdate());
		String attachSend = dao.getStep_mail_attach_send();
		attachSend = replaceTXDate(replaceDomainVariables(attachSend), dao.getTask_txdate(), dao.getTask_pretxdate());
		String moveAct = dao.getStep_mail_move_act();
		moveAct = replaceTXDate(replaceDomainVariables(moveAct), dao.getTask_txdate(), dao.getTask_pretxdate());
		String movePath = dao.getStep_mail_move_path();
		movePath = replaceTXDate(replaceDomainVariables(movePath), dao.getTask_txdate(), dao.getTask_pretxdate());
		
		envVar.put("mail_to_path", to_path);
		// The to, cc and bcc lists are passed as stored, without substitution.
		envVar.put("mail_to_list", dao.getStep_mail_tolist());
		envVar.put("mail_cc_to_list", dao.getStep_mail_cctolist());
		envVar.put("mail_bcc_to_list", dao.getStep_mail_bcctolist());
		envVar.put("mail_attach_path", attach_path);
		envVar.put("mail_subject", subject);
		envVar.put("mail_content", content);
		envVar.put("mail_From", mailFrom);
		envVar.put("mail_attach_send", attachSend);
		envVar.put("mail_ssl", dao.getStep_mail_ssl());
		envVar.put("mail_tls", dao.getStep_mail_tls());
		envVar.put("move_act", moveAct);
		envVar.put("move_path", movePath);
		// mail signature settings
		envVar.put("signature", dao.getStep_mail_signature());
		// The keystore path is resolved under <workingDirectory>/cert and passed as an absolute
		// path.
		envVar.put("keystore_path", new File(workingDirectory, "cert" + File.separator + dao.getStep_mail_signature_keystore_file()).getAbsolutePath());
		envVar.put("keystore_password", Crypto.getDeparseString(dao.getStep_mail_signature_keystore_password()));
		envVar.put("keystore_type", dao.getStep_mail_signature_keystore_type());
		
		
		for (String key : envVar.keySet()) {
			if (envVar.get(key) == null) { // set value to empty before set
											// current env var to avoid null
											// in env var
				envVar.put(key, "");
			}
		}
		runner.setEnvVar(envVar);	
		
		ScriptFileResult sfr = new ScriptFileResult();
		sfr.setFilename(dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid());
		sfr.setExtention("out");
		sfr.setBussentity(dao.getJob_bussentity());
		sfr.setCategory(dao.getJob_category());
		sfr.setJob(dao.getJob_name());
		sfr.setTaskdate(dao.getTask_taskdate());
		sfr.setTasktime(dao.getTask_tasktime());
		sfr.setStep(dao.getStep_name());
		sfr.setScripttype("send mail");
		ScriptFileThread sft = new ScriptFileThread(sfr, runner);

		Thread myThread = new Thread(sft);

		myThread.start();
		try {

			while (!sfr.isCompletetask()) {

				Thread.sleep(1000); // check every second.

			}

			returnCode = sfr.getReturncode();

			if (sfr.isError()) {

				sfr.getMessage();

			}

			return false;

		} catch (InterruptedException ec) {

			runner.interrupt();

			throw ec;

		}

	}
	
	/**
	 * The method is to process a big data
	 * 
	 * @return boolean: always false; the result is kept in returnCode
	 * @throws Exception
	 *             DG: reCreate instance for class, runner is null.
	 */
	private boolean processBigData() throws Exception {
		try {
			String runnerclass = "com.lanmeren.jcs.runner.RunnerBigData";
			// Class loader for external jar files
			ExternalJarLoader jar = new ExternalJarLoader(agentEnvDirectory);
			String progra = DATAMGT_MAIN_PROGRAMPATH;
			String option = DATAMGT_MAIN_PROGRAMOPTION;
			
			// The big data XML in dao is substituted and written back just below. The .bdxml file,
			// the log line and setScript therefore all use the substituted text.
			Map<String,String> propmap = dao.getBdProp();
			
			//replace the system variables.
			dao.setBdXML(replaceTXDate(replaceDomainVariables(dao.getBdXML()), dao.getTask_txdate(), dao.getTask_pretxdate()));
			
			if (propmap != null && propmap.size() > 0) {
				String minmem = (propmap.get("minmem") == null) ? "" : propmap
						.get("minmem");
				String maxmem = (propmap.get("maxmem") == null) ? "" : propmap
						.get("maxmem");
				String debug = (propmap.get("debug") == null) ? "" : propmap
						.get("debug");
				
				// Only minmem, maxmem and debug are read here. Unlike data management, no encoding
				// and no simple or pushdown flags are added.
				progra = progra + " " + minmem + " " + maxmem
						+ ((debug.trim().equalsIgnoreCase("true")) ? " -debug"
								: "");
			}
			// The XML file is written before the runner is loaded, and its absolute path follows
			// -f on the program line.
			progra = progra + " -f " + writeBigDataStepXmlFile();
			
			if (runnerclass == null || runnerclass.length() < 1) {
				this.errMsgXML.addErrorMessage(new Exception(
						"Failed to load class. Class is not provided."));
				throw new ClassNotFoundException("Step["
						+ dao.getStep_uuid() + "] runner class not provided.");
			}

			Object rplyClass = jar.loadClass(runnerclass);
			IJCSRunner runner = (IJCSRunner) rplyClass;			
			if (runner == null) {
				this.errMsgXML.addErrorMessage(new Exception(
						"Failed to load class[" + runnerclass + "]."));
				throw new ClassNotFoundException("Step["
						+ dao.getStep_uuid() + "] cannot find "
						+ runnerclass + ".");
			}

			runner.setLockFileName(lockFileName);	
			List<String> dataFile = collectFilePath(dao.getFileitem());
			runner.setDataFile(dataFile);
			
			runner.setProgram(progra);
			// The script is the substituted XML text itself, while the program line carries the
			// path of its file copy.
			runner.setScript(dao.getBdXML());
			runner.setWorkingDirectory(workingDirectory);
			runner.setAgentEnvDirectory(agentEnvDirectory);
			runner.setUUID(dao.getTask_uuid() + dao.getJob_uuid());
			runner.setOption(option);

			JCSLog.log(3, this.getClass(), "Step["
					+ dao.getStep_uuid() + "] runner's DataFile size is '"
					+ dataFile.size() + "' Runner Class is '" + runnerclass
					+ "' Program is '" + progra + "' Script is [" + dao.getBdXML()
					+ "]Working Directory is [" + workingDirectory + "].");

			ScriptFileResult sfr = new ScriptFileResult();
			sfr.setScripttype("Big Data");
			sfr.setFilename(dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid());
			sfr.setExtention("out");
			sfr.setBussentity(dao.getJob_bussentity());
			sfr.setCategory(dao.getJob_category());
			sfr.setJob(dao.getJob_name());
			sfr.setStep(dao.getStep_name());
			sfr.setTaskdate(dao.getTask_taskdate());
			sfr.setTasktime(dao.getTask_tasktime());
			ScriptFileThread sft = new ScriptFileThread(sfr, runner);
			Thread myThread = new Thread(sft);
			myThread.start();

			try {
				while (!sfr.isCompletetask()) {
					Thread.sleep(1000); // check every second.
				}
				returnCode = sfr.getReturncode();
				if (sfr.isError()) {
					String message = sfr.getMessage();
					if (message != null && message.length() > 5) { // only adds error message when message length is more than 5
						this.errMsgXML.addErrorMessage(message);
					}
				}
				return false;
			} catch (InterruptedException ec) {
				runner.interrupt();
				throw ec;
			}

		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * The method is to process a SQL Report Step
	 * 
	 * @return boolean: always false; the result is kept in returnCode
	 * @throws Exception
	 *             DG MSG: Exception in file reading/system variable
	 *             replacement/Exception in running class runner
	 */
	private boolean processSQLReport() throws Exception {		
		JCSLog.log(3, this.getClass(),  "Step[" + dao.getStep_uuid() + "] runner class is com.lanmeren.jcs.runner.RunnerSQLReport.");
		
		// This runner is created directly rather than through ExternalJarLoader, so its class
		// comes from this class's own classpath.
		IJCSRunner runner = new RunnerSQLReport();	
		runner.setLockFileName(lockFileName);
		runner.setEncoding(dao.getScriptencoding());
		runner.setWorkingDirectory(workingDirectory);
		runner.setAgentEnvDirectory(agentEnvDirectory);
		runner.setUUID(dao.getTask_uuid() + dao.getJob_uuid());
		HashMap<String, String> envVar = collectMapVariables(dao.getDomain_var());
		
		// Report, JDBC source, mail, signature and FTP settings all travel in the variable map
		// under fixed keys. Passwords and the report key pass through Crypto.getDeparseString
		// first.
		envVar.put("reporttype", dao.getReport_type());
		envVar.put("encryptkey", Crypto.getDeparseString(dao.getSqlReportKey()));
		envVar.put("isautofile", dao.getReport_isautofile());
		envVar.put("isvartext", dao.getReport_isvartext());
		envVar.put("delimiter", dao.getReport_delimiter());
		envVar.put("outputtitle", dao.getReport_outputtitle());
		envVar.put("outputseparator", dao.getReport_outputseparator());
		envVar.put("separatorline", dao.getReport_separatorline());
		envVar.put("outfileencoding", dao.getReport_outfileencoding());
		envVar.put("sensitive", dao.getReport_sensitive());
		envVar.put("sensitivedelimiter", dao.getReport_sensitivedelimiter());
		envVar.put("sensitivefilepath", dao.getReport_sensitivefilepath());
		envVar.put("sensitivefields", dao.getReport_sensitivefields());
		envVar.put("iszipfile", dao.getReport_iszipfile());
		envVar.put("encrypefile", dao.getReport_encryptfile());
		envVar.put("bundlekey", dao.getReport_bundlekey());
		envVar.put("notsendempty", dao.getReport_notsendempty());
		envVar.put("outputtype", dao.getReport_outputtype());

		envVar.put("jdbctype", dao.getSource_type());
		envVar.put("jdbcdriver", dao.getSource_driver());
		envVar.put("jdbcurl", dao.getSource_url());
		envVar.put("jdbcuser", dao.getSource_userid());
		envVar.put("jdbcpwd", Crypto.getDeparseString(dao.getSource_password()));
		
		envVar.put("mail_ssl", dao.getStep_mail_ssl());
		envVar.put("mail_server", dao.getStep_mail_server());
		envVar.put("mail_user", dao.getStep_mail_user());
		envVar.put("mail_password", Crypto.getDeparseString(dao.getStep_mail_password()));
		// mail_content is always empty for this step type; the mail_footer key below carries the
		// configurable text.
		envVar.put("mail_content", "");
		
		envVar.put("mail_topath",dao.getStep_mail_to_path());
		envVar.put("mail_tolist", dao.getStep_mail_tolist());
		envVar.put("mail_cctolist", dao.getStep_mail_cctolist());
		envVar.put("mail_bcctolist", dao.getStep_mail_bcctolist());
		
		envVar.put("signature", dao.getStep_mail_signature());
		envVar.put("keystore_path", new File(workingDirectory, "cert" + File.separator + dao.getStep_mail_signature_keystore_file()).getAbsolutePath());
		envVar.put("keystore_password", Crypto.getDeparseString(dao.getStep_mail_signature_keystore_password()));
		envVar.put("keystore_type", dao.getStep_mail_signature_keystore_type());
		
		envVar.put("ftp_binary", dao.getFtp_binary());
		envVar.put("ftp_checksize", dao.getFtp_checksize());
		envVar.put("ftp_passive", dao.getFtp_passive());
		envVar.put("ftp_sftp", dao.getFtp_sftp());
		envVar.put("ftp_userid", dao.getTarget_userid());
		envVar.put("ftp_password", Crypto.getDeparseString(dao.getTarget_password()));
		
		// Only sender, subject, footer, SQL statement, file pattern, output list, zip name, move
		// directory, FTP target directory and FTP server are substituted. All other values go over
		// as stored.
		String mail_from = dao.getStep_mail_from();
		mail_from = replaceTXDate(replaceDomainVariables(mail_from), dao.getTask_txdate(), dao.getTask_pretxdate());
		String mail_subject = dao.getStep_mail_subject();
		mail_subject = replaceTXDate(replaceDomainVariables(mail_subject), dao.getTask_txdate(), dao.getTask_pretxdate());
		String mail_footer = dao.getStep_mail_footer(); // mail footer for SQL report step
		mail_footer = replaceTXDate(replaceDomainVariables(mail_footer), dao.getTask_txdate(), dao.getTask_pretxdate());
		String sqlstatement = dao.getScriptsql();
		sqlstatement = replaceTXDate(replaceDomainVariables(sqlstatement), dao.getTask_txdate(), dao.getTask_pretxdate());
		String autofilepattern = dao.getReport_autofilepattern();
		autofilepattern = replaceTXDate(replaceDomainVariables(autofilepattern), dao.getTask_txdate(), dao.getTask_pretxdate()) ;
		String outfilelist = dao.getReport_outfilelist();
		outfilelist = replaceTXDate(replaceDomainVariables(outfilelist), dao.getTask_txdate(), dao.getTask_pretxdate());
		String zipfilename = dao.getReport_zipfilename();
		zipfilename = replaceTXDate(replaceDomainVariables(zipfilename), dao.getTask_txdate(), dao.getTask_pretxdate());
		String move_localpath = dao.getMovefiledir();
		move_localpath = replaceTXDate(replaceDomainVariables(move_localpath), dao.getTask_txdate(), dao.getTask_pretxdate());
		String ftp_targetdir = dao.getTarget_targetdir();
		ftp_targetdir = replaceTXDate(replaceDomainVariables(ftp_targetdir), dao.getTask_txdate(), dao.getTask_pretxdate());
		String ftp_server = dao.getTarget_server();
		ftp_server = replaceTXDate(replaceDomainVariables(ftp_server), dao.getTask_txdate(), dao.getTask_pretxdate());
		
		envVar.put("sqlstatement", sqlstatement);
		envVar.put("autofilepattern", autofilepattern);
		envVar.put("outfilelist", outfilelist);
		envVar.put("mail_From", mail_from);
		envVar.put("mail_footer", mail_footer);
		envVar.put("mail_subject", mail_subject);
		envVar.put("zipfilename", zipfilename);
		
		envVar.put("ftp_targetdir", ftp_targetdir);
		envVar.put("ftp_server", ftp_server);
		envVar.put("move_localpath", move_localpath);
		
		for (String key : envVar.keySet()) {
			if (envVar.get(key) == null) { // set value to empty before set current env var to avoid null in env var
				envVar.put(key, "");
			}
		}
		runner.setEnvVar(envVar);	
		
		ScriptFileResult sfr = new ScriptFileResult();
		sfr.setFilename(dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid());
		sfr.setExtention("out");
		sfr.setBussentity(dao.getJob_bussentity());
		sfr.setCategory(dao.getJob_category());
		sfr.setJob(dao.getJob_name());
		sfr.setTaskdate(dao.getTask_taskdate());
		sfr.setTasktime(dao.getTask_tasktime());
		sfr.setStep(dao.getStep_name());
		sfr.setScripttype("sql report");
		
		ScriptFileThread sft = new ScriptFileThread(sfr, runner);
		Thread myThread = new Thread(sft);
		myThread.start();
		
		try {			
			while (!sfr.isCompletetask()) {
				Thread.sleep(1000); // check every second.
			}
			returnCode = sfr.getReturncode();			
			// Read from the runner after completion and kept in fields, so runProcessEnd can put
			// them into the reply.
			sqlReportKey = runner.getSQLReportKey();
			sqlReportFileName = runner.getSQLReportFileName();

			if (sfr.isError()) {
				sfr.getMessage();
			}

			return false;
		} catch (InterruptedException ec) {
			runner.interrupt();
			throw ec;
		}
	}
	
	/**
	 * the method is to process a rest client step.
	 * @return boolean: always false; the result is kept in returnCode
	 * @throws Exception DG MSG: 1)RC Instance: Could not create instance for class, RC stop.
	 */
	private boolean processRestClient() throws Exception {
		try {
			String runnerclass = "com.lanmeren.jcs.runner.RunnerRestClient";

			// Class loader for external jar files
			ExternalJarLoader jar = new ExternalJarLoader(agentEnvDirectory);
			
			JCSLog.log(3, this.getClass(),  "Step[" + dao.getStep_uuid() + "] runner class is " + runnerclass + ".");
			
			Object rplyClass = jar.loadClass(runnerclass);			
			IJCSRunner runner = (IJCSRunner) rplyClass;			
			if (runner == null) {
				this.errMsgXML.addErrorMessage(new Exception("Failed to load class[" + runnerclass + "]."));
				throw new ClassNotFoundException("Step["+ dao.getStep_uuid() + "] cannot find " + runnerclass + ".");
			}
	
			runner.setLockFileName(lockFileName);
			runner.setWorkingDirectory(workingDirectory);
			runner.setAgentEnvDirectory(agentEnvDirectory);
			runner.setUUID(dao.getTask_uuid() + dao.getJob_uuid());
			// The runner receives the temp path and an id of task, job and step uuids joined by
			// underscores.
			runner.setTmpFilePath(TMPFILEPATH);
			runner.setUUIDAddStep(dao.getTask_uuid() + "_" + dao.getJob_uuid() + "_" + dao.getStep_uuid());
			
			String encoding = dao.getRCEncoding();
			String url = dao.getRCUrl();
			String rawContent = dao.getBodyRawContent();
			String response_savefilepath = dao.getResponseSavePath();
			String query_param = dao.getQueryParam();
			String header_param = dao.getHeaderParam();
			String body_param = dao.getBodyParam();
			
			// The encoding gets only domain variable substitution; the other text fields get both
			// passes.
			encoding = this.replaceDomainVariables(encoding);
			url = replaceTXDate(replaceDomainVariables(url), dao.getTask_txdate(), dao.getTask_pretxdate());
			rawContent = replaceTXDate(replaceDomainVariables(rawContent), dao.getTask_txdate(), dao.getTask_pretxdate());
			response_savefilepath = replaceTXDate(replaceDomainVariables(response_savefilepath), dao.getTask_txdate(), dao.getTask_pretxdate());
			query_param = replaceTXDate(replaceDomainVariables(query_param), dao.getTask_txdate(), dao.getTask_pretxdate());
			header_param = replaceTXDate(replaceDomainVariables(header_param), dao.getTask_txdate(), dao.getTask_pretxdate());
			body_param = replaceTXDate(replaceDomainVariables(body_param), dao.getTask_txdate(), dao.getTask_pretxdate());
			
			// The JVM argument and the protocol come from the agent properties, not from the step.
			String jvm_arg = PropertyReader.getProperty("RESTCLIENT_JVM_ARG");
			String protocol = PropertyReader.getProperty("RESTCLIENT_PROTOCOL");
			
			// Request settings overwrite same-named domain variables in the copied map. Unlike the
			// other handlers, null values are not turned into empty strings before setEnvVar.
			HashMap<String, String> envVar = collectMapVariables(dao.getDomain_var());
			envVar.put("timeout", dao.getRCTimeout());
			envVar.put("encoding", encoding);
			envVar.put("action", dao.getRCAction());
			envVar.put("url", url);
			envVar.put("header_User-Agent", dao.getHeaderUserAg());
			envVar.put("header_Accept", dao.getHeaderAcc());
			envVar.put("header_Accept-Encoding", dao.getHeaderAccEncoding());
			envVar.put("body_type", dao.getBodyType());
			envVar.put("body_rawtype", dao.getBodyRawType());
			envVar.put("body_rawcontent", rawContent);
			envVar.put("response_type", dao.getResponseType());
			envVar.put("response_printout", dao.getResponsePrint());
			envVar.put("response_save", dao.getResponseSave());
			envVar.put("response_savefilepath", response_savefilepath);
			envVar.put("query_param", query_param);
			envVar.put("header_param", header_param);
			envVar.put("body_param", body_param);
			envVar.put("jvm_arg", jvm_arg);
			envVar.put("protocol", protocol);
			
			runner.setEnvVar(envVar);
			
			
			ScriptFileResult sfr = new ScriptFileResult();
			sfr.setScripttype("rest client");
			sfr.setFilename(dao.getTask_uuid() + dao.getJob_uuid() + dao.getStep_uuid());
			sfr.setExtention("out");
			sfr.setBussentity(dao.getJob_bussentity());
			sfr.setCategory(dao.getJob_category());
			sfr.setJob(dao.getJob_name());
			sfr.setStep(dao.getStep_name());
			sfr.setTaskdate(dao.getTask_taskdate());
			sfr.setTasktime(dao.getTask_tasktime());

			ScriptFileThread sft = new ScriptFileThread(sfr, runner);
			Thread myThread = new Thread(sft);
			myThread.start();
			try {
				while (!sfr.isCompletetask()) {
					Thread.sleep(1000); // check every second.
				}
				returnCode = sfr.getReturncode();
	
				if (sfr.isError()) {
					sfr.getMessage();
				}
	
				return false;
			} catch (InterruptedException ec) {
				runner.interrupt();
				throw ec;
			}
			
		} catch (Exception e) {			
			throw e;
		}
	}

	/**
	 * The file goes to <TMPFILEPATH>/bdtmp/<task uuid><step uuid>.bdxml and uses the platform
	 * default charset. Write errors are printed and then thrown as an unchecked exception.
	 */
	private String writeBigDataStepXmlFile() {
		File tempDir = new File(TMPFILEPATH, "bdtmp");
		if(!tempDir.exists()){ // big data step xml goes to a separate bdtmp folder under the temp directory
			tempDir.mkdirs();
		}
		// The name is task uuid plus step uuid, so a second run of the same step in the same task
		// overwrites the file.
		File f = new File(tempDir, dao.getTask_uuid() +  dao.getStep_uuid() + ".bdxml");
		BufferedOutputStream bos = null;
		try {			
			bos = new BufferedOutputStream(new FileOutputStream(f));
			bos.write(dao.getBdXML().getBytes());
			bos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
	
		}
		// The absolute path is returned for the -f option on the program line.
		return f.getAbsolutePath();
	}
	
	// The method is to read a script file content
	private String readScriptFile(String path, String name, String encoding) throws IOException {
		// replace system variable in path and name.
		path = replaceTXDate(replaceDomainVariables(path), dao.getTask_txdate(), dao.getTask_pretxdate());
		// Path and name are both substituted before use, so either may contain placeholders.
		name = replaceTXDate(replaceDomainVariables(name), dao.getTask_txdate(), dao.getTask_pretxdate());
		
		// 1. read script file
		String dir = ((!path.endsWith("\\")) && (!path.endsWith("/"))) ? path + System.getProperty("file.separator") + name : path + name;		

		File file = new File(dir);
		StringBuilder output=new StringBuilder(2048);
		BufferedReader in = null;
		InputStream is = null;

		try {
			// Checked once to pick the line ending appended after every line: CRLF when the OS
			// name contains windows, LF elsewhere. The last line gets one too, so non-empty
			// content always ends with a line break, and an empty file gives an empty string.
			String osname = System.getProperty("os.name").toLowerCase();

			// Without a configured encoding, a byte-order mark decides the charset and is skipped.
			// With no mark, the platform default charset is used.
			if (encoding == null || encoding.length() == 0) {
				FileBomUtil bomUtil = new FileBomUtil(file);
				
				if (bomUtil.hasBOM()) {
					is = bomUtil.getSkipBomInputStream();
					in = new BufferedReader(new InputStreamReader(is, bomUtil.getEncoding()));
					JCSLog.log(3, this.getClass(), "Step[" + dao.getStep_uuid() + "] read file[" + dir + "] by using bom encoding[" + bomUtil.getEncoding() + "].");
					// Stores the detected encoding in dao, so handlers that call setEncoding
					// afterwards pass it on to the runner.
					dao.setScriptencoding(bomUtil.getEncoding());
				} else {			
					in = new BufferedReader(new FileReader(file));	
					JCSLog.log(3, this.getClass(), "Step[" + dao.getStep_uuid() + "] read file[" + dir + "] by using default encoding[" + System.getProperty("file.encoding") + "].");
				}
			} else {
				// An unknown encoding name falls back to the platform default charset instead of
				// failing the step.
				try {
					is = new FileInputStream(file);
					in = new BufferedReader(new InputStreamReader(is, encoding));
					JCSLog.log(3, this.getClass(), "Step[" + dao.getStep_uuid() + "] read file[" + dir + "] by using encoding[" + encoding + "].");
				} catch (UnsupportedEncodingException e) {
					in = new BufferedReader(new FileReader(file));
					JCSLog.log(3, this.getClass(), "Step[" + dao.getStep_uuid() + "] read file[" + dir + "] by using default encoding[" + System.getProperty("file.encoding") + "] because unsupported encoding[" + encoding + "].");		
				}
			}

			String str;
			boolean firstLine = true;
			while ((str = in.readLine()) != null) {
				// Until one U+FEFF has been stripped from the start of a line, each line is
				// checked for it; after that first strip, no further lines are checked.
				if (firstLine && str.startsWith("\uFEFF")) {
					str = str.substring(1);
					firstLine = false;
				}
			  output.append(str);
			  if(osname.indexOf("windows") != -1){
				  output.append("\r\n");
			  } else {
				  output.append("\n");
			  }
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			// Reader and stream are closed separately, and each close ignores its own IOException.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
			}

			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
			}
		}

		return output.toString();
	}
	
	// The method is to collect all variables in a map
	private HashMap<String, String> collectMapVariables(HashMap<String, String> map) {
		// Writes into the map it is given, which callers pass as dao.getDomain_var(). These keys
		// are therefore added to that map as well as to the returned copy.
		map.put("USERID1", dao.getSource_userid());
		// Source and target credentials are each stored under two names: USERID1/SRCUSERID style
		// for the source and USERID/TARGETUSERID style for the target. Passwords pass through
		// Crypto.getDeparseString.
		map.put("PASSWD1", Crypto.getDeparseString(dao.getSource_password()));
		map.put("SERVER1", dao.getSource_server());
		map.put("USERID", dao.getTarget_userid());
		map.put("PASSWD", Crypto.getDeparseString(dao.getTarget_password()));
		map.put("SERVER", dao.getTarget_server());
		
		map.put("SRCUSERID", map.get("USERID1"));
		map.put("SRCPASSWD", map.get("PASSWD1"));
		map.put("SRCHOST", map.get("SERVER1"));
		map.put("TARGETUSERID", map.get("USERID"));
		map.put("TARGETPASSWD", map.get("PASSWD"));
		map.put("TARGETHOST", map.get("SERVER"));
		
		// add txDate into map.
		if(dao.getTask_txdate() != null && dao.getTask_txdate().length() > 0){
			// TXDATE keeps the stored text, and TXDATE1 holds it parsed and reformatted as
			// yyyyMMdd. If parsing or formatting throws, TXDATE1 is simply not set.
			map.put("TXDATE", dao.getTask_txdate());
			try {
				Calendar ca = SystemDataGenerator.changeYYYYMMDD2Calendar(dao.getTask_txdate());
		        map.put("TXDATE1", new SimpleDateFormat("yyyyMMdd").format(ca.getTime()));
			} catch (Exception ignore) {
			}	
		}
		
		// The previous date follows the same pattern, filling LASTTXDATE and LASTTXDATE1.
		if(dao.getTask_pretxdate() != null && dao.getTask_pretxdate().length() > 0){
			map.put("LASTTXDATE", dao.getTask_pretxdate());
			try {
				Calendar ca2 = SystemDataGenerator.changeYYYYMMDD2Calendar(dao.getTask_pretxdate());
				map.put("LASTTXDATE1", new SimpleDateFormat("yyyyMMdd").format(ca2.getTime()));
			} catch (Exception ignore) {
			}	
		}
		
		// add TASKDATE, WODATE, TASKTIME and their plain forms
		map.put("TASKDATE1", dao.getTask_taskdate());
		map.put("WODATE1", dao.getTask_taskdate());
		// An 8-character task date ABCDEFGH becomes ABCD-EF-GH for TASKDATE and WODATE, while
		// TASKDATE1 and WODATE1 keep it unchanged. A task date of any other length is copied as it
		// is.
		if (dao.getTask_taskdate() != null && dao.getTask_taskdate().length() == 8) {
			String tdate = dao.getTask_taskdate().substring(0, 4) + "-" 
					+ dao.getTask_taskdate().substring(4, 6) + "-"
					+ dao.getTask_taskdate().substring(6, 8);
			map.put("TASKDATE", tdate);
			map.put("WODATE", tdate);
		} else {
			map.put("TASKDATE", dao.getTask_taskdate());
			map.put("WODATE", dao.getTask_taskdate());
		}
		if (dao.getTask_tasktime() != null) {
			// The task time is read as a number in hhmmss form. 93005 gives h 9 and m 30, so
			// TASKTIME1 is 093000 and TASKTIME is 09:30:00; seconds are always dropped. A
			// non-numeric time throws NumberFormatException to the caller.
			int taskTime = Integer.parseInt(dao.getTask_tasktime());
			int h = taskTime / 10000;
			int m = (taskTime % 10000) / 100;
			StringBuffer sbuf = new StringBuffer();
			if (h < 10) {
				sbuf.append("0");
			}
			sbuf.append(h);
			if (m < 10) {
				sbuf.append("0");
			}
			sbuf.append(m);
			sbuf.append("00");
			String tTime1 = sbuf.toString();
			map.put("TASKTIME1", tTime1);
			String tTime = tTime1.substring(0, 2) + ":"
					+ tTime1.substring(2, 4) + ":"
					+ tTime1.substring(4, 6);
			map.put("TASKTIME", tTime);
		}
		
		// A new map is returned, so callers can add step-specific keys without changing the map
		// they passed in.
		return new HashMap<String, String>(map);
	}
	
	// The method is to collect all file path and names in a list
	private List<String> collectFilePath(List<FileItem> fileItemList) {
		// Null or empty input gives a new empty list, so handlers can log its size and loop over
		// it without a null check.
		if (fileItemList == null || fileItemList.size() < 1) {
			return new ArrayList<String>();
		}

		List<String> nameList = new ArrayList<String>();
		for (FileItem item : fileItemList) {
			String path = item.getFileitem_filepath();
			String name = item.getFileitem_filename();
			// A separator is added only when the path does not already end in a backslash or
			// slash. Path 'dir' with name 'a.txt' gives 'dir', the platform separator, then
			// 'a.txt'; path 'dir/' gives 'dir/a.txt'.
			String dir = ((!path.endsWith("\\"))
					&& (!path.endsWith("/"))) ? path
					+ System.getProperty("file.separator") + name : path + name;
			nameList.add(dir);
		}

		return nameList;
	}

	// write file list to a file.
	private String writeToUIDList(String FileName, List<FileItem> fItem ){
		String path = SystemUtility.putSeperator(TMPFILEPATH) + CMDFOLDER
				+ System.getProperty("file.separator");
		
		File fileDir = new File(path);
		if(!fileDir.exists()){
			fileDir.mkdirs();
		}
		String newFile = path + FileName + "." + this.CMDEXTENSION;
		File file = new File(newFile);
		StringBuilder sb = new StringBuilder(2048);
		
		for(FileItem item : fItem){
			sb.append(SystemUtility.putSeperator(item.getFileitem_filepath()))
			  .append(item.getFileitem_filename());	
			// Boolean.valueOf treats only true, in any case, as true; a missing property means no
			// control file names are written.
			if(Boolean.valueOf(APPEND_CONTORLFILE_NAME)){
				sb.append(" " + item.getFileitem_controlfile());
			}	
			sb.append("\n");
		}
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// Written with the platform default charset, replacing any earlier file of the same
			// name.
			fos.write(sb.toString().getBytes());
		} catch (FileNotFoundException e) {
			JCSLog.error(JCSAgentJobThread.class, e);
			// An empty return tells processExternalCommand to pass no list path.
			return "";
		} catch (IOException e) {
			JCSLog.error(JCSAgentJobThread.class, e);
			return "";
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {					
				}
			}
		}

		return newFile;
	}

	/**
	 * This method is to output the result after execution.
	 * 
	 * @param mydao
	 *            TrinityJCSXML
	 * @return void
	 */
	private void writeUnreplyXml(TrinityJCSXML mydao) {
		// The command is set to replystatus before the XML is generated from the clone.
		mydao.setTrinity_cmd("replystatus");
		mydao.setReply_status(mydao.getReply_status());
		TrinityJCSXMLGenerator generator = new TrinityJCSXMLGenerator(mydao);
		// The file base name is task, job and step uuids joined, the same as the error output
		// file.
		writeUnreplyXmlFile(mydao.getTask_uuid() + mydao.getJob_uuid() + mydao.getStep_uuid(),
				"xml", generator.generateXML());
	}
	
	/**
	 * Writes the error XML for the step. It creates the output folder if missing, overwrites any
	 * earlier file, logs the content, and returns false after logging an open or write failure.
	 */
	private boolean writeErrorOutputFile(String filename, String extension, String message) {
		FileOutputStream fos = null;
		try {						
			String dest = SystemUtility.putSeperator(TMPFILEPATH);
			dest = SystemUtility.putSeperator(dest + OUTPUTFOLDER);
			File fileDir = new File(dest);
			if(!fileDir.exists()){
				fileDir.mkdirs();
			}
			dest = dest + filename + "." + extension;
			File wFile = new File(dest);
			fos = new FileOutputStream(wFile, false);
			// The message bytes use the platform default charset.
			fos.write(message.getBytes());
			JCSLog.log(3, this.getClass(),  "Written [" + message + "] to file[" + dest + "].");			
		} catch (FileNotFoundException e) {
			JCSLog.error(JCSAgentJobThread.class, e);
			return false;
		} catch (IOException e) {
			JCSLog.error(JCSAgentJobThread.class, e);
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}

		return true;
	}

	/**
	 * Write memory content to a disk file in the unreplied folder.
	 * 
	 */
	private boolean writeUnreplyXmlFile(String filename, String extension, String message) {
	
		FileOutputStream fos = null;		
		try {
			// write file to the unreplied folder.
			String dest = SystemUtility.putSeperator(TMPFILEPATH);
			// The path is <TMPFILEPATH>/<XML folder>/unreplied/<name>.<extension>. No folder is
			// created here, so an absent unreplied folder makes the open fail; that failure is
			// logged and false is returned.
			dest = dest + XMLFOLDER + System.getProperty("file.separator") + "unreplied" + System.getProperty("file.separator");
			dest = dest + filename + "." + extension;
			File wFile = new File(dest);
			fos = new FileOutputStream(wFile, false);
			fos.write(message.getBytes());
			JCSLog.log(3, this.getClass(),  "Written [" + message + "] to file[" + dest + "].");
		} catch (FileNotFoundException e) {				
			JCSLog.error(JCSAgentJobThread.class, e);
			return false;
		} catch (IOException e) {
			JCSLog.error(JCSAgentJobThread.class, e);
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					JCSLog.error(JCSAgentJobThread.class, e);
				}
			}
		}

		return true;
	}

	/**
	 * System variable replace function
	 * 
	 * @param String
	 *            text, the string which may have ${} need to be replaced
	 * @return string text, the string which have been replaced
	 */
	public String replaceDomainVariables(String text) {
		// The text first passes through a utility wrapper. It is then split on '${' to find each
		// placeholder name up to the next '}'.
		text = new FortifyUtil().doSkipFortifyCheck(text); 
		// For 'a ${user} b ${x' the pieces are 'a ', 'user} b ' and 'x'. Only the middle piece has
		// a '}', so ${user} is the only placeholder found.
		String[] StringPair = text.split("\\$\\{");
		String finalText = text;
		HashMap<String, String> strPairs = new HashMap<String, String>();

		for (String str : StringPair) {
			if (str.indexOf("}") > -1) {
				String temp = "${" + str.substring(0, str.indexOf("}") + 1);
				strPairs.put(temp, temp);
			}
		}

		// The variable map is rebuilt on every call through collectMapVariables, so it always
		// reflects the current dao values.
		HashMap<String, String> DomainMap = collectMapVariables(dao
				.getDomain_var());
		for (String ikey : strPairs.keySet()) {
			// The name between '${' and '}' is looked up in upper case, so ${user} and ${USER}
			// both find key USER. Each spelling is still replaced separately, as written.
			String kName = ikey.trim().substring(2,ikey.length() - 1);
			String value = DomainMap.get(kName.toUpperCase());
			if (value != null) {
				// The name '...' is replaced through a regex with the dots escaped and the value
				// quoted. Every other name uses literal replacement of all its occurrences.
				if("...".equals(kName)){
					kName="\\.\\.\\.";// if directory name include "..."
					finalText = finalText.replaceAll("\\$\\{" + kName + "\\}", Matcher.quoteReplacement(value));
				}else{
					finalText = finalText.replace(ikey, value);
				}
			}
			// A ${...} with no value in the map is removed from the text, while other unknown
			// placeholders are left as written.
			if("...".equals(kName)){
				kName="\\.\\.\\.";
				finalText = finalText.replaceAll("\\$\\{" + kName + "\\}", "");// if directory name include "..."
			}
		}
		return finalText;
	}

	
	/**
	 * System variable replacement function for TX date
	 * 
	 * @param String
	 *            text, the string which may have ${} need to be replaced
	 * @return string text, the string which have been replaced
	 */
	public String replaceTXDate(String text, String txdate, String pretxdate) {
		// Both dates are turned into calendars for SystemVariableDrawer, which resolves
		// placeholders against them.
		Calendar ca = SystemDataGenerator.changeYYYYMMDD2Calendar(txdate);
		Calendar capretxdate = SystemDataGenerator.changeYYYYMMDD2Calendar(pretxdate);
		String[] StringPair = text.split("\\$\\{");

		String finalText = text;
		HashMap<String, String> strPairs = new HashMap<String, String>();

		SystemVariableDrawer draw = new SystemVariableDrawer(ca, capretxdate);

		for (String str : StringPair) {
			if (str.indexOf("}") > -1) {
				// Placeholder names are upper-cased before lookup, so ${txdate} and ${TXDATE}
				// share one map entry.
				String temp = "${" + str.substring(0, str.indexOf("}") + 1).toUpperCase();
				strPairs.put(temp, draw.getSystemVariables(temp));
				print("I found " + temp + " which is " + strPairs.get(temp) + ".");
			}
		}
		print("original text : " + text);
		for (String ikey : strPairs.keySet()) {

			String key = ikey.trim().substring(2,ikey.length() - 1);
			print("ikey is " + ikey + " and key is " + key);

			// When the drawer returns the placeholder itself, ignoring case, the text is kept.
			// Otherwise every occurrence is replaced case-insensitively through the (?i) flag in
			// the pattern.
			if (!strPairs.get(ikey).equalsIgnoreCase(ikey)) // only replace the
															// txdate or
															// otherSystem
															// varaible, keep
															// original text for
															// other variables.
				finalText = finalText.replaceAll("\\$\\{(?i)" + key + "\\}", strPairs.get(ikey));

			print("finalText is " + finalText);
		}

		print("after txdate text : " + text);
		return finalText;
	}

	/**
	 * Writes a prefixed trace line to standard output only when SYSTEMOUTPRINT is true.
	 */
	private void print(String message) {
		if(SYSTEMOUTPRINT){
			System.out.println("JCSAgentJobThread : " + message);
		}
	}
	
	
	/**
	 * This method is used to retrieve characters and digits from a specialized string.
	 * @param text
	 * @return
	 */
	private String retrieveCharacters(String text) {
		// Keeps, in order, only ASCII digits (48-57), lowercase letters (97-122) and uppercase
		// letters (65-90), so 'abc-x_1' gives 'abcx1'.
		StringBuilder replytext=new StringBuilder(2048);
		char[] chararray = text.toCharArray();
		for (char c : chararray) {
			// retrieve characters
			if (((int) c >= 48 && (int) c <= 57)
					|| ((int) c >= 97 && (int) c <= 122)
					|| ((int) c >= 65 && (int) c <= 90)) {
				replytext.append(c);
			}
		}
		return replytext.toString();
	}
	
	/**
	 * Writes dao's embedded script, with a newline added and both substitution passes applied, to
	 * <TMPFILEPATH>/<task uuid><step uuid><extension>. This is the same path
	 * processExternalCommand places into the command.
	 */
	private void writeEmbeddedScriptFile() {
		String fileExtensions = dao.getFileextensions();
		if (fileExtensions == null) {
			fileExtensions = "";
		}
		if (!fileExtensions.startsWith(".")) {
			fileExtensions = "." + fileExtensions;
		}
		String scriptSql = dao.getScriptsql() + "\n";
		scriptSql = replaceDomainVariables(scriptSql);
		scriptSql = replaceTXDate(scriptSql, dao.getTask_txdate(), dao.getTask_pretxdate());
		File file = new File(TMPFILEPATH, dao.getTask_uuid() + dao.getStep_uuid() + fileExtensions);
		writeEmbeddedScriptFile(file, scriptSql);
	}
	
	/**
	 * Rebuilds the same file name as writeEmbeddedScriptFile, so both must keep the same extension
	 * rule. The boolean result of delete is not checked.
	 */
	private void deleteEmbeddedScriptFile() {
		String fileExtensions = dao.getFileextensions();
		if (fileExtensions == null) {
			fileExtensions = "";
		}
		if (!fileExtensions.startsWith(".")) {
			fileExtensions = "." + fileExtensions;
		}
		File file = new File(TMPFILEPATH, dao.getTask_uuid() + dao.getStep_uuid() + fileExtensions);
		file.delete();
	}
	
	/**
	 * Rewrites every line with one line ending: CRLF when the file name ends in .bat in any case,
	 * LF otherwise. Script text 'a\r\nb' becomes 'a\nb\n' for a .sh file.
	 */
	private void writeEmbeddedScriptFile(File file, String scriptSql) {
		BufferedReader br = null;
		BufferedWriter bw = null;
		boolean isBatFile = file.getAbsolutePath().toLowerCase(Locale.getDefault()).endsWith(".bat");
		String newLine = isBatFile ? "\r\n" : "\n";
		// convert the line separator for Embedded SQL Script
		try {
			br = new BufferedReader(new StringReader(scriptSql));
			// FileWriter uses the platform default charset and replaces any existing file of that
			// name.
			bw = new BufferedWriter(new FileWriter(file));
			String temp = "";
			while ((temp = br.readLine()) != null) {
				bw.write(temp + newLine);
			}
			bw.flush();
		} catch (IOException e) {
			// Write failures are logged and not rethrown; the caller goes on to run the command.
			JCSLog.error(JCSAgentJobThread.class, e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {}
			try {
				if (bw != null) {
					bw.close();
				}
			} catch (IOException e) {}
		}
	}

}
