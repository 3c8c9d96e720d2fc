/*
 * Service-layer facade for stream jobs. Most methods open a connection from getConnection, pass it
 * to StreamStreamJobService and turn failures into JCSRuntimeException: runtime failures keep only
 * their message, while checked ones are kept as the cause. Move, copy and rollback add input
 * checks and chain several calls. Copying also duplicates the job's runtime record. Rollback can
 * first check in the current state as a version, then replace the job with a stored version. Edits
 * must first pass inspectCheckOutStatus, which allows changes only while the job is checked out by
 * the same user from the same IP.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.api.TrinityUserAPI;
import com.lanmeren.trinity.lib.db.IDBObjectAlias;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.model.streamjob.StreamJobDTO;
import com.lanmeren.trinity.streamjob.db.model.StreamJobRuntimeDTO;
import com.lanmeren.trinity.streamjob.db.model.StreamJobVersionDTO;
import com.lanmeren.trinity.streamjob.service.StreamStreamJobService;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.TrinityUserDTO;
import com.lanmeren.trinity.web.model.streamjob.StreamJobCheckOutStatusDTO;

import jakarta.validation.Valid;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service
public class StreamStreamJobAPI extends AbstractAPI<StreamJobDTO> {
	
	@Autowired
	private StreamStreamJobService jobService;
	@Autowired
	private StreamDBUtil dbUtil;
	@Autowired
	private StreamJobRuntimeAPI runtimeAPI;
	@Autowired
	private StreamJobVersionAPI streamJobVersionAPI;
	@Autowired
	private StreamJobCheckOutStatusAPI streamJobCheckOutStatusAPI;
	@Autowired
	private TrinityUserAPI trinityUserAPI;
	@Autowired
	private IDBObjectAlias dbObjectAlias;
	@Autowired
	private AuthenticationProvider authenticationProvider;
	
    /**
     * SimpleDateFormat is not thread-safe, and this singleton service is called from many threads,
     * so each thread keeps its own formatter; it stamps check-in times in rollbackJob.
     */
    private final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	
    public String insertStreamJob(@Valid StreamJobDTO streamJobDTO) throws JCSRuntimeException {
    	try (Connection con = getConnection()) {
    		return jobService.insertStreamJob(con, streamJobDTO);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (Exception e) {
    		throw new JCSRuntimeException(e);
    	}
    }

    public List<StreamJobDTO> getAllStreamJob() throws JCSRuntimeException {
    	try (Connection con = getConnection()) {
    		return jobService.getAllStreamJob(con);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (Exception e) {
    		throw new JCSRuntimeException(e);
    	}
    }
    
    public StreamJobDTO getStreamJobByUid(String jobuid) throws JCSRuntimeException {
    	try (Connection con = getConnection()) {
    		return jobService.getStreamJobByUid(con, jobuid);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (Exception e) {
    		throw new JCSRuntimeException(e);
    	}
    }
    
    public List<StreamJobDTO> getStreamJobByUids(Set<String> jobuids) throws JCSRuntimeException {
    	try (Connection con = getConnection()) {
    		return jobService.getStreamJobByUids(con, jobuids);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (Exception e) {
    		throw new JCSRuntimeException(e);
    	}
    }
    
    public List<StreamJobDTO> getStreamJobByCateUid(String categoryuid) throws JCSRuntimeException {
    	try (Connection con = getConnection()) {
    		return jobService.getStreamJobByCateUid(con, categoryuid);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (Exception e) {
    		throw new JCSRuntimeException(e);
    	}
    }

	public List<StreamJobDTO> getStreamJobByConnectionUid(String connectionuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
    		return jobService.getStreamJobByConnectionUid(con, connectionuid);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (Exception e) {
    		throw new JCSRuntimeException(e);
    	}
	}

	/**
	 * Finds jobs bound to a connection directly or through any of its aliases. For example,
	 * connection U with alias records A1 and A2 queries jobs for {U, A1, A2}; the set means a
	 * repeated alias is looked up only once.
	 */
	public List<StreamJobDTO> getStreamJobByConnectionUidAndAlias(String connectionuid) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(connectionuid)) {
			throw new JCSRuntimeException("Invalid value of connectionuid : " + connectionuid);
		}
		try (Connection con = getConnection()) {
			Set<String> connectionuids = new HashSet<>();
			Vector<Map<String, Object>> records = new Vector<Map<String,Object>>();
			dbObjectAlias.getRecordsByTargetUid(con, connectionuid, records);
			for (Map<String, Object> record : records) {
				String aliasName = (String)record.get("aliasname");
				// Alias records without a name are skipped rather than adding null to the query
				// set.
				if (aliasName != null) {
					connectionuids.add(aliasName);
				}
			}
			// The connection's own UID is always included, so a connection with no aliases still
			// finds its directly bound jobs.
			connectionuids.add(connectionuid);
    		return jobService.getStreamJobByConnectionUids(con, connectionuids);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (Exception e) {
    		throw new JCSRuntimeException(e);
    	}
	}

	public int removeStreamJobByUid(String jobuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
    		return jobService.removeStreamJobByUid(con, jobuid);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (Exception e) {
    		throw new JCSRuntimeException(e);
    	}
	}

	public int removeStreamJobByCategory(String categoryuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
    		return jobService.removeStreamJobByCategory(con, categoryuid);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (Exception e) {
    		throw new JCSRuntimeException(e);
    	}
	}

	public int editStreamJobByUid(String jobuid, @Valid StreamJobDTO streamJobDTO) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			// The check-out check runs before the update and reads the job over its own
			// connection; it throws if the job is missing, checked in, or checked out by another
			// user or IP.
			inspectCheckOutStatus(jobuid);
			return jobService.editStreamJobByUid(con, jobuid, streamJobDTO);
    	} catch (AccessDeniedException ae) {
			throw ae;
		} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (Exception e) {
    		throw new JCSRuntimeException(e);
    	}
	}

	/**
	 * Renames and recategorises a job with a direct UPDATE. The name must be non-blank and at most
	 * 50 characters before trimming, and the category a valid UUID; these checks and any
	 * SQLException reach the caller unwrapped.
	 */
	public String moveStreamJob(String jobUid, String jobName, String description, String categoryUid, User user)
			throws SQLException {
		if (StringUtils.isBlank(jobName) || jobName.length() > 50)
			throw new JCSRuntimeException("Invalid value of jobname : " + jobName);
		if (!StrUtil.checkUUID(categoryUid))
			throw new JCSRuntimeException("Invalid value of categoryuid : " + categoryUid);

		// Stored names are normalised, e.g. "  etl load " becomes "ETL LOAD".
		jobName = jobName.trim().toUpperCase();
		try (Connection connection = ConnectionUtil.getConnection()) {
			String sql = "UPDATE StreamJob.StreamJob" + " SET JobName = ?, Description = ?, CategoryUID = ?"
					+ " WHERE JobUID = ?";
			int ret = dbUtil.executeUPDATE(connection, sql, jobName, description, categoryUid, jobUid);
			// Exactly one row must change; zero means no job has this UID.
			if (ret != 1) {
				throw new JCSRuntimeException("Move stream job failed!");
			}
			return jobUid;
		}
	}

	/**
	 * Creates a checked-in copy under a new name and category, with the same validation and name
	 * normalisation as moveStreamJob; any failure inside the try surfaces as JCSRuntimeException
	 * carrying the cause.
	 */
	public String copyStreamJob(String jobUid, String jobName, String description, String categoryUid, User user)
			throws SQLException {

		if (StringUtils.isBlank(jobName) || jobName.length() > 50)
			throw new JCSRuntimeException("Invalid value of jobname : " + jobName);
		if (!StrUtil.checkUUID(categoryUid))
			throw new JCSRuntimeException("Invalid value of categoryuid : " + categoryUid);

		jobName = jobName.trim().toUpperCase();
		try (Connection connection = ConnectionUtil.getConnection()) {
			StreamJobDTO streamJobDTO = jobService.getStreamJobByUid(connection, jobUid);
			// The copy starts without a UID and as checked in ("C"); its own UID is the value
			// insertStreamJob returns.
			streamJobDTO.setJobuid("");
			streamJobDTO.setCheckoutstatus("C");
			streamJobDTO.setJobname(jobName);
			streamJobDTO.setDescription(description);
			streamJobDTO.setCategoryuid(categoryUid);
			// copy runtime info
			StreamJobRuntimeDTO runtimeDTO = runtimeAPI.get(jobUid);
			// If the source has no runtime record, a default one (instance 0, empty order list) is
			// first created for the source itself, and the same object is later reused for the
			// copy.
			if (runtimeDTO == null || runtimeDTO.getJobuid() == null) {
				runtimeDTO = new StreamJobRuntimeDTO();
				runtimeDTO.setJobuid(jobUid);
				runtimeDTO.setRuntimeinstance(0);
				runtimeDTO.setRuntimeorder("[]");
				runtimeAPI.create(runtimeDTO);
			}
			// The insert must come first because the copy's UID is only known from its result; the
			// XML is then rewritten and saved with a second call.
			String currentUid = jobService.insertStreamJob(connection, streamJobDTO);
			streamJobDTO.setJobuid(currentUid);
			// Every occurrence of the source UID inside the job XML is replaced by the new one, so
			// the copy's XML refers to itself rather than to the source.
			streamJobDTO.setJobxml(streamJobDTO.getJobxml().replace(jobUid, currentUid));
			jobService.editStreamJobByUid(connection, currentUid, streamJobDTO);
			// The runtime record is reused for the copy by switching its job UID and creating it
			// again, leaving the source's record in place.
			runtimeDTO.setJobuid(currentUid);
			runtimeAPI.create(runtimeDTO);
			return currentUid;
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Restores a job to a stored version. It requires a valid UUID, a non-negative version id and
	 * a job that is not checked out ("O"); a null comment becomes empty. When doCheckIn is true,
	 * the current state is first saved as a version so it can itself be restored later.
	 */
	public String rollbackJob(String jobUid, Integer versionId, boolean doCheckIn, String comment, 
			String fromIp, User user) throws Exception {
		if (!StrUtil.checkUUID(jobUid)) {
			throw new JCSRuntimeException("Invalid value of jobuid : " + jobUid);
		}
		if (versionId == null || versionId < 0) {
			throw new JCSRuntimeException("Invalid value of versionid : " + versionId);
		}
		if (comment == null) {
			comment = "";
		}
		StreamJobDTO job = getStreamJobByUid(jobUid);
		if (job == null) {
			throw new JCSRuntimeException("StreamJob not exist!");
		}
		if (job.getCheckoutstatus().equals("O")) {
			throw new JCSRuntimeException("StreamJob Status is check out!");
		}
		XmlMapper mapper = new XmlMapper();

		StreamJobDTO sourceJobDTO = null;
		try (Connection connection = ConnectionUtil.getConnection()) {
			if (doCheckIn) {
				// XmlMapper copies the job into a version DTO by serialising it to XML and reading
				// it back, so fields are matched by their serialised names.
				StreamJobVersionDTO versionDTO = mapper.readValue(mapper.writeValueAsBytes(job),
						StreamJobVersionDTO.class);
				versionDTO.setCheckindatetime(dateFormat.get().format(new Date()));
				versionDTO.setCheckinip(fromIp);
				versionDTO.setCheckinnote(comment);
				versionDTO.setCheckinuserid(user.getUseruid());
				versionDTO.setVersion(0);
				streamJobVersionAPI.createStreamJobVersion(versionDTO, fromIp);
			}
			// The job is re-read after the optional check-in so its current name can be carried
			// onto the restored job.
			sourceJobDTO = jobService.getStreamJobByUid(connection, jobUid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}

		StreamJobVersionDTO targetVersionDTO = streamJobVersionAPI.getStreamJobVersion(jobUid, versionId);
		if (targetVersionDTO != null) {
			// The same XML round trip turns the stored version back into a job DTO, marked checked
			// in and keeping the current name, so a rollback does not revert a rename.
			StreamJobDTO jobDTO = mapper.readValue(mapper.writeValueAsBytes(targetVersionDTO), StreamJobDTO.class);
			jobDTO.setCheckoutstatus("C");
			if (sourceJobDTO != null) {
				jobDTO.setJobname(sourceJobDTO.getJobname());
			}
			
			// The job is deleted and re-inserted in one transaction, instead of being updated in
			// place.
			try (Connection con = getConnection()) {
				con.setAutoCommit(false);
				try {
					jobService.removeStreamJobByUid(con, jobUid);
					jobService.insertStreamJob(con, jobDTO);
					con.commit();
				} catch (Exception e) {
					// On failure the delete is undone, so the job is never left removed without
					// its replacement.
					con.rollback();
					throw e;
				} finally {
					// Auto-commit is switched back on in finally, so the connection leaves this
					// block in its usual mode whether the swap committed or was rolled back.
					con.setAutoCommit(true);
				}
			} catch (RuntimeException re) {
				throw new JCSRuntimeException(re.getMessage());
			} catch (Exception e) {
				throw new JCSRuntimeException(e);
			}
			return "Rollback StreamJob success.";
		}
		// Reached only when no version with this id exists for the job; by then the optional
		// check-in has already been saved.
		throw new JCSRuntimeException("StreamJob version is not exist.");
	}

	public void inspectCheckOutStatus(String jobuid) throws AccessDeniedException, SQLException {
		inspectCheckOutStatus(getStreamJobByUid(jobuid));
	}

	/**
	 * Allows an edit only while the job is checked out by the current user from the current client
	 * IP; a checked-in job ("C", in any case) is always refused.
	 */
	public void inspectCheckOutStatus(StreamJobDTO job) throws AccessDeniedException, SQLException {
		if (job == null) {
			throw new JCSRuntimeException("StreamJob not exist!");
		}
		if ("C".equalsIgnoreCase(job.getCheckoutstatus()))
			throw new AccessDeniedException("StreamJob status is check-in.");

		StreamJobCheckOutStatusDTO checkOut = streamJobCheckOutStatusAPI.getCheckOutStatus(job.getJobuid());
		// The current user UID is trimmed before comparing, but the stored check-out UID and both
		// IPs are compared as they are.
		if (authenticationProvider.getUser().getUseruid().trim().equals(checkOut.checkoutuseruid)
				&& authenticationProvider.getFromIp().equals(checkOut.checkoutip))
			return;

		// For any other holder, the message names that user's username and the IP the job was
		// checked out from.
		TrinityUserDTO checkOutUser = trinityUserAPI.getTrinityUserByUserUid(checkOut.checkoutuseruid);
		throw new AccessDeniedException(
				"The job has been checkout by the " + checkOutUser.username + " at " + checkOut.checkoutip + "!");
	}
}
