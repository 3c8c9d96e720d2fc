/*
 * Manages job categories: creating, editing, looking up, moving, duplicating and removing them,
 * plus checking whether one may be deactivated. Most methods open their own connection from
 * ConnectionUtil, pass it to the injected DAOs and close it before returning. Records travel as
 * maps keyed by column name, and convertToDTO turns them into JobCategoryDTO objects. Input and
 * state problems surface as JCSRuntimeException carrying a user-facing message. Removal comes in
 * two forms: a plain delete that refuses while jobs, flows or DAGs remain, and a cascading delete
 * that removes them first through JobFlowAPI, JobDAGAPI and JobAPI.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.dao.IDuplicateControl;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBBusEntity;
import com.lanmeren.trinity.lib.db.IDBBusEntityCategory;
import com.lanmeren.trinity.lib.db.IDBHouseKeepingList;
import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobCategory;
import com.lanmeren.trinity.lib.db.IDBJobCategoryVariable;
import com.lanmeren.trinity.lib.db.IDBJobDAG;
import com.lanmeren.trinity.lib.db.IDBJobFlow;
import com.lanmeren.trinity.lib.db.IDBNotification;
import com.lanmeren.trinity.lib.db.impl.DBBusEntity;
import com.lanmeren.trinity.lib.db.impl.DBJobCategoryVariable;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.auditing.AuditingHelper;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobCategoryDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobCategoryAPI {
	@Autowired
	private IDBJob dbJob;

	@Autowired
	private IDBJobFlow dbJobFlow;

	@Autowired
	private IDBJobDAG dbJobDAG;

	@Autowired
	private JobAPI jobAPI;

	@Autowired
	private JobFlowAPI flowAPI;

	@Autowired
	private JobDAGAPI dagAPI;

	@Autowired
	private IDBJobCategory dbCategory;

	@Autowired
	private IDBBusEntityCategory dbBusEntityCate;

	@Autowired
	private IDBAccessRight dbAccessRight;

	@Autowired
	private IDBNotification dbNotification;

	@Autowired
	private IDBHouseKeepingList dbHouseKeepingList;

	/**
	 * Jackson mapper that convertToDTO uses to turn every category record map returned here into a
	 * JobCategoryDTO.
	 */
	@Autowired
	private ObjectMapper mapper;

	/**
	 * Does the actual copying of jobs for duplicateCategory; this class only prepares the target
	 * category and the check-out record.
	 */
	@Autowired
	private IDuplicateControl duplicateControl;

	/**
	 * Supplies the readable names of flows, DAGs and jobs used in the "referenced by" messages of
	 * removeCategoryAndUnderJobs.
	 */
	@Autowired
	private AuditingHelper auditingHelper;

	/**
	 * Finds cross-category relations and full object names for checkEnableInactivate.
	 */
	@Autowired
	private IHelpDAO helpDAO;

	public List<JobCategoryDTO> getCategoriesByBusEntityNameAndCategoryName(String busEntityName, String categoryName) throws SQLException {
		try (Connection connection = ConnectionUtil.getConnection()) {
			// Each record map is converted through convertToDTO, so this list has the same field
			// mapping as the single-record getters below.
			return dbCategory.getRecordsByBusEntityNameAndCategoryName(connection, busEntityName, categoryName)
					.stream().map(this::convertToDTO).collect(Collectors.toList());
		}
	}

	/**
	 * Returns the new category uid and also writes that uid and the upper-cased name back into
	 * categoryDto, so the caller's object reflects what was stored.
	 */
	public String createCategory(String entityuid, JobCategoryDTO categoryDto) throws SQLException {
		IDBBusEntity dbEntity;
		// The uid is generated before any validation, but it is returned only if every step below
		// succeeds.
		String categoryuid = UUID.randomUUID().toString();
		Connection conn = null;
		try {
			String categoryname = categoryDto.categoryname;
			if (null == categoryname || categoryname.length() <= 0) {
				throw new JCSRuntimeException("Category Name can not be empty!");
			}
			// Names are stored upper-cased, which is why the name lookups below also upper-case
			// their input; "etl" is stored as "ETL".
			categoryname = categoryname.toUpperCase();
			String description = categoryDto.description;
			if (null == description) {
				description = "";
			}
			String activate = categoryDto.activate;
			if (null == activate || activate.length() <= 0) {
				// A missing or empty activate value defaults to "1", so new categories start out
				// active unless the DTO says otherwise.
				activate = "1";
			}
			String xmldata = categoryDto.xmldata;
			if (null == xmldata) {
				xmldata = "";
			}

			dbEntity = new DBBusEntity();
			conn = ConnectionUtil.getConnection();
			Map<String, Object> entityRecord = new HashMap<String, Object>();
			dbEntity.getRecord(conn, entityuid, entityRecord);
			// getRecord fills the passed map; an empty map after the call means no business entity
			// has this uid.
			if (entityRecord.size() <= 0) {
				throw new JCSRuntimeException("Entity does not exist!");
			}

			// The duplicate check is scoped to the entity, so the same name may exist under
			// different entities.
			if (dbCategory.isNameExisting(conn, entityuid, categoryname)) {
				throw new JCSRuntimeException("Duplicate Category Name!");
			}

			// Create category record.
			Map<String, Object> categoryRecord = new HashMap<String, Object>();
			categoryRecord.put("CategoryUID", categoryuid);
			categoryRecord.put("CategoryName", categoryname);
			categoryRecord.put("Description", description);
			categoryRecord.put("Activate", activate);
			categoryRecord.put("XMLData", xmldata);
			categoryDto.categoryuid = categoryuid;
			categoryDto.categoryname = categoryname;
			int ret = dbCategory.insert(conn, categoryRecord);
			// Exactly one inserted row counts as success; any other count aborts before the entity
			// link and access-right rows are written.
			if (ret != 1) {
				throw new JCSRuntimeException("Create Job Category fail!");
			}

			// Link the category to its business entity.
			Map<String, Object> ecRecord = new HashMap<String, Object>();
			ecRecord.put("BusEntityUID", entityuid);
			ecRecord.put("CategoryUID", categoryuid);
			dbBusEntityCate.insert(conn, ecRecord);

			// Insert default access right record.
			Map<String, Object> arRecord = new HashMap<String, Object>();
			// The default access-right row uses the literal PeopleUID "default" with all eight
			// flags set to "0", keyed by the new category uid.
			arRecord.put("PeopleUID", "default");
			arRecord.put("ObjectUID", categoryuid);
			arRecord.put("Flag1", "0");
			arRecord.put("Flag2", "0");
			arRecord.put("Flag3", "0");
			arRecord.put("Flag4", "0");
			arRecord.put("Flag5", "0");
			arRecord.put("Flag6", "0");
			arRecord.put("Flag7", "0");
			arRecord.put("Flag8", "0");
			dbAccessRight.insert(conn, arRecord);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return categoryuid;
	}

	/**
	 * Copies the jobs of oldCategoryUid into a target category, either an existing one given by
	 * targetCategoryUid or a new one named categoryName under targetBusEntityUid, and returns the
	 * target category's uid.
	 */
	public String duplicateCategory(String oldCategoryUid, String targetBusEntityUid, String targetCategoryUid,
			String categoryName, String domainUid, boolean removeFrequency,
			boolean removeConnection, String fromIP, User user) throws Exception {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			IDBBusEntity dbEntity = new DBBusEntity();
			Map<String, Object> entityRecord = new HashMap<String, Object>();
			dbEntity.getRecord(conn, targetBusEntityUid, entityRecord);
			if (entityRecord.size() <= 0) {
				throw new JCSRuntimeException("Entity does not exist!");
			}

			Map<String, Object> targetCategoryRecord = new HashMap<>();
			// A non-empty targetCategoryUid must already exist; otherwise a new category is
			// created, which validates and upper-cases categoryName and opens its own separate
			// connection.
			if(null!=targetCategoryUid && targetCategoryUid.length()>0) {
				dbCategory.getRecord(conn,targetCategoryUid,targetCategoryRecord);
				if(targetCategoryRecord.isEmpty()) {
					throw new JCSRuntimeException("Category does not exist!");
				}
			}else {
				JobCategoryDTO categoryDto =new JobCategoryDTO();
				categoryDto.categoryname = categoryName;
				categoryDto.description = "";
				categoryDto.xmldata="";
				targetCategoryUid = this.createCategory(targetBusEntityUid,categoryDto);
			}

			// Check-out data handed to duplicateJobs: the acting user, caller IP, the time string
			// from getDatetimeString and a fixed "Duplicated Job" comment.
			Map<String, Object> recordCheckOutStatus = new HashMap<>();
			recordCheckOutStatus.put("CheckOutUserUID", user.getUseruid());
			recordCheckOutStatus.put("FromIp", fromIP);
			recordCheckOutStatus.put("CheckOutTime", getDatetimeString());
			recordCheckOutStatus.put("Comment", "Duplicated Job");

			// Domain replacement is requested only when a non-empty domainUid is given; null or ""
			// turns it off.
			boolean isReplaceDomain = true;
			if (null == domainUid || domainUid.isEmpty()) {
				isReplaceDomain = false;
			}

			duplicateControl.duplicateJobs(oldCategoryUid, domainUid, targetCategoryUid, isReplaceDomain, removeFrequency,
					removeConnection, recordCheckOutStatus);
		} catch(Exception e) {
			// JCSRuntimeException, including "Duplicate Category Name!" from createCategory,
			// passes through unchanged so its message reaches the caller as is.
			if(e instanceof JCSRuntimeException) {
				throw e;
			}
			String msg = e.getMessage();
			// Other errors whose message contains "Duplicate" become JCSRuntimeException with only
			// the message; anything else is wrapped in a plain Exception that keeps the original
			// as its cause.
			if(msg != null && msg.contains("Duplicate")) {
				throw new JCSRuntimeException(msg);
			}else {
				throw new Exception(msg, e);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return  targetCategoryUid;
	}

	/**
	 * Returns whatever dbJob.selectNow yields on a fresh connection; duplicateCategory stores it
	 * as CheckOutTime.
	 */
	public String getDatetimeString() throws SQLException {
		try (Connection connection = ConnectionUtil.getConnection()) {
			return dbJob.selectNow(connection);
		}
	}

	/**
	 * Replaces name, description, activate flag and XML data of an existing category and returns
	 * categoryUid; the same defaults as createCategory apply to null fields.
	 */
	public String editCategory(String entityUid, String categoryUid, JobCategoryDTO categoryDto) throws SQLException {
		if (null == entityUid) {
			throw new JCSRuntimeException("Entity Uid can not be empty!");
		}
		if (null == categoryUid) {
			throw new JCSRuntimeException("Category Uid can not be empty!");
		}
		IDBBusEntity dbEntity;
		Connection conn = null;
		try {
			String categoryname = categoryDto.categoryname;
			if (null == categoryname || categoryname.length() <= 0) {
				throw new JCSRuntimeException("Category Name can not be empty!");
			}
			categoryname = categoryname.toUpperCase();
			String description = categoryDto.description;
			if (null == description) {
				description = "";
			}
			String activate = categoryDto.activate;
			if (null == activate || activate.length() <= 0) {
				activate = "1";
			}
			String xmldata = categoryDto.xmldata;
			if (null == xmldata) {
				xmldata = "";
			}

			dbEntity = new DBBusEntity();
			conn = ConnectionUtil.getConnection();
			// Unlike createCategory, the entity is only checked for existence here and is not
			// loaded.
			if (!dbEntity.isUidExisting(conn, entityUid)) {
				throw new JCSRuntimeException("Entity Uid does not exist!");
			}

			// Load the existing category record and apply the new values.
			Map<String, Object> categoryRecord = new HashMap<String, Object>();
			dbCategory.getRecord(conn, categoryUid, categoryRecord);
			if (categoryRecord.size() < 1) {
				throw new JCSRuntimeException("Category Uid does not exist!");
			}
			String oldName = (String) categoryRecord.get("CategoryName");
			// The loaded record is reused, so any columns not overwritten below keep their stored
			// values in the update.
			categoryRecord.put("CategoryUID", categoryUid);
			categoryRecord.put("CategoryName", categoryname);
			categoryRecord.put("Description", description);
			categoryRecord.put("Activate", activate);
			categoryRecord.put("XMLData", xmldata);
			// The name clash check runs only when the name actually changes: renaming "ETL" to
			// "etl" upper-cases to "ETL", equals the old name ignoring case, and skips the check.
			if (!oldName.equalsIgnoreCase(categoryname) && dbCategory.isNameExisting(conn, entityUid, categoryname)) {
				throw new JCSRuntimeException("Duplicate Entity Name!");
			}

			int ret = dbCategory.update(conn, categoryRecord);
			// Zero updated rows means the category vanished between the read above and this
			// update.
			if (ret < 1) {
				throw new JCSRuntimeException("This Job Category does not exist!");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return categoryUid;
	}

	/*
	 * When deactivating, checks whether any job(s)/flow(s)/jobDAG(s) under the category
	 * have 'Job Stream' or 'Dependency Rules' relations to other categories' objects.
	 * Returns "true" if there are none (or the check fails), otherwise a message
	 * listing the related objects.
	 */
	public String checkEnableInactivate(String categoryUid, boolean activate, User user) throws SQLException {
		if (!activate) {
			try {
				// Each returned map holds a "Uid" and a "Type", which getFullName turns into the
				// text listed in the message.
				List<Map<String, String>> uidList = helpDAO.checkCategoryCanInactivated(categoryUid);
				if (uidList.isEmpty()) {
					return "true";
				} else {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < uidList.size(); i++) {
						Map<String, String> record = uidList.get(i);
						String uid = record.get("Uid");
						String type = record.get("Type");
						String fullName = helpDAO.getFullName(uid, type);
						sb.append("[" + fullName + "]\n");
					}
					// Drops the final "\n" appended in the loop; the list is non-empty here, so
					// the buffer always has at least one line to trim.
					sb.delete(sb.length() - 1, sb.length());
					String msg = "Category cannot be deactivated when Job(s)/Flow(s)/JobDAG(s) under the category has "
							+ "'Job Stream' or 'Dependency Rules'" + " relations to other categories\u2019s Job(s)/Flow(s)/JobDAG(s).\n" + sb.toString();
					return msg;
				}
			} catch (Exception e) {
				// Errors from the relation check are only printed, and the method falls through to
				// return "true".
				e.printStackTrace();
			}
		}
		return "true";
	}

	/**
	 * Deletes a category only when it holds no jobs, flows or DAGs, checked in that order so the
	 * first non-empty kind decides the message.
	 */
	public String removeCategory(String categoryUid) throws SQLException {
		Connection conn = null;
		try {
			if (null == categoryUid) {
				throw new JCSRuntimeException("Category Uid can not be empty!");
			}
			categoryUid = categoryUid.trim();
			IDBJobCategoryVariable dbVar = new DBJobCategoryVariable();
			conn = ConnectionUtil.getConnection();
			if (dbCategory.isContainJob(conn, categoryUid)) {
				throw new JCSRuntimeException("Delete Job under this category first!");
			}
			if (dbCategory.isContainFlow(conn, categoryUid)) {
				throw new JCSRuntimeException("Delete Flow under this category first!");
			}
			if (dbCategory.isContainJobDAG(conn, categoryUid)) {
				throw new JCSRuntimeException("Delete JobDAG under this category first!");
			}

			// Category variables are deleted before the category itself; if the category row then
			// turns out not to exist, the method still throws.
			dbVar.delete(conn, categoryUid);
			int ret = dbCategory.delete(conn, categoryUid);
			if (ret < 1) {
				throw new JCSRuntimeException("This Category Uid does not exist!");
			}

			// Delete notification, access right and housekeeping records if exists.
			dbNotification.deleteByJob(conn, categoryUid);
			dbAccessRight.deleteByObject(conn, categoryUid);
			dbHouseKeepingList.deleteByTarget(conn, categoryUid);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return "Remove Job Category success.";
	}

	/**
	 * Deletes a category together with all its flows, DAGs and jobs, but only after confirming
	 * none is checked out and no job is referenced from outside the category.
	 */
	public String removeCategoryAndUnderJobs(String categoryUid, User user) throws Exception {
		Connection conn = null;
		try {
			if (null == categoryUid) {
				throw new JCSRuntimeException("Category Uid can not be empty!");
			}
			categoryUid = categoryUid.trim();
			IDBJobCategoryVariable dbVar = new DBJobCategoryVariable();
			conn = ConnectionUtil.getConnection();

			// All three record lists are loaded up front and reused for the check-out test, the
			// reference test and the deletion loops.
			Vector<Map<String, Object>> jobRecords =new  Vector<Map<String, Object>>();
			dbJob.getRecordsByCategory(conn,categoryUid,jobRecords);

			Vector<Map<String, Object>> flowRecords = new Vector<Map<String, Object>>();
			dbJobFlow.getRecordsByCategory(conn,categoryUid,flowRecords);

			Vector<Map<String, Object>> dagRecords = new Vector<Map<String, Object>>();
			dbJobDAG.getRecordsByCategory(conn,categoryUid,dagRecords);

			StringBuilder msg = new StringBuilder();

			for(Map<String, Object> flowRecord :flowRecords){
				// Status "O" marks a checked-out object; flows are checked first, then DAGs, then
				// jobs, and the first hit aborts before anything is deleted.
				if(flowRecord.get("Status").equals("O")) {
					throw new JCSRuntimeException("Flow: " + flowRecord.get("FlowName") + " is check out!");
				}
			}

			for(Map<String, Object> dagRecord :dagRecords){
				if(dagRecord.get("Status").equals("O")) {
					throw new JCSRuntimeException("JobDAG: " + dagRecord.get("DAGName") + " is check out!");
				}
			}

			for(Map<String, Object> jobRecord :jobRecords){
				if(jobRecord.get("Status").equals("O")) {
					throw new JCSRuntimeException("Job: " + jobRecord.get("JobName") + " is check out!");
				}
			}

			for(Map<String, Object> jobRecord :jobRecords){
				String jobUid = (String) jobRecord.get("JobUID");
				String jobName = (String) jobRecord.get("JobName");

				// Flows using this job, minus the flows inside this category, leave only outside
				// references. Example: job J used by in-category F1 and outside F2 gives [F1, F2],
				// F1 is removed, and the error names F2.
				List<String> inJobFlowUidList = dbJob.getFlowUidByMapJob(conn, jobUid);
				if(inJobFlowUidList.size()>0) {
					for (Map<String, Object> flowRecord : flowRecords) {
						// The index advances only when nothing is removed, so every occurrence of
						// a matching uid is removed, not just the first.
						for(int i=0;i<inJobFlowUidList.size();){
							if(inJobFlowUidList.get(i).equals((String) flowRecord.get("JobFlowUID"))){
								inJobFlowUidList.remove(i);
							}else{
								i++;
							}
						}
					}
					if (inJobFlowUidList.size() > 0) {
						for (String jobFlowUid : inJobFlowUidList) {
							msg.append(auditingHelper.getJobFlowDesc(jobFlowUid) + ",");
						}
						// Cuts the trailing comma so the list reads "A,B" inside the parentheses.
						msg.setLength(msg.length() - 1);
						throw new JCSRuntimeException("Job(" + jobName + ") referenced by Flow(" + msg.toString() + ")");
					}
				}

				// The same subtraction is done for DAGs: only DAGs outside this category that
				// contain the job block the delete.
				List<String> inJobDAGUidList = dbJob.getDAGUidByMapJob(conn, jobUid);
				if(inJobDAGUidList.size()>0){
					for (Map<String, Object> dagRecord : dagRecords) {
						for(int i=0;i<inJobDAGUidList.size();){
							if(inJobDAGUidList.get(i).equals((String) dagRecord.get("JobDAGUID"))){
								inJobDAGUidList.remove(i);
							}else{
								i++;
							}
						}
					}
					if (inJobDAGUidList.size() > 0) {
						for (String jobDAGUid : inJobDAGUidList) {
							msg.append(auditingHelper.getJobDAGDesc(jobDAGUid) + ",");
						}
						msg.setLength(msg.length() - 1);
						throw new JCSRuntimeException(
								"Job(" + jobName + ") referenced by JobDAG(" + msg.toString() + ")");
					}
				}

				// Jobs pointing to this one as a link job block the delete unless they are
				// themselves in this category and will be removed with it.
				List<String> inLinkJobUidList = dbJob.getJobUidRefLinkJob(conn, jobUid);

				if(inLinkJobUidList.size()>0){
					for (Map<String, Object> jobRecord2 : jobRecords) {
						for(int i=0;i<inLinkJobUidList.size();){
							if(inLinkJobUidList.get(i).equals((String) jobRecord2.get("JobUID"))){
								inLinkJobUidList.remove(i);
							}else{
								i++;
							}
						}
					}

					if (inLinkJobUidList.size() > 0) {
						for (String linkJobUid : inLinkJobUidList) {
							msg.append(auditingHelper.getJobDesc(linkJobUid) + ",");
						}
						msg.setLength(msg.length() - 1);

						throw new JCSRuntimeException("Job(" + jobName + ") referenced by link Job(" + msg.toString() + ")");
					}
				}

			}

			// Flows and DAGs go first so that the jobs they contain are no longer mapped when the
			// jobs are removed.
			for(Map<String, Object> flowRecord :flowRecords){
				flowAPI.remove((String)flowRecord.get("JobFlowUID"),false,user);
			}

			for(Map<String, Object> dagRecord :dagRecords){
				dagAPI.remove((String) dagRecord.get("JobDAGUID"),false,user);
			}

			// Jobs that reference another job (RefJobUID) are removed before the jobs they reference.
			jobRecords.sort((r1,r2)-> compareLinkJob(r1,r2));
			for(Map<String, Object> jobRecord :jobRecords){
				jobAPI.removeJob((String) jobRecord.get("JobUID"),user);
			}

			// The containment checks are repeated after the cascade and fail if anything under the
			// category is still present.
			if (dbCategory.isContainJob(conn, categoryUid)) {
				throw new JCSRuntimeException("Delete Job under this category first!");
			}
			if (dbCategory.isContainFlow(conn, categoryUid)) {
				throw new JCSRuntimeException("Delete Flow under this category first!");
			}
			if (dbCategory.isContainJobDAG(conn, categoryUid)) {
				throw new JCSRuntimeException("Delete JobDAG under this category first!");
			}

			dbVar.delete(conn, categoryUid);
			int ret = dbCategory.delete(conn, categoryUid);
			if (ret < 1) {
				throw new JCSRuntimeException("This Category Uid does not exist!");
			}

			// Delete notification, access right and housekeeping records if exists.
			dbNotification.deleteByJob(conn, categoryUid);
			dbAccessRight.deleteByObject(conn, categoryUid);
			dbHouseKeepingList.deleteByTarget(conn, categoryUid);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return "Remove Job Category success.";
	}

	/**
	 * Loads one category by uid and throws "Category does not exist!" when the lookup fills
	 * nothing.
	 */
	public JobCategoryDTO getCategoryByCategoryUid(String categoryUid) throws SQLException {
		Map<String, Object> category = new HashMap<String, Object>();
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			dbCategory.getRecord(conn, categoryUid, category);
			if (category.size() <= 0) {
				throw new JCSRuntimeException("Category does not exist!");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return convertToDTO(category);
	}

	public JobCategoryDTO getCategoryByCategoryName(String entityName, String categoryName) throws SQLException {
		Map<String, Object> categoryRecord = new HashMap<String, Object>();
		Connection conn = null;
		try {
			// check whether entity exist
			IDBBusEntity dbEntity = new DBBusEntity();
			conn = ConnectionUtil.getConnection();
			// Both names are upper-cased to match how createCategory stores names; the entity is
			// resolved by name first, then its uid scopes the category lookup.
			entityName = entityName.toUpperCase();
			categoryName = categoryName.toUpperCase();

			Map<String, Object> entityRecord = new HashMap<String, Object>();
			dbEntity.getRecordByName(conn, entityName, entityRecord);
			if (entityRecord.size() <= 0) {
				throw new JCSRuntimeException("Entity Name does not exist!");
			}
			String entityuid = (String) entityRecord.get("BusEntityUID");

			// query category with entity uid and category name.
			dbCategory.getRecordByEntityAndName(conn, entityuid, categoryName, categoryRecord);
			if (categoryRecord.size() <= 0) {
				throw new JCSRuntimeException("Category does not exist!");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return convertToDTO(categoryRecord);
	}

	/**
	 * Returns every category with this name, upper-cased for the lookup; an empty list, not an
	 * error, when none match.
	 */
	public List<JobCategoryDTO> getCategoriesByCategoryName(String categoryName) throws SQLException {
		List<JobCategoryDTO> categoriesDto = new ArrayList<JobCategoryDTO>();
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();

			// query categories by category name.
			categoryName = categoryName.toUpperCase();
			Vector<Map<String, Object>> categories = new Vector<Map<String, Object>>();
			dbCategory.getRecordsByName(conn, categoryName, categories);
			for (Map<String, Object> category : categories) {
				categoriesDto.add(convertToDTO(category));
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return categoriesDto;
	}

	public JobCategoryDTO getCategoryByJobUid(String jobUid) throws SQLException {
		Map<String, Object> category = new HashMap<String, Object>();
		Connection conn = null;
		try {
			if (null == jobUid) {
				throw new JCSRuntimeException("Job Uid can not be empty!");
			}

			conn = ConnectionUtil.getConnection();
			Map<String, Object> jobRecord = new HashMap<String, Object>();
			dbJob.getRecord(conn, jobUid, jobRecord);
			if (jobRecord.size() <= 0) {
				throw new JCSRuntimeException("Job does not exist!");
			}

			// A job with no CategoryUID is looked up with an empty uid instead of null; when that
			// lookup fills nothing, the method throws "Category does not exist!".
			String categoryuid = (String) jobRecord.get("CategoryUID");
			if (null != categoryuid) {
				categoryuid = categoryuid.trim();
			} else {
				categoryuid = "";
			}

			dbCategory.getRecord(conn, categoryuid, category);
			if (category.size() <= 0) {
				throw new JCSRuntimeException("Category does not exist!");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return convertToDTO(category);
	}

	public List<JobCategoryDTO> getAllCategories() throws SQLException {
		List<JobCategoryDTO> categoriesDto = new ArrayList<JobCategoryDTO>();
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> categories = new Vector<Map<String, Object>>();
			dbCategory.getRecords(conn, categories);
			for (Map<String, Object> category : categories) {
				categoriesDto.add(convertToDTO(category));
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return categoriesDto;
	}

	/**
	 * No existence check is made on entityUid; an unknown uid simply yields an empty list.
	 */
	public List<JobCategoryDTO> getCategoriesByEntity(String entityUid) throws SQLException {
		List<JobCategoryDTO> categoriesDto = new ArrayList<JobCategoryDTO>();

		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> categories = new Vector<Map<String, Object>>();
			dbCategory.getRecordsByEntity(conn, entityUid, categories);
			for (Map<String, Object> category : categories) {
				categoriesDto.add(convertToDTO(category));
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return categoriesDto;
	}

	private JobCategoryDTO convertToDTO(Map<String, Object> category) {
		// ObjectMapper.convertValue maps the record's keys onto JobCategoryDTO properties, so
		// column names in the record must match what the DTO accepts.
		return mapper.convertValue(category, JobCategoryDTO.class);
	}

	/**
	 * Re-links a category to another business entity by deleting its current link row and
	 * inserting a new one.
	 */
	public void moveCategory(String targetBusentityuid, String categoryuid) throws SQLException {
		try (Connection connection = ConnectionUtil.getConnection()) {
			// The target is checked after the connection is opened; try-with-resources still
			// closes it when this throws.
			if (targetBusentityuid == null || targetBusentityuid.trim().isEmpty()) {
				throw new JCSRuntimeException("targetBusentityuid is empty.");
			}
			// Remove the existing entity link first.
			int ret = dbBusEntityCate.delete(connection, categoryuid);
			// Exactly one link row must be deleted; zero or several rows stop the move before the
			// new link is inserted.
			if (ret != 1) {
				throw new JCSRuntimeException("Move category failed!");
			}

			Map<String, Object> ecRecord = new HashMap<String, Object>();
			ecRecord.put("BusEntityUID", targetBusentityuid);
			ecRecord.put("CategoryUID", categoryuid);
			dbBusEntityCate.insert(connection, ecRecord);
		}
	}

	/**
	 * Orders job records for removal: a record with a non-empty RefJobUID ranks before one without
	 * it, and any two records of the same kind compare equal.
	 */
	private int compareLinkJob(Map<String, Object> r1 ,Map<String, Object> r2){
		String r1_refJob = (String)r1.get("RefJobUID");
		String r2_refJob = (String)r2.get("RefJobUID");
		// This branch is taken when at least one RefJobUID is null or empty; the inner tests then
		// put the side that has a value first. Example: r1 "X", r2 null returns -1.
		if(r1_refJob==null || r1_refJob.length()<=0  || r2_refJob==null||r2_refJob.length()<=0){
			if(r1_refJob!=null && r1_refJob.length()>0){
				return -1;
			}else if(r2_refJob!=null && r2_refJob.length()>0){
				return 1;
			}else{
				return 0;
			}
		}else {
			// Two records that both have a RefJobUID are treated as equal, so their relative order
			// is not changed.
			return 0;
		}
	}
}
