/*
 * Manages job DAG records. It validates input, checks access rights and check-out locks, then
 * reads or writes through the DB access objects and DAOs, converting rows to and from JobDAGDTO
 * with the inherited convertToDTO, convertToDTOs and convertToRecord helpers. Editing follows a
 * lock cycle: checkout puts a DAG under status "O" held by one user and client IP, and
 * updateJobDAG is allowed only for that holder. checkin records a version through version control,
 * and releaseLock or forceReleaseLock sets status "C" and drops the check-out row. restore and
 * rollback rebuild a DAG from a stored version by calling remove in rollback mode and then
 * insertFromVersion, so the same uid is deleted and inserted again.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.dao.IJobDAO;
import com.lanmeren.trinity.dao.IVersionControl;
import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBHouseKeepingList;
import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobDAG;
import com.lanmeren.trinity.lib.db.IDBJobDAGCheckOutStatus;
import com.lanmeren.trinity.lib.db.IDBObjectAlias;
import com.lanmeren.trinity.lib.db.config.DBMetaDataHandler;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobDAGCheckOutStatusDTO;
import com.lanmeren.trinity.web.model.JobDAGDTO;
import com.lanmeren.trinity.web.model.TrinityUserDTO;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service
public class JobDAGAPI extends AbstractAPI<JobDAGDTO> {
	@Autowired
	private IDBJobDAG dbJobDAG;

	@Autowired
	private IDBJob dbJob;

	@Autowired
	private IDBJobDAGCheckOutStatus dbJobDAGCheckOutStatus;

	@Autowired
	private IDBObjectAlias dbObjectAlias;

	@Autowired
	private IDBHouseKeepingList dbHouseKeepingList;

	@Autowired
	private AccessRightUtil accessRightUtil;

	@Autowired
	private JobDAGCheckOutStatusAPI jobDAGCheckOutStatusAPI;

	@Autowired
	private TrinityUserAPI trinityUserAPI;

	@Autowired
	private IVersionControl versionControl;

	@Autowired
	private IJobDAO jobDAO;

	@Autowired
	private IHelpDAO helpDAO;

	@Autowired
	private IDBAccessRight dbAccessRight;

	@Autowired
	private JobAPI jobAPI;

	@Autowired
	private AuthenticationProvider authenticationProvider;

	@Autowired
	private MappingJackson2XmlHttpMessageConverter xmlConverter;

	@Autowired
	private AccessRightAPI accessRightAPI;

	@Autowired
	private FunctionSettingAPI functionSettingAPI;

	/**
	 * Supplies the client IP for the check-out map built in createJobDAG and for the IP comparison
	 * in releaseLock.
	 */
	@Autowired
	private AuthenticationProvider auth;

	@Autowired
	private DBMetaDataHandler dbMetaDataHandler;

	/**
	 * There is one formatter per thread because SimpleDateFormat keeps mutable parse and format
	 * state. This pattern, with seconds, stamps the version-control entries written by restore and
	 * rollback.
	 */
	private final ThreadLocal<SimpleDateFormat> versionControlDateFormat =
			ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	/**
	 * This pattern has minute precision and is used only to check that the online and offline
	 * datetimes in validateJobDAG parse.
	 */
	private final ThreadLocal<SimpleDateFormat> onlineOfflineDatetimeFormat =
			ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm"));

	public List<JobDAGDTO> getJobDAGsByDomainUid(String domainUid) throws SQLException {
		// The uid is rejected before a connection is opened, so a malformed value never reaches
		// the query.
		if(!StrUtil.checkUUID(domainUid)) {
			throw new JCSRuntimeException("Invalid value of domainuid : "+domainUid);
		}

		try (Connection connection = getConnection()) {
			return convertToDTOs(dbJobDAG.getRecordsByDomainUidEx(connection, domainUid));
		}
	}

	public List<JobDAGDTO> getJobDAGsByFrequencyUid(String frequencyUid) throws SQLException {
		if(!StrUtil.checkUUID(frequencyUid)) {
			throw new JCSRuntimeException("Invalid value of frequencyuid : "+frequencyUid);
		}

		try (Connection connection = getConnection()) {
			return convertToDTOs(dbJobDAG.getRecordsByFrequencyUidEx(connection, frequencyUid));
		}
	}

	public List<JobDAGDTO> getJobDAGsByDomainUidAndAlias(String domainUid) throws SQLException {
		if (!StrUtil.checkUUID(domainUid)) {
			throw new JCSRuntimeException("Invalid value of domainuid : "+domainUid);
		}

		try (Connection connection = getConnection()) {
			// The set gathers the requested domain uid plus every alias name recorded against it
			// as a target. A set is used so that duplicates collapse before the multi-uid query.
			Set<String> domainUids = new HashSet<>();
			Vector<Map<String, Object>> records = new Vector<>();
			dbObjectAlias.getRecordsByTargetUid(connection, domainUid, records);
			for (Map<String, Object> record : records) {
				String aliasName = (String) record.get("aliasname");
				// Alias rows without an alias name are skipped so that null never enters the uid
				// set.
				if (aliasName != null) {
					domainUids.add(aliasName);
				}
			}
			// The original uid is added last, so DAGs filed directly under it are returned even
			// when no alias exists.
			domainUids.add(domainUid);

			return convertToDTOs(dbJobDAG.getRecordsByDomainUids(connection, domainUids));
		}
	}

	public List<JobDAGDTO> getJobDAGsByFrequencyUidAndAlias(String frequencyUid) throws SQLException {
		if (!StrUtil.checkUUID(frequencyUid)) {
			throw new JCSRuntimeException("Invalid value of frequencyuid : "+frequencyUid);
		}

		try (Connection connection = getConnection()) {
			// This mirrors the domain alias lookup. The frequency uid and each non-null alias name
			// pointing at it form the set passed to the multi-uid query.
			Set<String> frequencyUids = new HashSet<>();
			Vector<Map<String, Object>> records = new Vector<>();
			dbObjectAlias.getRecordsByTargetUid(connection, frequencyUid, records);
			for (Map<String, Object> record : records) {
				String aliasName = (String) record.get("aliasname");
				if (aliasName != null) {
					frequencyUids.add(aliasName);
				}
			}
			frequencyUids.add(frequencyUid);

			return convertToDTOs(dbJobDAG.getRecordsByFrequencyUids(connection, frequencyUids));
		}
	}

	public void inspectCheckOutStatus(String jobDagUid) throws AccessDeniedException, SQLException {
		// getJobDAGByDAGUid throws when no row exists and returns null when the row has an empty
		// uid. The null case is what the overload below reports as "does not exist".
		inspectCheckOutStatus(getJobDAGByDAGUid(jobDagUid));
	}

	public void inspectCheckOutStatus(JobDAGDTO jobDAG) throws AccessDeniedException, SQLException {
		if(jobDAG == null) {
			throw new JCSRuntimeException("JobDAG does not exist!");
		}

		// Edits require the DAG to be checked out (status "O", compared case-insensitively). Any
		// other status is treated as checked in and denied.
		if(!"O".equalsIgnoreCase(jobDAG.getStatus())) {
			throw new AccessDeniedException("JobDAG status is check-in!");
		}

		JobDAGCheckOutStatusDTO checkOut = jobDAGCheckOutStatusAPI.getCheckOutStatus(jobDAG.getJobdaguid());
		// The lock belongs to the current user only when both the user uid and the client IP match
		// the check-out row. The same user working from a different IP is denied like anyone else.
		if (!(authenticationProvider.getUser().getUseruid().equals(checkOut.getCheckoutuseruid())
				&& authenticationProvider.getFromIp().equals(checkOut.getFromip()))) {
			// The message names the lock holder when possible. It falls back to the IP alone when
			// the user record has no username, and to a generic message when the check-out row has
			// no user uid.
			if (StringUtils.isNotEmpty(checkOut.getCheckoutuseruid())) {
				TrinityUserDTO checkOutUser = trinityUserAPI.getTrinityUserByUserUid(checkOut.getCheckoutuseruid());
				if (StringUtils.isNotEmpty(checkOutUser.username)) {
					throw new AccessDeniedException("The jobdag has been checkout by the "
							+ checkOutUser.username + " at "
							+ checkOut.getFromip() + "!");
				} else {
					throw new AccessDeniedException("The jobdag has been checkout at "
						+ checkOut.getFromip() + "!");
				}
			} else {
				throw new AccessDeniedException("The jobdag has been checkout!");
			}
		}
	}

	public String deleteJobDAG(String jobDAGUid) throws SQLException {
		// A plain delete never takes rollback mode, so remove enforces the status and delete-right
		// checks. Any failure, including an access denial, comes back wrapped in
		// JCSRuntimeException.
		try {
			return remove(jobDAGUid, false, authenticationProvider.getUser());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	public String updateJobDAG(JobDAGDTO jobDAG) throws SQLException {
		// Validation runs first because it also normalises the DTO, trimming and uppercasing the
		// name among other fields, before the duplicate-name check and the record conversion use
		// it.
		validateJobDAG(jobDAG);

		if(!accessRightUtil.checkJobDAGPermission(jobDAG.getJobdaguid(), authenticationProvider.getUser(), AccessRightUtil.RIGHT_MODIFY)) {
			throw new AccessDeniedException("Permission deny!");
		}
		// After the modify right is confirmed, the caller must also hold the check-out lock from
		// the same IP, as enforced by inspectCheckOutStatus.
		inspectCheckOutStatus(jobDAG.getJobdaguid());

		try (Connection connection = getConnection()) {
			// This overload of the name check also takes the DAG's own uid, so keeping the current
			// name on update is not counted as a duplicate.
			if(dbJobDAG.isNameExisting(connection, jobDAG.getCategoryuid(), jobDAG.getJobdaguid(), jobDAG.getDagname())) {
				throw new JCSRuntimeException("Duplicate JobDAG Name!");
			}

			Map<String, Object> record = convertToRecord(jobDAG, IDBJobDAG.COLUMN_NAMES);
			// Exactly one row must change. Zero rows means the uid is not in the table.
			if(dbJobDAG.update(connection, record) != 1) {
				throw new JCSRuntimeException("JobDAG does not exist!");
			}

			return jobDAG.getJobdaguid();
		}
	}

	public String createJobDAG(JobDAGDTO jobDAG) throws SQLException {
		// A uid is generated only when the caller sent none. A caller-supplied uid is still
		// checked by validateJobDAG.
		if (jobDAG.getJobdaguid() == null) {
			jobDAG.setJobdaguid(UUID.randomUUID().toString());
		}
		// New DAGs always start with status "C", whatever the caller sent.
		jobDAG.setStatus("C");

		validateJobDAG(jobDAG);

		User user = authenticationProvider.getUser();
		// Creation is governed by the add right on the target category, because the DAG itself has
		// no rights yet.
		if(!accessRightAPI.checkJobCategoryRight(jobDAG.getCategoryuid(), user, AccessRightUtil.RIGHT_ADD)) {
			throw new AccessDeniedException("Permission deny!");
		}

		jobDAG.setCreateuseruid(user.getUseruid());

		try (Connection connection = getConnection()) {
			// This overload checks the name within the category without excluding any uid, since
			// the DAG does not exist yet.
			if(dbJobDAG.isNameExisting(connection, jobDAG.getCategoryuid(), jobDAG.getDagname())) {
				throw new JCSRuntimeException("Duplicate JobDAG Name!");
			}

			Map<String, Object> record = convertToRecord(jobDAG, IDBJobDAG.COLUMN_NAMES);
			if(dbJobDAG.insert(connection, record) != 1) {
				throw new JCSRuntimeException("Create failed with unknown error!");
			}
			// The new DAG is put straight into a check-out for its creator only when the modify
			// right on it already resolves for that user. Otherwise the row stays at status "C"
			// with no lock.
			if(accessRightUtil.checkJobDAGPermission(jobDAG.getJobdaguid(), user, AccessRightUtil.RIGHT_MODIFY)) {
				// The check-out status row is created first. The version-control check-out that
				// follows reuses the same comment, user and IP.
				jobDAGCheckOutStatusAPI.createCheckOutStatus(jobDAG.getJobdaguid(), "New JobDAG", user, authenticationProvider.getFromIp());
				try {
					Map<String, String> checkOutDataMap = new HashMap<String, String>();
					checkOutDataMap.put("type", "DAG");
					checkOutDataMap.put("objuid", jobDAG.getJobdaguid());
					checkOutDataMap.put("comment", "New JobDAG");
					checkOutDataMap.put("checkoutuseruid", user.getUseruid());
					checkOutDataMap.put("fromip", auth.getFromIp());
					// The check-out time comes from the database clock through selectNow, not from
					// the application server clock.
					checkOutDataMap.put("checkouttime", dbJob.selectNow(connection));
					versionControl.checkOut(checkOutDataMap);
				} catch (Exception e) {
					// The DAG row and check-out status are already written at this point, so this
					// error reports only the failed version-control step.
					throw new JCSRuntimeException("Fail to checkOut after create jobDAG!");
				}
			}
			return jobDAG.getJobdaguid();
		}
	}

	private void validateJobDAG(JobDAGDTO jobDAG) {
		if(!StrUtil.checkUUID(jobDAG.getJobdaguid())) {
			throw new JCSRuntimeException("Invalid value of jobdaguid : "+jobDAG.getJobdaguid());
		}
		if(!StrUtil.checkUUID(jobDAG.getCategoryuid())) {
			throw new JCSRuntimeException("Invalid value of categoryuid : "+jobDAG.getCategoryuid());
		}
		String dagname = jobDAG.getDagname();
		// A null name or one that is empty after trimming is rejected. The length limit applies to
		// the trimmed name and comes from database metadata, not from a constant.
		if(dagname == null || (dagname = dagname.trim()).length() <= 0) {
			throw new JCSRuntimeException("JobDAG name can't be empty.");
		} else {
			int dagnameMaxSize = dbMetaDataHandler.getDagNameMaxSize();
			if (dagname.length() > dagnameMaxSize) {
				throw new JCSRuntimeException("JobDAG name length can't be more than "+ dagnameMaxSize + " words.");
			}
		}
		// Names are stored uppercase, so "daily_load " with a trailing space is saved as
		// "DAILY_LOAD". The duplicate-name checks in create and update see this normalised form.
		jobDAG.setDagname(dagname.toUpperCase());
		// A null description becomes an empty string. After trimming it may hold at most 255
		// characters.
		String description = (jobDAG.getDescription()==null ? "" : jobDAG.getDescription().trim());
		if(description.length() > 255) {
			throw new JCSRuntimeException("Too long value of description : "+description);
		}
		jobDAG.setDescription(description);
		// A null activate counts as "0". Only "1" or "0" is accepted after trimming.
		String activate = (jobDAG.getActivate()==null ? "0" : jobDAG.getActivate().trim());
		if(!"1".equals(activate) && !"0".equals(activate)) {
			throw new JCSRuntimeException("Invalid value of activate : "+activate);
		}
		if(!StrUtil.checkUUID(jobDAG.getDomainuid())) {
			throw new JCSRuntimeException("Invalid value of domainuid : "+jobDAG.getDomainuid());
		}
		// A frequency uid is optional: null or blank becomes "". A non-empty value must be a
		// well-formed UUID, and the trimmed value is written back.
		String frequencyUid = (jobDAG.getFrequencyuid()==null ? "" : jobDAG.getFrequencyuid().trim());
		if((!frequencyUid.isEmpty()) && (!StrUtil.checkUUID(frequencyUid))) {
			throw new JCSRuntimeException("Invalid value of frequencyuid : "+frequencyUid);
		}
		jobDAG.setFrequencyuid(frequencyUid);
		String supressJobDomain = (jobDAG.getSuppressjobdomain()==null ? "0" : jobDAG.getSuppressjobdomain().trim());
		if(!"1".equals(supressJobDomain) && !"0".equals(supressJobDomain)) {
			throw new JCSRuntimeException("Invalid value of suppressjobdomain : "+supressJobDomain);
		}
		// A null rule defaults to "0". Any other value must be exactly one character after
		// trimming.
		String txDateRule = (jobDAG.getTxdaterule()==null ? "0" : jobDAG.getTxdaterule().trim());
		if(txDateRule.length()!=1) {
			throw new JCSRuntimeException("Invalid value of txdaterule : "+txDateRule);
		}
		jobDAG.setTxdaterule(txDateRule);
		int txOffsetDay = (jobDAG.getTxoffsetday()==null ? 0 : jobDAG.getTxoffsetday());
		// The offset must fit a signed 16-bit range, -32768 to 32767. A null offset is stored as
		// 0.
		if(txOffsetDay > 32767 || txOffsetDay < -32768) {
			throw new JCSRuntimeException("Invalid value of txoffsetday : "+txOffsetDay);
		}
		jobDAG.setTxoffsetday(txOffsetDay);
		String bypassError = (jobDAG.getBypasserror()==null ? "0" : jobDAG.getBypasserror().trim());
		if(!"1".equals(bypassError) && !"0".equals(bypassError)) {
			throw new JCSRuntimeException("Invalid value of bypasserror : "+bypassError);
		}
		jobDAG.setBypasserror(bypassError);
		// A null status counts as "O". Otherwise it is uppercased and trimmed, and only "C" or "O"
		// passes.
		String status = (jobDAG.getStatus()==null ? "O" : jobDAG.getStatus().toUpperCase().trim());
		if(!"C".equals(status) && !"O".equals(status)) {
			throw new JCSRuntimeException("Invalid value of status : "+status);
		}
		try {
			// The XML is parsed only to prove it is well-formed. The parsed result is thrown away,
			// and a parse failure is reported with the raw xmldata.
			XmlMapper xmlMapper = (XmlMapper) xmlConverter.getObjectMapper();
			xmlMapper.readValue(jobDAG.getXmldata(), Object.class);
		} catch (IOException e) {
			throw new JCSRuntimeException("Invalid format of xmldata : "+jobDAG.getXmldata());
		}

		// Online and offline datetimes are optional. A non-empty value must parse with the
		// minute-precision pattern, and the trimmed value, or "", is written back.
		String onlineDatetime = (jobDAG.getOnlinedatetime()==null?"":jobDAG.getOnlinedatetime().trim());
		if(!onlineDatetime.isEmpty()) {
			try {
				onlineOfflineDatetimeFormat.get().parse(onlineDatetime);
			} catch (ParseException e) {
				throw new JCSRuntimeException("Invalid value of onlinedatetime : "+onlineDatetime);
			}
		}
		jobDAG.setOnlinedatetime(onlineDatetime);
		String offlineDatetime = (jobDAG.getOfflinedatetime()==null?"":jobDAG.getOfflinedatetime().trim());
		if(!offlineDatetime.isEmpty()) {
			try {
				onlineOfflineDatetimeFormat.get().parse(offlineDatetime);
			} catch (ParseException e) {
				throw new JCSRuntimeException("Invalid value of offlinedatetime : "+offlineDatetime);
			}
		}
		jobDAG.setOfflinedatetime(offlineDatetime);
	}

	public String restore(String jobDAGUid, Short versionId, String categoryUid, String newJobDAGName,
			String fromIp, User user, String comment) throws Exception {
		// Both uids and a positive version id are checked before any lookup. Version ids start at
		// 1.
		if(!StrUtil.checkUUID(jobDAGUid)) {
			throw new JCSRuntimeException("Invalid value of jobdaguid : "+jobDAGUid);
		}
		if(!StrUtil.checkUUID(categoryUid)) {
			throw new JCSRuntimeException("Invalid value of categoryuid : "+categoryUid);
		}
		if(versionId==null || versionId < 1) {
			throw new JCSRuntimeException("Invalid value of versionid : "+versionId);
		}
		// Only an administrator or the user currently holding the check-out may restore. Unlike
		// inspectCheckOutStatus, the client IP is not compared here.
		if (!accessRightUtil.isAdminUser(user) && !user.getUseruid().equals(jobDAGCheckOutStatusAPI.getCheckOutStatus(jobDAGUid).getCheckoutuseruid())) {
			throw new AccessDeniedException("Permisssion deny!");
		}
		// The version row is fetched up front so that a missing version fails before remove
		// deletes the current data.
		Map<String, Object> versionRecord = helpDAO.getDBJobDAGVersionRecordForVC(jobDAGUid, versionId.toString());
		if (versionRecord == null || versionRecord.isEmpty()) {
			throw new JCSRuntimeException("Invalid value of versionid : "+versionId);
		}
		// Rollback mode keeps access rights and house-keeping entries. The row then comes back
		// under the same uid, placed in the requested category and optionally renamed.
		remove(jobDAGUid, true, user);
		insertFromVersion(jobDAGUid, newJobDAGName, versionId.toString(), categoryUid);
		String formatDate = versionControlDateFormat.get().format(new Date());
		// A missing or empty comment is replaced by a generated one. For example, versionId 3
		// gives "[Restore from version 3]".
		if(comment ==null || comment.isEmpty()) {
			comment = "[Restore from version "+versionId+"]";
		}
		// The version entry is stamped with the application server clock in "yyyy-MM-dd HH:mm:ss"
		// form.
		versionControl.insertVersionData( "DAG", jobDAGUid, user.getUseruid(), fromIp, formatDate, comment);
		return jobDAGUid;
	}

	public String rollback(String jobDAGUid, Short versionId, boolean doCheckIn,
			String comment, String fromIp, User user) throws Exception {
		if(!StrUtil.checkUUID(jobDAGUid)) {
			throw new JCSRuntimeException("Invalid value of jobdaguid : "+jobDAGUid);
		}
		if(versionId==null || versionId < 1) {
			throw new JCSRuntimeException("Invalid value of versionid : "+versionId);
		}
		if(comment == null) {
			comment = "";
		}
		JobDAGDTO jobDAG = getJobDAGByDAGUid(jobDAGUid);
		if(jobDAG == null){
			throw new JCSRuntimeException("JobDAG does not exist!");
		}
		// Rollback is refused while the DAG is checked out (status "O"). The DAG must be checked
		// in first.
		if("O".equals(jobDAG.getStatus())) {
			throw new JCSRuntimeException("JobDAG Status is check out!");
		}
		if(!accessRightUtil.checkJobDAGPermission(jobDAGUid, user, AccessRightUtil.RIGHT_MODIFY)) {
			throw new AccessDeniedException("Permisssion deny!");
		}
		Map<String, Object> versionRecord = helpDAO.getDBJobDAGVersionRecordForVC(jobDAGUid, versionId.toString());
		if (versionRecord == null || versionRecord.isEmpty()) {
			throw new JCSRuntimeException("Invalid value of versionid : "+versionId);
		}
		// When doCheckIn is set, the current state is recorded as a version before it is deleted,
		// so the rollback itself can be undone.
		if(doCheckIn){
			String formatDate = versionControlDateFormat.get().format(new Date());
			versionControl.insertVersionData( "DAG", jobDAGUid, user.getUseruid(), fromIp, formatDate, comment);
		}
		remove(jobDAGUid, true, user);
		// An empty name keeps the name stored in the version, and the DAG stays in its current
		// category rather than the archived one.
		insertFromVersion(jobDAGUid, "", versionId.toString(), jobDAG.getCategoryuid());
		return jobDAGUid;
	}

	private void insertFromVersion(String jobDAGUid, String newJobDAGName,
			String versionId, String cateogryUid) throws Exception {
		// The version record is changed in place before insertion. The category is always
		// overridden, and DAGName only when a non-empty new name is given.
		Map<String, Object> jobDAGVersionRecord = helpDAO.getDBJobDAGVersionRecordForVC(jobDAGUid, versionId);
		jobDAGVersionRecord.remove("CategoryUID");
		jobDAGVersionRecord.put("CategoryUID", cateogryUid);
		if(newJobDAGName != null && !newJobDAGName.isEmpty()) {
			jobDAGVersionRecord.put("DAGName", newJobDAGName);
		}
		jobDAO.insertDBJobDAGFromVC(jobDAGVersionRecord);

		// The version uid read from the inserted record keys the look-ups for the dependent map,
		// execution and stream rows of the same version.
		String jobDAGVersionUid = (String) jobDAGVersionRecord.get("JobDAGVersionUID");
		Map<String, Object> dagMapVersionRecord = helpDAO.getDBDAGMapVersionRecordForVC(jobDAGUid, versionId, jobDAGVersionUid);
		// A DAG map row is inserted only if the version has one. The map is pointed back at the
		// live DAG uid.
		if(dagMapVersionRecord.size() > 0) {
			dagMapVersionRecord.put("JobDAGUID", jobDAGUid);
			jobDAO.insertDBDAGMapFromVC(dagMapVersionRecord);
		}
		Map<String, Object> jobExecutionVersionRecord = jobDAO.getDBJobExecutionVersionRecord(jobDAGVersionUid);
		if(jobExecutionVersionRecord.size()!=0) {
			// JobVersionUID is dropped from the execution record so that the row can be inserted
			// as live data.
			jobExecutionVersionRecord.remove("JobVersionUID");

			jobDAO.insertDBJobExecution(jobExecutionVersionRecord);
		}
		Vector<Map<String, Object>> jobStreamRecords = helpDAO.getDBJobStreamVersionRecords(jobDAGUid, versionId, jobDAGVersionUid);
		// Each stored stream row is re-pointed at the DAG uid through its JobUID key before a
		// single batch insert.
		jobStreamRecords.forEach((m)->m.put("JobUID", jobDAGUid));
		jobDAO.insertDBJobStreamMany(jobStreamRecords);
	}

	/**
	 * With isRollback set, the status and level 3 permission checks are skipped, and house-keeping
	 * entries and access rights survive. This lets restore and rollback clear rows before re-inserting the same uid.
	 * A plain delete requires the DAG not to be checked out.
	 */
	public String remove(String jobDAGUid, boolean isRollback, User user) throws Exception {
		if(!StrUtil.checkUUID(jobDAGUid)) {
			throw new JCSRuntimeException("Invalid value of jobdaguid : "+jobDAGUid);
		}
		if(!isRollback) {
			// In plain mode a missing DAG makes getJobDAGByDAGUid throw before any deletion
			// starts.
			JobDAGDTO jobDAG = getJobDAGByDAGUid(jobDAGUid);
			if ("O".equals(jobDAG.getStatus())) {
				throw new JCSRuntimeException("JobDAG Status is check out!");
			}
			if (!accessRightUtil.checkJobDAGPermission(jobDAGUid, user, AccessRightUtil.RIGHT_DELETE)) {
				throw new AccessDeniedException("Permisssion deny!");
			}
		}
		// The jobDAO and helpDAO calls take only the uid. The opened connection is passed just to
		// the access-right and house-keeping deletes.
		try (Connection connection = ConnectionUtil.getConnection()) {
			jobDAO.deleteDBJobExecution(jobDAGUid);
			jobDAO.deleteDBJobDAG(jobDAGUid);
			// The rollback flag is passed through, so the stream delete can behave differently
			// when the DAG is being rebuilt.
			jobDAO.deleteDBJobStreamByJob(jobDAGUid, isRollback);
			jobDAO.deleteDBJobDAGExcludeByDAG(jobDAGUid);
			helpDAO.deleteNotificationAndList(jobDAGUid);
			if(!isRollback){
				dbAccessRight.deleteByObject(connection, jobDAGUid);
				dbHouseKeepingList.deleteByTarget(connection, jobDAGUid);
			}
			return jobDAGUid;
		}
	}

	public String moveJobDAG(String jobDAGUid, String jobDAGName,
							 String description, String categoryUid, User user) throws SQLException {
		// The name is length-checked before trimming, at most 50 characters, and blank names are
		// rejected. It is trimmed and uppercased only after the permission checks.
		if (StringUtils.isBlank(jobDAGName) || jobDAGName.length() > 50) {
			throw new JCSRuntimeException("Invalid value of jobdagname : " + jobDAGName);
		}
		if (!StrUtil.checkUUID(categoryUid)) {
			throw new JCSRuntimeException("Invalid value of categoryuid : " + categoryUid);
		}
		// Moving needs two rights: modify on the DAG and add on the target category, each with its
		// own denial message.
		if(!accessRightUtil.checkJobDAGPermission(jobDAGUid, user, AccessRightUtil.RIGHT_MODIFY)) {
			throw new AccessDeniedException(accessRightUtil.handlePermissionDeny("JobDAG", AccessRightUtil.RIGHT_MODIFY));
		}
		if(!accessRightAPI.checkJobCategoryRight(categoryUid, user, AccessRightUtil.RIGHT_ADD)) {
			throw new AccessDeniedException(accessRightUtil.handlePermissionDeny("target Category", AccessRightUtil.RIGHT_ADD));
		}

		jobDAGName = jobDAGName.trim().toUpperCase();
		try (Connection connection = ConnectionUtil.getConnection()) {
			int ret = dbJobDAG.moveJobDAG(connection, jobDAGUid, jobDAGName, description, categoryUid);
			// Exactly one updated row counts as success. Anything else, such as an unknown uid,
			// fails the move.
			if (ret != 1) {
				throw new JCSRuntimeException("Move jobDAG failed!");
			} else {
				return jobDAGUid;
			}
		}
	}

	public String releaseLock(String jobDAGUid, User user) throws SQLException {
		if(!StrUtil.checkUUID(jobDAGUid)) {
			throw new JCSRuntimeException("Invalid value of jobdaguid : "+jobDAGUid);
		}

		JobDAGCheckOutStatusDTO checkout = jobDAGCheckOutStatusAPI.getCheckOutStatus(jobDAGUid);
		// A normal release is allowed only to the current check-out holder working from the same
		// IP as the check-out.
		if(!accessRightUtil.isCurrentCheckOutUid(user.getUseruid(), checkout.getCheckoutuseruid()) || !auth.getFromIp().equals(checkout.getFromip())) {
			throw new AccessDeniedException("Permission deny!");
		}

		try(Connection connection = ConnectionUtil.getConnection()){
			if(!dbJobDAG.isJobDAGUidExisting(connection, jobDAGUid)){
				throw new JCSRuntimeException("JobDAG does not exist! uid : "+ jobDAGUid);
			}

			// Releasing sets the status back to "C" and deletes the check-out row. No version is
			// recorded, so edits made under the lock stay in place without a check-in entry.
			dbJobDAG.updateStatus(connection, "C", jobDAGUid);
			dbJobDAGCheckOutStatus.delete(connection, jobDAGUid);

			return jobDAGUid;
		}
	}

	public String forceReleaseLock(String jobDAGUid, User user) throws SQLException {
		if (!StrUtil.checkUUID(jobDAGUid)) {
			throw new JCSRuntimeException("Invalid value of jobdaguid : " + jobDAGUid);
		}

		JobDAGCheckOutStatusDTO checkout = jobDAGCheckOutStatusAPI.getCheckOutStatus(jobDAGUid);
		// The holder may force a release from any IP. For anyone else the request is denied only
		// when they are not an administrator and option2 of the function setting equals '1'. With
		// any other option2 value, any user may force the release.
		if (!accessRightUtil.isCurrentCheckOutUid(user.getUseruid(), checkout.getCheckoutuseruid())) {
			if (!accessRightUtil.isAdminUser(user) && '1' == functionSettingAPI.getSetting().getOption2()) {
				throw new AccessDeniedException("Permission deny!");
			}
		}

		try (Connection connection = ConnectionUtil.getConnection()) {
			if (!dbJobDAG.isJobDAGUidExisting(connection, jobDAGUid)) {
				throw new JCSRuntimeException("JobDAG does not exist! uid : " + jobDAGUid);
			}
			dbJobDAG.updateStatus(connection, "C", jobDAGUid);
			dbJobDAGCheckOutStatus.delete(connection, jobDAGUid);
			return jobDAGUid;
		}
	}

	public String checkout(String jobDAGUid, String comment, String fromIp, User user) throws Exception {
		if(!accessRightUtil.checkJobDAGPermission(jobDAGUid, user, AccessRightUtil.RIGHT_MODIFY)) {
			throw new AccessDeniedException("Permission deny!");
		}
		JobDAGDTO jobDAG = getJobDAGByDAGUid(jobDAGUid);
		// A DAG that is already checked out is reported with the holder's name and IP when known.
		// The named-holder case raises JCSRuntimeException, while the other two cases raise
		// AccessDeniedException.
		if (StringUtils.isBlank(jobDAG.getJobdaguid())) {
			throw new JCSRuntimeException("JobDAG does not exist!");
		}
		if ("O".equalsIgnoreCase(jobDAG.getStatus())) {
			JobDAGCheckOutStatusDTO checkOut = jobDAGCheckOutStatusAPI.getCheckOutStatus(jobDAGUid);
			if (StringUtils.isNotEmpty(checkOut.getCheckoutuseruid())) {
				TrinityUserDTO checkOutUser = trinityUserAPI.getTrinityUserByUserUid(checkOut.getCheckoutuseruid());
				if (StringUtils.isNotEmpty(checkOutUser.username)) {
					throw new JCSRuntimeException("The jobdag has been checkout by the "
							+ checkOutUser.username + " at "
							+ checkOut.getFromip() + "!");
				} else {
					throw new AccessDeniedException("The jobdag has been checkout at "
							+ checkOut.getFromip() + "!");
				}
			} else {
				throw new AccessDeniedException("The jobdag has been checkout!");
			}
		}

		Map<String, String> checkOutDataMap = new HashMap<String, String>();
		checkOutDataMap.put("type", "DAG");
		checkOutDataMap.put("objuid", jobDAGUid);
		checkOutDataMap.put("comment", comment);
		checkOutDataMap.put("checkoutuseruid", user.getUseruid());
		checkOutDataMap.put("fromip", fromIp);
		// The check-out time comes from jobAPI.getDatetimeString, unlike createJobDAG, which reads
		// the database clock.
		checkOutDataMap.put("checkouttime", jobAPI.getDatetimeString());
		versionControl.checkOut(checkOutDataMap);
		return jobDAGUid;
	}

	public String checkin(String jobDAGUid, String comment, String fromIp, User currentUser) throws Exception {
		if(!accessRightUtil.checkJobDAGPermission(jobDAGUid, currentUser, AccessRightUtil.RIGHT_MODIFY)) {
			throw new AccessDeniedException("Permission deny!");
		}
		JobDAGDTO jobDAG = getJobDAGByDAGUid(jobDAGUid);

		// Check-in needs an active check-out (status "O") held by the same user from the same IP.
		// A status other than "O" means the lock was already released, for example by
		// forceReleaseLock.
		if ("O".equalsIgnoreCase(jobDAG.getStatus())) {
			JobDAGCheckOutStatusDTO checkOutStatus = jobDAGCheckOutStatusAPI.getCheckOutStatus(jobDAGUid);
			if (fromIp.equals(checkOutStatus.getFromip()) && currentUser.getUseruid().equals(checkOutStatus.getCheckoutuseruid())) {
				String date = jobAPI.getDatetimeString();
				versionControl.insertVersionAboutDataForCheckIn("DAG", jobDAGUid, currentUser.getUseruid(), fromIp, date, comment);
			} else {
				throw new JCSRuntimeException("The jobdag is not check out by current user now!");
			}
		} else {
			throw new JCSRuntimeException("The jobdag have been unlocked by Administrator!");
		}
		return jobDAGUid;
	}

	public String changeJobDAGActivate(String jobDAGUid, Boolean activate, User user) throws SQLException {
		// Switching activation needs the run right, not modify, and it ignores the check-out lock.
		if (!accessRightUtil.checkJobDAGPermission(jobDAGUid, user, AccessRightUtil.RIGHT_RUN)) {
			throw new AccessDeniedException("Permission deny!");
		}
		String sql = "UPDATE JobDAG SET activate=? WHERE JobDAGUID=?;";
		// The Boolean is unboxed here, so the argument must be non-null. true is stored as 1 and
		// false as 0.
		int act = activate ? 1:0;
		try(Connection connection = ConnectionUtil.getConnection();
				PreparedStatement pstmt = connection.prepareStatement(sql)) {
			pstmt.setInt(1, act);
			pstmt.setString(2, jobDAGUid);
			pstmt.execute();
			return jobDAGUid;
		}
	}

	public List<JobDAGDTO> getAllJobDAGs() throws SQLException {
		try (Connection connection = ConnectionUtil.getConnection()) {
			Vector<Map<String, Object>> records = new Vector<>();
			dbJobDAG.getRecords(connection, records);
			return records.stream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
		}
	}

	public List<JobDAGDTO> getJobDAGsByCategory(String categoryuid) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			Vector<Map<String, Object>> records = new Vector<>();
			dbJobDAG.getRecordsByCategoryEx(conn, categoryuid, records);
			// The parallel stream still gives the list in the order the records came back, because
			// Vector's stream is ordered and Collectors.toList keeps encounter order.
			return records.parallelStream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
		}
	}

	public List<JobDAGDTO> getJobDAGsWithVersionByCategory(String categoryuid) throws SQLException{
		if (!StrUtil.checkUUID(categoryuid)) {
			throw new JCSRuntimeException("Invalid value of categoryuid : "+categoryuid);
		}
		try (Connection conn = ConnectionUtil.getConnection()) {
			Vector<Map<String, Object>> records = new Vector<>();
			dbJobDAG.getRecordsByCategoryEx(conn, categoryuid, records);
			return records.parallelStream()
					.map(this::convertToDTO)
					.filter(this::checkDAGHasCheckInData)
					.collect(Collectors.toList());
		}
	}

	private boolean checkDAGHasCheckInData(JobDAGDTO jobDAG) {
		try {
			return helpDAO.getDBJobDAGVersionRecordsByFindMaxVersionID(jobDAG.getJobdaguid()) != -1;
		} catch (Exception e) {
			//ignore the exception
			return false;
		} 
	}

	public List<JobDAGDTO> getJobDAGsByDAGUids(Set<String> jobDAGUids) throws SQLException {
		// One malformed uid rejects the whole set. An empty set passes the check.
		if (jobDAGUids.stream().anyMatch(uid -> !StrUtil.checkUUID(uid))) {
			throw new JCSRuntimeException("Contain invalid jobdaguid : " + jobDAGUids);
		}

		try (Connection conn = ConnectionUtil.getConnection()) {
			return dbJobDAG.getRecordsByJobDAGUids(conn, jobDAGUids).stream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
		}
	}

	public JobDAGDTO getJobDAGByDAGUid(String dagUid) throws SQLException{
		try(Connection conn = ConnectionUtil.getConnection()){
			Map<String, Object> record = new HashMap<>();
			dbJobDAG.getRecord(conn, dagUid, record);
			// No row at all throws "does not exist". A row whose uid converts to null or empty
			// returns null, which callers such as inspectCheckOutStatus and rollback check for.
			if(record.size()>0) {
				JobDAGDTO dto = convertToDTO(record);
				if(dto.getJobdaguid() != null && dto.getJobdaguid().length() > 0) {
					return dto;
				}else {
					return null;
				}
			}else {
				throw new JCSRuntimeException("JobDAG does not exist!");
			}
		}
	}

	public List<JobDAGDTO> getJobDAGsByDAGNameAndCategoryUids(
			final String dagName, final Set<String> categoryUids) throws SQLException {
		if(StringUtils.isBlank(dagName)) {
			throw new JCSRuntimeException("Empty job dag name.");
		}
		// The category set must be non-empty, and a blank name is rejected before any query.
		if(categoryUids.isEmpty()) {
			throw new JCSRuntimeException("Empty category uid.");
		}

		try (Connection connection = ConnectionUtil.getConnection()) {
			return dbJobDAG.getRecordsByDAGNameAndCategoryUids(connection, dagName, categoryUids).stream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
		}
	}

	public List<JobDAGDTO> getJobDAGsByDAGName(final String dagName) throws SQLException {
		if(StringUtils.isBlank(dagName)) {
			throw new JCSRuntimeException("Empty job dag name.");
		}

		try (Connection connection = ConnectionUtil.getConnection()) {
			Vector<Map<String, Object>> records = new Vector<>();
			dbJobDAG.getRecordsByName(connection, dagName, records);
			return records.stream().map(this::convertToDTO)
					.collect(Collectors.toList());
		}
	}

	public List<JobDAGDTO> getJobDAGsByEntity(String entityUid) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			// The empty-uid check runs after the connection is opened, and try-with-resources
			// still closes it when the exception is thrown.
			if (entityUid == null || entityUid.length() == 0) {
				throw new JCSRuntimeException("Entity Uid can not be empty!");
			}
			return dbJobDAG.getRecordsByEntityUid(conn, entityUid).parallelStream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
		}
	}

}
