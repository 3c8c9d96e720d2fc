/*
 * Manages stream links between a parent uid and a stream job uid, where either end may be a job, a
 * flow or a DAG. Writes first validate and default the DTO fields, then open a connection through
 * ConnectionUtil. Next they check the parent's checkout state by resolving its kind, and create
 * also checks the add right, before the IDBJobStream DAO is called. Reads fill a Vector or map
 * from the DAO and convert each row through one of two mappers, for downstream or upstream rows.
 * Every method closes its connection in finally and ignores errors raised on close.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobDAG;
import com.lanmeren.trinity.lib.db.IDBJobFlow;
import com.lanmeren.trinity.lib.db.IDBJobStream;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobDAGDTO;
import com.lanmeren.trinity.web.model.JobDTO;
import com.lanmeren.trinity.web.model.JobFlowDTO;
import com.lanmeren.trinity.web.model.JobStreamDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service
public class JobStreamAPI {

	@Autowired
	private IDBJob dbJob;
	
	@Autowired
	private IDBJobFlow dbJobFlow;
	
	@Autowired
	private IDBJobDAG dbJobDAG;
	
	@Autowired
	private IDBJobStream dbJobStream;
	
	@Autowired
	private JobAPI jobAPI;
	
	@Autowired
	private JobFlowAPI jobFlowAPI;
	
	@Autowired
	private JobDAGAPI jobDAGAPI;
	
	@Autowired
	private AccessRightAPI accessRightAPI;
	
	@Autowired
	private AuthenticationProvider authenticationProvider;
	
	/**
	 * Tries the uid as a job, then a flow, then a DAG. A JCSRuntimeException from a lookup counts
	 * as "not this kind", and only the first kind found has its checkout status inspected. A uid
	 * matching none of them passes without any inspection.
	 */
	private void checkJobStreamisCurrentCheckout(String jobAndFlowUid) throws AccessDeniedException, SQLException {
		String taskType = null;
		JobDTO job = null;
		try {
			job = jobAPI.getJobByJobUid(jobAndFlowUid);
		} catch (JCSRuntimeException e) {}
		if (job != null) {
			jobAPI.inspectCheckOutStatus(job);
			taskType = "J";
		}
		if (taskType == null) {
			JobFlowDTO jobFlow = null;
			try {
				jobFlow = jobFlowAPI.getFlowByFlowUid(jobAndFlowUid);
			} catch (JCSRuntimeException e) {}
			if (jobFlow != null) {
				jobFlowAPI.inspectCheckOutStatus(jobFlow);
				taskType = "F";
			}
		}
		if (taskType == null) {
			JobDAGDTO jobDAG = null;
			try {
				jobDAG = jobDAGAPI.getJobDAGByDAGUid(jobAndFlowUid);
			} catch (JCSRuntimeException e) {}
			if (jobDAG != null) {
				jobDAGAPI.inspectCheckOutStatus(jobDAG);
				taskType = "D";
			}
		}
	}
	
	/**
	 * Resolves the kind the same way, giving "J", "F" or "D", or null when nothing matches. That
	 * code is passed with the current user to the add-right check, and a refusal becomes
	 * AccessDeniedException.
	 */
	private void checkJobStreamAddRight(String jobAndFlowUid) throws AccessDeniedException, SQLException {
		String taskType = null;
		try {
			JobDTO job = jobAPI.getJobByJobUid(jobAndFlowUid);
			if (job != null) {
				taskType = "J";
			}
		} catch (JCSRuntimeException e) {}
		try {
			if (taskType == null) {
				JobFlowDTO jobFlow = jobFlowAPI.getFlowByFlowUid(jobAndFlowUid);
				if (jobFlow != null) {
					taskType = "F";
				}
			}
		} catch (JCSRuntimeException e) {}
		try {
			if (taskType == null) {
				JobDAGDTO jobDAG = jobDAGAPI.getJobDAGByDAGUid(jobAndFlowUid);
				if (jobDAG != null) {
					taskType = "D";
				}
			}
		} catch (JCSRuntimeException e) {}
		User user = authenticationProvider.getUser();
		// 1 = add right
		if (!accessRightAPI.checkJobAndFlowRight(jobAndFlowUid, taskType, user, AccessRightUtil.RIGHT_ADD)) {
			throw new AccessDeniedException("Permission deny!");
		}
	}
	
	/**
	 * Validates the DTO, checks checkout and add right, confirms the stream target exists and the
	 * pair is new, then inserts. The method returns "jobuid/streamjobuid", for example "A/B".
	 */
	public String createJobStream(JobStreamDTO streamDto) throws SQLException {
		String returnUids = "";
		Connection conn = null;
		try {			
			String jobuid = streamDto.jobuid;
			if(null==jobuid||jobuid.length()<=0) {
				throw new JCSRuntimeException("Job Uid can not be empty!");
			}
			
			String streamjobuid = streamDto.streamjobuid;
			if(null==streamjobuid||streamjobuid.length()<=0) {
				throw new JCSRuntimeException("Stream Job Uid can not be empty!");
			}
			
			// Missing or blank activate defaults to "1", and a null description becomes "".
			String activate = streamDto.activate;
			if(null==activate||activate.trim().equals("")) {
				activate = "1";
			}
			
			String description = streamDto.description;
			if(null==description) {
				description = "";
			}
			
			// A synchronize value that trims to more than one character is blanked. For example, "
			// Y " trims to "Y" and is kept untrimmed, while "YES" becomes "".
			String synchronize = streamDto.synchronize;
			if(null==synchronize||synchronize.trim().length()>1) {
				synchronize = "";
			}
			
			conn = ConnectionUtil.getConnection();
			
			checkJobStreamisCurrentCheckout(jobuid);
			
			checkJobStreamAddRight(jobuid);
					
			// The stream target is accepted if it exists as any one of a job, a flow or a DAG.
			if(!dbJob.isJobUidExisting(conn, streamjobuid)&&
					!dbJobFlow.isUidExisting(conn, streamjobuid)&&
					!dbJobDAG.isJobDAGUidExisting(conn, streamjobuid)) {
				throw new JCSRuntimeException("Stream Job Uid does not exist!");
			}
			
			// The jobuid and streamjobuid pair acts as the key, so a second link between the same
			// two uids is rejected.
			if(dbJobStream.isPKsExisting(conn, jobuid, streamjobuid)) {
				throw new JCSRuntimeException("Duplicate Job Uid And Stream Job Uid!");
			}
					
			Map<String, Object> streamRecord = new HashMap<>();
			streamRecord.put("JobUID", jobuid);
			streamRecord.put("StreamJobUID", streamjobuid);
			streamRecord.put("Activate", activate);
			streamRecord.put("Description", description);
			streamRecord.put("Synchronized", synchronize);
			// New rows always get empty strings for these two columns.
			streamRecord.put("Onlyforactivejob", "");
			streamRecord.put("Onlyforlastjob", "");			
			
			// Any insert count other than exactly one row is treated as failure.
			int rfl = dbJobStream.insert(conn, streamRecord);
			if(rfl!=1) {
				throw new JCSRuntimeException("Create Job Stream Fail!");
			} else {
				returnUids = jobuid+"/"+streamjobuid;
			}

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return returnUids;
	}
	
	/**
	 * Applies the same defaults as create, but only the checkout check runs before the update. The
	 * record carries five columns, and exactly one row must change.
	 */
	public String editJobStreamByUids(JobStreamDTO streamDto) throws SQLException {
		String returnUids = "";
		Connection conn = null;
		try {			
			String jobuid = streamDto.jobuid;
			if(null==jobuid||jobuid.length()<=0) {
				throw new JCSRuntimeException("Job Uid can not be empty!");
			}
			
			String streamjobuid = streamDto.streamjobuid;
			if(null==streamjobuid||streamjobuid.length()<=0) {
				throw new JCSRuntimeException("Stream Job Uid can not be empty!");
			}
			
			String activate = streamDto.activate;
			if(null==activate||activate.trim().equals("")) {
				activate = "1";
			}
			
			String description = streamDto.description;
			if(null==description) {
				description = "";
			}
			
			String synchronize = streamDto.synchronize;
			if(null==synchronize||synchronize.trim().length()>1) {
				synchronize = "";
			}
			
			conn = ConnectionUtil.getConnection();
			
			checkJobStreamisCurrentCheckout(jobuid);
			
					
			Map<String, Object> streamRecord = new HashMap<>();
			streamRecord.put("JobUID", jobuid);
			streamRecord.put("StreamJobUID", streamjobuid);
			streamRecord.put("Activate", activate);
			streamRecord.put("Description", description);
			streamRecord.put("Synchronized", synchronize);
			
			int rfl = dbJobStream.update(conn, streamRecord);
			if(rfl!=1) {
				throw new JCSRuntimeException("Update Job Stream Fail!");
			} else {
				returnUids = jobuid+"/"+streamjobuid;
			}

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return returnUids;
	}
	
	/**
	 * Deletes every stream link whose parent is jobUid. The success message is fixed and does not
	 * reflect how many rows were removed.
	 */
	public String removeJobStreamsByJobUid(String jobUid) throws SQLException {
		Connection conn = null;
		try {			
			
			if(null==jobUid||jobUid.length()<=0) {
				throw new JCSRuntimeException("Job Uid can not be empty!");
			}			
			conn = ConnectionUtil.getConnection();
			
			checkJobStreamisCurrentCheckout(jobUid);
			
			dbJobStream.deleteByJob(conn, jobUid);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return "Remove Job Streams Success.";
	}
	
	/**
	 * Removes the single link for the pair after the checkout check; the returned text does not
	 * depend on whether a row matched.
	 */
	public String removeJobStreamByUids(String jobUid, String streamJobUid) throws SQLException {
		Connection conn = null;
		try {			
			
			if(null==jobUid||jobUid.length()<=0) {
				throw new JCSRuntimeException("Job Uid can not be empty!");
			}
			
			if(null==streamJobUid||streamJobUid.length()<=0) {
				throw new JCSRuntimeException("Stream Job Uid can not be empty!");
			}
			
			conn = ConnectionUtil.getConnection();
			
			checkJobStreamisCurrentCheckout(jobUid);
			
			dbJobStream.delete(conn, jobUid, streamJobUid);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return "Remove Job Stream Success.";
	}
	
	/**
	 * Returns the downstream links of one job, with an empty list when the DAO adds no rows.
	 */
	public List<JobStreamDTO> getJobStreamsByJobUid(String jobUid) throws SQLException {
		List<JobStreamDTO> streamsDto = new ArrayList<>();
		Connection conn = null;			
		try {			
			conn = ConnectionUtil.getConnection();
			
			Vector<Map<String, Object>> streamRecords = new Vector<>();
			dbJobStream.getRecordsEx(conn, jobUid, streamRecords);
			for (Map<String, Object> stream : streamRecords) {
				streamsDto.add(convertDownStreamToDTO(stream));
			}			
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return streamsDto;
	}
	
	/**
	 * Same mapping as the single-uid version, but the DAO is asked for the rows of several parent
	 * uids in one call.
	 */
	public List<JobStreamDTO> getJobStreamsByJobUids(List<String> jobUids) throws SQLException {
		List<JobStreamDTO> streamsDto = new ArrayList<>();
		Connection conn = null;			
		try {			
			conn = ConnectionUtil.getConnection();
			
			Vector<Map<String, Object>> streamRecords = new Vector<>();
			dbJobStream.getRecordsEx(conn, jobUids, streamRecords);
			for (Map<String, Object> stream : streamRecords) {
				streamsDto.add(convertDownStreamToDTO(stream));
			}			
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return streamsDto;
	}
	
	/**
	 * Returns upstream rows through the upstream mapper, which also fills upstreamtype.
	 */
	public List<JobStreamDTO> getUpStreamJobsByJobUid(String jobUid) throws SQLException {
		List<JobStreamDTO> streamsDto = new ArrayList<>();
		Connection conn = null;			
		try {			
			conn = ConnectionUtil.getConnection();
			
			Vector<Map<String, Object>> streamRecords = new Vector<>();
			dbJobStream.getUpStreamJobs(conn, jobUid, streamRecords);
			for (Map<String, Object> stream : streamRecords) {
				streamsDto.add(convertUpStreamToDTO(stream));
			}			
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return streamsDto;
	}
	
	/**
	 * An empty map after getRecordEx means no such pair, reported as "Record does not exist!".
	 */
	public JobStreamDTO getJobStreamByUids(String jobUid, String streamJobUid) throws SQLException {
		Map<String, Object> streamRecord = new HashMap<>();
		Connection conn = null;			
		try {			
			conn = ConnectionUtil.getConnection();
			
			dbJobStream.getRecordEx(conn, jobUid, streamJobUid, streamRecord);
			if (streamRecord.size()<1) {
				throw new JCSRuntimeException("Record does not exist!");
			}	
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return convertDownStreamToDTO(streamRecord);
	}
	
	public JobStreamDTO getUpStreamJobByUids(String jobUid, String streamJobUid) throws SQLException {
		Map<String, Object> streamRecord = new HashMap<>();
		Connection conn = null;			
		try {			
			conn = ConnectionUtil.getConnection();
			
			dbJobStream.getUpStreamJob(conn, jobUid, streamJobUid, streamRecord);
			if (streamRecord.size()<1) {
				throw new JCSRuntimeException("Record does not exist!");
			}	
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return convertUpStreamToDTO(streamRecord);
	}
	
	/**
	 * The parent uid comes from the ParentJobUID column, not from JobUID.
	 */
	private JobStreamDTO convertDownStreamToDTO(Map<String, Object> stream) {
		
		JobStreamDTO streamDto = new JobStreamDTO();
		
		streamDto.activate = (String) stream.get("Activate");
		streamDto.description = (String) stream.get("Description");
		streamDto.jobuid = (String) stream.get("ParentJobUID");
		streamDto.streamjobuid = (String) stream.get("StreamJobUID");
		streamDto.synchronize = (String) stream.get("Synchronized");
		
		streamDto.entityname = (String) stream.get("BusEntityName");
		streamDto.categoryname = (String) stream.get("CategoryName");
		streamDto.streamjobname = (String) stream.get("StreamJobName");
		
		// The names are joined with "::", so "Sales", "Daily" and "LoadOrders" give
		// "Sales::Daily::LoadOrders". A null part appears as the text "null".
		streamDto.streamjob_fullname = streamDto.entityname
				+ "::"
				+ streamDto.categoryname
				+ "::"
				+ streamDto.streamjobname;
		
		return streamDto;
	}
	
	/**
	 * Differs from the downstream mapper only in reading the name from UpStreamJobName and in
	 * setting upstreamtype.
	 */
	private JobStreamDTO convertUpStreamToDTO(Map<String, Object> stream) {
		JobStreamDTO streamDto = new JobStreamDTO();
		
		streamDto.activate = (String) stream.get("Activate");
		streamDto.description = (String) stream.get("Description");
		streamDto.jobuid = (String) stream.get("ParentJobUID");
		streamDto.streamjobuid = (String) stream.get("StreamJobUID");
		streamDto.synchronize = (String) stream.get("Synchronized");
		
		streamDto.entityname = (String) stream.get("BusEntityName");
		streamDto.categoryname = (String) stream.get("CategoryName");
		streamDto.streamjobname = (String) stream.get("UpStreamJobName");
		streamDto.upstreamtype = (String) stream.get("UpStreamType");
		
		streamDto.streamjob_fullname = streamDto.entityname
				+ "::"
				+ streamDto.categoryname
				+ "::"
				+ streamDto.streamjobname;		
		
		return streamDto;
	}
}
