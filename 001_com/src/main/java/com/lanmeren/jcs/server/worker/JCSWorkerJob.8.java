package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.server.cryptogram.Base64Handler;
import com.lanmeren.jcs.server.dispatcher.JCSDataFormatException;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.GZIPHandler;
import com.lanmeren.jcs.server.utility.PropertyReader;
import java.io.ByteArrayInputStream;

public class JCSWorkerJob {
	private final String useClearCmd = PropertyReader.getProperty("USE_CLEAR_CMD2");

	private String collectExecutionOutput(String taskCode, String jobCode, String stepCode, int stepNo, StringBuffer recordDetails, String stepRc, boolean sendJobCode) throws AgentCommException {
		// Get output from the agent
		JCSLog.log(2, this.getClass(), this.describeJob() + " Started collecting execution output. task : " +  task.getTaskName());
		String agentCommand = "grab[" + taskCode + stepCode + "]";
		if (sendJobCode)
			agentCommand = "grab[" + taskCode + jobCode + stepCode + "]";
		String output = "";
		if (abortRequested) {
			// Ask the agent for compressed output
			agentCommand = agentCommand + "zip";
		} 
		String agentResponse = "";
		try {
			// Get output from agent 
			agentResponse = sendToAgent(agentCommand);
		} catch (JCSDataFormatException e) {
			String extra = "getExecutionOutput(): " + agentCommand;
			throw new AgentCommException (task.getAgentInfo().getHost(), task.getAgentInfo().getPort(), extra, e.getMessage());		
		}
		// Parse the agent response
		JCSLog.logTask (4, task.getTaskCtrlId(), this.getClass(), "Job[" + jobCode + "] Step[" + stepCode + "] execution output to be inserted into table is [" + agentResponse + "].");
		String exeStatus = "";
		// An empty or one-character response counts as a failed grab and throws.
		if(agentResponse.length() > 1){
			if (abortRequested) {
				// Compressed output arrives as Base64-encoded GZIP data
				ByteArrayInputStream bais = new ByteArrayInputStream(Base64Handler.decode(agentResponse));
				GZIPHandler gzh = new GZIPHandler();
                agentResponse = gzh.readGzipString(bais);     
			}

			String agVer = null;

			// The response must contain "]": its header runs from index 1 to the first "]",
			// otherwise substring throws.
			agVer = (String) parseParamMap(agentResponse.substring(1, agentResponse.indexOf("]"))).get("VER");

			// Only VER "1" triggers grab_clear, built with the same job-code rule as grab.
			if (agVer != null && "1".equals(agVer)) {
				agentCommand = "grab_clear[" + taskCode + stepCode + "]";
				if (sendJobCode)
					agentCommand = "grab_clear[" + taskCode + jobCode + stepCode + "]";	
				try {
					sendToAgent(agentCommand);
				} catch (JCSDataFormatException e) {
					// Failure to clear the output on the agent is ignored
				}
			}	
			agentResponse = agentResponse.substring(agentResponse.indexOf("]") + 1, agentResponse.length());
			String processLogString = "*****<record information>*****";
	        int processLogLength = processLogString.length();

	        //get record log
	        int lastSoh = agentResponse.lastIndexOf(processLogString);
	        if(lastSoh < 0){
	        	//do nothing
	        }else{
	            int rtn = agentResponse.indexOf("</record>", lastSoh);
	            
	            if(rtn!=-1){
		            String returnLog = "";
		            // "</record>" is 9 characters, so rtn + 9 keeps the closing tag in returnLog.
		            // For a marker at 10 and "</record>" at 50, the log runs from 10 + marker
		            // length to 59.
		            returnLog = agentResponse.substring(lastSoh+processLogLength, rtn+9);
		            JCSLog.logTask(4, task.getTaskCtrlId(), this.getClass(), "Step[" + stepCode + "] record information [" + returnLog + "].");
	                String sbBuffer = agentResponse.substring(rtn + 9);
	                agentResponse = agentResponse.substring(0, lastSoh) + sbBuffer;
	                if (recordDetails == null)
	    				recordDetails = new StringBuffer();
	                recordDetails.append(returnLog);
		            // Child and linked tasks record step logs under the parent's control id.
		            if (task.isChildTask() || task.isLinkedTask()) {
		                dbUtil.updateTaskStepLogXMLData(task.getParentTaskCtrlId(), stepNo, jobCode, stepCode, returnLog);
		            } else {
		                dbUtil.updateTaskStepLogXMLData(task.getTaskCtrlId(), stepNo, jobCode, stepCode, returnLog);
		            }
	            }else{
	            	// With no closing tag, everything from the marker to the end is dropped from
	            	// the output.
	            	agentResponse = agentResponse.substring(0, lastSoh);
	            }
	        }
			output = processOutput(agentResponse, task.job.getJobId(), task.taskCode, task.paramMap);
			// Update the task variables
			dbUtil.updateTaskXMLDataVars(task.getTaskCtrlId(), task.paramMap);
			if ("-1".equals(stepRc)) {
				output = "Initial step process fail :\n" + output;
			}
		} else {
			String extra = "getExecutionOutput(): " + agentCommand;
			throw new AgentCommException (task.getAgentInfo().getHost(), task.getAgentInfo().getPort(), extra, "");
		}
		return output;
	}
	
	private TaskBaseObject task = null;
	private boolean abortRequested = false;
	private JCSWorkerDBUtil dbUtil = new JCSWorkerDBUtil();
	private String message = "";

}
