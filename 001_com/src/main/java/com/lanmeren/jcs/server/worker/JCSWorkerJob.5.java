package com.lanmeren.jcs.server.worker;
import com.lanmeren.jcs.resource.monitor.StepStatisticModel;
import com.lanmeren.jcs.server.dispatcher.DomainResourceManager;
import com.lanmeren.jcs.server.dispatcher.FileItem;
import com.lanmeren.jcs.server.dispatcher.JCSDataFormatException;
import com.lanmeren.jcs.server.dispatcher.JCSJobStep;
import com.lanmeren.jcs.server.dispatcher.JobDispatcherServiceMessage;
import com.lanmeren.jcs.server.dispatcher.TrinityJCSXML;
import com.lanmeren.jcs.server.dispatcher.TrinityJCSXMLGenerator;
import com.lanmeren.jcs.server.dispatcher.TrinityJCSXMLHandler;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.notification.NoticeManager;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.VODomainResource;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.utility.XMLDataUtility;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class JCSWorkerJob {
	private XMLDataUtility xmlUtil = new XMLDataUtility();

	private Vector pending = new Vector();
	
	private String message = "";
	private TaskBaseObject task = null;
	private JCSWorkerCommunication communication = new JCSWorkerCommunication();
	private JCSWorkerDBUtil dbUtil = new JCSWorkerDBUtil();

	private final String useClearCmd = PropertyReader.getProperty("USE_CLEAR_CMD2");
	/**
	 * Parsed when the object is created. A missing or non-numeric property makes construction fail
	 * with NumberFormatException.
	 */
	private final int checkStatusTime = Integer.valueOf(
			PropertyReader.getProperty("JCSSERVER_JOBDISPATCH_CHECKSTATUSTIME")).intValue();
	
	private boolean abortRequested = false;

	
	private String sendToAgent(String requestXml)
			throws JCSDataFormatException {
		HashMap agentParams = buildAgentParams(task.getAgentInfo());
		String replyXml = null;
		try {
			replyXml = communication.sendJob(agentParams, requestXml);
		} catch (Exception e) {
			// Connect or timeout failures mark the agent not alive. Version and license errors are
			// rethrown with the agent name. Every other failure is logged and reported as "Agent
			// is not alive".
			if ((e instanceof ConnectException) || (e instanceof SocketTimeoutException)) {
				markAgentNotAlive();
				agentParams.put("JCS_AGENT_IP", task.getAgentInfo().getIp());
				agentParams.put("JCS_AGENT_PORT", task.getAgentInfo().getPort() + "");
			}
			String msg = e.getMessage();
			if ("Unsupported jcsserver version.".equals(msg)) {
				throw new JCSDataFormatException(msg + " [" + task.getAgentInfo().getName() + "]");
			}
			if ("Agent license check error.".equals(msg)) {
				throw new JCSDataFormatException(msg + " [" + task.getAgentInfo().getName() + "]");
			}
			if (msg != null && msg.startsWith("Connection reset")) {
				msg += " ; Retry in next round";
			}
			JCSLog.logMessage(JCSWorkerJob.class, msg);
			throw new JCSDataFormatException("Agent is not alive. [" + task.getAgentInfo().getName() + "]");
		}
		// A reply of one character or less after trimming counts as no reply and is returned as
		// "".
		return (replyXml != null && replyXml.trim().length() > 1) ? replyXml : "";
	}

	private TrinityJCSXML buildFileSourceXml() {
		TrinityJCSXML jcsXML = new TrinityJCSXML();
		ResultSet rs = null;
		String ftpRemoteDir = "";
		String tempTargetDir = "";
		HashMap obj = new HashMap();
		// wait until the pool hands out a connected access
		JDBCAccess localDB = null;
		// Loops until the pool gives a connected access, every 2 s. A disconnected access is
		// released before sleeping so it goes back to the pool. On interrupt the method returns
		// null.
		do
		{
			localDB = ConnectionPool.getInstance().getAccess(getClass());
			
			if(localDB.isConnected())
				break;
			else
			{
				ConnectionPool.getInstance().releaseAccess(getClass(), localDB);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					JCSLog.log(2, getClass(), "Interrupted.");
					return null;
				}
			}
		}while(true);		
		
		try {					
			// Quotes in the UID are doubled so the value cannot end the SQL literal. A null UID
			// becomes the text "null".
			rs = localDB.executeQuery("SELECT * FROM FileSource WHERE FileSourceUID = '"
					+ String.valueOf(this.task.job.getFileSourceUid()).replace("'", "''") + "'");
			if(rs.next()){	
				jcsXML.setFileSourceUid(rs.getString("FileSourceUID"));
				jcsXML.setFileSourceName(rs.getString("FileSourceName"));			
				// Only "0" means false here; any other value, including null, gives "true".
				jcsXML.setFileTrigger("0".equals(rs.getString("FileTrigger")) ? "false" : "true");
				jcsXML.setReceiveDir(rs.getString("ReceiveDir"));
				jcsXML.setTargetDir(rs.getString("TargetDir"));
				jcsXML.setCompleteDir(rs.getString("CompleteDir"));	
				jcsXML.setCorruptDir(rs.getString("CorruptDir"));	
				jcsXML.setDuplicateDir(rs.getString("DuplicateDir"));
				jcsXML.setErrorDir(rs.getString("ErrorDir"));
				jcsXML.setFileName(rs.getString("FileName"));
				jcsXML.setPattern(rs.getString("Pattern"));	
				jcsXML.setStartPosition(rs.getInt("StartPosition")+"");
				jcsXML.setEndPosition(rs.getInt("EndPosition")+"");	
				jcsXML.setFileType(rs.getString("FileType"));	
				jcsXML.setMinFile(rs.getInt("MinFile"));	
				jcsXML.setMaxFile(rs.getInt("MaxFile"));	
				jcsXML.setTimeOut(rs.getInt("TimeOut"));
				jcsXML.setCheckDuplicate(rs.getString("CheckDuplicate"));	
				jcsXML.setFilterDuplicate(rs.getString("FilterDuplicate"));
				jcsXML.setBypassZero("0".equals(rs.getString("BypassZero")) ? "false" : "true");
				jcsXML.setFtpGet("0".equals(rs.getString("FTPGet")) ? "false" : "true");
				
				obj = new XMLDataUtility(task.taskCode,task.job.getJobUid()).parseXmlData(rs.getString("XMLData"));
				String ftpconnectionuid = (String) obj.get("ftpconnectionuid");
				// FTP credentials and the target directory are loaded only when a connection UID
				// is set and FTPGet is true.
				if(ftpconnectionuid != null && "true".equalsIgnoreCase(jcsXML.getFtpGet()) ){
					ResultSet connRs = localDB.executeQuery("SELECT * FROM Connection WHERE ConnectionUID = '"
							+ ftpconnectionuid.replace("'", "''") + "'");
					if(connRs.next()){
						HashMap connData = this.xmlUtil.parseXmlData(connRs.getString("XMLData"));
						jcsXML.setFtpPassword((String)connData.get("password"));
						jcsXML.setFtpUserId((String)connData.get("userid"));
						jcsXML.setFtpServer((String)connData.get("server"));
						tempTargetDir = (String)connData.get("targetdir");
					}
				}
				jcsXML.setFtpBinary((String) obj.get("ftpbinary"));
				jcsXML.setPassive((String) obj.get("passive"));
				jcsXML.setSftp((String) obj.get("sftp"));
				jcsXML.setChecksum(obj.get("checksum") == null ? "0" : (String) obj.get("checksum"));
				jcsXML.setChecksumFe(obj.get("checksumfe") == null ? "" : (String) obj.get("checksumfe"));
				jcsXML.setChecksumAlg(obj.get("checksumalg") == null ? "M" : (String) obj.get("checksumalg"));

	            jcsXML.setAppendUid(obj.get("appendUid") == null ? "0" : (String)obj.get("appendUid"));
	            jcsXML.setCfImpClass(obj.get("cfImpClass") == null ? "com.lanmeren.filesource.ctrl.MatchFileSizeCtrlFileHandler" : (String)obj.get("cfImpClass"));
	            jcsXML.setDataFileCountMode(obj.get("datafilecountmode") == null ? "R" : (String)obj.get("datafilecountmode"));
	            // Only whether a date format is set is sent: "1" when non-blank, otherwise "0".
	            jcsXML.setTxDateFormat(obj.get("txdateformat") == null ? "0" : ((String)obj.get("txdateformat")).trim().isEmpty() ? "0" :"1");
			}
		} catch (SQLException se) {
			// A failure whose message contains "empty result set" is not logged.
			if(se.getMessage().indexOf("empty result set") <0)
				JCSLog.logException(JCSWorkerJob.class, se);			
		}	
		finally{
			if(rs!=null)
			{
				try {
					rs.close();
				} catch (SQLException e) {
					JCSLog.logException(this.getClass(), e);
				}
			}
			// The access is always returned to the pool, even when the query fails.
			ConnectionPool.getInstance().releaseAccess(getClass(),localDB);
		}
		// Server, task and job fields are filled even when no FileSource row matched. obj then
		// stays empty and the FTP fields are null.
		jcsXML.setServerIp(PropertyReader.getProperty("{SERVER.IP}"));
		jcsXML.setServerTcpPort(PropertyReader.getProperty("{SERVER.TCP}"));
		if (SystemContext.serverMode == 1) {
			jcsXML.setServerMode("primary");
		} else if (SystemContext.serverMode == 2) {
			jcsXML.setServerMode("standby");
		} else {
			jcsXML.setServerMode("standalone");
		}
		jcsXML.setServerUdpIp(PropertyReader.getProperty("{SERVER.IP}"));
		jcsXML.setServerUdpPort(PropertyReader.getProperty("{SERVER.UDP}"));
		jcsXML.setAgentHost(this.task.agentHost);		
		jcsXML.setParamMap(this.task.paramMap);
		jcsXML.setFtpMoveDir((String)obj.get("ftpmovedir"));
		jcsXML.setFtpPostAction((String)obj.get("ftppostaction"));
		ftpRemoteDir = (String)obj.get("ftpremotedir");
		// join the connection's target directory and the remote directory with a single separator
		if(tempTargetDir != null && tempTargetDir.trim().length()>0){
			// Joins with one separator. "/data/" + "/in" gives "/data/in", "/data" + "in" gives
			// "/data/in".
			if((tempTargetDir.endsWith("\\") || tempTargetDir.endsWith("/")) && (ftpRemoteDir.startsWith("\\")  || ftpRemoteDir.startsWith("/"))){
				jcsXML.setFtpRemoteDir(tempTargetDir.substring(0,tempTargetDir.length()-1)+ftpRemoteDir);
			}else if(tempTargetDir.endsWith("/") || ftpRemoteDir.startsWith("/")){
				jcsXML.setFtpRemoteDir(tempTargetDir + ftpRemoteDir);
			}else{
				jcsXML.setFtpRemoteDir(tempTargetDir + "/" + ftpRemoteDir);
			}
		}else if (ftpRemoteDir != null && ftpRemoteDir.trim().length()>0){
			if(!ftpRemoteDir.startsWith("/")){
				jcsXML.setFtpRemoteDir("/" + ftpRemoteDir);
			}else{
				jcsXML.setFtpRemoteDir(ftpRemoteDir);
			}
		}
		jcsXML.setTaskUid(this.task.getTaskUid());
		jcsXML.setScheduledDate(this.task.getScheduledDate() +"");
		jcsXML.setScheduledTime(this.task.getScheduledTime() +"");
		jcsXML.setHostName(this.task.getHostName());
		jcsXML.setJobId(this.task.jobId);
		jcsXML.setJobCategory(this.task.jobCategory.getCategoryName());
		jcsXML.setJobUid(this.task.job.getJobUid());
		jcsXML.setJobName(this.task.job.getJobName());
		jcsXML.setJobDescription(this.task.job.getJobDescription());		
		jcsXML.setCommand("file");
		return jcsXML ;
	}
	
	/**
	 * Sends a query command to the Agent and returns its reply.
	 * 
	 * @param command - the command sent to Agent, e.g. queryfile.
	 * @param jcsXML - TrinityJCSXML instance.
	 * @return the reply sent back from Agent, or null if there is no usable reply.
	 * @throws JCSDataFormatException if the Agent cannot be reached
	 */
	private TrinityJCSXML queryReceiveStatus(String command, TrinityJCSXML jcsXML) throws JCSDataFormatException {
		HashMap agentParams = buildAgentParams(task.getAgentInfo());
		TrinityJCSXML replyXML = null;
		jcsXML.setCommand(command);
		TrinityJCSXMLGenerator jcsXMLGenerator = new TrinityJCSXMLGenerator(jcsXML);
		String requestXml = jcsXMLGenerator.buildXml();
		String replyXml = "";
		// over-time notification
		NoticeManager nm = NoticeManager.createAndLoad(this.task.job.getNoticeUid(), this.task.job.getNoticeType(), this.task.job.getJobUid());
		StepStatisticModel statisticModel = null;
		if(SystemContext.attributeMap.get(jcsXML.getStepUid()) != null)
			statisticModel = (StepStatisticModel)SystemContext.attributeMap.get(jcsXML.getStepUid());
		if(statisticModel != null)
		{
			// Statistic type "1" uses the average time and "2" the most recent time. Any other
			// type leaves -1, which skips the over-time check.
			long averageTime = -1;
			if("1".equals(statisticModel.getStatisticType()))
				averageTime = statisticModel.getAverageTime();
			else if("2".equals(statisticModel.getStatisticType()))
				averageTime = statisticModel.getRecentTime();
			if(averageTime != -1)
			{
				// "T" adds overTimeValue to the average directly, as seconds, since both are
				// compared with elapsed seconds (start is stored in seconds).
				if("T".equals(statisticModel.getOverTimeType()))
				{
					// A step UID already in logBuffer means its over-time notice was sent, so each
					// step is notified at most once per task.
					if(this.task.logBuffer.indexOf(jcsXML.getStepUid())==-1)
					{
						Long start = (Long)this.task.attrMap.get(jcsXML.getStepUid());			
						if(start != null && (System.currentTimeMillis()/1000 - start) > (averageTime+statisticModel.getOverTimeValue()))
						{
							nm.notifyTaskOverTime(this.task.job.getJobName(),jcsXML.getHostName(), this.task.paramMap, jcsXML.getStepUid(), jcsXML.getStepName());
							this.task.logBuffer.append(jcsXML.getStepUid()+"///");
						}					
					}
				}
				else
				{
					float threshold = 0;
					if (0 != statisticModel.getOverTimeValue())
					{
						// Percentage mode: the allowance is overTimeValue percent of the average.
						// With an average of 100 s and a value of 20, notice is sent once more
						// than 120 s have passed. A value of 0 notifies as soon as the average is
						// exceeded.
						threshold = averageTime * (statisticModel.getOverTimeValue()/100.0F);
					}
					if(this.task.logBuffer.indexOf(jcsXML.getStepUid())==-1)
					{
						Long start = (Long)this.task.attrMap.get(jcsXML.getStepUid());
						if(start != null && (System.currentTimeMillis()/1000 - start) > (averageTime+threshold))
						{
							nm.notifyTaskOverTime(this.task.job.getJobName(),jcsXML.getHostName(), this.task.paramMap, jcsXML.getStepUid(), jcsXML.getStepName());
							this.task.logBuffer.append(jcsXML.getStepUid()+"///");
						}
					}
				}
			}
		}
		try {
			replyXml = communication.sendJob(agentParams, requestXml);
		} catch (Exception e) {
			if ((e instanceof ConnectException) || (e instanceof SocketTimeoutException)) {
				markAgentNotAlive();
				agentParams.put("JCS_AGENT_IP", task.getAgentInfo().getIp());
				agentParams.put("JCS_AGENT_PORT", task.getAgentInfo().getPort()+"");
			}
			String msg = e.getMessage();
			if (msg != null && msg.startsWith("Connection reset")) {
				msg += " ; Retry in next round";
			}
			JCSLog.logMessage(JCSWorkerJob.class, msg);				
			throw new JCSDataFormatException("Agent is not alive. [" + task.getAgentInfo().getName() + "]");
		}
		// An empty reply returns null. A "replystatus" reply is kept only for the five known
		// statuses. Any other command returns null.
		if (replyXml != null && replyXml.length() > 1) {				
			JCSLog.log(3, getClass(),"Query file receive status reply [" + replyXml + "]");
			TrinityJCSXMLHandler replyXMLHandler = new TrinityJCSXMLHandler(replyXml);
			replyXML = replyXMLHandler.parse();				
			if ("replystatus".equalsIgnoreCase(replyXML.getCommand())){
				if( !(("success".equalsIgnoreCase(replyXML.getStatus())) 
						|| ("error".equalsIgnoreCase(replyXML.getStatus())) 
						|| ("timeout".equalsIgnoreCase(replyXML.getStatus())) 
						|| ("running".equalsIgnoreCase(replyXML.getStatus()))
						|| ("interrupted".equalsIgnoreCase(replyXML.getStatus())))){
					return null;
				}
						
			}else if ("replyfile".equalsIgnoreCase(replyXML.getCommand())){
				// A file still running is returned before its pending entry is taken, so later
				// replies for it can still be matched.
				if(replyXML.getRunState() !=null && "Running".equalsIgnoreCase(replyXML.getRunState())){
					return replyXML;
				}
				
				// clear the pending reply entry
				String fileName = "queryfile".equalsIgnoreCase(command)?jcsXML.getFileKey():jcsXML.getStepUid();
				JobDispatcherServiceMessage.takeTaskMap(jcsXML.getHostName()+jcsXML.getRequestId()+fileName);
			}else {
				return null;				
			}
		}
		return replyXML;
	}

	private boolean moveFilesByStatus() throws AgentCommException{
		// Files are moved only for final statuses: "S" to the complete directory, "E" or "X" to
		// the error directory. With no directory configured, nothing moves.
		if (!(task.getTaskStatus().equals("S")) && !(task.getTaskStatus().equals("E")) && !(task.getTaskStatus().equals("X"))) {
			return false;
		}		
		String directory = "";
		TrinityJCSXML jcsXML = buildFileSourceXml();
		if (task.getTaskStatus().equals("S")) {
			directory = jcsXML.getCompleteDir();
		} else if (task.getTaskStatus().equals("E") || task.getTaskStatus().equals("X")) {
			directory = jcsXML.getErrorDir();
		}
		if (directory == null || directory.length() == 0) {
			return false;
		}
		jcsXML.setCommand("move");
		jcsXML.setDirectory(directory);
		jcsXML.setAction("dofinish");
		// With no file items in memory, they are reloaded from the receive-file log for this task
		// and job.
		if(task.items == null || task.items.size() == 0)
			task.items = dbUtil.getReceiveFileLog(task.getTaskUid(),task.job.getJobUid());
		jcsXML.setFileItems(task.items);
		jcsXML.setAgentHost(this.task.agentHost);
		jcsXML.setParamMap(this.task.paramMap);			
		return moveFiles(jcsXML);
	}
	
	private boolean moveFiles(TrinityJCSXML jcsXML) throws AgentCommException
	{
		JCSLog.logTaskMessage(2, task.getTaskUid(), getClass(),"Started files moving process. Directory is '" + jcsXML.getDirectory() + "'.");
		String replyXml = "";
		// The agent is contacted only when there are files. Otherwise the method logs and returns
		// true.
		if (jcsXML.getFileItems() != null && jcsXML.getFileItems().size() > 0) {
			String requestXml = new TrinityJCSXMLGenerator(jcsXML).buildXml();
			try {
				replyXml = sendToAgent(requestXml);
			} catch (JCSDataFormatException e) {
				// Agent failures are rethrown as AgentCommException carrying the agent address.
				throw new AgentCommException(task.getAgentInfo().getIp(), task.getAgentInfo().getPort(), "processMoveFile()", e.getMessage());	
			}			
		}
		if (replyXml.trim().length() > 0) {
			TrinityJCSXMLHandler replyXmlHandler = new TrinityJCSXMLHandler(replyXml);
			TrinityJCSXML replyXML = replyXmlHandler.parse();
			for (FileItem item : (List<FileItem>) replyXML.getFileItems()) {
				dbUtil.updateReceiveFileLogCurrentPath(task.getTaskUid(),task.job.getJobUid(),item);
			}
		}
		JCSLog.logTaskMessage(2, task.getTaskUid(), getClass(),"Completed files moving process. File list size is '" + jcsXML.getFileItems().size() + "'.");
		return true;
	}

	/**
	 * Returns -1 if a named resource is not defined for the job's domain (task.dagStatus holds the
	 * names), 1 if a bind failed and was rolled back, and 0 otherwise.
	 */
	private int checkResources(JCSJobStep step) {
		HashMap obj = this.xmlUtil.parseXmlData(step.getXmlData());
		task.dagName = (String) obj.get("resourcename");		
		task.flowName = (String) obj.get("resourcename1");
		task.nodeKey = (String) obj.get("resourcename2");
		task.resourceName3 = (String) obj.get("resourcename3");
		try {
			// Counts are parsed in order, and the first missing or non-numeric one stops the rest.
			// That count and any later ones keep their earlier values.
			task.stepIndex = Integer.parseInt((String) obj.get("resourcecount"));
			task.dependencyCount = Integer.parseInt((String) obj.get("resourcecount1"));
			task.waitCount = Integer.parseInt((String) obj.get("resourcecount2"));			
			task.completedCount = Integer.parseInt((String) obj.get("resourcecount3"));
		} catch (NumberFormatException ignore) {
		}		
		boolean isJCSV = false;
		boolean isDAG = false;
		boolean isNode = false;
		boolean isR = false;		
		if (task.dagName != null || task.flowName != null || task.nodeKey != null || task.resourceName3 != null) {
			for (VODomainResource resource : (List<VODomainResource>) DataStoreSingleton.getInstance().getDomainResources()) {
				if (task.job.getDomainName().equals(resource.getName().trim())) {
					if (task.dagName != null && task.dagName.equals(resource.getPath())) {
						isJCSV = true;
					}
					if (task.flowName != null && task.flowName.equals(resource.getPath())) {
						isDAG = true;
					}
					if (task.nodeKey != null && task.nodeKey.equals(resource.getPath())) {
						isNode = true;
					}
					if(task.resourceName3 != null && task.resourceName3.equals(resource.getPath())) {
						isR = true;
					}
				}
			}
		}
		StringBuffer missingResources = new StringBuffer();
		if (task.dagName != null && !isJCSV) {
			missingResources.append("[").append(task.dagName).append("]");
		}
		if (task.flowName != null && !isDAG) {
			missingResources.append("[").append(task.flowName).append("]");
		}
		if (task.nodeKey != null && !isNode) {
			missingResources.append("[").append(task.nodeKey).append("]");
		}
		if (task.resourceName3 != null && !isR) {
			missingResources.append("[").append(task.resourceName3).append("]");
		}
		if (missingResources.length() > 0) {
			task.dagStatus = "Missing resource: " + missingResources.toString();
			return -1;
		}
		
		// A count of zero or less never binds, even when the resource exists.
		boolean checkJCSV = isJCSV && (task.stepIndex > 0);
		boolean checkDAG = isDAG && (task.dependencyCount > 0);
		boolean checkNode = isNode && (task.waitCount > 0);		
		boolean checkR = isR && (task.completedCount > 0);
		if (!checkJCSV && !checkDAG && !checkNode && !checkR) {
			return 0;
		}
		int jcsvCount = 0;
		int dagCount = 0;
		int nodeCount = 0;
		int rCount = 0;
		if (checkJCSV) {
			jcsvCount = DomainResourceManager.bindResource(task.job.getDomainName(), task.dagName,	task.stepIndex);
		}
		if (checkDAG) {
			dagCount = DomainResourceManager.bindResource(task.job.getDomainName(), task.flowName, task.dependencyCount);
		}
		if (checkNode) {
			nodeCount = DomainResourceManager.bindResource(task.job.getDomainName(), task.nodeKey, task.waitCount);
		}
		if (checkR) {
			rCount = DomainResourceManager.bindResource(task.job.getDomainName(), task.resourceName3, task.completedCount);
		}
		// if any resource could not be bound, give back the ones already bound
		if ((checkJCSV && jcsvCount < 0) || (checkDAG	&& dagCount < 0)|| (checkNode && nodeCount < 0) || (checkR && rCount < 0)) {
			if (checkJCSV && jcsvCount > 0) {
				DomainResourceManager.releaseResource(task.job.getDomainName(),	task.dagName, task.stepIndex);
			}
			if (checkDAG && dagCount > 0) {
				DomainResourceManager.releaseResource(task.job.getDomainName(),	task.flowName, task.dependencyCount);
			}
			if (checkNode && nodeCount > 0) {
				DomainResourceManager.releaseResource(task.job.getDomainName(),	task.nodeKey, task.waitCount);
			}
			if(checkR && rCount >0) {
				DomainResourceManager.releaseResource(task.job.getDomainName(), task.resourceName3, task.completedCount);
			}
			return 1;
		}
		return 0;
	}

	private boolean runStep(JCSJobStep step, boolean isDomain) throws JCSDataFormatException, AgentCommException, InterruptedException {
		int cycle = task.getPendingCount();
		task.paramMap.put("STEPNAME", step.getStepName());
		task.paramMap.put("TASKCOUNT", task.getPendingCount() + "");
		task.paramMap.put("WOID", task.getSequenceNo()+"");

		if (isDomain) {
			int domainStatus = checkResources(step);
			if (domainStatus == 0) {
				// A task that was held and now binds has its hold reason cleared in the database
				// and in memory.
				if (task.isReloaded()) {
					task.setReloaded(false);
					dbUtil.updateTaskReason(task.getTaskUid(), "");
					task.setTaskMessage("");
				}
				// Set on every 0 result, so a failing step below always calls
				// releaseDomainResources.
				task.canceled = true;
			} else if (domainStatus == 1) {
				// Only the first hold in a row writes the "H" step log and the reason. Later
				// rounds just return false until resources bind.
				if (!task.isReloaded()) {
					task.setReloaded(true);
					int today = SystemDataGenerator.todayDate();
					int now = SystemDataGenerator.currentTime();
					if(task.isJobTypeX() || task.isJobTypeY())					
						dbUtil.upsertTaskStepLog(task.getErrorText(), step, cycle, today, now, "H");
					else					
						dbUtil.upsertTaskStepLog(task.getTaskUid(), step, cycle, today, now, "H");
					String str = "Holding due to resource limit";
					if (!(task.getTaskMessage().startsWith(str))) {
						dbUtil.updateTaskReason(task.getTaskUid(), str);
						task.setTaskMessage(str);
					}
				}
				return false;
			} else if (domainStatus == -1) {
				if (!(task.getTaskMessage().startsWith("Missing resource"))) {
					dbUtil.updateTaskReason(task.getTaskUid(), task.dagStatus);
					task.setTaskMessage(task.dagStatus);
				}
				throw new JCSDataFormatException(task.getTaskMessage());
			}
		}

		try {
			task.loaded = false;
			task.setFromNow();
			boolean isHeld = executeStep(cycle, step);
			// Status becomes "R" only when executeStep returns normally. The return value reports
			// whether the step was held.
			task.setTaskStatus("R");
			return isHeld;
		} catch (AgentCommException ace) {
			// Every failure path releases the domain resources and resets the flag before
			// rethrowing, so the next attempt binds again from scratch.
			if (task.canceled) {
				releaseDomainResources();
				task.canceled = false;
			}
			throw ace;
		} catch (JCSDataFormatException jde) {
			if (task.canceled) {
				releaseDomainResources();
				task.canceled = false;
			}
			throw jde;
		} catch (InterruptedException ie) {
			if (task.canceled) {
				releaseDomainResources();
				task.canceled = false;
			}
			throw ie;
		}
	}

}
