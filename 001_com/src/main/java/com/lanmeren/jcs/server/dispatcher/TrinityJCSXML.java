/*
 * Carries the settings for one dispatched step as a flat set of fields behind plain accessors: a
 * setter stores the given reference as it is and a getter returns that same reference, with no
 * checks, conversion or copying. Until a setter runs, object fields read as null and the three int
 * fields as 0, apart from five fields declared at the end that start non-null. Some properties
 * have two accessor spellings over one field, such as getStepUid and getStepUID, while look-alike
 * names such as stepUid and stepUuid, or httpUrl and restUrl, are distinct fields that do not
 * follow each other.
 */
package com.lanmeren.jcs.server.dispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The job XML that the server sends to an agent for one step: the task, job, step and connection settings that TrinityJCSXMLGenerator writes out.
 */
public class TrinityJCSXML {

	/**
	 * Shared by two accessor spellings in each direction: getTaskStepLogUid and getTaskStepLogUID
	 * both read this field, and setTaskStepLogUid and setTaskStepLogUID both write it.
	 */
	private String taskStepLogUid;
	private String reportType;
	private String queryFileName;
	/**
	 * Reached by getStepUid, getStepUID and setStepUid; stepUuid further down is another field
	 * with its own getter, so storing a value in one does not fill the other.
	 */
	private String stepUid;
	private String taskUid;
	/**
	 * startDate, startTime, endDate, endTime and elapsedTime are Strings kept exactly as given;
	 * nothing here computes elapsedTime from the start and end values or checks their format.
	 */
	private String startDate;
	private String startTime;
	private String endDate;
	private String endTime;
	private String elapsedTime;
	/**
	 * returnCode, resultCode, statusCode and execStatus are four separate String fields; each is
	 * written through its own setter, and nothing here derives one from another.
	 */
	private String returnCode;
	private String stepStatus;
	private String jobUid;
	/**
	 * fileSource, fileSourceUid, fileSourceName and fileSourceUuid are likewise four independent
	 * fields, so a value stored through setFileSourceUid is not returned by getFileSourceUuid.
	 */
	private String fileSource;
	/**
	 * The only list with an element type; setFileItems keeps the caller's list object itself, so
	 * items added later through either reference change what getFileItems returns.
	 */
	private List<FileItem> fileItems;
	private String action;
	private String agentHost;
	/**
	 * Declared as a raw Map so that both setParameters overloads can store into it; no key or
	 * value type is enforced on the way in.
	 */
	private Map parameters;
	private String command;
	private String receiveFlag;
	private String fileSourceUid;
	private String fileSourceName;
	private String fileTrigger;
	private String receiveDir;
	private String targetDir;
	private String completeDir;
	private String corruptDir;
	private String duplicateDir;
	private String errorDir;
	private String fileName;
	private String pattern;
	private String startPosition;
	private String endPosition;
	private String fileType;
	/**
	 * minFile, maxFile and timeOut are primitives: they start at 0 and can't hold null, so a
	 * record never given a minimum reads the same as one given 0. minFileCount and maxFileCount
	 * further down are separate String fields with getters of their own.
	 */
	private int minFile;
	private int maxFile;
	private int timeOut;
	private String checkDuplicate;
	private String filterDuplicate;
	private String bypassZero;
	private String ftpGet;
	private String ftpPassword;
	private String ftpUserId;
	private String ftpServer;
	private String ftpBinary;
	private String passive;
	private String sftp;
	private String checksum;
	private String checksumFe;
	private String checksumAlg;
	private String appendUid;
	private String cfImpClass;
	private String dataFileCountMode;
	private String txDateFormat;
	private String serverIp;
	private String serverTcpPort;
	private String serverMode;
	private String serverUdpIp;
	private String serverUdpPort;
	/**
	 * A second raw Map, apart from parameters: setParamMap writes only this field, and neither
	 * setParameters overload touches it.
	 */
	private Map paramMap;
	private String ftpMoveDir;
	private String ftpPostAction;
	private String ftpRemoteDir;
	private String scheduledDate;
	private String scheduledTime;
	private String hostName;
	private String jobId;
	private String stepName;
	private String status;
	private String runState;
	private String fileKey;
	private String requestId;
	private String directory;
	private String statusCode;
	private String maxFileCount;
	private String minFileCount;
	/**
	 * Raw List with no element type; getFileList returns this object itself, so a reader that
	 * changes the list changes the record.
	 */
	private List fileList;
	private String resultCode;
	private String udpPort;
	private String tcpPort;
	private String stepOwner;
	private String stepCode;
	private String stepAction;
	private String stepOrder;
	private String flowKey;
	private String host;
	private String outputDir;
	private String remotePath;
	private String execStatus;
	private String logRows;
	private String sqlReportType;
	private String sqlReportKey;
	private String sqlReportValue;
	private String requestType;
	private String serverRole;
	private String previousTxDate;
	private String stepCondition;
	private String maxRetry;
	private String stepTimeout;
	private String runAsUser;
	/**
	 * runAsUser, runAsPassword and runAsPort are kept as plain Strings exactly as set; runAsPort
	 * is not parsed to a number anywhere in this class.
	 */
	private String runAsPassword;
	private String runAsPort;
	private String arguments;
	private String encoding;
	private String embeddedSql;
	private String scriptSql;
	private String fileExt;
	private String doNotApplyFileArg;
	private String loadProfile;
	private String sourceConnectionType;
	private String sourceUserId;
	private String sourcePassword;
	private String sourceJdbcUrl;
	private String sourceJdbcDriver;
	private String sourceServer;
	private String sourceFtpDir;
	private String targetConnectionType;
	private String targetUserId;
	private String targetPassword;
	private String targetJdbcUrl;
	private String targetJdbcDriver;
	private String targetServer;
	private String targetFtpDir;
	private String scriptType;
	private String scriptName;
	private String scriptPath;
	private String scriptArgs;
	private String checkerTable;
	private String mailHost;
	private String mailPort;
	private String mailUser;
	private String mailPassword;
	private String mailSignature;
	private String keystoreFile;
	private String keystorePassword;
	private String keystoreType;
	private String mailSsl;
	private String mailTls;
	private String mailTo;
	private String mailCc;
	private String mailBcc;
	private String mailFrom;
	private String mailAttachPath;
	private String mailSubject;
	private String mailContent;
	private String mailAttachSend;
	private String mailMoveAction;
	private String mailMovePath;
	private String mailToPath;
	private String mailAuthMechanism;
	private String ntlmDomain;
	private List filePairs;
	private String transferMode;
	private String ftpCheckSize;
	private String ftpPassive;
	private String fileCheck;
	private String moveAction;
	private String movePath;
	private String mailFooter;
	private String outputMode;
	private String autoGenerate;
	private String outputFile;
	private String originalOutputFile;
	private String variableFormat;
	private String delimiterChar;
	private String outputTitle;
	private String outputSeparatorLine;
	private String outputSeparatorChar;
	private String outputFileEncoding;
	private String sensitive;
	private String sensitiveDelimiter;
	private String sensitiveFilePath;
	private String sensitiveFields;
	private String zipFile;
	private String encryptFile;
	private String bundleKey;
	private String notSendEmpty;
	private String zipFileName;
	private String fileTo;
	private String localPath;
	private String httpTimeout;
	private String httpEncoding;
	private String httpAction;
	private String httpUrl;
	private String httpUserAgent;
	private String httpAccept;
	private String httpAcceptEncoding;
	private String httpBodyType;
	private String httpBodyRawType;
	private String httpBodyRawContent;
	private String httpResponseType;
	private String httpResponsePrintout;
	private String httpResponseSave;
	private String httpResponseSaveFilePath;
	/**
	 * These three are typed HashMap rather than Map, so their setters accept a HashMap or a
	 * subclass of it but not, for example, a TreeMap. queryParams, headerParams and bodyParams
	 * near the end are Strings and share nothing with them.
	 */
	private HashMap httpQueryParams;
	private HashMap httpHeaderParams;
	private HashMap httpBodyParams;
	/**
	 * From cmd down to bodyParams the fields have getters in this class, and many sit beside
	 * look-alikes declared above: restUrl is not httpUrl, ftpUser is not ftpUserId, startPos is
	 * not startPosition, and mailServer is not mailHost. A value stored under one name is not seen
	 * under the other.
	 */
	private String cmd;
	private String serverPort;
	private String domainName;
	/**
	 * Raw Map that getDomainVars returns as is, so the caller receives the record's own map rather
	 * than a snapshot of it.
	 */
	private Map domainVars;
	private String taskUuid;
	private String taskDate;
	private String taskTime;
	private String txDate;
	private String jobUuid;
	private String jobCategory;
	private String bussEntity;
	private String jobName;
	private String jobType;
	private String flowUuid;
	private String flowName;
	private String dagUuid;
	private String dagName;
	private String fileSourceUuid;
	private String triggerJob;
	private String fileServiceIp;
	private String fileServicePort;
	private String startPos;
	private String endPos;
	private String fileTimeout;
	private String checkDup;
	private String filterDup;
	private String ftpUser;
	private String binary;
	private String preTxDate;
	private String stepUuid;
	private String stepType;
	private String stepSeq;
	private String successRule;
	private String successValue1;
	private String successValue2;
	private String commandArgs;
	private String scriptEncoding;
	private String sourceConnectionDir;
	private String targetConnectionDir;
	private String dataManagementXml;
	private String mailServer;
	private String mailAccount;
	private String toList;
	private String ccToList;
	private String bccToList;
	private String mailMoveAct;
	private String mechanisms;
	private String signature;
	/**
	 * Raw List like fileList; getFtpList hands out this same object, not a copy.
	 */
	private List ftpList;
	private String ftpMode;
	private String checkSize;
	private String ftpMoveAct;
	private String ftpMovePath;
	private String ftpFileType;
	private String bigDataXml;
	private String footer;
	private String encryptKey;
	private String isAutoFile;
	private String autoFilePattern;
	private String outFileList;
	private String isVarText;
	private String delimiter;
	private String outputSeparator;
	private String separatorLine;
	private String fileEncoding;
	private String isZipFile;
	private String outputType;
	private String restTimeout;
	private String restEncoding;
	private String restAction;
	private String restUrl;
	private String userAgent;
	private String accept;
	private String acceptEncoding;
	private String bodyType;
	private String bodyRawType;
	private String bodyRawContent;
	private String responseType;
	private String responsePrintout;
	private String responseSave;
	private String responseSaveFilePath;
	private String queryParams;
	private String headerParams;
	private String bodyParams;

	public String getTaskStepLogUid() {
		return taskStepLogUid;
	}

	public String getTaskStepLogUID() {
		// Same field as getTaskStepLogUid above, so either spelling gives the same value.
		return taskStepLogUid;
	}

	public void setTaskStepLogUid(String taskStepLogUid) {
		this.taskStepLogUid = taskStepLogUid;
	}

	public void setTaskStepLogUID(String taskStepLogUid) {
		// Writes the same field as setTaskStepLogUid, so the setter called last decides what both
		// getters return: setTaskStepLogUid("a") followed by setTaskStepLogUID("b") leaves both
		// returning "b".
		this.taskStepLogUid = taskStepLogUid;
	}

	public String getReportType() {
		return reportType;
	}

	public String getQueryFileName() {
		return queryFileName;
	}

	public String getStepUid() {
		return stepUid;
	}

	public String getStepUID() {
		// Alias of getStepUid; both return stepUid, which setStepUid near the end of the class
		// fills.
		return stepUid;
	}

	public String getTaskUid() {
		return taskUid;
	}

	public void setTaskUid(String taskUid) {
		this.taskUid = taskUid;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(String elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public String getStepStatus() {
		return stepStatus;
	}

	public String getJobUid() {
		return jobUid;
	}

	public String getJobUID() {
		// Alias of getJobUid over the same jobUid field; getJobUuid reads the separate jobUuid
		// field instead.
		return jobUid;
	}

	public void setJobUid(String jobUid) {
		this.jobUid = jobUid;
	}

	public String getFileSource() {
		return fileSource;
	}

	public List<FileItem> getFileItems() {
		return fileItems;
	}

	public void setFileItems(List<FileItem> fileItems) {
		// Stores the reference as given, null included, in which case getFileItems returns null.
		this.fileItems = fileItems;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setAgentHost(String agentHost) {
		this.agentHost = agentHost;
	}

	public void setParameters(Map parameters) {
		this.parameters = parameters;
	}

	public void setParameters(HashMap<String,String> parameters) {
		// A call whose argument is declared as HashMap<String,String> binds to this overload as
		// the more specific one, and any other Map to the overload above; both store into
		// parameters, so the resulting record is the same either way.
		this.parameters = parameters;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getReceiveFlag() {
		return receiveFlag;
	}

	public void setFileSourceUid(String fileSourceUid) {
		this.fileSourceUid = fileSourceUid;
	}

	public String getFileSourceName() {
		return fileSourceName;
	}

	public void setFileSourceName(String fileSourceName) {
		this.fileSourceName = fileSourceName;
	}

	public void setFileTrigger(String fileTrigger) {
		this.fileTrigger = fileTrigger;
	}

	public String getReceiveDir() {
		return receiveDir;
	}

	public void setReceiveDir(String receiveDir) {
		this.receiveDir = receiveDir;
	}

	public String getTargetDir() {
		return targetDir;
	}

	public void setTargetDir(String targetDir) {
		this.targetDir = targetDir;
	}

	public String getCompleteDir() {
		return completeDir;
	}

	public void setCompleteDir(String completeDir) {
		this.completeDir = completeDir;
	}

	public String getCorruptDir() {
		return corruptDir;
	}

	public void setCorruptDir(String corruptDir) {
		this.corruptDir = corruptDir;
	}

	public String getDuplicateDir() {
		return duplicateDir;
	}

	public void setDuplicateDir(String duplicateDir) {
		this.duplicateDir = duplicateDir;
	}

	public String getErrorDir() {
		return errorDir;
	}

	public void setErrorDir(String errorDir) {
		this.errorDir = errorDir;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public void setStartPosition(String startPosition) {
		// Writes startPosition; getStartPos further down reads the separate startPos field, and
		// setEndPosition and getEndPos are split the same way.
		this.startPosition = startPosition;
	}

	public void setEndPosition(String endPosition) {
		this.endPosition = endPosition;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public int getMinFile() {
		// Returns 0 for a record whose minimum was never set, because the field is a primitive
		// int.
		return minFile;
	}

	public void setMinFile(int minFile) {
		this.minFile = minFile;
	}

	public int getMaxFile() {
		return maxFile;
	}

	public void setMaxFile(int maxFile) {
		this.maxFile = maxFile;
	}

	public void setTimeOut(int timeOut) {
		// Stores an int; getFileTimeout reads the separate String field fileTimeout, which this
		// setter does not change.
		this.timeOut = timeOut;
	}

	public void setCheckDuplicate(String checkDuplicate) {
		// Writes checkDuplicate; getCheckDup reads the different field checkDup, so a value stored
		// here is not visible through it, and setFilterDuplicate and getFilterDup are split the
		// same way.
		this.checkDuplicate = checkDuplicate;
	}

	public void setFilterDuplicate(String filterDuplicate) {
		this.filterDuplicate = filterDuplicate;
	}

	public String getBypassZero() {
		return bypassZero;
	}

	public void setBypassZero(String bypassZero) {
		this.bypassZero = bypassZero;
	}

	public String getFtpGet() {
		return ftpGet;
	}

	public void setFtpGet(String ftpGet) {
		this.ftpGet = ftpGet;
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}

	public void setFtpUserId(String ftpUserId) {
		// Writes ftpUserId; getFtpUser reads ftpUser, a separate field.
		this.ftpUserId = ftpUserId;
	}

	public String getFtpServer() {
		return ftpServer;
	}

	public void setFtpServer(String ftpServer) {
		this.ftpServer = ftpServer;
	}

	public void setFtpBinary(String ftpBinary) {
		this.ftpBinary = ftpBinary;
	}

	public String getPassive() {
		return passive;
	}

	public void setPassive(String passive) {
		this.passive = passive;
	}

	public String getSftp() {
		return sftp;
	}

	public void setSftp(String sftp) {
		this.sftp = sftp;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getChecksumFe() {
		return checksumFe;
	}

	public void setChecksumFe(String checksumFe) {
		this.checksumFe = checksumFe;
	}

	public String getChecksumAlg() {
		return checksumAlg;
	}

	public void setChecksumAlg(String checksumAlg) {
		this.checksumAlg = checksumAlg;
	}

	public String getAppendUid() {
		return appendUid;
	}

	public void setAppendUid(String appendUid) {
		this.appendUid = appendUid;
	}

	public String getCfImpClass() {
		return cfImpClass;
	}

	public void setCfImpClass(String cfImpClass) {
		this.cfImpClass = cfImpClass;
	}

	public String getDataFileCountMode() {
		return dataFileCountMode;
	}

	public void setDataFileCountMode(String dataFileCountMode) {
		this.dataFileCountMode = dataFileCountMode;
	}

	public String getTxDateFormat() {
		return txDateFormat;
	}

	public void setTxDateFormat(String txDateFormat) {
		this.txDateFormat = txDateFormat;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		// serverIp, serverTcpPort and serverMode each pair a getter with a setter over one field;
		// serverPort, tcpPort and udpPort are other fields with their own accessors.
		this.serverIp = serverIp;
	}

	public String getServerTcpPort() {
		return serverTcpPort;
	}

	public void setServerTcpPort(String serverTcpPort) {
		this.serverTcpPort = serverTcpPort;
	}

	public String getServerMode() {
		return serverMode;
	}

	public void setServerMode(String serverMode) {
		this.serverMode = serverMode;
	}

	public void setServerUdpIp(String serverUdpIp) {
		this.serverUdpIp = serverUdpIp;
	}

	public void setServerUdpPort(String serverUdpPort) {
		this.serverUdpPort = serverUdpPort;
	}

	public void setParamMap(Map paramMap) {
		// Replaces paramMap wholesale with the caller's map; parameters keeps whatever
		// setParameters stored.
		this.paramMap = paramMap;
	}

	public String getFtpMoveDir() {
		return ftpMoveDir;
	}

	public void setFtpMoveDir(String ftpMoveDir) {
		this.ftpMoveDir = ftpMoveDir;
	}

	public String getFtpPostAction() {
		return ftpPostAction;
	}

	public void setFtpPostAction(String ftpPostAction) {
		this.ftpPostAction = ftpPostAction;
	}

	public String getFtpRemoteDir() {
		return ftpRemoteDir;
	}

	public void setFtpRemoteDir(String ftpRemoteDir) {
		this.ftpRemoteDir = ftpRemoteDir;
	}

	public void setScheduledDate(String scheduledDate) {
		this.scheduledDate = scheduledDate;
	}

	public void setScheduledTime(String scheduledTime) {
		this.scheduledTime = scheduledTime;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public String getStatus() {
		return status;
	}

	public String getRunState() {
		return runState;
	}

	public void setStatus(String status) {
		// status and runState are independent: setStatus changes only what getStatus returns, and
		// setRunState only what getRunState returns.
		this.status = status;
	}

	public void setRunState(String runState) {
		this.runState = runState;
	}

	public String getFileKey() {
		return fileKey;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public void setStatusCode(String statusCode) {
		// statusCode is set here but shares nothing with status; getStatus keeps returning
		// whatever setStatus stored.
		this.statusCode = statusCode;
	}

	public String getMaxFileCount() {
		return maxFileCount;
	}

	public String getMinFileCount() {
		return minFileCount;
	}

	public List getFileList() {
		// Returns the stored list object itself, or null if none was put in.
		return fileList;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public void setUdpPort(String udpPort) {
		this.udpPort = udpPort;
	}

	public void setTcpPort(String tcpPort) {
		this.tcpPort = tcpPort;
	}

	public void setStepOwner(String stepOwner) {
		this.stepOwner = stepOwner;
	}

	public void setStepCode(String stepCode) {
		this.stepCode = stepCode;
	}

	public void setStepAction(String stepAction) {
		this.stepAction = stepAction;
	}

	public void setStepOrder(String stepOrder) {
		this.stepOrder = stepOrder;
	}

	public void setFlowKey(String flowKey) {
		this.flowKey = flowKey;
	}

	public String getHost() {
		return host;
	}

	public String getOutputDir() {
		return outputDir;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setExecStatus(String execStatus) {
		this.execStatus = execStatus;
	}

	public void setLogRows(String logRows) {
		this.logRows = logRows;
	}

	public String getSqlReportType() {
		return sqlReportType;
	}

	public String getSqlReportKey() {
		return sqlReportKey;
	}

	public void setSqlReportKey(String sqlReportKey) {
		this.sqlReportKey = sqlReportKey;
	}

	public String getSqlReportValue() {
		return sqlReportValue;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public void setServerRole(String serverRole) {
		this.serverRole = serverRole;
	}

	public void setPreviousTxDate(String previousTxDate) {
		this.previousTxDate = previousTxDate;
	}

	public void setStepCondition(String stepCondition) {
		this.stepCondition = stepCondition;
	}

	public void setMaxRetry(String maxRetry) {
		this.maxRetry = maxRetry;
	}

	public void setStepTimeout(String stepTimeout) {
		this.stepTimeout = stepTimeout;
	}

	public String getRunAsUser() {
		return runAsUser;
	}

	public void setRunAsUser(String runAsUser) {
		this.runAsUser = runAsUser;
	}

	public String getRunAsPassword() {
		return runAsPassword;
	}

	public void setRunAsPassword(String runAsPassword) {
		this.runAsPassword = runAsPassword;
	}

	public String getRunAsPort() {
		// Returned as the stored text; a caller that needs a port number parses it itself, and a
		// null or non-numeric value reaches that parse unchanged.
		return runAsPort;
	}

	public void setRunAsPort(String runAsPort) {
		this.runAsPort = runAsPort;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getEmbeddedSql() {
		// embeddedSql and scriptSql are two separate text fields, each with its own getter and
		// setter.
		return embeddedSql;
	}

	public void setEmbeddedSql(String embeddedSql) {
		this.embeddedSql = embeddedSql;
	}

	public String getScriptSql() {
		return scriptSql;
	}

	public void setScriptSql(String scriptSql) {
		this.scriptSql = scriptSql;
	}

	public String getFileExt() {
		return fileExt;
	}

	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}

	public String getDoNotApplyFileArg() {
		return doNotApplyFileArg;
	}

	public void setDoNotApplyFileArg(String doNotApplyFileArg) {
		this.doNotApplyFileArg = doNotApplyFileArg;
	}

	public String getLoadProfile() {
		return loadProfile;
	}

	public void setLoadProfile(String loadProfile) {
		this.loadProfile = loadProfile;
	}

	public String getSourceConnectionType() {
		// The source and target settings mirror each other field for field: connection type, user
		// id, password, JDBC URL, JDBC driver and server each have a source and a target version
		// with matching getters and setters.
		return sourceConnectionType;
	}

	public void setSourceConnectionType(String sourceConnectionType) {
		this.sourceConnectionType = sourceConnectionType;
	}

	public String getSourceUserId() {
		return sourceUserId;
	}

	public void setSourceUserId(String sourceUserId) {
		this.sourceUserId = sourceUserId;
	}

	public String getSourcePassword() {
		return sourcePassword;
	}

	public void setSourcePassword(String sourcePassword) {
		this.sourcePassword = sourcePassword;
	}

	public String getSourceJdbcUrl() {
		return sourceJdbcUrl;
	}

	public void setSourceJdbcUrl(String sourceJdbcUrl) {
		this.sourceJdbcUrl = sourceJdbcUrl;
	}

	public String getSourceJdbcDriver() {
		return sourceJdbcDriver;
	}

	public void setSourceJdbcDriver(String sourceJdbcDriver) {
		this.sourceJdbcDriver = sourceJdbcDriver;
	}

	public String getSourceServer() {
		return sourceServer;
	}

	public void setSourceServer(String sourceServer) {
		this.sourceServer = sourceServer;
	}

	public void setSourceFtpDir(String sourceFtpDir) {
		// Writes sourceFtpDir; getSourceConnectionDir reads sourceConnectionDir, a different
		// field, and setTargetFtpDir and getTargetConnectionDir are split the same way.
		this.sourceFtpDir = sourceFtpDir;
	}

	public String getTargetConnectionType() {
		return targetConnectionType;
	}

	public void setTargetConnectionType(String targetConnectionType) {
		this.targetConnectionType = targetConnectionType;
	}

	public String getTargetUserId() {
		return targetUserId;
	}

	public void setTargetUserId(String targetUserId) {
		this.targetUserId = targetUserId;
	}

	public String getTargetPassword() {
		return targetPassword;
	}

	public void setTargetPassword(String targetPassword) {
		this.targetPassword = targetPassword;
	}

	public String getTargetJdbcUrl() {
		return targetJdbcUrl;
	}

	public void setTargetJdbcUrl(String targetJdbcUrl) {
		this.targetJdbcUrl = targetJdbcUrl;
	}

	public String getTargetJdbcDriver() {
		return targetJdbcDriver;
	}

	public void setTargetJdbcDriver(String targetJdbcDriver) {
		this.targetJdbcDriver = targetJdbcDriver;
	}

	public String getTargetServer() {
		return targetServer;
	}

	public void setTargetServer(String targetServer) {
		this.targetServer = targetServer;
	}

	public void setTargetFtpDir(String targetFtpDir) {
		this.targetFtpDir = targetFtpDir;
	}

	public String getScriptType() {
		return scriptType;
	}

	public void setScriptType(String scriptType) {
		this.scriptType = scriptType;
	}

	public String getScriptName() {
		return scriptName;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	public String getScriptPath() {
		return scriptPath;
	}

	public void setScriptPath(String scriptPath) {
		this.scriptPath = scriptPath;
	}

	public String getScriptArgs() {
		return scriptArgs;
	}

	public void setScriptArgs(String scriptArgs) {
		this.scriptArgs = scriptArgs;
	}

	public String getCheckerTable() {
		return checkerTable;
	}

	public void setCheckerTable(String checkerTable) {
		this.checkerTable = checkerTable;
	}

	public void setMailHost(String mailHost) {
		this.mailHost = mailHost;
	}

	public String getMailPort() {
		return mailPort;
	}

	public void setMailPort(String mailPort) {
		this.mailPort = mailPort;
	}

	public void setMailUser(String mailUser) {
		this.mailUser = mailUser;
	}

	public String getMailPassword() {
		return mailPassword;
	}

	public void setMailPassword(String mailPassword) {
		this.mailPassword = mailPassword;
	}

	public void setMailSignature(String mailSignature) {
		this.mailSignature = mailSignature;
	}

	public String getKeystoreFile() {
		// keystoreFile, keystorePassword and keystoreType are held as Strings as given; nothing in
		// this class opens or checks a key store.
		return keystoreFile;
	}

	public void setKeystoreFile(String keystoreFile) {
		this.keystoreFile = keystoreFile;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public String getKeystoreType() {
		return keystoreType;
	}

	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}

	public String getMailSsl() {
		// mailSsl and mailTls are Strings, not booleans, so any text is stored unchanged and each
		// reader decides how to interpret it.
		return mailSsl;
	}

	public void setMailSsl(String mailSsl) {
		this.mailSsl = mailSsl;
	}

	public String getMailTls() {
		return mailTls;
	}

	public void setMailTls(String mailTls) {
		this.mailTls = mailTls;
	}

	public void setMailTo(String mailTo) {
		// Writes mailTo; getToList reads toList, a separate field, and the same holds for
		// setMailCc with ccToList and setMailBcc with bccToList.
		this.mailTo = mailTo;
	}

	public void setMailCc(String mailCc) {
		this.mailCc = mailCc;
	}

	public void setMailBcc(String mailBcc) {
		this.mailBcc = mailBcc;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	public String getMailAttachPath() {
		return mailAttachPath;
	}

	public void setMailAttachPath(String mailAttachPath) {
		this.mailAttachPath = mailAttachPath;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public String getMailContent() {
		return mailContent;
	}

	public void setMailContent(String mailContent) {
		this.mailContent = mailContent;
	}

	public String getMailAttachSend() {
		return mailAttachSend;
	}

	public void setMailAttachSend(String mailAttachSend) {
		this.mailAttachSend = mailAttachSend;
	}

	public void setMailMoveAction(String mailMoveAction) {
		// Writes mailMoveAction; getMailMoveAct reads mailMoveAct instead.
		this.mailMoveAction = mailMoveAction;
	}

	public String getMailMovePath() {
		return mailMovePath;
	}

	public void setMailMovePath(String mailMovePath) {
		this.mailMovePath = mailMovePath;
	}

	public String getMailToPath() {
		return mailToPath;
	}

	public void setMailToPath(String mailToPath) {
		this.mailToPath = mailToPath;
	}

	public void setMailAuthMechanism(String mailAuthMechanism) {
		this.mailAuthMechanism = mailAuthMechanism;
	}

	public String getNtlmDomain() {
		return ntlmDomain;
	}

	public void setNtlmDomain(String ntlmDomain) {
		this.ntlmDomain = ntlmDomain;
	}

	public void setFilePairs(List filePairs) {
		// Stores the caller's raw list as is, with no element type checked.
		this.filePairs = filePairs;
	}

	public void setTransferMode(String transferMode) {
		this.transferMode = transferMode;
	}

	public void setFtpCheckSize(String ftpCheckSize) {
		this.ftpCheckSize = ftpCheckSize;
	}

	public void setFtpPassive(String ftpPassive) {
		this.ftpPassive = ftpPassive;
	}

	public String getFileCheck() {
		return fileCheck;
	}

	public void setFileCheck(String fileCheck) {
		this.fileCheck = fileCheck;
	}

	public void setMoveAction(String moveAction) {
		this.moveAction = moveAction;
	}

	public void setMovePath(String movePath) {
		this.movePath = movePath;
	}

	public void setMailFooter(String mailFooter) {
		this.mailFooter = mailFooter;
	}

	public void setOutputMode(String outputMode) {
		this.outputMode = outputMode;
	}

	public void setAutoGenerate(String autoGenerate) {
		this.autoGenerate = autoGenerate;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	public void setOriginalOutputFile(String originalOutputFile) {
		this.originalOutputFile = originalOutputFile;
	}

	public void setVariableFormat(String variableFormat) {
		this.variableFormat = variableFormat;
	}

	public void setDelimiterChar(String delimiterChar) {
		this.delimiterChar = delimiterChar;
	}

	public String getOutputTitle() {
		return outputTitle;
	}

	public void setOutputTitle(String outputTitle) {
		this.outputTitle = outputTitle;
	}

	public void setOutputSeparatorLine(String outputSeparatorLine) {
		this.outputSeparatorLine = outputSeparatorLine;
	}

	public void setOutputSeparatorChar(String outputSeparatorChar) {
		this.outputSeparatorChar = outputSeparatorChar;
	}

	public void setOutputFileEncoding(String outputFileEncoding) {
		this.outputFileEncoding = outputFileEncoding;
	}

	public String getSensitive() {
		// sensitive, sensitiveDelimiter, sensitiveFilePath and sensitiveFields each pair a getter
		// with a setter over one String field.
		return sensitive;
	}

	public void setSensitive(String sensitive) {
		this.sensitive = sensitive;
	}

	public String getSensitiveDelimiter() {
		return sensitiveDelimiter;
	}

	public void setSensitiveDelimiter(String sensitiveDelimiter) {
		this.sensitiveDelimiter = sensitiveDelimiter;
	}

	public String getSensitiveFilePath() {
		return sensitiveFilePath;
	}

	public void setSensitiveFilePath(String sensitiveFilePath) {
		this.sensitiveFilePath = sensitiveFilePath;
	}

	public String getSensitiveFields() {
		return sensitiveFields;
	}

	public void setSensitiveFields(String sensitiveFields) {
		this.sensitiveFields = sensitiveFields;
	}

	public void setZipFile(String zipFile) {
		this.zipFile = zipFile;
	}

	public String getEncryptFile() {
		// encryptFile is separate from encryptKey, which getEncryptKey reads.
		return encryptFile;
	}

	public void setEncryptFile(String encryptFile) {
		this.encryptFile = encryptFile;
	}

	public String getBundleKey() {
		return bundleKey;
	}

	public void setBundleKey(String bundleKey) {
		this.bundleKey = bundleKey;
	}

	public String getNotSendEmpty() {
		return notSendEmpty;
	}

	public void setNotSendEmpty(String notSendEmpty) {
		this.notSendEmpty = notSendEmpty;
	}

	public String getZipFileName() {
		return zipFileName;
	}

	public void setZipFileName(String zipFileName) {
		// Writes zipFileName; setZipFile writes zipFile and getIsZipFile reads isZipFile, three
		// separate fields.
		this.zipFileName = zipFileName;
	}

	public void setFileTo(String fileTo) {
		this.fileTo = fileTo;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public void setHttpTimeout(String httpTimeout) {
		// The http setters from here down fill the http fields; the rest getters further on, such
		// as getRestTimeout and getRestUrl, read other fields, so values stored here are not seen
		// through them.
		this.httpTimeout = httpTimeout;
	}

	public void setHttpEncoding(String httpEncoding) {
		this.httpEncoding = httpEncoding;
	}

	public void setHttpAction(String httpAction) {
		this.httpAction = httpAction;
	}

	public void setHttpUrl(String httpUrl) {
		this.httpUrl = httpUrl;
	}

	public void setHttpUserAgent(String httpUserAgent) {
		this.httpUserAgent = httpUserAgent;
	}

	public void setHttpAccept(String httpAccept) {
		this.httpAccept = httpAccept;
	}

	public void setHttpAcceptEncoding(String httpAcceptEncoding) {
		this.httpAcceptEncoding = httpAcceptEncoding;
	}

	public void setHttpBodyType(String httpBodyType) {
		this.httpBodyType = httpBodyType;
	}

	public void setHttpBodyRawType(String httpBodyRawType) {
		this.httpBodyRawType = httpBodyRawType;
	}

	public void setHttpBodyRawContent(String httpBodyRawContent) {
		this.httpBodyRawContent = httpBodyRawContent;
	}

	public void setHttpResponseType(String httpResponseType) {
		this.httpResponseType = httpResponseType;
	}

	public void setHttpResponsePrintout(String httpResponsePrintout) {
		this.httpResponsePrintout = httpResponsePrintout;
	}

	public void setHttpResponseSave(String httpResponseSave) {
		this.httpResponseSave = httpResponseSave;
	}

	public void setHttpResponseSaveFilePath(String httpResponseSaveFilePath) {
		this.httpResponseSaveFilePath = httpResponseSaveFilePath;
	}

	public void setHttpQueryParams(HashMap httpQueryParams) {
		// Keeps the caller's HashMap itself, so later changes to that map show through this
		// record.
		this.httpQueryParams = httpQueryParams;
	}

	public void setHttpHeaderParams(HashMap httpHeaderParams) {
		this.httpHeaderParams = httpHeaderParams;
	}

	public void setHttpBodyParams(HashMap httpBodyParams) {
		this.httpBodyParams = httpBodyParams;
	}

	public String getCmd() {
		// cmd is separate from command, which getCommand and setCommand use.
		return cmd;
	}

	public String getServerPort() {
		// serverPort is separate from serverTcpPort and tcpPort, and each is reached only through
		// its own accessors.
		return serverPort;
	}

	public String getDomainName() {
		return domainName;
	}

	public Map getDomainVars() {
		// Hands back the stored map itself, not a copy.
		return domainVars;
	}

	public String getTaskUuid() {
		return taskUuid;
	}

	public String getTaskDate() {
		// taskDate and taskTime are separate from startDate and startTime, and from scheduledDate
		// and scheduledTime.
		return taskDate;
	}

	public String getTaskTime() {
		return taskTime;
	}

	public String getTxDate() {
		// txDate is separate from txDateFormat, previousTxDate and preTxDate; each has its own
		// accessor.
		return txDate;
	}

	public String getJobUuid() {
		return jobUuid;
	}

	public String getJobCategory() {
		return jobCategory;
	}

	public String getBussEntity() {
		return bussEntity;
	}

	public String getJobName() {
		return jobName;
	}

	public String getJobType() {
		return jobType;
	}

	public String getFlowUuid() {
		return flowUuid;
	}

	public String getFlowName() {
		return flowName;
	}

	public String getDagUuid() {
		return dagUuid;
	}

	public String getDagName() {
		return dagName;
	}

	public String getFileSourceUuid() {
		return fileSourceUuid;
	}

	public String getTriggerJob() {
		return triggerJob;
	}

	public String getFileServiceIp() {
		return fileServiceIp;
	}

	public String getFileServicePort() {
		return fileServicePort;
	}

	public String getStartPos() {
		// Reads startPos, not the startPosition field that setStartPosition writes.
		return startPos;
	}

	public String getEndPos() {
		return endPos;
	}

	public String getFileTimeout() {
		return fileTimeout;
	}

	public String getCheckDup() {
		// Reads checkDup; setCheckDuplicate writes checkDuplicate, and getFilterDup likewise reads
		// filterDup rather than filterDuplicate.
		return checkDup;
	}

	public String getFilterDup() {
		return filterDup;
	}

	public String getFtpUser() {
		return ftpUser;
	}

	public String getBinary() {
		return binary;
	}

	public String getPreTxDate() {
		return preTxDate;
	}

	public String getStepUuid() {
		return stepUuid;
	}

	public String getStepType() {
		return stepType;
	}

	public String getStepSeq() {
		return stepSeq;
	}

	public String getSuccessRule() {
		// successRule, successValue1 and successValue2 are three independent Strings; nothing here
		// checks them or relates one to another.
		return successRule;
	}

	public String getSuccessValue1() {
		return successValue1;
	}

	public String getSuccessValue2() {
		return successValue2;
	}

	public String getCommandArgs() {
		return commandArgs;
	}

	public String getScriptEncoding() {
		return scriptEncoding;
	}

	public String getSourceConnectionDir() {
		return sourceConnectionDir;
	}

	public String getTargetConnectionDir() {
		return targetConnectionDir;
	}

	public String getDataManagementXml() {
		return dataManagementXml;
	}

	public String getMailServer() {
		// Reads mailServer, a field apart from mailHost that setMailHost writes; getMailAccount
		// likewise reads mailAccount, not mailUser.
		return mailServer;
	}

	public String getMailAccount() {
		return mailAccount;
	}

	public String getToList() {
		return toList;
	}

	public String getCcToList() {
		return ccToList;
	}

	public String getBccToList() {
		return bccToList;
	}

	public String getMailMoveAct() {
		return mailMoveAct;
	}

	public String getMechanisms() {
		return mechanisms;
	}

	public String getSignature() {
		return signature;
	}

	public List getFtpList() {
		// Returns the stored list object itself, or null.
		return ftpList;
	}

	public String getFtpMode() {
		return ftpMode;
	}

	public String getCheckSize() {
		return checkSize;
	}

	public String getFtpMoveAct() {
		return ftpMoveAct;
	}

	public String getFtpMovePath() {
		return ftpMovePath;
	}

	public String getFtpFileType() {
		return ftpFileType;
	}

	public String getBigDataXml() {
		return bigDataXml;
	}

	public String getFooter() {
		return footer;
	}

	public String getEncryptKey() {
		return encryptKey;
	}

	public String getIsAutoFile() {
		return isAutoFile;
	}

	public String getAutoFilePattern() {
		return autoFilePattern;
	}

	public String getOutFileList() {
		return outFileList;
	}

	public String getIsVarText() {
		return isVarText;
	}

	public String getDelimiter() {
		// Reads delimiter, which is separate from delimiterChar written by setDelimiterChar.
		return delimiter;
	}

	public String getOutputSeparator() {
		return outputSeparator;
	}

	public String getSeparatorLine() {
		return separatorLine;
	}

	public String getFileEncoding() {
		return fileEncoding;
	}

	public String getIsZipFile() {
		return isZipFile;
	}

	public String getOutputType() {
		return outputType;
	}

	public String getRestTimeout() {
		// restTimeout and the other rest fields are separate from httpTimeout and the other http
		// fields written by the setters above.
		return restTimeout;
	}

	public String getRestEncoding() {
		return restEncoding;
	}

	public String getRestAction() {
		return restAction;
	}

	public String getRestUrl() {
		return restUrl;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getAccept() {
		return accept;
	}

	public String getAcceptEncoding() {
		return acceptEncoding;
	}

	public String getBodyType() {
		return bodyType;
	}

	public String getBodyRawType() {
		return bodyRawType;
	}

	public String getBodyRawContent() {
		return bodyRawContent;
	}

	public String getResponseType() {
		return responseType;
	}

	public String getResponsePrintout() {
		return responsePrintout;
	}

	public String getResponseSave() {
		return responseSave;
	}

	public String getResponseSaveFilePath() {
		return responseSaveFilePath;
	}

	public String getQueryParams() {
		// Returns a String; the HashMap stored by setHttpQueryParams is a different field and is
		// never turned into this text.
		return queryParams;
	}

	public String getHeaderParams() {
		return headerParams;
	}

	public String getBodyParams() {
		return bodyParams;
	}

	// Setters the job worker fills the record with.
	public void setJobName(String jobName) {
		// Stores into jobName, the field getJobName returns.
		this.jobName = jobName;
	}

	public void setFlowName(String flowName) {
		// flowName is what getFlowName returns; flowKey and flowUuid are separate fields.
		this.flowName = flowName;
	}

	public void setJobCategory(String jobCategory) {
		// jobCategory is separate from jobCategoryUid below, which has its own accessors.
		this.jobCategory = jobCategory;
	}

	public void setStepUid(String stepUid) {
		// Fills stepUid, so both getStepUid and getStepUID return this value afterwards.
		this.stepUid = stepUid;
	}

	/**
	 * Unlike the object fields above, which start as null, this field and the four declared after
	 * it have an initial value, so their getters return a non-null String until a setter replaces
	 * it; passing null to a setter stores null.
	 */
	private String filePath = "";

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		// Replaces the initial value outright, null included.
		this.filePath = filePath;
	}

	/**
	 * Same non-null start as filePath.
	 */
	private String jobDescription = "";

	public String getJobDescription() {
		return jobDescription;
	}

	public void setJobDescription(String jobDescription) {
		this.jobDescription = jobDescription;
	}

	/**
	 * Same non-null start as filePath; the field is separate from jobCategory.
	 */
	private String jobCategoryUid = "";

	public String getJobCategoryUid() {
		return jobCategoryUid;
	}

	public void setJobCategoryUid(String jobCategoryUid) {
		this.jobCategoryUid = jobCategoryUid;
	}

	/**
	 * Same non-null start as filePath; schedulerStepDM and checkerStepDM below are two independent
	 * fields.
	 */
	private String schedulerStepDM = "";

	public String getSchedulerStepDM() {
		return schedulerStepDM;
	}

	public void setSchedulerStepDM(String schedulerStepDM) {
		// Overwrites only schedulerStepDM; checkerStepDM keeps its own value.
		this.schedulerStepDM = schedulerStepDM;
	}

	private String checkerStepDM = "";

	/**
	 * Returns the initial value until setCheckerStepDM has run.
	 */
	public String getCheckerStepDM() {
		return checkerStepDM;
	}

	public void setCheckerStepDM(String checkerStepDM) {
		this.checkerStepDM = checkerStepDM;
	}
}
