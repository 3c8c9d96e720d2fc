package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.server.dispatcher.DomainResourceManager;
import com.lanmeren.jcs.server.dispatcher.JCSDataFormatException;
import com.lanmeren.jcs.server.dispatcher.JCSJobStep;
import com.lanmeren.jcs.server.dispatcher.TrinityJCSXML;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.VODomainResource;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class JCSWorkerJob
{
    // Read once per instance; a missing or non-numeric property makes construction fail with
    // NumberFormatException.
    private final int checkStatusTime = Integer.valueOf(PropertyReader.getProperty("JCSSERVER_JOBDISPATCH_CHECKSTATUSTIME"));

    private TaskBaseObject task = null;
    private boolean abortRequested = false;

    private JCSWorkerDBUtil dbUtil = new JCSWorkerDBUtil();
    private JCSWorkerCommunication communication = new JCSWorkerCommunication();

    // Releases the domain resources this task holds, each only if it is registered for the job's
    // domain and its count is above zero.
    private void releaseDomainResources()
    {
        boolean hasDagResource = false;
        boolean hasFlowResource = false;
        boolean hasNodeResource = false;
        boolean hasTaskResource = false;

        if (task.dagName != null || task.flowName != null || task.nodeKey != null || task.taskResourceName != null)
        {
            List resourceList = DataStoreSingleton.getInstance().getDomainResources();
            VODomainResource resObject = null;

            for (int i = 0; i < resourceList.size(); i += 1)
            {
                resObject = (VODomainResource) resourceList.get(i);

                // Registry names are trimmed before comparing, but the job's domain and the paths
                // must match exactly.
                if (task.job.getDomain().equals(resObject.getName().trim()))
                {
                    if (task.dagName != null && task.dagName.equals(resObject.getPath())) hasDagResource = true;
                    if (task.flowName != null && task.flowName.equals(resObject.getPath())) hasFlowResource = true;
                    if (task.nodeKey != null && task.nodeKey.equals(resObject.getPath())) hasNodeResource = true;
                    if (task.taskResourceName != null && task.taskResourceName.equals(resObject.getPath())) hasTaskResource = true;
                }
            }
        }

        // Each count is also the amount handed back, so a zero or negative count releases nothing.
        boolean dagPermission = (hasDagResource && task.stepIndex > 0);
        boolean flowPermission = (hasFlowResource && task.dependencyCount > 0);
        boolean nodePermission = (hasNodeResource && task.waitCount > 0);
        boolean taskPermission = (hasTaskResource && task.completedCount > 0);

        // release the resources held in this domain
        if (dagPermission) DomainResourceManager.releaseResource(task.job.getDomain(), task.dagName, task.stepIndex);
        if (flowPermission) DomainResourceManager.releaseResource(task.job.getDomain(), task.flowName, task.dependencyCount);
        if (nodePermission) DomainResourceManager.releaseResource(task.job.getDomain(), task.nodeKey, task.waitCount);
        if (taskPermission) DomainResourceManager.releaseResource(task.job.getDomain(), task.taskResourceName, task.completedCount);
    }

    // Returns false when the agent gives no reply or reports "running", so the caller can poll
    // again; any final status returns true.
    private boolean processQueryFileReceiveStep(JCSJobStep step) throws AgentCommException
    {
        boolean queryRunning = false;
        boolean retryJob = false;
        StringBuffer stdOutContent = new StringBuffer();
        long executedTime = 0;

        TrinityJCSXML sourceJcsXMLObject = buildFileSourceXml();
        TrinityJCSXML trinityJcsXMLObject = null;

        JCSLog.writeLog(3, this.getClass(), "Query file receive status [" + sourceJcsXMLObject + "]");

        try
        {
            trinityJcsXMLObject = queryReceiveStatus("queryfile", sourceJcsXMLObject);
        }
        catch (JCSDataFormatException ex)
        {
            // Format errors are rethrown as an agent communication failure that carries the
            // agent's host and port.
            throw new AgentCommException(task.getAgentInfo().getHost(), task.getAgentInfo().getPort(), "workerQueryFileReceiveStep()", ex);
        }

        if (trinityJcsXMLObject == null) return queryRunning;

        if (trinityJcsXMLObject != null && trinityJcsXMLObject.getStatus() != null && "running".equalsIgnoreCase(trinityJcsXMLObject.getStatus()))
        {
            queryRunning = true;
            return queryRunning;
        }

        Calendar currentCal = SystemDataGenerator.currentCalendar();
        task.toDate = SystemDataGenerator.calendarToDateNumber(currentCal);
        task.toTime = SystemDataGenerator.calendarToTimeNumber(currentCal);

        Calendar sourceCal = SystemDataGenerator.dateTimeToCalendar(task.fromDate, task.fromTime);
        Calendar targetCal = SystemDataGenerator.dateTimeToCalendar(task.toDate, task.toTime);

        // get elapsed time of this command
        if (sourceCal != null && targetCal != null)
        {
            // Each side is cut to whole seconds before subtracting, so 10:00:05.900 to
            // 10:02:10.100 gives 125. The value stays 0 if either time cannot be built.
            executedTime = (targetCal.getTimeInMillis() / 1000) - (sourceCal.getTimeInMillis() / 1000);
        }

        task.recovered = false;

        // Status names are compared case-insensitively; any status other than timeout or error is
        // stored as success.
        if (trinityJcsXMLObject.getStatus() != null && "timeout".equalsIgnoreCase(trinityJcsXMLObject.getStatus()))
        {
            trinityJcsXMLObject.setStatusCode("T");
            task.stale = false;
            // A timeout marks the task recovered, which stops the file list below from being
            // written to the database.
            task.recovered = true;
            task.remark = "T";
            retryJob = true;
        }
        else if (trinityJcsXMLObject.getStatus() != null && "error".equalsIgnoreCase(trinityJcsXMLObject.getStatus()))
        {
            trinityJcsXMLObject.setStatusCode("E");
            task.remark = "E";
            retryJob = true;
        }
        else
        {
            trinityJcsXMLObject.setStatusCode("S");
            task.remark = "S";
            retryJob = true;
        }

        task.paramMap.put("FSMAXFILE", sourceJcsXMLObject.getMaxFileCount() + "");
        task.paramMap.put("FSMINFILE", sourceJcsXMLObject.getMinFileCount() + "");

        if (trinityJcsXMLObject.getFileList() != null)
        {
            // Set only when the agent returns a list, so a value left from an earlier round stays
            // in the map otherwise.
            task.paramMap.put("FSRECEIVEFILE", trinityJcsXMLObject.getFileList().size() + "");
        }

        trinityJcsXMLObject.setJobUid(task.job.getJobUid());
        trinityJcsXMLObject.setResultCode("0");
        trinityJcsXMLObject.setStartDate(task.fromDate + "");
        trinityJcsXMLObject.setStartTime(task.fromTime + "");
        trinityJcsXMLObject.setEndDate(task.toDate + "");
        trinityJcsXMLObject.setEndTime(task.toTime + "");
        trinityJcsXMLObject.setElapsedTime(executedTime + "");
        trinityJcsXMLObject.setStepUid(task.job.getStepUid());
        trinityJcsXMLObject.setTaskUid(task.getTaskUid());

        List receivedFileList = trinityJcsXMLObject.getFileList();
        // The count of received files, or 0 when the agent sends no list.
        task.sequence = receivedFileList == null ? 0 : receivedFileList.size();
        task.items = receivedFileList;

        if (!task.recovered && receivedFileList != null && receivedFileList.size() > 0)
        {
            if (!dbUtil.writeFileItemToDB(task.getTaskUid(), task.job.getJobUid(), task.job.getStepUid(), receivedFileList))
            {
                JCSLog.writeLog(3, this.getClass(), "Query file receive status write to DB has error.");
            }
        }
        else
        {
            JCSLog.writeLog(3, this.getClass(), "Query file receive status file item is emtpy.");
        }

        String clientResponse = "";

        try
        {
            clientResponse = collectExecutionOutput(task.getTaskUid(), task.job.getJobUid(), task.job.getStepUid(), task.getExecutionNo(),
                    stdOutContent, trinityJcsXMLObject.getReturnCode(), task.getAgentInfo().isVersion3());
        }
        catch (NumberFormatException ex)
        {
            JCSLog.error(this.getClass(), "Get execution output log error." + " return code : ["
                    + trinityJcsXMLObject.getReturnCode() + "] task : " + task.getTaskName() + " agent : < AgentName="
                    + task.getAgentInfo().getAgentName() + ", AgentUID=" + task.getAgentInfo().getAgentUid() + ">");
            // Logged with the return code and agent identity, then rethrown unchanged.
            throw ex;
        }
        catch (AgentCommException ex)
        {
            throw ex;
        }

        JCSLog.writeLog(3, this.getClass(), "Query file receive, get execution output reply [" + clientResponse + "]");

        // Sub-tasks and child tasks log their steps under the parent task's uid.
        if (task.isSubTask() || task.isChildTask())
        {
            dbUtil.writeToTaskStepLog(trinityJcsXMLObject, step, task.getParentTaskUid(), task.getExecutionNo());
        }
        else
        {
            // log the current step to job step log table
            dbUtil.writeToTaskStepLog(trinityJcsXMLObject, step, task.getTaskUid(), task.getExecutionNo());
        }

        // This agent error text is replaced before it is stored as the step output.
        if ("-ERROR (INVALID LOG FILE)".equals(clientResponse.trim()))
        {
            clientResponse = "Initial filesource step process fail\n";
        }

        // write task status and client output to database
        dbUtil.upsertTaskStepOutputLog(trinityJcsXMLObject, clientResponse);

        // Runs only after the output is stored, because it removes the local copy the output was
        // read from.
        deleteOutputFile(task.getTaskUid(), task.job.getJobUid(), task.job.getStepUid());

        sendClearCommand(task.getTaskUid(), task.job.getJobUid(), task.job.getStepUid(), task.getAgentInfo().isVersion3());

        if (receivedFileList != null)
        {
            JCSLog.writeTaskLog(2, task.getTaskUid(), this.getClass(), "Completed handling File Receiving. File list size is " + receivedFileList.size() + ".");
        }

        return retryJob;
    }

    private void deleteOutputFile(String taskUid, String jobUid, String stepUid)
    {
        String tmpPath = PropertyReader.getProperty("JCS_SERVER_TMP_PATH");

        // The file name is the three uids joined with no separator. A failed delete is ignored.
        File clearOutput = new File(tmpPath + System.getProperty("file.separator") + taskUid + jobUid + stepUid + ".out");

        if (clearOutput.exists())
        {
            clearOutput.delete();
        }
    }

    // ask the agent to remove the output of this step
    private void sendClearCommand(String taskUid, String jobUid, String stepUid, boolean b3version)
    {
        // Version 3 agents also need the job uid in the clear id.
        String clearUid = "clear[" + taskUid + stepUid + "]";

        if (b3version)
        {
            clearUid = "clear[" + taskUid + jobUid + stepUid + "]";
        }

        HashMap map = buildAgentParams(task.getAgentInfo());

        try
        {
            communication.sendJob(map, clearUid);
        }
        catch (Exception ex)
        {
            String errMessage = ex.getMessage();

            if (errMessage != null && errMessage.startsWith("Connection reset"))
            {
                errMessage = errMessage + " ; Retry in next round";
            }

            JCSLog.error(JCSWorkerJob.class, errMessage);
        }
    }

    // ask the agent to remove the output file kept under the task's output folder
    private void sendClearOutputCommand()
    {
        // Uses "/" whatever the server platform is. The begin time drops its last two digits and
        // is padded to four, so 93000 becomes "0930".
        String outputPrefix = task.outputRoot + "/" + task.outputFolder + "/" + task.outputSubFolder + "/" + task.getOutputName() + "."
                + String.format("%04d", Integer.valueOf(task.getBeginTime() / 100)) + ".";
        String outputPath;

        // Sub-tasks and child tasks share the output file named after the parent task.
        if (!task.isSubTask() && !task.isChildTask())
        {
            outputPath = outputPrefix + task.getTaskUid();
        }
        else
        {
            outputPath = outputPrefix + task.getParentTaskUid();
        }

        String clearUid = "clear2[" + outputPath + "]";

        HashMap map = buildAgentParams(task.getAgentInfo());

        try
        {
            communication.sendJob(map, clearUid);
        }
        catch (Exception ex)
        {
            String errMessage = ex.getMessage();

            if (errMessage != null && errMessage.startsWith("Connection reset"))
            {
                errMessage = errMessage + " ; Retry in next round";
            }

            JCSLog.error(JCSWorkerJob.class, errMessage);
        }
    }
}
