/*
 * Stores the data-mapping settings attached to a job step and runs interactive debug sessions for
 * that mapping. Create and update first pass preCheck, write through dbJobStepDM on a fresh
 * connection, then rerun impact analysis for the step. Debug calls keep one controller and one RPC
 * session per user-and-step key in two concurrent maps, so a later call continues the run left by
 * an earlier one. An error or a finished run drops both entries and closes the session.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.dm.debug.server.IDMDebugController;
import com.lanmeren.tcprpc.InstanceType;
import com.lanmeren.trinity.dao.IImpactAnalysis;
import com.lanmeren.trinity.dao.ISPInfoDAO;
import com.lanmeren.trinity.lib.api.jobstep.JobStepAPI;
import com.lanmeren.trinity.lib.db.IDBJobStepDM;
import com.lanmeren.trinity.lib.util.DMDebugUtil;
import com.lanmeren.trinity.lib.util.RpcSessionUtil;
import com.lanmeren.trinity.lib.util.SPInfoHandleUtil;
import com.lanmeren.trinity.uiap.UIAPSession;
import com.lanmeren.trinity.validation.constraints.Uuid;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.DMDebugDTO;
import com.lanmeren.trinity.web.model.JobStepDMDTO;
import com.lanmeren.trinity.web.model.JobStepDTOEx;
import com.lanmeren.trinity.web.model.StoreProcedureDTO;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.io.EOFException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class JobStepDMAPI extends AbstractAPI<JobStepDMDTO> {
	
	@Autowired
	private IDBJobStepDM dbJobStepDM;
	
	@Autowired
	private JobStepAPI jobStepAPI;
	
	@Autowired
	private JobAPI jobAPI;
	
	@Autowired
	private IImpactAnalysis impactService;
	
	/**
	 * Holds the controllers of unfinished debug runs, keyed by useruid + stepUid; for example "u1"
	 * and "s9" give "u1s9".
	 */
	private final Map<String, IDMDebugController> dmDebugInstanceMap = new ConcurrentHashMap<>();
	
	/**
	 * Holds the RPC session paired with each controller under the same key, so closeDebugSession
	 * can release it when the run ends or fails.
	 */
	private final Map<String, RpcSessionUtil> dmDebugSessionMap = new ConcurrentHashMap<>();
	
	/**
	 * Checks the job's checkout state only when the lookup returned a step; the delete runs either
	 * way and returns the uid that was passed in.
	 */
	public String deleteJobStepDM(@NotNull @Uuid String stepUid) throws SQLException {
		JobStepDTOEx jobStep = jobStepAPI.getJobStepByStepUid(stepUid);
		if (jobStep.getStepuid() != null) {
			jobAPI.inspectCheckOutStatus(jobStep.getJobuid());
		}
		try(Connection connection = getConnection()) {
			dbJobStepDM.delete(connection, stepUid);
			return stepUid;
		}
	}

	/**
	 * preCheck runs before any write, so a missing step or a failed checkout inspection leaves the
	 * table untouched; impact analysis follows only a completed update.
	 */
	public JobStepDMDTO updateJobStepDM(@Valid JobStepDMDTO jobStepDM) throws SQLException {
		preCheck(jobStepDM.getStepuid());
		try(Connection connection = getConnection()) {
			dbJobStepDM.update(connection, convertToRecord(jobStepDM, IDBJobStepDM.COLUMN_NAMES));
			impactService.impactAnalysisByJobStepUid(jobStepDM.getStepuid());
			return jobStepDM;
		}
	}

	/**
	 * Same flow as update but inserts, so the job step itself must already exist.
	 */
	public JobStepDMDTO createJobStepDM(@Valid JobStepDMDTO jobStepDM) throws SQLException {
		preCheck(jobStepDM.getStepuid());
		try(Connection connection = getConnection()) {
			dbJobStepDM.insert(connection, convertToRecord(jobStepDM, IDBJobStepDM.COLUMN_NAMES));
			impactService.impactAnalysisByJobStepUid(jobStepDM.getStepuid());
			return jobStepDM;
		}
	}

	/**
	 * A DTO with a null stepuid counts as a missing step and is rejected with a message naming the
	 * uid.
	 */
	private void preCheck(String stepUid) throws SQLException {
		JobStepDTOEx jobStep = jobStepAPI.getJobStepByStepUid(stepUid);
		if (jobStep.getStepuid() == null) {
			throw new JCSRuntimeException("JobStep does not exist! stepuid : " + stepUid);
		}
		jobAPI.inspectCheckOutStatus(jobStep.getJobuid());
	}
	
	/**
	 * getRecord fills the empty map with the row's columns, and the inherited convertToDTO maps
	 * them onto the DTO.
	 */
	public JobStepDMDTO getJobStepDMByStepUid(@NotNull @Uuid String stepUid) throws SQLException {
		try (Connection connection = getConnection()) {
			Map<String, Object> record = new HashMap<String, Object>();
			dbJobStepDM.getRecord(connection, stepUid, record);
			return convertToDTO(record);
		}
	}

	/**
	 * Uses a thread-local DAO from a UIAP session that try-with-resources closes. An empty or null
	 * result and every other failure come back as a JCSRuntimeException carrying only the original
	 * message.
	 */
	public List<StoreProcedureDTO> getSPInfo(String connectionuid, String spName) throws SQLException{
		List<Map<String, String>> spInfo;
		try {
			try (UIAPSession session = UIAPSession.createSession()) {
				ISPInfoDAO spDao = session.getService(ISPInfoDAO.class, InstanceType.ThreadLocal);
				spInfo = spDao.getSPInfo(connectionuid, spName);
				if (spInfo == null || spInfo.size() == 0) {
					throw new Exception("Stored Procedure '" + spName + "' not found!");
				}
		    	return SPInfoHandleUtil.SPInfoHandle(spInfo);
		    }
		} catch (Exception e) {
		    throw new JCSRuntimeException(e.getMessage());
		}
	}
	
	/**
	 * A counter of 0, or no stored controller, starts over: the old session is closed and a new
	 * controller and session are built from the DTO. The step count set here is -1.
	 */
	public List<Map<String, Object>> dmDebugStart(String stepUid, DMDebugDTO debugDTO, String useruid) throws SQLException
	{
		String instanceKey = useruid + stepUid;
		IDMDebugController dmDebugController = dmDebugInstanceMap.get(instanceKey);
		DMDebugUtil dmDebugUtil = new DMDebugUtil();
		try
		{
			if (debugDTO.counter == 0 || dmDebugController == null)
			{
				closeDebugSession(instanceKey);
				dmDebugController = dmDebugUtil.getDmDebugController(debugDTO);
				dmDebugSessionMap.put(instanceKey, dmDebugUtil.getDebugSession());
			}
			dmDebugController.setMaxStoredRecords(debugDTO.displaycount);
			dmDebugController.setStepCount(-1);
			dmDebugController.play();
			// Every record gets the same isFinished flag, so the caller can read the run's state
			// from any row.
			List<Map<String, Object>> debugRecords = dmDebugUtil.transform2EnableJsonSerialize(dmDebugController.getQueueProperties());
			boolean isFinished = dmDebugController.isFinished();
			debugRecords.forEach(record -> {
				record.put("isFinished", isFinished);
			});
			// A finished run frees both entries; an unfinished one is stored again, so the next
			// call resumes it.
			if(isFinished)
			{
				closeDebugSession(instanceKey);
				dmDebugInstanceMap.remove(instanceKey);
			}
			else
			{
				dmDebugInstanceMap.put(instanceKey, dmDebugController);
			}
			return debugRecords;
		}
		catch(Exception e)
		{
			// Clearing both entries makes the next call rebuild from scratch. EOF and socket
			// errors become the timeout message; other errors are wrapped.
			closeDebugSession(instanceKey);
			dmDebugInstanceMap.remove(instanceKey);
			if(e instanceof EOFException) {
				throw new JCSRuntimeException("Last operation was timeout, Please try again.");
			} else if(e instanceof SocketException) {
				throw new JCSRuntimeException("Last operation was timeout, Please try again.");
			} else {
				throw new JCSRuntimeException(e);
			}
		}
	}
	
	/**
	 * Identical to dmDebugStart except that the step count is set to 1 before play.
	 */
	public List<Map<String, Object>> dmDebugNext(String stepUid, DMDebugDTO debugDTO, String useruid) throws SQLException
	{
		String instanceKey = useruid + stepUid;
		IDMDebugController dmDebugController = dmDebugInstanceMap.get(instanceKey);
		DMDebugUtil dmDebugUtil = new DMDebugUtil();
		try
		{
			if (debugDTO.counter == 0 || dmDebugController == null)
			{
				closeDebugSession(instanceKey);
				dmDebugController = dmDebugUtil.getDmDebugController(debugDTO);
				dmDebugSessionMap.put(instanceKey, dmDebugUtil.getDebugSession());
			}
			dmDebugController.setMaxStoredRecords(debugDTO.displaycount);
			dmDebugController.setStepCount(1);
			dmDebugController.play();
			List<Map<String, Object>> debugRecords = dmDebugUtil.transform2EnableJsonSerialize(dmDebugController.getQueueProperties());
			boolean isFinished = dmDebugController.isFinished();
			debugRecords.forEach(record -> {
				record.put("isFinished", isFinished);
			});
			if(isFinished)
			{
				closeDebugSession(instanceKey);
				dmDebugInstanceMap.remove(instanceKey);
			}
			else
			{
				dmDebugInstanceMap.put(instanceKey, dmDebugController);
			}
			return debugRecords;
		}
		catch(Exception e)
		{
			closeDebugSession(instanceKey);
			dmDebugInstanceMap.remove(instanceKey);
			if(e instanceof EOFException) {
				throw new JCSRuntimeException("Last operation was timeout, Please try again.");
			} else if(e instanceof SocketException) {
				throw new JCSRuntimeException("Last operation was timeout, Please try again.");
			} else {
				throw new JCSRuntimeException(e);
			}
		}
	}
	
	/**
	 * With counter 0 or no stored controller there is nothing to stop, so the timeout message is
	 * thrown. Otherwise the method returns true, because every failure path throws.
	 */
	public boolean dmDebugStop(String stepUid, int counter, String useruid) throws SQLException
	{	
		String instanceKey = useruid + stepUid;
		IDMDebugController dmDebugController = dmDebugInstanceMap.get(instanceKey);
		boolean isSuccess = false;
		
		if(counter == 0 || dmDebugController == null) {
			throw new JCSRuntimeException("Last operation was timeout, Please try again.");
		}
		
		try
		{
			dmDebugController.stop();
			closeDebugSession(instanceKey);
			dmDebugInstanceMap.remove(instanceKey);
			isSuccess = true;
		}
		catch(Exception e)
		{
			closeDebugSession(instanceKey);
			dmDebugInstanceMap.remove(instanceKey);
			if(e instanceof EOFException) {
				throw new JCSRuntimeException("Last operation was timeout, Please try again.");
			} else if(e instanceof SocketException) {
				throw new JCSRuntimeException("Last operation was timeout, Please try again.");
			} else {
				throw new JCSRuntimeException(e);
			}
		}

		return	isSuccess;
	}
	
	private void closeDebugSession(String instanceKey)
	{
		// The session is removed before it is closed, so the map never hands out a closed session;
		// a key with no session does nothing.
		RpcSessionUtil debugSession = dmDebugSessionMap.remove(instanceKey);
		if (debugSession != null) {
			debugSession.close();
		}
	}
}
