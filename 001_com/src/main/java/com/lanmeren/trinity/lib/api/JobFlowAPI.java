/*
 * Manages job flow records: it lists flows by domain, frequency, category, name or uid, validates
 * and writes flow rows, and runs the check-out, check-in, lock-release, restore and rollback
 * workflow. Reads go through dbJobFlow and are mapped to JobFlowDTO. Version snapshots are read
 * through helpDAO and written back through jobDAO. Every public method opens its own connection
 * and closes it before returning. The only shared state is the two per-thread date formats. Edits
 * depend on call order: a flow must be checked out (status "O") by the caller, from the same IP,
 * before updateJobFlow accepts changes, and createJobFlow checks a new flow out at once.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.dao.IJobDAO;
import com.lanmeren.trinity.dao.IVersionControl;
import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBHouseKeepingList;
import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobFlow;
import com.lanmeren.trinity.lib.db.IDBJobFlowCheckOutStatus;
import com.lanmeren.trinity.lib.db.IDBObjectAlias;
import com.lanmeren.trinity.lib.db.config.DBMetaDataHandler;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobFlowCheckOutStatusDTO;
import com.lanmeren.trinity.web.model.JobFlowDTO;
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
import org.springframework.stereotype.Component;

/**
 * Spring singleton whose collaborators are all field-injected, so instances must come from the
 * container; constructing one with new leaves every dependency null.
 */
@Component
public class JobFlowAPI extends AbstractAPI<JobFlowDTO> {

	@Autowired
	private IDBJobFlow dbJobFlow;
	@Autowired
	private IDBJob dbJob;
	@Autowired
	private IDBHouseKeepingList dbHouseKeepingList;
	@Autowired
	private IDBJobFlowCheckOutStatus dbJobFlowCheckOutStatus;
	@Autowired
	private IDBObjectAlias dbObjectAlias;
	@Autowired
	private AccessRightUtil accessRightUtil;
	@Autowired
	private JobFlowCheckOutStatusAPI jobFlowCheckOutStatusAPI;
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
	 * Same type as authenticationProvider; createJobFlow, releaseLock and forceReleaseLock read
	 * the client IP from this field, while inspectCheckOutStatus and the others read the user from
	 * authenticationProvider.
	 */
	@Autowired
	private AuthenticationProvider auth;
	@Autowired
	private DBMetaDataHandler dbMetaDataHandler;
	/**
	 * Kept per thread because SimpleDateFormat is not thread-safe and this singleton serves
	 * concurrent requests; this second-precision pattern stamps the version entries written by
	 * restore and rollback.
	 */
	private final ThreadLocal<SimpleDateFormat> versionControlDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	/**
	 * Minute-precision pattern, used only to check that online and offline datetimes parse; the
	 * trimmed input string is stored as given, not reformatted.
	 */
	private final ThreadLocal<SimpleDateFormat> onlineOfflineDatetimeFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm"));
	
	/**
	 * Checks the uid format before any database access, so malformed input fails with
	 * JCSRuntimeException and never reaches a query.
	 */
	public List<JobFlowDTO> getFlowsByDomainUid(String domainUid) throws SQLException {
		if (!StrUtil.checkUUID(domainUid)) {
			throw new JCSRuntimeException("Invalid value of domainuid : " + domainUid);
		}
		
		try (Connection connection = this.getConnection()) {
			return this.convertToDTOs(this.dbJobFlow.getRecordsByDomainUidEx(connection, domainUid));
		}
	}
	
	/**
	 * Same pattern as getFlowsByDomainUid, keyed by frequency instead of domain.
	 */
	public List<JobFlowDTO> getFlowsByFrequencyUid(String frequencyUid) throws SQLException {
		if (!StrUtil.checkUUID(frequencyUid)) {
			throw new JCSRuntimeException("Invalid value of frequencyuid : " + frequencyUid);
		}
		
		try (Connection connection = this.getConnection()) {
			return this.convertToDTOs(this.dbJobFlow.getRecordsByFrequencyUidEx(connection, frequencyUid));
		}
	}
	
	/**
	 * Gathers every alias name whose target is this domain, adds the domain itself, and queries
	 * flows under all of them. Example: domain D with aliases A1 and A2 queries {A1, A2, D}; the
	 * HashSet drops repeats if an alias equals D.
	 */
	public List<JobFlowDTO> getFlowsByDomainUidAndAlias(String domainUid) throws SQLException {
		if (!StrUtil.checkUUID(domainUid)) {
			throw new JCSRuntimeException("Invalid value of domainuid : " + domainUid);
		}
		
		try (Connection connection = this.getConnection()) {
			Set<String> domainUids = new HashSet<>();
			Vector<Map<String, Object>> records = new Vector<>();
			
			// The DAO fills the supplied vector in place rather than returning a list.
			this.dbObjectAlias.getRecordsByTargetUid(connection, domainUid, records);
			
			for (Map<String, Object> record : records) {
				String aliasName = (String)record.get("aliasname");
				// Rows with no alias name are skipped so the lookup set holds only real keys.
				if (aliasName != null) {
					domainUids.add(aliasName);
				}
			}
			domainUids.add(domainUid);
			
			return this.convertToDTOs(this.dbJobFlow.getRecordsByDomainUids(connection, domainUids));
		}
	}
	
	/**
	 * Alias expansion for frequencies, working exactly like getFlowsByDomainUidAndAlias.
	 */
	public List<JobFlowDTO> getFlowsByFrequencyUidAndAlias(String frequencyUid) throws SQLException {
		if (!StrUtil.checkUUID(frequencyUid)) {
			throw new JCSRuntimeException("Invalid value of frequencyuid : " + frequencyUid);
		}
		
		try (Connection connection = this.getConnection()) {
			Set<String> frequencyUids = new HashSet<>();
			Vector<Map<String, Object>> records = new Vector<>();
			
			this.dbObjectAlias.getRecordsByTargetUid(connection, frequencyUid, records);
			
			for (Map<String, Object> record : records) {
				String aliasName = (String)record.get("aliasname");
				if (aliasName != null) {
					frequencyUids.add(aliasName);
				}
			}
			frequencyUids.add(frequencyUid);
			
			return this.convertToDTOs(this.dbJobFlow.getRecordsByFrequencyUids(connection, frequencyUids));
		}
	}
	
	/**
	 * Loads the flow first; getFlowByFlowUid throws when no row exists, so the null branch of the
	 * other overload is reached only for a row whose mapped uid is empty.
	 */
	public void inspectCheckOutStatus(String jobFlowUid) throws AccessDeniedException, SQLException {
		this.inspectCheckOutStatus(this.getFlowByFlowUid(jobFlowUid));
	}
	
	/**
	 * Returns silently only when the flow status is "O" (any case) and both the current user uid
	 * and the client IP match the check-out record. Every other case throws AccessDeniedException:
	 * a checked-in flow, a holder with an empty uid, or another holder. For another holder, the
	 * message names that user when a user name is found, otherwise only the IP.
	 */
	public void inspectCheckOutStatus(JobFlowDTO jobFlowDTO) throws AccessDeniedException, SQLException {
		if (jobFlowDTO == null) {
			throw new JCSRuntimeException("JobFlow does not exist!");
		}
		if (!"O".equalsIgnoreCase(jobFlowDTO.getStatus())) {
			throw new AccessDeniedException("JobFlow status is check-in!");
		}

		JobFlowCheckOutStatusDTO checkOut = this.jobFlowCheckOutStatusAPI.getCheckOutStatus(jobFlowDTO.getJobflowuid());
		// User and IP must both match, so the same user working from a second IP counts as another
		// holder.
		if (this.authenticationProvider.getUser().getUseruid().equals(checkOut.getCheckoutuseruid())
				&& this.authenticationProvider.getFromIp().equals(checkOut.getFromip())) {
			return;
		}
		// An empty holder uid gives the generic message, without a user lookup.
		if (checkOut.getCheckoutuseruid() == null || checkOut.getCheckoutuseruid().isEmpty()) {
			throw new AccessDeniedException("The jobflow has been checkout!");
		}
		else {
			TrinityUserDTO checkOutUser = this.trinityUserAPI.getTrinityUserByUserUid(checkOut.getCheckoutuseruid());
			if(checkOutUser.username == null || checkOutUser.username.isEmpty()) {
				throw new AccessDeniedException("The jobflow has been checkout at " + checkOut.getFromip()+"!");
			}else {
				throw new AccessDeniedException("The jobflow has been checkout by the " + 
						checkOutUser.username + " at " + checkOut.getFromip()+"!");
			}
		}
	}
	
	/**
	 * Delegates with isRollback false, so the status check, the delete-right check and the
	 * access-right and housekeeping cleanup all apply. Any exception, including
	 * AccessDeniedException, reaches the caller wrapped in JCSRuntimeException.
	 */
	public String deleteJobFlow(String jobFlowUid) throws SQLException {
		try {
			return this.remove(jobFlowUid, false, this.authenticationProvider.getUser());
		} catch(Exception e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * Order of steps: validate and normalize the DTO, check modify right, require the caller's own
	 * check-out, check the name within the category, then update. The update must change exactly
	 * one row.
	 */
	public String updateJobFlow(JobFlowDTO jobFlowDTO) throws SQLException {
		this.validateJobFlow(jobFlowDTO);
		
		if (!this.accessRightUtil.checkFlowPermission(jobFlowDTO.getJobflowuid(), this.authenticationProvider.getUser(), AccessRightUtil.RIGHT_MODIFY)) {
			throw new AccessDeniedException("Permission deny!");
		}
		
		this.inspectCheckOutStatus(jobFlowDTO.getJobflowuid());
		
		try (Connection connection = this.getConnection()) {
			
			// Unlike the create path, this call also passes the flow's own uid along with category
			// and name.
			if (this.dbJobFlow.isNameExisting(connection, jobFlowDTO.getCategoryuid(), jobFlowDTO.getJobflowuid(), jobFlowDTO.getFlowname())) {
				throw new JCSRuntimeException("Duplicate Flow Name!");
			}
			// Built after validation, so the row carries the normalized values such as the
			// upper-cased name and the defaulted flags.
			Map<String, Object> record = this.convertToRecord(jobFlowDTO, IDBJobFlow.COLUMN_NAMES);
			// Zero affected rows is reported as a missing flow.
			if (this.dbJobFlow.update(connection, record) != 1) {
				throw new JCSRuntimeException("JobFlow does not exist!");
			}
		}
		
		return jobFlowDTO.getJobflowuid();
	}
	
	/**
	 * A uid is generated only when none is given. Status is forced to "C" before validation, which
	 * accepts only "C" or "O". The category add right is required and the creator is stamped on
	 * the row. After a unique-name check and the insert, a caller who holds modify right on the
	 * new flow gets it checked out at once, with the comment "New Flow".
	 */
	public String createJobFlow(JobFlowDTO jobFlowDTO) throws SQLException {
		// Only null triggers generation; an empty or malformed uid is kept and then rejected by
		// validateJobFlow.
		if (jobFlowDTO.getJobflowuid() == null) {
			jobFlowDTO.setJobflowuid(UUID.randomUUID().toString());
		}
		jobFlowDTO.setStatus("C");//NOTE status must be C after the create operation
		this.validateJobFlow(jobFlowDTO);
		
		User user = this.authenticationProvider.getUser();
		if (!this.accessRightAPI.checkJobCategoryRight(jobFlowDTO.getCategoryuid(), user, AccessRightUtil.RIGHT_ADD)) {
			throw new AccessDeniedException("Permission deny!");
		}

		jobFlowDTO.setCreateuseruid(user.getUseruid());
		
		try (Connection connection = this.getConnection()) {
			if (this.dbJobFlow.isNameExisting(connection, jobFlowDTO.getCategoryuid(), jobFlowDTO.getFlowname())) {
				throw new JCSRuntimeException("Duplicate Flow Name!");
			}
			Map<String, Object> record = this.convertToRecord(jobFlowDTO, IDBJobFlow.COLUMN_NAMES);
			if (this.dbJobFlow.insert(connection, record) != 1) {
				throw new JCSRuntimeException("Create failed with unknown error!");
			}
			// The modify right is checked after the insert because it is evaluated against the
			// newly created flow uid.
			if (this.accessRightUtil.checkFlowPermission(jobFlowDTO.getJobflowuid(), user, AccessRightUtil.RIGHT_MODIFY)) {
				try {
					Map<String, String> checkOutDataMap = new HashMap<>();
					checkOutDataMap.put("type", "flow");
					checkOutDataMap.put("objuid", jobFlowDTO.getJobflowuid());
					checkOutDataMap.put("comment", "New Flow");
					checkOutDataMap.put("checkoutuseruid", user.getUseruid());
					checkOutDataMap.put("fromip", this.auth.getFromIp());
					// The check-out time comes from the database clock through selectNow, not from
					// the JVM.
					checkOutDataMap.put("checkouttime", this.dbJob.selectNow(connection));
					this.versionControl.checkOut(checkOutDataMap);
				} 
				catch (Exception e) {
					// Any check-out failure surfaces as this single message, and the original
					// exception is not attached.
					throw new JCSRuntimeException("Fail to checkOut after create flow!");
				}
			}
		}
		
		return jobFlowDTO.getJobflowuid();
	}
	
	/**
	 * Checks the DTO field by field and rewrites it in place with trimmed, defaulted or
	 * upper-cased values; callers depend on those changes. The first invalid field throws
	 * JCSRuntimeException, and later fields are not examined.
	 */
	private void validateJobFlow(JobFlowDTO jobFlowDTO) {
		if (!StrUtil.checkUUID(jobFlowDTO.getJobflowuid())) {
			throw new JCSRuntimeException("Invalid value of jobflowuid : " + jobFlowDTO.getJobflowuid());
		}
		if (!StrUtil.checkUUID(jobFlowDTO.getCategoryuid())) {
			throw new JCSRuntimeException("Invalid value of categoryuid : " + jobFlowDTO.getCategoryuid());
		}
		
		String flowname = jobFlowDTO.getFlowname();
		// Trimming inside the condition rejects whitespace-only names, and the trimmed value is
		// what gets length-checked and stored; "  ab  " becomes "AB".
		if (flowname == null || (flowname = flowname.trim()).length() <= 0) {
			throw new JCSRuntimeException("Flow name can't be empty.");
		}
		// The length limit is read from database metadata rather than fixed here.
		int flownameMaxSize = this.dbMetaDataHandler.getFlowNameMaxSize();
		if (flowname.length() > flownameMaxSize) {
			throw new JCSRuntimeException("Flow name length can't be more than "+flownameMaxSize+" words.");
		}
		jobFlowDTO.setFlowname(flowname.toUpperCase());
		
		
		// A null description becomes ""; the 255-character limit applies after trimming.
		String description = jobFlowDTO.getDescription() == null ? "" : jobFlowDTO.getDescription().trim();
		if (description.length() > 255) {
			throw new JCSRuntimeException("Too long value of description : " + description);
		}
		jobFlowDTO.setDescription(description);

		// activate, suppressjobdomain and bypasserror share one rule: null defaults to "0", and
		// the trimmed value must be exactly "1" or "0". So " 1 " is stored as "1" and "true" is
		// rejected.
		String activate = jobFlowDTO.getActivate() == null ? "0" : jobFlowDTO.getActivate().trim();
		if (!("1".equals(activate) || "0".equals(activate))) {
			throw new JCSRuntimeException("Invalid value of activate : " + activate);
		}
		jobFlowDTO.setActivate(activate);
		
		if (!StrUtil.checkUUID(jobFlowDTO.getDomainuid())) {
			throw new JCSRuntimeException("Invalid value of domainuid : " + jobFlowDTO.getDomainuid());
		}
		// Frequency is optional: null or blank is stored as "", and anything else must be a UUID.
		String frequencyUid = jobFlowDTO.getFrequencyuid() == null ? "" : jobFlowDTO.getFrequencyuid().trim();
		if (!frequencyUid.isEmpty() && !StrUtil.checkUUID(frequencyUid)) {
			throw new JCSRuntimeException("Invalid value of frequencyuid : " + frequencyUid);
		}
		jobFlowDTO.setFrequencyuid(frequencyUid);

		String supressJobDomain = jobFlowDTO.getSuppressjobdomain() == null ? "0" : jobFlowDTO.getSuppressjobdomain().trim();
		if (!("1".equals(supressJobDomain) || "0".equals(supressJobDomain))) {
			throw new JCSRuntimeException("Invalid value of suppressjobdomain : " + supressJobDomain);
		}
		jobFlowDTO.setSuppressjobdomain(supressJobDomain);
		
		// Null defaults to "0"; any single character is accepted, and longer or empty values are
		// rejected.
		String txDateRule = jobFlowDTO.getTxdaterule() == null ? "0" : jobFlowDTO.getTxdaterule().trim();
		if (txDateRule.length() != 1) {
			throw new JCSRuntimeException("Invalid value of txdaterule : " + txDateRule);
		}
		jobFlowDTO.setTxdaterule(txDateRule);
		
		// Null becomes 0, and the value must fit the signed 16-bit range [-32768, 32767]; 40000 is
		// rejected, -5 is accepted.
		int txOffsetDay = jobFlowDTO.getTxoffsetday()==null ? 0 : jobFlowDTO.getTxoffsetday();
		if(txOffsetDay > 32767 || txOffsetDay < -32768) {
			throw new JCSRuntimeException("Invalid value of txoffsetday : " + txOffsetDay);
		}
		jobFlowDTO.setTxoffsetday(txOffsetDay);

		String bypassError = jobFlowDTO.getBypasserror() == null ? "0" : jobFlowDTO.getBypasserror().trim();
		if (!("1".equals(bypassError) || "0".equals(bypassError))) {
			throw new JCSRuntimeException("Invalid value of bypasserror : " + bypassError);
		}
		jobFlowDTO.setBypasserror(bypassError);
		
		// Null counts as "O" and the value is upper-cased for this check only; the DTO's status
		// field is not rewritten here.
		String status = jobFlowDTO.getStatus() == null ? "O" : jobFlowDTO.getStatus().toUpperCase().trim();
		if (!("C".equals(status) || "O".equals(status))) {
			throw new JCSRuntimeException("Invalid value of status : " + status);
		}

		// parse only to verify that xmldata is well-formed
		try {
			// Borrows the XmlMapper that backs the injected HTTP converter; the parsed object is
			// discarded and only a parse failure matters.
			XmlMapper xmlMapper = ((XmlMapper)this.xmlConverter.getObjectMapper());
			xmlMapper.readValue(jobFlowDTO.getXmldata(), Object.class);
		} catch (IOException e) {
			throw new JCSRuntimeException("Invalid format of xmldata : " + jobFlowDTO.getXmldata());
		}
		
		// Optional: when non-empty it must parse with the yyyy-MM-dd HH:mm pattern; null is stored
		// as "".
		String onlineDatetime = jobFlowDTO.getOnlinedatetime() == null ? "" : jobFlowDTO.getOnlinedatetime().trim();
		if (!onlineDatetime.isEmpty()) {
			try {
				this.onlineOfflineDatetimeFormat.get().parse(onlineDatetime);
			} catch (ParseException e) {
				throw new JCSRuntimeException("Invalid value of onlinedatetime : " + onlineDatetime);
			}
		}
		jobFlowDTO.setOnlinedatetime(onlineDatetime);
		
		// Same rule and format as the online datetime.
		String offlineDatetime = jobFlowDTO.getOfflinedatetime() == null ? "" : jobFlowDTO.getOfflinedatetime().trim();
		if (!offlineDatetime.isEmpty()) {
			try {
				this.onlineOfflineDatetimeFormat.get().parse(offlineDatetime);
			} catch (ParseException e) {
				throw new JCSRuntimeException("Invalid value of offlinedatetime : " + offlineDatetime);
			}
		}
		jobFlowDTO.setOfflinedatetime(offlineDatetime);
	}
	/**
	 * A maximum version id of -1 means the flow has no checked-in versions. Any lookup failure is
	 * also treated as none, so the listing that filters on this drops the flow instead of failing.
	 */
	private boolean checkFlowHasCheckInData(JobFlowDTO jobFlow) {
		try {
			return this.helpDAO.getDBJobFlowVersionRecordsByFindMaxVersionID(jobFlow.getJobflowuid()) != -1;
		} 
		catch (Exception e) {
			return false;
		}
	}
	/**
	 * Validates the inputs, then requires an admin or the current check-out holder, and confirms
	 * the version exists. It then removes the live flow in rollback mode, which keeps its access
	 * rights and housekeeping entries, and reinserts the version under categoryUid, optionally
	 * renamed. Last, it writes a version entry. With no comment and version 3, the entry reads
	 * "[Restore from version 3]".
	 */
	public String restore(String jobFlowUid, Short versionId, String categoryUid, String newFlowName, String fromIp, User user, String comment) throws Exception {
		if (!StrUtil.checkUUID(jobFlowUid)) {
			throw new JCSRuntimeException("Invalid value of jobflowuid : " + jobFlowUid);
		}
		if (!StrUtil.checkUUID(categoryUid)) {
			throw new JCSRuntimeException("Invalid value of categoryuid : " + categoryUid);
		}		
		if (versionId == null || versionId < 1) {
			throw new JCSRuntimeException("Invalid value of versionid : " + versionId);
		}
		// Admins skip the holder check; for others only the user uid is compared, not the IP.
		if (!this.accessRightUtil.isAdminUser(user) && !user.getUseruid().equals(this.jobFlowCheckOutStatusAPI.getCheckOutStatus(jobFlowUid).getCheckoutuseruid())) {
			throw new AccessDeniedException("Permisssion deny!");
		}
		// Fetched only to confirm the version exists; insertFromVersion reads it again.
		Map<String, Object> versionRecord = this.helpDAO.getDBJobFlowVersionRecordForVC(jobFlowUid, versionId.toString());
		if (versionRecord == null || versionRecord.isEmpty()) {
			throw new JCSRuntimeException("Invalid value of versionid : " + versionId);
		}
		// Live rows are deleted before the version rows are reinserted under the same jobFlowUid.
		this.remove(jobFlowUid, true, user);
		this.insertFromVersion(jobFlowUid, newFlowName, versionId.toString(), categoryUid);
		String formatDate = this.versionControlDateFormat.get().format(new Date());
		if(comment == null || comment.isEmpty()) {
			comment = "[Restore from version " + versionId + "]";
		}
		this.versionControl.insertVersionData("flow", jobFlowUid, user.getUseruid(), fromIp, formatDate, comment);
		return jobFlowUid;
	}
	
	/**
	 * Requires a checked-in flow and modify right, plus an existing version. When doCheckIn is
	 * set, a version entry is written before the live rows are replaced, while they still exist.
	 * The flow then keeps its current category and takes the name stored in the version.
	 */
	public String rollback(String jobFlowUid, Short versionId, boolean doCheckIn, String comment, String fromIp, User user) throws Exception {
		if (!StrUtil.checkUUID(jobFlowUid)) {
			throw new JCSRuntimeException("Invalid value of jobflowuid : " + jobFlowUid);
		}
		if (versionId == null || versionId < 1) {
			throw new JCSRuntimeException("Invalid value of versionid : " + versionId);
		}
		// A null comment becomes "" because it is passed on to insertVersionData.
		if(comment == null) {
			comment = "";
		}
		JobFlowDTO jobFlow = this.getFlowByFlowUid(jobFlowUid);
		if (jobFlow == null) {
			throw new JCSRuntimeException("JobFlow does not exist!");
		}
		// Case-sensitive here, whereas inspectCheckOutStatus and checkout compare without case.
		if("O".equals(jobFlow.getStatus())) {
			throw new JCSRuntimeException("JobFlow Status is check out!");
		}
		if (!this.accessRightUtil.checkFlowPermission(jobFlowUid, user, AccessRightUtil.RIGHT_MODIFY)) {
			throw new AccessDeniedException("Permisssion deny!");
		}
		Map<String, Object> versionRecord = this.helpDAO.getDBJobFlowVersionRecordForVC(jobFlowUid, versionId.toString());
		if (versionRecord == null || versionRecord.isEmpty()) {
			throw new JCSRuntimeException("Invalid value of versionid : " + versionId);
		}
		if(doCheckIn) {
			String formatDate = this.versionControlDateFormat.get().format(new Date());			
			this.versionControl.insertVersionData("flow", jobFlowUid, user.getUseruid(), fromIp, formatDate, comment);
		}
		this.remove(jobFlowUid, true, user);
		// An empty newFlowName makes insertFromVersion keep the name stored in the version.
		this.insertFromVersion(jobFlowUid, "", versionId.toString(), jobFlow.getCategoryuid());
		return jobFlowUid;
	}
	
	/**
	 * Copies one stored version back into the live tables. The flow row comes first, with its
	 * category replaced and its name optionally replaced. Then come the flow map, the job
	 * execution and the job streams, each looked up through the JobFlowVersionUID read from the
	 * version record.
	 */
	private void insertFromVersion(String jobFlowUid, String newFlowName, String versionId, String cateogryUid) throws Exception {
		Map<String, Object> jobFlowVersionRecord = this.helpDAO.getDBJobFlowVersionRecordForVC(jobFlowUid, versionId);
		// Replaces the category stored with the version by the caller's category.
		jobFlowVersionRecord.remove("CategoryUID");
		jobFlowVersionRecord.put("CategoryUID", cateogryUid);
		if (newFlowName != null && !newFlowName.isEmpty()) {
			jobFlowVersionRecord.put("FlowName", newFlowName);
		}
		this.jobDAO.insertDBJobFlowFromVC(jobFlowVersionRecord);
		
		String jobFlowVersionUid = (String)jobFlowVersionRecord.get("JobFlowVersionUID");
		Map<String, Object> flowMapVersionRecord = this.helpDAO.getDBFlowMapVersionRecordForVC(jobFlowUid, versionId, jobFlowVersionUid);
		// A version without a flow map record skips this insert.
		if (flowMapVersionRecord.size() > 0) {
			flowMapVersionRecord.put("JobFlowUID", jobFlowUid);
			this.jobDAO.insertDBFlowMapFromVC(flowMapVersionRecord);
		}
		
		Map<String, Object> jobExecutionVersionRecord = this.jobDAO.getDBJobExecutionVersionRecord(jobFlowVersionUid);
		if(jobExecutionVersionRecord.size() != 0) {
			// The version key is dropped so the record can go into the live execution table.
			jobExecutionVersionRecord.remove("JobVersionUID");
			this.jobDAO.insertDBJobExecution(jobExecutionVersionRecord);
		}
		
		Vector<Map<String, Object>> jobStreamRecords = this.helpDAO.getDBJobStreamVersionRecords(jobFlowUid, versionId, jobFlowVersionUid);
		// Every stream row is tied to this flow uid before the batch insert.
		jobStreamRecords.forEach(m -> m.put("JobUID", jobFlowUid));
		this.jobDAO.insertDBJobStreamMany(jobStreamRecords);
	}

	/**
	 * In normal mode the flow must exist (getFlowByFlowUid throws otherwise), must not be checked
	 * out, and needs delete right. Both modes delete the execution, flow, stream, flow-exclude and
	 * notification data. Access rights and housekeeping entries are deleted only in normal mode,
	 * so restore and rollback keep them for the reused uid.
	 */
	public String remove(String jobFlowUid, boolean isRollback, User user) throws Exception {
		if (!StrUtil.checkUUID(jobFlowUid)) {
			throw new JCSRuntimeException("Invalid value of jobflowuid : " + jobFlowUid);
		}
		if(!isRollback) {
			JobFlowDTO jobFlow = this.getFlowByFlowUid(jobFlowUid);
			if("O".equals(jobFlow.getStatus())) {
				throw new JCSRuntimeException("JobFlow Status is check out!");
			}
			if (!this.accessRightUtil.checkFlowPermission(jobFlowUid, user, AccessRightUtil.RIGHT_DELETE)) {
				throw new AccessDeniedException("Permisssion deny!");
			}
		}

		// This connection is used only by the access-right and housekeeping deletes; the jobDAO
		// and helpDAO calls take just the uid.
		try (Connection connection = ConnectionUtil.getConnection()) {
			this.jobDAO.deleteDBJobExecution(jobFlowUid);
			this.jobDAO.deleteDBJobFlow(jobFlowUid);
			// The rollback flag is passed through, so stream deletion can differ between delete
			// and rollback.
			this.jobDAO.deleteDBJobStreamByJob(jobFlowUid, isRollback);
			this.jobDAO.deleteDBJobFlowExcludeByFlow(jobFlowUid);
			this.helpDAO.deleteNotificationAndList(jobFlowUid);
			if(!isRollback) {
				this.dbAccessRight.deleteByObject(connection, jobFlowUid);
				this.dbHouseKeepingList.deleteByTarget(connection, jobFlowUid);
			}
			return jobFlowUid;
		}
	}

	/**
	 * Needs modify right on the flow and add right on the target category. It renames,
	 * re-describes and re-categorizes the flow in one update, which must affect exactly one row.
	 */
	public String moveFlow(String jobFlowUid, String jobFlowName, String description, String categoryUid, User user) throws SQLException {
		// The 50-character limit is checked before trimming, so surrounding spaces count toward
		// it.
		if (StringUtils.isBlank(jobFlowName) || jobFlowName.length() > 50) {
			throw new JCSRuntimeException("Invalid value of jobflowname : " + jobFlowName);
		}
		
		if (!StrUtil.checkUUID(categoryUid)) {
			throw new JCSRuntimeException("Invalid value of categoryuid : " + categoryUid);
		}
		
		if (!this.accessRightUtil.checkFlowPermission(jobFlowUid, user, AccessRightUtil.RIGHT_MODIFY)) {
			throw new AccessDeniedException(this.accessRightUtil.handlePermissionDeny("Flow", AccessRightUtil.RIGHT_MODIFY));
		}
		if (!this.accessRightAPI.checkJobCategoryRight(categoryUid, user, AccessRightUtil.RIGHT_ADD)) {
			throw new AccessDeniedException(this.accessRightUtil.handlePermissionDeny("target Category", AccessRightUtil.RIGHT_ADD));
		}
		
		// Stored trimmed and upper-cased, matching how validateJobFlow normalizes names.
		jobFlowName = jobFlowName.trim().toUpperCase();
		
		try (Connection connection = ConnectionUtil.getConnection()) {
			int ret = this.dbJobFlow.moveJobFlow(connection, jobFlowUid, jobFlowName, description, categoryUid);
			if(ret != 1) {
				throw new JCSRuntimeException("Move jobFlow failed!");
			}
			return jobFlowUid;
		}
	}
	/**
	 * 
	 * @param jobFlowUid
	 * @param user
	 * @return uid
	 * @throws SQLException from getCheckOutStatus or database access
	 */
	public String releaseLock(String jobFlowUid, User user) throws SQLException {
		// Only the current holder, calling from the recorded IP, may release the lock. The flow
		// returns to status "C" and its check-out record is deleted, and no version entry is
		// written.
		if (!StrUtil.checkUUID(jobFlowUid)) {
			throw new JCSRuntimeException("Invalid value of jobflowuid : " + jobFlowUid);
		}
		JobFlowCheckOutStatusDTO checkout = this.jobFlowCheckOutStatusAPI.getCheckOutStatus(jobFlowUid);
		// The IP compared is the request's client IP from auth, not a parameter.
		if(this.accessRightUtil.isCurrentCheckOutUid(user.getUseruid(),checkout.getCheckoutuseruid())
				&&this.auth.getFromIp().equals(checkout.getFromip())) {
			try (Connection connection = ConnectionUtil.getConnection()) {
				if (!this.dbJobFlow.isUidExisting(connection, jobFlowUid)) {
					throw new JCSRuntimeException("JobFlow does not exist! uid : " + jobFlowUid);
				} else {
					// Both steps are needed: the status marks the flow checked in, and deleting
					// the check-out row clears the recorded holder and IP.
					this.dbJobFlow.updateStatus(connection, "C", jobFlowUid);
					this.dbJobFlowCheckOutStatus.delete(connection, jobFlowUid);
					
					return jobFlowUid;
				}
			}
		}else {
			throw new AccessDeniedException("Permission deny!");
		}
	}
	/**
	 * Denies only when the caller is neither the holder nor an admin and option2 of the function
	 * settings is '1'. With any other option2 value every caller reaches the release, and the IP
	 * is never checked. Example: a non-admin who is not the holder succeeds when option2 is '0'.
	 */
	public String forceReleaseLock(String jobFlowUid, User user) throws SQLException {
		if (!StrUtil.checkUUID(jobFlowUid)) {
			throw new JCSRuntimeException("Invalid value of jobflowuid : " + jobFlowUid);
		}
		JobFlowCheckOutStatusDTO checkout = this.jobFlowCheckOutStatusAPI.getCheckOutStatus(jobFlowUid);
		if (!(this.accessRightUtil.isCurrentCheckOutUid(user.getUseruid(),checkout.getCheckoutuseruid()) 
				|| this.accessRightUtil.isAdminUser(user)) && '1' ==functionSettingAPI.getSetting().getOption2()) {
			throw new AccessDeniedException("Permission deny!");
		} else {
			try (Connection connection = ConnectionUtil.getConnection()) {
				if (!this.dbJobFlow.isUidExisting(connection, jobFlowUid)) {
					throw new JCSRuntimeException("JobFlow does not exist! uid : " + jobFlowUid);
				} else {
					this.dbJobFlow.updateStatus(connection, "C", jobFlowUid);
					this.dbJobFlowCheckOutStatus.delete(connection, jobFlowUid);
					
					return jobFlowUid;
				}
			}
		}
	}
	/**
	 * Needs modify right. If the flow is already at "O", every branch throws, even when the caller
	 * is the holder. Otherwise a check-out map with the caller's uid, IP and current time is
	 * handed to versionControl.checkOut.
	 */
	public String checkout (String jobFlowUid, String comment, String fromIp, User user) throws Exception {
		if (!this.accessRightUtil.checkFlowPermission(jobFlowUid, user, AccessRightUtil.RIGHT_MODIFY)) {
			throw new AccessDeniedException("Permission deny!");
		}
		
		JobFlowDTO flow = this.getFlowByFlowUid(jobFlowUid);
		if(StringUtils.isBlank(flow.getJobflowuid())) {
			throw new JCSRuntimeException("JobFlow does not exist!");
		}
		else if("O".equalsIgnoreCase(flow.getStatus())) {
			JobFlowCheckOutStatusDTO checkOut = this.jobFlowCheckOutStatusAPI.getCheckOutStatus(jobFlowUid);
			if(checkOut.getCheckoutuseruid() == null || checkOut.getCheckoutuseruid().isEmpty()) {
				throw new AccessDeniedException("The flow has been checkout!");
			}
			else {
				// The holder's user name goes into the message when it is known; otherwise only
				// the IP is shown.
				TrinityUserDTO checkOutUser = this.trinityUserAPI.getTrinityUserByUserUid(checkOut.getCheckoutuseruid());
				if(checkOutUser.username == null || checkOutUser.username.isEmpty()) {
					throw new AccessDeniedException("The flow has been checkout at " + checkOut.getFromip()+"!");
				}else {
					throw new JCSRuntimeException("The flow has been checkout by the " + 
							checkOutUser.username + " at " + checkOut.getFromip()+"!");
				}
			}
		}
		
		Map<String, String> checkOutDataMap = new HashMap<String, String>();
		checkOutDataMap.put("type", "flow");
		checkOutDataMap.put("objuid", jobFlowUid);
		checkOutDataMap.put("comment", comment);
		checkOutDataMap.put("checkoutuseruid", user.getUseruid());
		checkOutDataMap.put("fromip", fromIp);
		checkOutDataMap.put("checkouttime", this.jobAPI.getDatetimeString());
		this.versionControl.checkOut(checkOutDataMap);
		
		return jobFlowUid;
	}
	
	/**
	 * Needs modify right and status "O", with both the IP and the user uid matching the check-out
	 * record. Only then is a check-in version written, stamped with jobAPI's current datetime
	 * string. Any other status is reported as an administrator unlock.
	 */
	public String checkin (String jobFlowUid, String comment, String fromIp, User user) throws Exception {
		if (!this.accessRightUtil.checkFlowPermission(jobFlowUid, user, AccessRightUtil.RIGHT_MODIFY)) {
			throw new AccessDeniedException("Permission deny!");
		}
		
		JobFlowDTO flow = this.getFlowByFlowUid(jobFlowUid);
		if("O".equalsIgnoreCase(flow.getStatus())) {
			JobFlowCheckOutStatusDTO checkOutStatus = this.jobFlowCheckOutStatusAPI.getCheckOutStatus(jobFlowUid);
			
			if(!fromIp.equals(checkOutStatus.getFromip()) || !user.getUseruid().equals(checkOutStatus.getCheckoutuseruid())) {
				throw new JCSRuntimeException("The flow is not check out by current user now!");
			}else {
				String date = this.jobAPI.getDatetimeString();
				this.versionControl.insertVersionAboutDataForCheckIn("flow", jobFlowUid, user.getUseruid(), fromIp, date, comment);
			}
		}
		else {
			throw new JCSRuntimeException("The flow have been unlocked by Administrator!");
		}
		
		return jobFlowUid;
	}

	/**
	 * Rejects a blank name or an empty category set before querying; results keep the order the
	 * DAO returns.
	 */
	public List<JobFlowDTO> getJobFlowsByFlowNameAndCategoryUids(String flowName, Set<String> categoryUids) throws SQLException {
		if (StringUtils.isBlank(flowName)) {
			throw new JCSRuntimeException("Empty job flow name.");
		}
		if (categoryUids.isEmpty()) {
			throw new JCSRuntimeException("Empty category uid.");
		}
		try (Connection connection = ConnectionUtil.getConnection()) {
			return this.dbJobFlow.getRecordsByFlowNameAndCategoryUids(connection, flowName, categoryUids).stream()
				.map(this::convertToDTO)
				.collect(Collectors.toList());
		}
	}
	
	/**
	 * The DAO fills the vector by name, and each row is mapped to a DTO in order.
	 */
	public List<JobFlowDTO> getJobFlowsByFlowName(String jobFlowName) throws SQLException {
		if (StringUtils.isBlank(jobFlowName)) {
			throw new JCSRuntimeException("Empty job flow name.");
		}

		try (Connection connection = ConnectionUtil.getConnection()) {
			Vector<Map<String, Object>> records = new Vector<>();
			this.dbJobFlow.getRecordsByName(connection, jobFlowName, records);
			return records.stream()
				.map(this::convertToDTO)
				.collect(Collectors.toList());
		}
	}
	
	/**
	 * Gated by the run right rather than modify, with no check-out requirement; true writes 1 and
	 * false writes 0. An unmatched uid updates nothing and still returns flowUid.
	 */
	public String changeJobFlowActivate(String flowUid, Boolean activate, User user) throws SQLException {
		if (!this.accessRightUtil.checkFlowPermission(flowUid, user, AccessRightUtil.RIGHT_RUN)) {
			throw new AccessDeniedException("Permission deny!");
		}
		String sql = "UPDATE JobFlow SET activate=? WHERE JobFlowUID=?;";
		int act = activate ? 1 :0;
		try (Connection connection = ConnectionUtil.getConnection();
			PreparedStatement pstmt = connection.prepareStatement(sql)) {
			pstmt.setInt(1, act);
			pstmt.setString(2, flowUid);
			pstmt.execute();
			
			return flowUid;
		}
	}
	
	/**
	 * parallelStream with Collectors.toList keeps the vector's order despite mapping in parallel.
	 */
	public List<JobFlowDTO> getAllFlows() throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			Vector<Map<String, Object>> records = new Vector<>();
			this.dbJobFlow.getRecords(conn, records);
			
			return records.parallelStream()
				.map(this::convertToDTO)
				.collect(Collectors.toList());
		}
	}
	
	/**
	 * No UUID check on categoryuid, unlike getFlowsWithVersionByCategory.
	 */
	public List<JobFlowDTO> getFlowsByCategory(String categoryuid) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			Vector<Map<String, Object>> records = new Vector<>();
			this.dbJobFlow.getRecordsByCategoryEx(conn, categoryuid, records);
			
			return records.parallelStream()
				.map(this::convertToDTO)
				.collect(Collectors.toList());
		}
	}
	
	/**
	 * Keeps only flows with at least one checked-in version; the filter makes one helpDAO lookup
	 * per flow, spread across parallel threads.
	 */
	public List<JobFlowDTO> getFlowsWithVersionByCategory(String categoryuid) throws SQLException {
		if (!StrUtil.checkUUID(categoryuid)) {
			throw new JCSRuntimeException("Invalid value of categoryuid : " + categoryuid);
		}
		try (Connection conn = ConnectionUtil.getConnection()) {
			Vector<Map<String, Object>> records = new Vector<>();
			this.dbJobFlow.getRecordsByCategoryEx(conn, categoryuid, records);
			
			return records.parallelStream()
				.map(this::convertToDTO)
				.filter(this::checkFlowHasCheckInData)
				.collect(Collectors.toList());
		}
	}
	
	/**
	 * Every uid must be a UUID; an empty set passes the check.
	 */
	public List<JobFlowDTO> getFlowsByFlowUids(Set<String> jobFlowUids) throws SQLException {
		if (jobFlowUids.stream().anyMatch(uid -> !StrUtil.checkUUID(uid))) {
			throw new JCSRuntimeException("Contain invalid jobflowuid : " + jobFlowUids);
		}
		
		try (Connection conn = ConnectionUtil.getConnection()) {
			return this.dbJobFlow.getRecordsByJobFlowUids(conn, jobFlowUids).stream()
				.map(this::convertToDTO)
				.collect(Collectors.toList());
		}
	}
	
	/**
	 * Throws when no row is found, and returns null only when a row exists but its mapped uid is
	 * empty.
	 */
	public JobFlowDTO getFlowByFlowUid(String flowUid) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			Map<String, Object> record = new HashMap<>();
			this.dbJobFlow.getRecord(conn, flowUid, record);

			if (record.size() <= 0) {
				throw new JCSRuntimeException("JobFlow does not exist!");
			}
			JobFlowDTO dto = this.convertToDTO(record);
			if (dto.getJobflowuid() != null && dto.getJobflowuid().length() > 0) {
				return dto;
			}
			else {
				return null;
			}
		}
	}

	/**
	 * The empty check runs after the connection is opened; try-with-resources still closes it when
	 * the check throws.
	 */
	public List<JobFlowDTO> getFlowsByEntity(String entityUid) throws SQLException {
		try (Connection con = ConnectionUtil.getConnection()) {
			if (entityUid == null || entityUid.length() == 0) {
				throw new JCSRuntimeException("Entity Uid can not be empty!");
			}
			return this.dbJobFlow.getRecordsByEntityUid(con, entityUid).parallelStream()
				.map(this::convertToDTO)
				.collect(Collectors.toList());
		}
	}
}
