package com.lanmeren.jcs.server.worker;
import com.lanmeren.jcs.server.agent.AgentTimeHolder;
import com.lanmeren.jcs.server.cryptogram.Crypto;
import com.lanmeren.jcs.server.dispatcher.JCSDataFormatException;
import com.lanmeren.jcs.server.dispatcher.JCSJobStep;
import com.lanmeren.jcs.server.dispatcher.JCSJobStepPostcondition;
import com.lanmeren.jcs.server.dispatcher.TrinityJCSXML;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.utility.XMLDataUtility;
import com.lanmeren.jcs.server.xml.record.TrinityRecord;
import com.lanmeren.jcs.server.xml.record.TrinityRecordParser;
import java.util.Calendar;
import java.util.HashMap;

public class JCSWorkerJob {

	/**
	 * This is read at construction, so a missing or non-numeric property makes construction fail
	 * with NumberFormatException.
	 */
	private final int checkStatusTime		= Integer.valueOf( PropertyReader.getProperty("JCSSERVER_JOBDISPATCH_CHECKSTATUSTIME") ).intValue();

	private TaskBaseObject	task						= null;
	private XMLDataUtility xmlUtil = new XMLDataUtility();
	private JCSWorkerDBUtil dbUtil = new JCSWorkerDBUtil();
	
	/**
	 * Polls the agent for one step and records its result. Returns false only when no reply
	 * arrives, and true otherwise.
	 */
	private boolean executeJobStep( int currentStepIndex, JCSJobStep step ) throws JCSDataFormatException, AgentCommException {

		TrinityJCSXML xml = new TrinityJCSXML();
		// Server mode 1 is primary and 2 is standby. Every other value is reported as standalone.
		if( SystemContext.serverMode == 1 ){
			xml.setServerMode( "primary" );
		}else if( SystemContext.serverMode == 2 ){
			xml.setServerMode( "standby" );
		}else{
			xml.setServerMode( "standalone" );
		}
		xml.setServerIp( PropertyReader.getProperty("{SERVER.IP}") );
		xml.setUdpPort(PropertyReader.getProperty("{SERVER.UDP}") );
		xml.setTcpPort(PropertyReader.getProperty("{SERVER.TCP}") );
		xml.setJobUid( this.task.jobId );
		xml.setJobCategory( this.task.jobCategory.getCategoryName() );
		xml.setAgentHost( this.task.agentHost );
		xml.setStepOwner( step.getOwner() );
		xml.setJobName( this.task.job.getJobName() );
		xml.setFlowName( this.task.job.getFlowName() );
		xml.setStepCode( step.getCode() );
		xml.setStepName( step.getName() );
		xml.setStepAction( step.getAction() );
		xml.setStepOrder( step.getOrder() + "" );
		
		// Job types X and Y are identified to the agent by the error text instead of the task uid.
		// The step logs and the output cleanup below follow the same rule.
		if( this.task.isJobTypeX() || this.task.isJobTypeY() ) {
			xml.setTaskUid( this.task.getErrorText() );
		} else {
			xml.setTaskUid( this.task.getTaskUid() );
		}

 		TrinityJCSXML xmlData = null;
		try {
			xmlData = queryReceiveStatus( "querystatus", xml );
		} catch ( JCSDataFormatException e ) {
			// A malformed reply is reported as a communication failure with the agent's address
			// and port.
			throw new AgentCommException( this.task.getAgent().getAgentIp(), this.task.getAgent().getAgentPort(), "workerQueryRunningJobStep()", e );
		}
		
		// No reply from the agent means nothing is recorded and the caller gets false.
		if( xmlData == null ) return false;
		
		// A running step only gets remark R. Its times, counters and logs stay untouched until a
		// later poll sees a final status.
		if( "running".equalsIgnoreCase( xmlData.getStatus() ) ){
			task.remark = "R";
			return true;
		}
		
		this.task.setToNow();
		xmlData.setFlowKey( this.task.flowKey );

		StringBuffer buffer = new StringBuffer();
		String output = null;
		try {
			// A NumberFormatException is logged with the return code and the agent's identity,
			// then rethrown.
			output = collectExecutionOutput( xmlData.getHost(), xmlData.getOutputDir(), xmlData.getRemotePath(), this.task.getPendingCount(), buffer, xmlData.getReturnCode(), task.getAgent().getFlag() );
		} catch ( NumberFormatException e ){
			JCSLog.logError( this.getClass(), "Get execution output log error. return code : [" + xmlData.getReturnCode() + "] task : " + this.task.getTaskDescription() + " agent : < AgentName=" + task.getAgent().getAgentName() + ", AgentUID=" + task.getAgent().getAgentUid() + ">" );
			throw e;
		} catch ( AgentCommException e ){
			throw e;
		}
		
		if( output != null ){
			int i = output.indexOf("Error output file");
			if( i != -1 ){
				// This skips the 17-character label plus the three characters after it and stops
				// at the next line feed, which must exist. For example, "Error output file =
				// C:\out\e.txt" followed by a line feed yields "C:/out/e.txt".
				String err = output.substring( i+20, output.indexOf((char)10,i) ).replaceAll("\\\\", "/");
				// Paths from earlier steps are kept, and the newest path is appended after a
				// comma.
				String err2 = (String) task.paramMap.get("ERROR_OUTPUT_FILE");
				if( err2 != null && !err2.isEmpty())
					err = err2 + ", " + err;
				task.paramMap.put("ERROR_OUTPUT_FILE", err);
			}
		}

		long intRead = 0L;
		long intInsert = 0L;
		long intUpdate = 0L;
		long intDelete = 0L;
		long intError1 = 0L;
		long intError2 = 0L;
		long intError3 = 0L;
		String logOutput = buffer.toString();
		// Counts that are missing or not numeric stay 0. A parser exception is only logged, so the
		// step result is still recorded.
		if ( ( logOutput != null ) && ( logOutput.length() > 0 ) )
			try {
				TrinityRecordParser recordParser = new TrinityRecordParser( logOutput );
				if ( recordParser.parse() ) {
					
					TrinityRecord record = recordParser.getRecord();
					JCSLog.log( 2, task.getTaskUid(), this.getClass(), "Statistic read[" + record.getRead() + "] insert[" + record.getInsert() + "] update[" + record.getUpdate() + "] delete[" + record.getDelete() + "]." );

					try {
						intRead = Long.parseLong( record.getRead() );
					} catch ( NumberFormatException e ) {
					}
					try {
						intInsert = Long.parseLong( record.getInsert() );
					} catch ( NumberFormatException e ) {
					}
					try {
						intUpdate = Long.parseLong( record.getUpdate() );
					} catch ( NumberFormatException e ) {
					}
					try {
						intDelete = Long.parseLong( record.getDelete() );
					} catch ( NumberFormatException e ) {
					}
					try {
						intError1 = Long.parseLong( record.getError1() );
					} catch ( NumberFormatException e ) {
					}
					try {
						intError2 = Long.parseLong( record.getError2() );
					} catch ( NumberFormatException e ) {
					}
					try {
						intError3 = Long.parseLong( record.getError3() );
					} catch ( NumberFormatException e ) {
					}
				
				}
			} catch ( Exception e ) {
				JCSLog.logException( this.getClass(), e);
			}

		// The record counters are kept in these task fields under unrelated names, and
		// checkPostcondition reads them back from the same fields (queuedAt is read, createdAt is
		// insert, and so on), so this mapping must match the setters there.
		this.task.queuedAt	= intRead;
		this.task.createdAt	= intInsert;
		this.task.dispatchedAt	= intUpdate;
		this.task.finishedAt	= intDelete;
		this.task.updatedAt	= intError1;
		this.task.heartbeatAt	= intError2;
		this.task.timeoutAt	= intError3;
		
		// Any nonzero error count marks the task pending.
		if( intError1 != 0L || intError2 != 0L || intError3 != 0L ) this.task.setPending( true );

		boolean errorHandled = false;
		// Error1 or error2 counts on an enabled step send the step down the failure path even when
		// the agent reports success. Error3 only marks the task pending.
		if( step.isEnabled() && (intError1 != 0L || intError2 != 0L) ) errorHandled = true;

		int stepCount = 0;
		
		// adjustTime is given the date already adjusted on the line above, so swapping these two
		// lines changes its input. The same applies to the end date and time.
		xmlData.setStartDate( AgentTimeHolder.adjustDate( this.task.getAgent().getAgentUid(), xmlData.getStartDate(), xmlData.getStartTime() ) );
		xmlData.setStartTime( AgentTimeHolder.adjustTime( this.task.getAgent().getAgentUid(), xmlData.getStartDate(), xmlData.getStartTime() ) );

		xmlData.setEndDate( AgentTimeHolder.adjustDate( this.task.getAgent().getAgentUid(), xmlData.getEndDate(), xmlData.getEndTime() ) );
		xmlData.setEndTime( AgentTimeHolder.adjustTime( this.task.getAgent().getAgentUid(), xmlData.getEndDate(), xmlData.getEndTime() ) );

		Calendar start = SystemDataGenerator.parseDateTime( xmlData.getStartDate(), xmlData.getStartTime() );
		Calendar end = SystemDataGenerator.parseDateTime( xmlData.getEndDate(), xmlData.getEndTime() ); 

		// Only take over the times that could be parsed.
		if( start != null ) {
			this.task.fromDate = SystemDataGenerator.calendarToDateNumberAlt( start );
			this.task.fromTime = SystemDataGenerator.calendarToTimeNumberAlt( start );
		}
		if( end != null ) { 
			this.task.toDate = SystemDataGenerator.calendarToDateNumberAlt( end );
			this.task.toTime = SystemDataGenerator.calendarToTimeNumberAlt( end );
		}
		
		// A non-numeric elapsed time, or one outside int range, becomes 0. The value travels to
		// the postcondition through skipCount.
		long elapsedTime = 0;
		try {
			elapsedTime = Integer.valueOf( xmlData.getElapsedTime() );
		} catch (NumberFormatException e) { }
		task.skipCount = (int) elapsedTime;
		
		// For an interrupted step the return code is forced to -1, the start time comes from the
		// task's stored start, the end is derived from "0" and "0", and the row count is 0.
		if( "interrupted".equalsIgnoreCase( xmlData.getStatus() ) ){
			xmlData.setExecStatus( "E" );
			stepCount = -1;
			task.stepCount = stepCount;
			xmlData.setReturnCode( stepCount + "" );
			xmlData.setStartDate( AgentTimeHolder.adjustDate( task.getAgent().getAgentUid(), task.fromDate + "", task.fromTime + "" ) );
			xmlData.setStartTime( AgentTimeHolder.adjustTime( task.getAgent().getAgentUid(), task.fromDate + "", task.fromTime + "" ) );
			xmlData.setEndDate( AgentTimeHolder.adjustDate( task.getAgent().getAgentUid(), "0", "0" ) );
			xmlData.setEndTime( AgentTimeHolder.adjustTime( task.getAgent().getAgentUid(), "0", "0" ) );
			xmlData.setLogRows( "0" );

			String taskSn = "";
			String remark = "E";

			if( this.task.isJobTypeX() || this.task.isJobTypeY() ) {
				// The sequence number returned here keys the full log row. A failure in the full
				// log is only logged, but a failure in the step log propagates.
				taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount() );
				try {
					this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount(), taskSn, intRead, intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
				} catch ( Exception e ) {
					JCSLog.logException( this.getClass(), e );
				}
			} else {
				taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount() );
				try {
					this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount(), taskSn, intRead, intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
				} catch ( Exception e ) {
					JCSLog.logException( this.getClass(), e );
				}
			}

			try {
				this.task.setTaskMessage( "Task was interrupted at JCSAgent." );
				this.dbUtil.updateTaskReason(task.getTaskUid(), "Task was interrupted at JCSAgent." );
			} catch ( Exception e ) {
				JCSLog.logException( this.getClass(), e );
			}

			if( !this.task.finished && isRetryAllowed() ) {
				remark = "E";
			}

			task.remark = remark;
		} else {
			// Condition 1 succeeds only when the return code equals getMaxRetry() exactly. A
			// non-numeric return code throws NumberFormatException out of this method.
			if( "1".equalsIgnoreCase( step.getCondition() ) ) {
				stepCount = Integer.parseInt( xmlData.getReturnCode() );
				this.task.stepCount = stepCount;
				int min = step.getMaxRetry();
				if( ("success".equalsIgnoreCase( xmlData.getStatus() ) ) && ( min == stepCount ) && !errorHandled ) {
					xmlData.setExecStatus( "S" );

					String taskSn = "";
					String remark = "S";

					if( this.task.isJobTypeX() || this.task.isJobTypeY() ) {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount(), taskSn, intRead, intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					} else {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount(), taskSn, intRead, intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					}

					// The report key is stored only on success, with report type R and a non-blank
					// key, and it passes through Crypto.transform first.
					if ( "R".equals( xmlData.getSqlReportType() ) && xmlData.getSqlReportKey() != null && !xmlData.getSqlReportKey().trim().isEmpty() ) {
						this.dbUtil.upsertSQLReportKey( this.task.getTaskUid(), step.getCode(), Crypto.transform( xmlData.getSqlReportKey() ), xmlData.getSqlReportValue() );
					}

					JCSLog.log( 2, task.getTaskUid(), this.getClass(), "Step[" + step.getCode() + "] succeeded with return code " + stepCount + ", which fits in between " + min + " and " + min + "." );

					task.remark = remark;
					try {
						// The task end is replaced by the adjusted end the agent reported. A
						// non-numeric value leaves the earlier value in place.
						task.toDate = Integer.parseInt( xmlData.getEndDate() );
					} catch ( NumberFormatException e ) {
					}
					try {
						task.toTime = Integer.parseInt( xmlData.getEndTime() );
					} catch ( NumberFormatException e ) {
					}

				} else {
					xmlData.setExecStatus( "E" );

					String taskSn = "";
					if( this.task.isJobTypeX() || this.task.isJobTypeY() ) {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount(), taskSn, intRead, intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					} else {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount(), taskSn, intRead, intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					}

					JCSLog.log( 2, task.getTaskUid(), this.getClass(), "Step[" + step.getCode() + "] failed with return code " + stepCount + ", which does not fit in between " + min + " and " + min + "." );

					String remark = "E";

					if( !this.task.finished && isRetryAllowed() ) {
						remark = "E";
					}

					task.remark = remark;
					try {
						task.toDate = Integer.parseInt( xmlData.getEndDate() );
					} catch ( NumberFormatException e ) {
					}
					try {
						task.toTime = Integer.parseInt( xmlData.getEndTime() );
					} catch ( NumberFormatException e ) {
					}
				}
			} else if ( "2".equalsIgnoreCase( step.getCondition() ) ){
				stepCount = Integer.parseInt( xmlData.getReturnCode() );
				this.task.stepCount = stepCount;
				int min = step.getMaxRetry();
				int max = step.getTimeout();
				// Condition 2 uses an inclusive range from getMaxRetry() to getTimeout(). For
				// example, with 0 and 4, return code 4 succeeds and 5 fails.
				if( ("success".equalsIgnoreCase( xmlData.getStatus() ) ) && ( min <= stepCount ) && ( stepCount <= max ) && !errorHandled ) {
					xmlData.setExecStatus( "S" );

					String taskSn = "";

					if( this.task.isJobTypeX() || this.task.isJobTypeY() ) {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount(), taskSn, intRead,
									intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					} else {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, task.getTaskUid(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount(), taskSn, intRead,
									intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					}

					if ( "R".equals( xmlData.getSqlReportType() ) && xmlData.getSqlReportKey() != null && !xmlData.getSqlReportKey().trim().isEmpty() ) {
						this.dbUtil.upsertSQLReportKey( this.task.getTaskUid(), step.getCode(), Crypto.transform( xmlData.getSqlReportKey() ), xmlData.getSqlReportValue() );
					}

					JCSLog.log( 2, this.task.getTaskUid(), this.getClass(), "Step["
							+ step.getCode() + "] succeeded with return code " + stepCount + ", which equals " + min + ". " );

					task.remark = "S";
					try {
						task.toDate = Integer.parseInt( xmlData.getEndDate() );
					} catch ( NumberFormatException e ) {
					}
					try {
						task.toTime = Integer.parseInt( xmlData.getEndTime() );
					} catch ( NumberFormatException e ) {
					}

				} else {
					xmlData.setExecStatus( "E" );

					String taskSn = "";
					if( this.task.isJobTypeX() || this.task.isJobTypeY() ) {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount(), taskSn, intRead,
									intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					} else {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, task.getTaskUid(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount(), taskSn, intRead,
									intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					}

					JCSLog.log( 2, this.task.getTaskUid(), this.getClass(), "Step["
							+ step.getCode() + "] failed with return code " + stepCount + ", which does not equal " + min + "." );

					String remark = "E";
					if( !this.task.finished && isRetryAllowed() ) {
						remark = "E";
					}

					task.remark = remark;
					try {
						task.toDate = Integer.parseInt( xmlData.getEndDate() );
					} catch ( NumberFormatException e ) {
					}
					try {
						task.toTime = Integer.parseInt( xmlData.getEndTime() );
					} catch ( NumberFormatException e ) {
					}
				}
			} else {
				// Any other condition is decided by the status and errorHandled alone. The return
				// code is not parsed, so stepCount stays 0.
				if( "success".equalsIgnoreCase( xmlData.getStatus() ) && !errorHandled ) {
					xmlData.setExecStatus( "S" );

					String taskSn = "";

					if( this.task.isJobTypeX() || this.task.isJobTypeY() ) {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount(), taskSn, intRead,
									intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					} else {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, task.getTaskUid(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount(), taskSn, intRead,
									intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					}

					JCSLog.log( 2, this.task.getTaskUid(), this.getClass(), "Step[" + step.getCode()
							+ "] succeeded with return code " + stepCount + "." );
				} else {
					xmlData.setExecStatus( "E" );

					String taskSn = "";

					if( this.task.isJobTypeX() || this.task.isJobTypeY() ) {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount(), taskSn, intRead,
									intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					} else {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, task.getTaskUid(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount(), taskSn, intRead,
									intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					}

					JCSLog.log( 2, this.task.getTaskUid(), this.getClass(), "Step[" + step.getCode()
							+ "] failed with return code " + stepCount + "." );

					if( !this.task.finished ) {
						isRetryAllowed();
					}
				}

			}

		}

		String uid = "";
		if( this.task.isJobTypeX() || this.task.isJobTypeY() ){
			uid = this.task.getErrorText();
		}else{
			uid = this.task.getTaskUid();
		}
		
		// Cleanup and variable resolution run for every completed step, forced or not, before the
		// result is branched on.
		deleteOutputFile( uid, this.task.job.getJobCode(), this.task.dagKey );
		resolveScriptVariables( uid, this.task.job.getJobCode(), this.task.dagKey, this.task.getAgent().getFlag() );

		// Forced tasks store their output and skip the postcondition entirely.
		if( this.task.forced ) {
			dbUtil.upsertTaskStepOutputLog( xmlData, output );
			return true;
		}

		// For finished tasks the output log is written by the finally block of checkPostcondition,
		// so it is written here only in the other branch, which keeps it from being written twice.
		// The outcome comes back through task.tag and task.attemptCount.
		if ( this.task.finished ) {
			String status = "";
			if ( this.task.remark.equals("S") ) {
				status = "success";
			} else {
				status = "fail";
			}
			checkPostcondition( xmlData, output, this.task.getCurrentStepIndex(), step, status );
			dbUtil.updateTaskXMLDataVars( this.task.getTaskUid(), this.task.paramMap );
			this.task.exitFlag = true;
		} else {
			dbUtil.upsertTaskStepOutputLog( xmlData, output );
		}

		return true;
	}

	private int checkPostcondition( TrinityJCSXML xml, String logOutput, int currentStepIndex, JCSJobStep step, String status ) throws JCSDataFormatException {
		JCSJobStepPostcondition jc = new JCSJobStepPostcondition();
		HashMap<String,String> parms = xmlUtil.parseAttributes( step.getExpression() );

		// The postcondition applies only when applystepcondi is exactly "true".
		int postcondiEnabled = "true".equals( parms.get("applystepcondi") ) ? 1 : 0;
		String postcondi = parms.get("stepcondi");
		// The tag is cleared first, so a disabled or empty postcondition leaves it empty.
		this.task.tag = "";

		StringBuffer postcondiLog = new StringBuffer();
		try {
			// The return sits inside the try, so the finally block still parses output variables
			// and writes the step output log even when the postcondition is disabled.
			if( postcondiEnabled == 0 ) return 0;

			if( (postcondi != null ) && ( postcondi.length() > 0 ) ) {
				jc.setIdx( currentStepIndex );
				jc.setScript( postcondi );
				jc.setStepList( this.task.stepList );
				jc.initVariable( this.task, status );
				jc.setStepStartDate( this.task.fromDate + "" );
				jc.setStepStartTime( this.task.fromTime + "" );
				jc.setStepEndDate( this.task.toDate + "" );
				jc.setStepEndTime( this.task.toTime + "" );
				jc.setStepElapsedTime( this.task.skipCount + "" );
				jc.setReadRecord( task.queuedAt );
				jc.setInsertRecord( task.createdAt );
				jc.setUpdateRecord( task.dispatchedAt );
				jc.setDeleteRecord( task.finishedAt );
				jc.setError1Record( task.updatedAt );
				jc.setError2Record( task.heartbeatAt );
				jc.setError3Record( task.timeoutAt );

				// Script results: -1 tags S and returns 0, -2 tags E and returns -1, -3 clears the
				// tag and returns 2, and any other value is the index of the step to go to next.
				int nextStep = (Integer) jc.run( postcondiLog );
				if( nextStep == -1 ) {
					this.task.tag = "S";
					return 0;
				}
				if( nextStep == -2 ) {
					this.task.tag = "E";
					return -1;
				}
				if( nextStep == -3 ) {
					this.task.tag = "";
					return 2;
				}

				// A jump back to an earlier or the same step counts as a rerun. Once the
				// incremented pending count exceeds 32767, the task is tagged E instead of being
				// rerun.
				if( nextStep <= currentStepIndex ) {
					this.task.increasePendingCount( 1 );
					if( this.task.getPendingCount() > 32767 ) {
						this.task.tag = "E";
						return -1;
					}
					
					dbUtil.updateTaskRunningCount( this.task.getTaskUid(), this.task.getPendingCount() );
					dbUtil.updateTaskJobLogStart( this.task, "R", this.task.getAgent().getAgentUid() );
				}

				// attemptCount receives the target step index for forward jumps as well.
				this.task.attemptCount = nextStep;
				this.task.tag = "R";
				
				return 1;
			}
			return 0;
		} catch ( Exception e ) {
			// Any failure, including a null or non-Integer script result, tags E and records a
			// reason. The original exception is logged but not attached to the one thrown.
			this.task.tag = "E";
			dbUtil.updateTaskReason( this.task.getTaskUid(), "Postcondition error on step[" + step.getName() + "]." );
			JCSLog.logError( this.getClass(), "Postcondition error on step[" + this.task.jobId + "::" + this.task.flowId + "." + this.task.job.getJobName() + "." + step.getName() + "]." );
			JCSLog.logException( this.getClass(), e );
			throw new JCSDataFormatException( "Postcondition error on step[" + this.task.jobId + "::" + this.task.flowId + "." + this.task.job.getJobName() + "." + step.getName() + "]." );
	
		} finally {
			parseOutputVariables( postcondiLog.toString(), task.job.getJobUid(), task.taskCode, task.paramMap );
			dbUtil.upsertTaskStepOutputLog( xml, logOutput + postcondiLog.toString() );
		}

	}

}
