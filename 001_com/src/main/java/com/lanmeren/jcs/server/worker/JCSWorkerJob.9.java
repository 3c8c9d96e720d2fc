package com.lanmeren.jcs.server.worker;
import com.lanmeren.jcs.server.dispatcher.ConnectionType;
import com.lanmeren.jcs.server.dispatcher.JCSDataFormatException;
import com.lanmeren.jcs.server.dispatcher.JCSJobStep;
import com.lanmeren.jcs.server.dispatcher.TrinityJCSXML;
import com.lanmeren.jcs.server.dispatcher.TrinityJCSXMLGenerator;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.utility.XMLDataUtility;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds a "run" request for one step of the current task, sends it to the agent and, once the
 * agent accepts it, records the step as started ("R") in the task step log. All request fields
 * come from the task, the step and the map returned by buildStepParams.
 */
public class JCSWorkerJob {

	/**
	 * Read once per instance, in seconds. Integer.valueOf throws NumberFormatException if the
	 * property is missing or not a whole number, so construction fails before any step runs.
	 */
	private final int checkStatusTime = Integer.valueOf(PropertyReader.getProperty("JCSSERVER_JOBDISPATCH_CHECKSTATUSTIME"));
	private final String useClearCmd = PropertyReader.getProperty("USE_CLEAR_CMD2");

	private String message = "";
	private TaskBaseObject task = null;

	private boolean abortRequested = false;

	private XMLDataUtility xmlUtil = new XMLDataUtility();
	private JCSWorkerDBUtil dbUtil = new JCSWorkerDBUtil();


	/**
	 * Blocks while the job's activate flag is "2", then sends the step to the agent. It returns
	 * true on every normal exit. A parameter error, an agent refusal or an interrupt during the
	 * wait is reported by throwing, and in those cases no step log row is written.
	 */
	public boolean runStep(int taskIndex, JCSJobStep step) throws JCSDataFormatException, AgentCommException, InterruptedException {
		JCSLog.log(2, this.getClass(), describeJob() + " Started processing step ["+step.getCode()+"] task=" + task.getTaskDescription());

		// Wait while the job's activate flag is "2".
		String activate = dbUtil.queryJobActivate(task.job.getJobUid());
		// A null flag counts as "not waiting", so a job with no activate value goes straight
		// through.
		boolean isJobActivate = (activate != null && "2".equalsIgnoreCase(activate)) ? true : false;
		boolean hasSetJobActivate = false;
		while (isJobActivate) {
			// The reason is written once per wait, not on every poll, which keeps database writes
			// to one at entry and one at exit.
			if (!hasSetJobActivate) {
				dbUtil.updateTaskReason(task.getTaskUid(), "Job[" + task.job.getJobUid() + "] activate is " + activate + ".");
				hasSetJobActivate = true;
			}

			// Seconds become milliseconds in long arithmetic, so 30 becomes 30000. An interrupt
			// here ends the wait and propagates to the caller.
			Thread.sleep(checkStatusTime * 1000L);

			activate = dbUtil.queryJobActivate(task.job.getJobUid());
			isJobActivate = (activate != null && "2".equalsIgnoreCase(activate)) ? true : false;

			// The reason is cleared only on the change out of "2". If the flag was never "2", the
			// task reason is left untouched.
			if (!isJobActivate) {
				dbUtil.updateTaskReason(task.getTaskUid(), "");
			}
		}

		TrinityJCSXML tagObj = new TrinityJCSXML();
		tagObj.setRequestType("run");
		int runCmdDate = 0;
		int runCmdTime = 0;

		if (step.getAction().equalsIgnoreCase("B") || step.getAction().equalsIgnoreCase("R") || step.getAction().equalsIgnoreCase("E")) {
			step.setJobStepDM(dbUtil.getJobStepDM(step.getCode()));
		}
		
		HashMap stepParams = buildStepParams(task, step, task.taskCode, abortRequested);
		
		// Any description longer than one character counts as a parameter error. The step is
		// rejected here, before anything reaches the agent. A null, empty or single-character
		// description does not stop the step.
		String errorText = (String)stepParams.get("description");
		if ( errorText != null && errorText.length()>1 ) {
			throw new JCSDataFormatException(errorText);
		}

		// Mode 1 is primary and 2 is standby. Every other value, including 0, is sent as
		// standalone.
		if ( SystemContext.serverMode == 1 ) {
			tagObj.setServerRole("primary");
		} else if ( SystemContext.serverMode == 2 ) {
			tagObj.setServerRole("standby");
		} else {
			tagObj.setServerRole("standalone");
		}

		tagObj.setServerIp(PropertyReader.getProperty("{SERVER.IP}"));
		tagObj.setServerUdpPort(PropertyReader.getProperty("{SERVER.UDP}"));
		tagObj.setServerTcpPort(PropertyReader.getProperty("{SERVER.TCP}"));
		tagObj.setJobId(task.jobId);
		tagObj.setJobCategoryUid(task.jobCategory.getUid());
		tagObj.setAgentHost(task.agentHost);
		tagObj.setStepOwner(step.getOwner());
		tagObj.setJobName(task.job.getJobName());
		tagObj.setJobDescription(task.job.getDescription());
		tagObj.setStepCode(step.getCode());
		tagObj.setStepName(step.getName());
		tagObj.setStepAction(step.getAction());
		tagObj.setStepOrder(step.getOrder()+"");
		if (task.isJobTypeX() || task.isJobTypeY()) {
			tagObj.setTaskUid(task.getErrorText());
		} else {
			tagObj.setTaskUid(task.getTaskUid());
		}	
		tagObj.setScheduledDate(task.getScheduledDate()+"");			
		tagObj.setScheduledTime(task.getScheduledTime()+"");
		tagObj.setHostName(task.getHostName());
		tagObj.setPreviousTxDate(dbUtil.getPreviousJobTxDate(task.getJobAndFlowUid()));
		tagObj.setStepCondition(step.getCondition());
		tagObj.setMaxRetry(step.getMaxRetry()+"");
		tagObj.setStepTimeout(step.getTimeout()+"");
		tagObj.setParameters(task.paramMap);

		// The run-as fields are sent only when a user is present. Password and port are then
		// copied as they are, even if null.
		if (stepParams.get("runas_user")!=null) {
			tagObj.setRunAsUser((String)stepParams.get("runas_user"));
			tagObj.setRunAsPassword((String)stepParams.get("runas_pwd"));
			tagObj.setRunAsPort((String)stepParams.get("runas_port"));
		}
		
		// Action codes are matched ignoring case. An action that matches none of the branches is
		// still sent, but with only the common fields set above.
		if (step.getAction().equalsIgnoreCase("A")) { //Action = command
			String command = (String) stepParams.get("command");
			String input = (String) stepParams.get("args");
			String outputEncoding = (String) stepParams.get("encoding");
			String embbedSQL = (String) stepParams.get("embeddedsql");
			String sqlCommand = (String) stepParams.get("scriptsql");
			String sqlFileExt = (String) stepParams.get("fileext");
			String doNotApplyFileArg = (String) stepParams.get("donotapplyfilearg");
			
			tagObj.setCommand(command);
			tagObj.setArguments(input);
			tagObj.setEncoding(outputEncoding);
			tagObj.setFileItems(task.items);
			// Missing values get fixed defaults: embedded SQL "false", script SQL and file
			// extension "".
			tagObj.setEmbeddedSql(embbedSQL==null?"false":embbedSQL);
			tagObj.setScriptSql(sqlCommand==null?"":sqlCommand);
			tagObj.setFileExt(sqlFileExt==null?"":sqlFileExt);
			tagObj.setDoNotApplyFileArg(doNotApplyFileArg);
			String loadProfile = (String) stepParams.get("loadprofile");
			tagObj.setLoadProfile(loadProfile);

			// Only the three known connection types fill in source fields. Any other value leaves
			// the source connection unset without an error.
			if (stepParams.get("source_connectiontype")!=null) {
				if (((String)stepParams.get("source_connectiontype")).equalsIgnoreCase(ConnectionType.jobType)) {
					tagObj.setSourceConnectionType(ConnectionType.jobType);
					tagObj.setSourceUserId((String)stepParams.get("source_jdbc_userid"));
					tagObj.setSourcePassword((String)stepParams.get("source_jdbc_password"));
					tagObj.setSourceJdbcUrl((String)stepParams.get("source_jdbc_url"));
					tagObj.setSourceJdbcDriver((String)stepParams.get("source_jdbc_driver"));
				} else if (((String)stepParams.get("source_connectiontype")).equalsIgnoreCase(ConnectionType.databaseType)) {
					tagObj.setSourceConnectionType(ConnectionType.databaseType);
					tagObj.setSourceUserId((String)stepParams.get("source_db_userid"));
					tagObj.setSourcePassword((String)stepParams.get("source_db_password"));
					tagObj.setSourceServer((String)stepParams.get("source_db_server"));
				} else if (((String)stepParams.get("source_connectiontype")).equalsIgnoreCase(ConnectionType.fileType)) {
					tagObj.setSourceConnectionType(ConnectionType.fileType);
					tagObj.setSourceUserId((String)stepParams.get("source_ftp_userid"));
					tagObj.setSourcePassword((String)stepParams.get("source_ftp_password"));
					tagObj.setSourceServer((String)stepParams.get("source_ftp_server"));
					tagObj.setSourceFtpDir((String)stepParams.get("source_ftp_targetdir"));
				}
			}
			if (stepParams.get("target_connectiontype")!=null) {
				if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.jobType)) {
					tagObj.setTargetConnectionType(ConnectionType.jobType);
					tagObj.setTargetUserId((String)stepParams.get("target_jdbc_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_jdbc_password"));
					tagObj.setTargetJdbcUrl((String)stepParams.get("target_jdbc_url"));
					tagObj.setTargetJdbcDriver((String)stepParams.get("target_jdbc_driver"));
				} else if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.databaseType)) {
					tagObj.setTargetConnectionType(ConnectionType.databaseType);
					tagObj.setTargetUserId((String)stepParams.get("target_db_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_db_password"));
					tagObj.setTargetServer((String)stepParams.get("target_db_server"));
				} else if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.fileType)) {
					tagObj.setTargetConnectionType(ConnectionType.fileType);
					tagObj.setTargetUserId((String)stepParams.get("target_ftp_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_ftp_password"));
					tagObj.setTargetServer((String)stepParams.get("target_ftp_server"));
					tagObj.setTargetFtpDir((String)stepParams.get("target_ftp_targetdir"));
				}
			}

		} else if (step.getAction().equalsIgnoreCase("B") || step.getAction().equalsIgnoreCase("R")) {
			tagObj.setSchedulerStepDM(step.getJobStepDM());
			// File items are loaded from the receive-file log only when the task has none. The
			// result is stored back on the task, so later steps reuse it instead of querying
			// again.
			if (task.items==null || task.items.size()<1) {
				task.items = dbUtil.getReceiveFileLog(task.getTaskUid(), task.job.getJobUid());
			}
			tagObj.setFileItems(task.items);
		} else if (step.getAction().equalsIgnoreCase("C")) { //Action = checker
			if (stepParams.get("source_connectiontype")!=null) {
				if (((String)stepParams.get("source_connectiontype")).equalsIgnoreCase(ConnectionType.jobType)) {
					tagObj.setSourceConnectionType(ConnectionType.jobType);
					tagObj.setSourceUserId((String)stepParams.get("source_jdbc_userid"));
					tagObj.setSourcePassword((String)stepParams.get("source_jdbc_password"));
					tagObj.setSourceJdbcUrl((String)stepParams.get("source_jdbc_url"));
					tagObj.setSourceJdbcDriver((String)stepParams.get("source_jdbc_driver"));
				} else if (((String)stepParams.get("source_connectiontype")).equalsIgnoreCase(ConnectionType.databaseType)) {
					tagObj.setSourceConnectionType(ConnectionType.databaseType);
					tagObj.setSourceUserId((String)stepParams.get("source_db_userid"));
					tagObj.setSourcePassword((String)stepParams.get("source_db_password"));
					tagObj.setSourceServer((String)stepParams.get("source_db_server"));
				} else if (((String)stepParams.get("source_connectiontype")).equalsIgnoreCase(ConnectionType.fileType)) {
					tagObj.setSourceConnectionType(ConnectionType.fileType);
					tagObj.setSourceUserId((String)stepParams.get("source_ftp_userid"));
					tagObj.setSourcePassword((String)stepParams.get("source_ftp_password"));
					tagObj.setSourceServer((String)stepParams.get("source_ftp_server"));
					tagObj.setSourceFtpDir((String)stepParams.get("source_ftp_targetdir"));
				}
			}
			if (stepParams.get("target_connectiontype")!=null) {
				if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.jobType)) {
					tagObj.setTargetConnectionType(ConnectionType.jobType);
					tagObj.setTargetUserId((String)stepParams.get("target_jdbc_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_jdbc_password"));
					tagObj.setTargetJdbcUrl((String)stepParams.get("target_jdbc_url"));
					tagObj.setTargetJdbcDriver((String)stepParams.get("target_jdbc_driver"));
				} else if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.databaseType)) {
					tagObj.setTargetConnectionType(ConnectionType.databaseType);
					tagObj.setTargetUserId((String)stepParams.get("target_db_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_db_password"));
					tagObj.setTargetServer((String)stepParams.get("target_db_server"));
				} else if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.fileType)) {
					tagObj.setTargetConnectionType(ConnectionType.fileType);
					tagObj.setTargetUserId((String)stepParams.get("target_ftp_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_ftp_password"));
					tagObj.setTargetServer((String)stepParams.get("target_ftp_server"));
					tagObj.setTargetFtpDir((String)stepParams.get("target_ftp_targetdir"));
				}
			}

			String scriptType = (String) stepParams.get("scripttype");
			String scriptPath = (String) stepParams.get("scriptpath");
			String scriptArgs = (String) stepParams.get("scriptargs");
			String scriptName = (String) stepParams.get("scriptname");
			String checkerTable = (String) stepParams.get("checkertable");
			String outputEncoding =(String) stepParams.get("scriptencoding");
			String embbedSQL = (String) stepParams.get("embeddedsql");
			String sqlCommand = (String) stepParams.get("scriptsql");
			tagObj.setScriptType(scriptType);
			tagObj.setScriptName(scriptName);
			tagObj.setScriptPath(scriptPath);
			tagObj.setScriptArgs(scriptArgs);
			tagObj.setEncoding(outputEncoding);
			tagObj.setEmbeddedSql(embbedSQL==null?"false":embbedSQL);
			tagObj.setScriptSql(sqlCommand==null?"":sqlCommand);
			tagObj.setCheckerTable(checkerTable);
			// Boolean.valueOf is true only for "true" in any case. Null or any other text marks
			// the step as not using a checker table.
			step.setCheckerTable(Boolean.valueOf(checkerTable).booleanValue());

			// The parameters are copied so that TXDATE1 does not leak into task.paramMap. TXDATE1
			// is getHostName() with every hyphen removed, so "ab-cd-ef" becomes "abcdef".
			HashMap<String, String> params = new HashMap<String, String>(task.paramMap);
			String txDate1 = task.getHostName().replaceAll("-", "");
			params.put("TXDATE1", txDate1);
			tagObj.setParameters(params);
			if (task.items==null || task.items.size()<1) {
				task.items = dbUtil.getReceiveFileLog(task.getTaskUid(), task.job.getJobUid());
			}
			tagObj.setFileItems(task.items);
		} else if (step.getAction().equalsIgnoreCase("D")) {
			if (stepParams.get("target_connectiontype")!=null) {
				if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.jobType)) {
					tagObj.setTargetConnectionType(ConnectionType.jobType);
					tagObj.setTargetUserId((String)stepParams.get("target_jdbc_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_jdbc_password"));
					tagObj.setTargetJdbcUrl((String)stepParams.get("target_jdbc_url"));
					tagObj.setTargetJdbcDriver((String)stepParams.get("target_jdbc_driver"));
				} else if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.databaseType)) {
					tagObj.setTargetConnectionType(ConnectionType.databaseType);
					tagObj.setTargetUserId((String)stepParams.get("target_db_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_db_password"));
					tagObj.setTargetServer((String)stepParams.get("target_db_server"));
				} else if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.fileType)) {
					tagObj.setTargetConnectionType(ConnectionType.fileType);
					tagObj.setTargetUserId((String)stepParams.get("target_ftp_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_ftp_password"));
					tagObj.setTargetServer((String)stepParams.get("target_ftp_server"));
					tagObj.setTargetFtpDir((String)stepParams.get("target_ftp_targetdir"));
				}
			}

			String scriptType = (String) stepParams.get("scripttype");
			String scriptPath = (String) stepParams.get("scriptpath");
			String scriptArgs = (String) stepParams.get("scriptargs");
			String scriptName = (String) stepParams.get("scriptname");
			String sqlCommand = (String) stepParams.get("scriptsql");
			String outputEncoding = (String) stepParams.get("scriptencoding");
			String embbedSQL = (String) stepParams.get("embeddedsql");
			tagObj.setScriptType(scriptType);
			tagObj.setScriptName(scriptName);
			tagObj.setScriptPath(scriptPath);
			tagObj.setScriptArgs(scriptArgs);
			tagObj.setEncoding(outputEncoding);
			tagObj.setEmbeddedSql(embbedSQL==null?"false":embbedSQL);
			tagObj.setScriptSql(sqlCommand==null?"":sqlCommand);
			HashMap<String, String> params = new HashMap<String, String>(task.paramMap);
			String txDate1 = task.getHostName().replaceAll("-", "");
			params.put("TXDATE1", txDate1);
			tagObj.setParameters(params);
			if (task.items==null || task.items.size()<1) {
				task.items = dbUtil.getReceiveFileLog(task.getTaskUid(), task.job.getJobUid());
			}
			tagObj.setFileItems(task.items);
		} else if (step.getAction().equalsIgnoreCase("E")) {
			tagObj.setCheckerStepDM(step.getJobStepDM());				
		} else if (step.getAction().equalsIgnoreCase("G")) { //Action = mail
			String mailServer = (String)stepParams.get("mailServer");
			// If no connection data is found, a null XML string goes to parseConnectionXml. The
			// returned map is then read without a null check.
			Map mailMap = dbUtil.getConnectionXMLData(mailServer);
			
			String mailXml = null;
			if ( mailMap != null ) {
				mailXml = (String)mailMap.get("xml");
			}
			Map serverMap = xmlUtil.parseConnectionXml(mailXml);
			
			tagObj.setMailHost((String)serverMap.get("host"));
			tagObj.setMailPort(serverMap.get("port")==null?"":(String)serverMap.get("port"));
			tagObj.setMailUser((String)serverMap.get("user"));
			tagObj.setMailPassword((String)serverMap.get("password"));
			// Signature, SSL and TLS are on only when the value is exactly "1". A missing keystore
			// type falls back to PKCS12.
			tagObj.setMailSignature("1".equals(serverMap.get("signature"))?"true":"false");
			tagObj.setKeystoreFile(serverMap.get("keystoreFile")==null?"":(String)serverMap.get("keystoreFile"));
			tagObj.setKeystorePassword(serverMap.get("keystorePassword")==null?"":(String)serverMap.get("keystorePassword"));
			tagObj.setKeystoreType(serverMap.get("keystoreType")==null?"PKCS12":(String)serverMap.get("keystoreType"));
			tagObj.setMailSsl("1".equals((String)serverMap.get("mailssl"))?"true":"false");
			tagObj.setMailTls("1".equals((String)serverMap.get("mailtls"))?"true":"false");
			
			String mailToAsInParam = "";
			// "S" means the recipients come from the step expression. Any other value leaves To,
			// Cc and Bcc empty, and the recipients are taken from the mail_to_path parameter
			// instead.
			if ("S".equals(stepParams.get("mailrecipient"))) {
				String step_mail_to = step.getExpression();
				StringBuilder to_builder = new StringBuilder();
				StringBuilder cc_builder = new StringBuilder();
				StringBuilder bcc_builder = new StringBuilder();
				
				// The parsed map is keyed U, G and O, and each of those by N, C and B. All nine
				// entries are dereferenced, so the parser must supply every one.
				Map<String, Map<String, List<String>>> recipients = xmlUtil.parseMailRecipients(step_mail_to);
				
				Map<String, List<String>> usersMap = recipients.get("U");
				Map<String, List<String>> groupsMap = recipients.get("G");
				Map<String, List<String>> othersMap = recipients.get("O");

				List<String> mainTo = othersMap.get("N");
				List<String> mainCc = othersMap.get("C");
				List<String> mainBcc = othersMap.get("B");
				
				List<String> usersTo = usersMap.get("N");
				List<String> usersCc = usersMap.get("C");
				List<String> usersBcc = usersMap.get("B");
				List<String> usersToEmail = dbUtil.getTrinityUserEmail(usersTo);
				List<String> usersCcEmail = dbUtil.getTrinityUserEmail(usersCc);
				List<String> usersBccEmail = dbUtil.getTrinityUserEmail(usersBcc);
				
				List<String> groupsTo = groupsMap.get("N");
				List<String> groupsCc = groupsMap.get("C");
				List<String> groupsBcc = groupsMap.get("B");
				List<String> groupsToEmail = dbUtil.getTrinityUserEmailByGroup(groupsTo);
				List<String> groupsCcEmail = dbUtil.getTrinityUserEmailByGroup(groupsCc);
				List<String> groupsBccEmail = dbUtil.getTrinityUserEmailByGroup(groupsBcc);
				
				// The lists from the parser are extended in place. The final order is explicit
				// addresses, then user emails, then group emails, with no duplicate removal.
				mainTo.addAll(usersToEmail);
				mainCc.addAll(usersCcEmail);
				mainBcc.addAll(usersBccEmail);
				mainTo.addAll(groupsToEmail);
				mainCc.addAll(groupsCcEmail);
				mainBcc.addAll(groupsBccEmail);

				// Every address is followed by a comma, including the last, so ["a","b"] gives
				// "a,b,". An empty list gives "".
				for (String to : mainTo) {
					to_builder.append(to).append(",");
				}
				for (String cc : mainCc) {
					cc_builder.append(cc).append(",");
				}
				for (String bcc : mainBcc) {
					bcc_builder.append(bcc).append(",");
				}
				
				tagObj.setMailTo(to_builder.toString());
				tagObj.setMailCc(cc_builder.toString());
				tagObj.setMailBcc(bcc_builder.toString());
			} else {
				tagObj.setMailTo("");
				tagObj.setMailCc("");
				tagObj.setMailBcc("");
				mailToAsInParam = (String)stepParams.get("mail_to_path");
			}
			
			tagObj.setMailFrom((String)stepParams.get("mailFrom"));
			tagObj.setMailAttachPath((String)stepParams.get("mail_attach_path"));
			tagObj.setMailSubject((String)stepParams.get("subject"));
			tagObj.setMailContent((String)stepParams.get("content"));
			tagObj.setMailAttachSend((String)stepParams.get("mail_attach_send"));
			tagObj.setMailMoveAction((String)stepParams.get("move_act"));
			tagObj.setMailMovePath((String)stepParams.get("move_path"));
			tagObj.setMailToPath(mailToAsInParam);
			
			// NTLM is selected only for "1". Otherwise no auth mechanism is set, and the domain is
			// not sent.
			if ("1".equals((String)serverMap.get("ntlm"))) {
				tagObj.setMailAuthMechanism("NTLM");
				tagObj.setNtlmDomain((String)serverMap.get("ntlmdomain"));
			}
		} else if (step.getAction().equalsIgnoreCase("F")) { //Action = SendFile
			if (stepParams.get("target_connectiontype")!=null) {
				// SendFile accepts only a file-type target. Other target types send no target
				// connection fields.
				if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.fileType)) {
					tagObj.setTargetConnectionType(ConnectionType.fileType);
					tagObj.setTargetUserId((String)stepParams.get("target_ftp_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_ftp_password"));
					tagObj.setTargetServer((String)stepParams.get("target_ftp_server"));
					tagObj.setTargetFtpDir((String)stepParams.get("target_ftp_targetdir"));
				}
			}
			List pairs = xmlUtil.parseFilePairs(step.getExpression());
			tagObj.setFilePairs(pairs);
			tagObj.setTransferMode((String)stepParams.get("mode"));
			tagObj.setFtpBinary((String)stepParams.get("binary"));
			tagObj.setFtpCheckSize((String)stepParams.get("checksize"));
			tagObj.setFtpPassive((String)stepParams.get("passive"));
			tagObj.setSftp((String)stepParams.get("sftp"));
			tagObj.setFileCheck((String)stepParams.get("file_check"));
			tagObj.setMoveAction((String)stepParams.get("move_act"));
			tagObj.setMovePath((String)stepParams.get("move_path"));
			tagObj.setFileType((String)stepParams.get("file_type"));
			HashMap<String, String> params = new HashMap<String, String>(task.paramMap);
			String txDate1 = task.getHostName().replaceAll("-", "");
			params.put("TXDATE1", txDate1);
			tagObj.setParameters(params);

			if (task.items==null || task.items.size()<1) {
				task.items = dbUtil.getReceiveFileLog(task.getTaskUid(), task.job.getJobUid());
			}
			tagObj.setFileItems(task.items);
		} else if (step.getAction().equalsIgnoreCase("H")) { //Action = SendSQLReport
			Map sqlRMap = xmlUtil.getSectionMap(task.getJobName(),"sqlreport");
			// The output mode is looked up by step code in the job's "sqlreport" section and
			// defaults to "R".
			String outputMode = (String)sqlRMap.get(step.getCode());
			if ( outputMode==null ) {
				outputMode = "R"; // Default option.
			}

			String mailToAsInParam = "";
			// Same recipient rules as the mail action, except the non-"S" path reads the
			// mailtofromfile parameter.
			if ("S".equals(stepParams.get("mailrecipient"))) {
				String step_mail_to = step.getExpression();
				StringBuilder to_builder = new StringBuilder();
				StringBuilder cc_builder = new StringBuilder();
				StringBuilder bcc_builder = new StringBuilder();
				
				Map<String, Map<String, List<String>>> recipients = xmlUtil.parseMailRecipients(step_mail_to);
				
				Map<String, List<String>> usersMap = recipients.get("U");
				Map<String, List<String>> groupsMap = recipients.get("G");
				Map<String, List<String>> othersMap = recipients.get("O");

				List<String> mainTo = othersMap.get("N");
				List<String> mainCc = othersMap.get("C");
				List<String> mainBcc = othersMap.get("B");
				
				List<String> usersTo = usersMap.get("N");
				List<String> usersCc = usersMap.get("C");
				List<String> usersBcc = usersMap.get("B");
				List<String> usersToEmail = dbUtil.getTrinityUserEmail(usersTo);
				List<String> usersCcEmail = dbUtil.getTrinityUserEmail(usersCc);
				List<String> usersBccEmail = dbUtil.getTrinityUserEmail(usersBcc);
				
				List<String> groupsTo = groupsMap.get("N");
				List<String> groupsCc = groupsMap.get("C");
				List<String> groupsBcc = groupsMap.get("B");
				List<String> groupsToEmail = dbUtil.getTrinityUserEmailByGroup(groupsTo);
				List<String> groupsCcEmail = dbUtil.getTrinityUserEmailByGroup(groupsCc);
				List<String> groupsBccEmail = dbUtil.getTrinityUserEmailByGroup(groupsBcc);
				
				mainTo.addAll(usersToEmail);
				mainCc.addAll(usersCcEmail);
				mainBcc.addAll(usersBccEmail);
				mainTo.addAll(groupsToEmail);
				mainCc.addAll(groupsCcEmail);
				mainBcc.addAll(groupsBccEmail);

				for (String to : mainTo) {
					to_builder.append(to).append(",");
				}
				for (String cc : mainCc) {
					cc_builder.append(cc).append(",");
				}
				for (String bcc : mainBcc) {
					bcc_builder.append(bcc).append(",");
				}
				
				tagObj.setMailTo(to_builder.toString());
				tagObj.setMailCc(cc_builder.toString());
				tagObj.setMailBcc(bcc_builder.toString());
			} else {
				tagObj.setMailTo("");
				tagObj.setMailCc("");
				tagObj.setMailBcc("");
				mailToAsInParam = (String)stepParams.get("mailtofromfile");
			}

			// A report key is sent only in mode "S" and only when it is not blank.
			if ("S".equals(outputMode)) {
				String reportKey = dbUtil.getSQLReportKey(task.getTaskUid(),step.getCode());
				if ( reportKey!=null && !reportKey.trim().isEmpty() ) {
					tagObj.setSqlReportKey(reportKey);
				}
			}
			
			// Unlike the mail action, server and keystore settings here come straight from the
			// step parameters, not from a stored connection.
			tagObj.setMailSsl((String)stepParams.get("mail_ssl"));
			tagObj.setMailHost((String)stepParams.get("mail_host"));
			tagObj.setMailUser((String)stepParams.get("mail_user"));
			tagObj.setMailPassword((String)stepParams.get("mail_password"));
			tagObj.setMailFrom((String)stepParams.get("mailfrom"));
			tagObj.setMailSubject((String)stepParams.get("mailsubject"));
			tagObj.setMailToPath(mailToAsInParam);
			tagObj.setMailFooter((String)stepParams.get("mailfooter"));
			tagObj.setMailSignature("1".equals(stepParams.get("signature"))?"true":"false");
			tagObj.setKeystoreFile(stepParams.get("keystoreFile")==null?"":(String)stepParams.get("keystoreFile"));
			tagObj.setKeystorePassword(stepParams.get("keystorePassword")==null?"":(String)stepParams.get("keystorePassword"));
			tagObj.setKeystoreType(stepParams.get("keystoreType")==null?"PKCS12":(String)stepParams.get("keystoreType"));
			tagObj.setScriptSql((String)stepParams.get("scriptsql"));
			tagObj.setOutputMode(outputMode);
			// Auto-generate is true unless the value is exactly "0". A missing value therefore
			// means true, while the other flags nearby need an explicit "1".
			tagObj.setAutoGenerate("0".equals(stepParams.get("isautogenerate"))?"false":"true");
			tagObj.setOutputFile((String)stepParams.get("outputfile"));
			// The same output file is sent twice, once as the working name and once as the
			// original name.
			tagObj.setOriginalOutputFile((String)stepParams.get("outputfile"));
			tagObj.setVariableFormat("V".equals(stepParams.get("outputformat"))?"true":"false");
			tagObj.setDelimiterChar((String)stepParams.get("delimiterchar"));
			tagObj.setOutputTitle("1".equals(stepParams.get("outputtitle"))?"true":"false");
			tagObj.setOutputSeparatorLine("1".equals(stepParams.get("outputseparatorline"))?"true":"false");
			tagObj.setOutputSeparatorChar((String)stepParams.get("outputseparatorchar"));
			tagObj.setOutputFileEncoding((String)stepParams.get("outputfileencoding"));
			tagObj.setSensitive("1".equals(stepParams.get("sensitive"))?"true":"false");
			tagObj.setSensitiveDelimiter(stepParams.get("sensitivedelimiter")==null?"":(String)stepParams.get("sensitivedelimiter"));
			tagObj.setSensitiveFilePath(stepParams.get("sensitivefilepath")==null?"":(String)stepParams.get("sensitivefilepath"));
			tagObj.setSensitiveFields(stepParams.get("sensitivefields")==null?"":(String)stepParams.get("sensitivefields"));
			tagObj.setZipFile("1".equals(stepParams.get("iszipfile"))?"true":"false");
			tagObj.setEncryptFile("1".equals(stepParams.get("isencryptfile"))?"true":"false");
			tagObj.setBundleKey("1".equals(stepParams.get("isbundlekey"))?"true":"false");
			tagObj.setNotSendEmpty("1".equals(stepParams.get("isnotsendempty"))?"true":"false");
			tagObj.setZipFileName((String)stepParams.get("zipfilename"));
			tagObj.setFileTo((String)stepParams.get("fileto"));
			// The report's source database comes from the jdbc_* keys, not the source_* keys used
			// by the other actions.
			tagObj.setSourceConnectionType((String)stepParams.get("jdbc_connectiondbtype"));
			tagObj.setSourceJdbcDriver((String)stepParams.get("jdbc_driver"));
			tagObj.setSourceJdbcUrl((String)stepParams.get("jdbc_url"));
			tagObj.setSourceUserId((String)stepParams.get("jdbc_userid"));
			tagObj.setSourcePassword((String)stepParams.get("jdbc_password"));

			String ftpPath = (String)stepParams.get("target_ftp_targetdir");
			String ftpBinary = (String)stepParams.get("ftpbinary");
			String ftpChecksize = (String)stepParams.get("ftpchecksize");
			String ftpPassive = (String)stepParams.get("ftppassive");
			String ftpSftp = (String)stepParams.get("ftpsftp");
			String ftpUserId = (String)stepParams.get("target_ftp_userid");
			String ftpPassword = (String)stepParams.get("target_ftp_password");
			String ftpServer = (String)stepParams.get("target_ftp_server");
			String ftpRemote = (String)stepParams.get("ftpremotepath");
			String ftpLocalPath = (String)stepParams.get("localpath");

			// A blank directory becomes "/", and the remote path is appended after "::". For
			// example "/out" with "arc" gives "/out::arc", and both missing give "/::".
			if(ftpPath==null || ftpPath.trim().isEmpty()){
				ftpPath = "/";
			}
			if(ftpRemote==null){
				ftpRemote = "";
			}
			tagObj.setTargetFtpDir(ftpPath+"::"+ftpRemote);

			// FTP defaults: binary "1"; check size, passive and SFTP "0".
			tagObj.setFtpBinary(ftpBinary==null?"1":ftpBinary);
			tagObj.setFtpCheckSize(ftpChecksize==null?"0":ftpChecksize);
			tagObj.setFtpPassive(ftpPassive==null?"0":ftpPassive);
			tagObj.setSftp(ftpSftp==null?"0":ftpSftp);
			tagObj.setTargetUserId(ftpUserId==null?"":ftpUserId);
			tagObj.setTargetPassword(ftpPassword==null?"":ftpPassword);
			tagObj.setTargetServer(ftpServer==null?"":ftpServer);
			tagObj.setLocalPath(ftpLocalPath==null?"":ftpLocalPath);
			
			HashMap<String, String> params = new HashMap<String, String>(task.paramMap);
			String txDate1 = task.getHostName().replaceAll("-", "");
			params.put("TXDATE1", txDate1);
			tagObj.setParameters(params);
			if ( task.items==null || task.items.size()<1 ) {
				task.items = dbUtil.getReceiveFileLog(task.getTaskUid(), task.job.getJobUid());
			}
			tagObj.setFileItems(task.items);
		} else if (step.getAction().equalsIgnoreCase("I")) { //Action = HTTP
			populateHttpRequest(tagObj, stepParams);
		}


		// The start time is taken after the request is built and before it is sent. It is what the
		// step log records as the run time.
		runCmdDate = SystemDataGenerator.todayDate();
		runCmdTime = SystemDataGenerator.currentTime();

		TrinityJCSXMLGenerator generator = new TrinityJCSXMLGenerator(tagObj);
		String exeCmd = generator.buildXml();
		try {
			String ret = sendToAgent(exeCmd);

			// Only a non-null reply other than "+OK" (after trimming) counts as a refusal. A null
			// reply is treated as accepted.
			if ( ret != null && !"+OK".equals(ret.trim()) ) {
				throw new AgentCommException(task.getAgent().getHost(), task.getAgent().getPort(), "sendStepToAgentRunning()", "Agent did not receive run command.");
			}
		} catch (JCSDataFormatException e) {
			String eMsg = e.getMessage();
			if ( eMsg.startsWith("Unsupported jcsserver version.") ) {
				throw new JCSDataFormatException(eMsg);
			} else if ( eMsg.startsWith("Agent license check error.") ) {
				throw new JCSDataFormatException(eMsg);
			} else {
				throw new AgentCommException(task.getAgent().getHost(), task.getAgent().getPort(), "sendStepToAgentRunning()", e.getMessage());
			}
		}

		if (task.isJobTypeX() || task.isJobTypeY()) {
			dbUtil.upsertTaskStepLog(task.getErrorText(), step, taskIndex, runCmdDate, runCmdTime, "R");
		} else {
			dbUtil.upsertTaskStepLog(task.getTaskUid(), step, taskIndex, runCmdDate, runCmdTime, "R");
		}

		return true;
	}

	/**
	 * Copies the HTTP settings, then splits the prefixed step parameters into query, header and
	 * body maps. Fixed headers such as "header_User-Agent" do not start with "header_param", so
	 * they are not copied again.
	 */
	private void populateHttpRequest(TrinityJCSXML tagObj, HashMap stepParams) {
		tagObj.setHttpTimeout((String)stepParams.get("timeout"));
		tagObj.setHttpEncoding((String)stepParams.get("encoding"));
		tagObj.setHttpAction((String)stepParams.get("action"));

		tagObj.setHttpUrl((String)stepParams.get("url"));

		tagObj.setHttpUserAgent((String)stepParams.get("header_User-Agent"));
		tagObj.setHttpAccept((String)stepParams.get("header_Accept"));
		tagObj.setHttpAcceptEncoding((String)stepParams.get("header_Accept-Encoding"));

		tagObj.setHttpBodyType((String)stepParams.get("body_type"));
		tagObj.setHttpBodyRawType((String)stepParams.get("body_rawtype"));
		tagObj.setHttpBodyRawContent((String)stepParams.get("body_rawcontent"));

		tagObj.setHttpResponseType((String)stepParams.get("response_type"));
		tagObj.setHttpResponsePrintout((String)stepParams.get("response_printout"));
		tagObj.setHttpResponseSave((String)stepParams.get("response_save"));
		tagObj.setHttpResponseSaveFilePath((String)stepParams.get("response_savefilepath"));

		HashMap reqParams = new HashMap();
		HashMap headers = new HashMap();
		HashMap bodies = new HashMap();

		// Each prefix is followed by one separator character before the parameter name.
		Set<String> keys = stepParams.keySet();
		Iterator<String> i = keys.iterator();
		while (i.hasNext()) {
			String key = i.next();
			String value = (String)stepParams.get(key);
			// Each cut skips the prefix length plus one, so "query_param_id" gives "id" (11+1),
			// "header_param_X" gives "X" (12+1) and "body_param_k" gives "k" (10+1). A key that is
			// exactly a prefix throws StringIndexOutOfBoundsException, and a non-String value
			// throws ClassCastException.
			if (key.startsWith("query_param")) {
				reqParams.put(key.substring(12), value);
			}
			if (key.startsWith("header_param")) {
				headers.put(key.substring(13), value);
			}
			if (key.startsWith("body_param")) {
				bodies.put(key.substring(11), value);
			}
		}
		tagObj.setHttpQueryParams(reqParams);
		tagObj.setHttpHeaderParams(headers);
		tagObj.setHttpBodyParams(bodies);
	}

	/**
	 * Retry needs the job retry flag "1" plus one of two task conditions. It also needs the
	 * pending count to be at most the job's maximum.
	 */
	private boolean isRetryAllowed() {
		boolean isRetryAllowed = false;

		if ( (task.isJobTypeX() || task.isJobTypeY()) && task.isRetryable() && "1".equals(task.job.getRetryFlag()) ) {
			isRetryAllowed = true;
		} else if ( task.isExecutable() && !task.isJobTypeX() && task.isJobTypeY() && "1".equals(task.job.getRetryFlag()) ) {
			isRetryAllowed = true;
		}

		int pendingCount = task.getPendingCount();
		int maxPendingCount = task.job.getMaxPendingCount();
		// The bound is inclusive. With a maximum of 3, a pending count of 3 still allows a retry
		// and 4 does not.
		isRetryAllowed = isRetryAllowed && pendingCount<=maxPendingCount;

		return isRetryAllowed;
	}

}
