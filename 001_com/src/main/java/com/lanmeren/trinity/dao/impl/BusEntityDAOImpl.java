/*
 * Serves business-entity and job-category records to the rest of the program through JDBC. Each
 * method opens its own connection from ConnectionUtil and builds a new DB helper for the table it
 * needs. It passes the connection to that helper and closes it in a finally block, whether the
 * helper returns or throws. Read methods create an empty Vector or HashMap, let the helper fill it
 * and return it, while write methods pass back the helper's int result. No state is shared between
 * calls, so methods need no particular order; the delete methods also remove dependent rows on the
 * same connection.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IBusEntityDAO;
import com.lanmeren.trinity.dao.IImpactAnalysis;
import com.lanmeren.trinity.db.IDBAccessRight;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBBusEntityVariable;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobAlert;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobCategoryVariable;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobDAGExclude;
import com.lanmeren.trinity.db.IDBJobDependencyRule;
import com.lanmeren.trinity.db.IDBJobExclude;
import com.lanmeren.trinity.db.IDBJobExecution;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBJobFlowExclude;
import com.lanmeren.trinity.db.IDBJobNote;
import com.lanmeren.trinity.db.IDBJobOwner;
import com.lanmeren.trinity.db.IDBJobSourceMetaTable;
import com.lanmeren.trinity.db.IDBJobStep;
import com.lanmeren.trinity.db.IDBJobStepDM;
import com.lanmeren.trinity.db.IDBJobStream;
import com.lanmeren.trinity.db.IDBJobTargetMetaTable;
import com.lanmeren.trinity.db.IDBJobVariable;
import com.lanmeren.trinity.db.IDBMutexJob;
import com.lanmeren.trinity.db.IDBNotification;
import com.lanmeren.trinity.db.IDBNotificationList;
import com.lanmeren.trinity.db.IDBObjectAlias;
import com.lanmeren.trinity.db.impl.DBAccessRight;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBBusEntityVariable;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobAlert;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobCategoryVariable;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobDAGExclude;
import com.lanmeren.trinity.db.impl.DBJobDependencyRule;
import com.lanmeren.trinity.db.impl.DBJobExclude;
import com.lanmeren.trinity.db.impl.DBJobExecution;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBJobFlowExclude;
import com.lanmeren.trinity.db.impl.DBJobNote;
import com.lanmeren.trinity.db.impl.DBJobOwner;
import com.lanmeren.trinity.db.impl.DBJobSourceMetaTable;
import com.lanmeren.trinity.db.impl.DBJobStep;
import com.lanmeren.trinity.db.impl.DBJobStepDM;
import com.lanmeren.trinity.db.impl.DBJobStream;
import com.lanmeren.trinity.db.impl.DBJobTargetMetaTable;
import com.lanmeren.trinity.db.impl.DBJobVariable;
import com.lanmeren.trinity.db.impl.DBMutexJob;
import com.lanmeren.trinity.db.impl.DBNotification;
import com.lanmeren.trinity.db.impl.DBNotificationList;
import com.lanmeren.trinity.db.impl.DBObjectAlias;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Service;

/**
 * Declares no fields, so calls never influence each other through the instance and each one owns
 * its connection from open to close.
 */
@Service
public class BusEntityDAOImpl implements IBusEntityDAO {

	@Override
	public Vector<Map<String, Object>> getDBBusEntityCategoryRecords()
			throws Exception {
		// The helper adds rows to this vector in place; if it adds none, the caller gets an empty
		// vector rather than null.
		Vector<Map<String, Object>> recordsEntityCategory = new Vector<Map<String, Object>>();
		IDBBusEntityCategory dbentitycate = new DBBusEntityCategory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbentitycate.getRecords(conn, recordsEntityCategory);
		} finally {
			// Closing in finally releases the connection even when getRecords throws, and the
			// exception still propagates to the caller unchanged.
			conn.close();
		}
		return recordsEntityCategory;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBBusEntityCategoryRecordsByEntity(
			String entityuid) throws Exception {
		// Rows for the given entity UID are collected here; an entity with no categories yields an
		// empty vector.
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBBusEntityCategory dbentitycate = new DBBusEntityCategory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbentitycate.getRecordsByEntity(conn, entityuid, records);
		} finally {
			conn.close();
		}
		return records;
	}
	
	@Override
	public Map<String, Object> getDBBusEntityCategoryRecordsBySEntityCategory(
			String jobuid, String type) throws Exception {
		// Filled in place by the helper, so a lookup that matches nothing returns an empty map,
		// not null.
		Map<String, Object> record = new HashMap<String, Object>();
		IDBBusEntityCategory dbentitycate = new DBBusEntityCategory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The helper takes the map before type, unlike this method's own parameter order.
			dbentitycate.getRecordsBySEntityCategory(conn, jobuid, record, type);
		} finally {
			conn.close();
		}
		return record;
	}
	
	@Override
	public Map<String, Object> getDBBusEntityCategoryRecordByCategoryUID(
			String cateuid) throws Exception {
		// An empty map comes back when no category has the given UID.
		Map<String, Object> record = new HashMap<String, Object>();
		IDBBusEntityCategory dbentitycate = new DBBusEntityCategory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbentitycate.getRecordByCategory(conn, cateuid, record);
		} finally {
			conn.close();
		}
		return record;
	}
	
	@Override
	public int insertDBBusEntityCategory(Map<String, Object> record)throws Exception {
		IDBBusEntityCategory dbentitycate = new DBBusEntityCategory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The int is the helper's own result, passed back unchanged; the finally block still
			// closes the connection after this value is computed and before the caller receives
			// it.
			int ret = dbentitycate.insert(conn, record);
			return ret;
		} finally {
			conn.close();
		}
	}
	
	@Override
	public int moveDBBusEntityCategory(String oldentityuid,
			String newentityuid, String cateuid) throws Exception {
		IDBBusEntityCategory dbentcate = new DBBusEntityCategory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// Arguments pass through in the same order as this method takes them: old entity, new
			// entity, then category.
			int ret = dbentcate.move(conn, oldentityuid, newentityuid, cateuid);
			return ret;
		} finally {
			conn.close();
		}
	}
	
	@Override
	public Vector<Map<String, Object>> getDBBusEntityRecords() throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBBusEntity dbentity = new DBBusEntity();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// Unfiltered read: whatever the helper returns for all entities is collected into the
			// vector.
			dbentity.getRecords(conn, records);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public Map<String, Object> getDBBusEntityRecord(String uid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBBusEntity dbentity = new DBBusEntity();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The map stays empty when no entity has this UID.
			dbentity.getRecord(conn, uid, record);
		} finally {
			conn.close();
		}
		return record;
	}
	
	@Override
	public boolean isDBBusEntityNameExisting(String entityName)
			throws Exception {
		IDBBusEntity dbentity = new DBBusEntity();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// Name check without an entity UID; the two-argument overload below also forwards the
			// UID to the helper.
			boolean ret = dbentity.isNameExisting(conn, entityName);
			return ret;
		} finally {
			conn.close();
		}
	}
	
	@Override
	public boolean isDBBusEntityNameExisting(String entityUid, String entityName)
			throws Exception {
		IDBBusEntity dbentity = new DBBusEntity();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// Forwards the entity UID as well as the name to the helper's matching overload.
			boolean ret = dbentity.isNameExisting(conn, entityUid, entityName);
			return ret;
		} finally {
			conn.close();
		}
	}
	
	@Override
	public boolean isDBBusEntityContainCategory(String entityuid)throws Exception {
		IDBBusEntity dbentity = new DBBusEntity();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The answer comes entirely from the helper's query on this connection.
			boolean ret = dbentity.isContainCategory(conn, entityuid);
			return ret;
		} finally {
			conn.close();
		}
	}
	
	@Override
	public int insertDBBusEntity(Map<String, Object> record) throws Exception {
		IDBBusEntity dbentity = new DBBusEntity();
		Connection conn = ConnectionUtil.getConnection();
		try {
			int ret = dbentity.insert(conn, record);
			return ret;
		} finally {
			conn.close();
		}
	}


	@Override
	public int updateDBBusEntity(Map<String, Object> record) throws Exception {
		IDBBusEntity dbentity = new DBBusEntity();
		Connection conn = ConnectionUtil.getConnection();
		try {
			int ret = dbentity.update(conn, record);
			return ret;
		} finally {
			conn.close();
		}
	}
	/**
	 * Removes the entity row, then on the same connection its access rights, object aliases and
	 * entity variables.
	 */
	@Override
	public int deleteDBBusEntity(String entityuid) throws Exception {
		IDBBusEntity dbentity = new DBBusEntity();
		Connection conn = ConnectionUtil.getConnection();
		try {
			int ret = dbentity.delete(conn, entityuid);
			// These dependent deletes run after the main delete, and their results are ignored.
			// This method issues no commit or rollback, so whether earlier deletes persist when a
			// later one throws depends on the connection's settings.
			IDBAccessRight dbAccessRight = new DBAccessRight();
			dbAccessRight.deleteByObject(conn, entityuid);
			
			IDBObjectAlias dbObjectAlias = new DBObjectAlias();
			dbObjectAlias.deleteByEntityUid(conn, entityuid);
			IDBBusEntityVariable dbBusEntityVar = new DBBusEntityVariable();
			dbBusEntityVar.delete(conn, entityuid);
			// The returned count comes from the entity delete alone, not from the dependent
			// deletes.
			return ret;
		} finally {
			conn.close();
		}
	}

	@Override
	public Map<String, Object> getDBJobCategoryRecord(String categoryUID)
			throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobCategory dbcategory = new DBJobCategory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The map stays empty when no job category has this UID.
			dbcategory.getRecord(conn, categoryUID, record);
		} finally {
			conn.close();
		}
		return record;
	}
	
	/**
	 * The record map is handed to the helper as lookup input, while recordsCate receives the
	 * matching categories.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobCategoryRecordsByBusentity(
			Map<String, Object> record) throws Exception {
		Vector<Map<String, Object>> recordsCate = new Vector<Map<String, Object>>();
		IDBJobCategory dbCate = new DBJobCategory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The helper takes the result vector before the input record.
			dbCate.getRecordsByBusentity(conn, recordsCate, record);
		} finally {
			conn.close();
		}
		return recordsCate;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBJobCategoryRecordsByEntity(String uid)
			throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobCategory dbcategory = new DBJobCategory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// Categories belonging to the entity UID are added to records; none found means an
			// empty vector.
			dbcategory.getRecordsByEntity(conn, uid, records);
		} finally {
			conn.close();
		}

		return records;		
	}

	@Override
	public boolean isDBJobCategoryNameExisting(String entityUID,String categoryName)
			throws Exception {
		IDBJobCategory dbcategory = new DBJobCategory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// Checks the name within the given entity, since the entity UID goes to the helper
			// with the name.
			boolean ret = dbcategory.isNameExisting(conn, entityUID, categoryName);
			return ret;
		} finally {
			conn.close();
		}
	}

	@Override
	public boolean isDBJobCategoryNameExisting(String entityUID,String categoryUID,
			String categoryName) throws Exception {
		IDBJobCategory dbcategory = new DBJobCategory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// This overload also forwards the category UID to the helper's four-argument check.
			boolean ret = dbcategory
					.isNameExisting(conn, entityUID, categoryUID, categoryName);
			return ret;
		} finally {
			conn.close();
		}
	}

	@Override
	public boolean isDBJobCategoryContainJob(String cateuid) throws Exception {
		IDBJobCategory dbcategory = new DBJobCategory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// Both containment checks answer only from the helper's query; neither changes any
			// data.
			boolean ret = dbcategory.isContainJob(conn, cateuid);
			return ret;
		} finally {
			conn.close();
		}
	}
	
	@Override
	public boolean isDBJobCategoryContainFlow(String cateuid) throws Exception {
		IDBJobCategory dbcategory = new DBJobCategory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			boolean ret = dbcategory.isContainFlow(conn, cateuid);
			return ret;
		} finally {
			conn.close();
		}
	}
	
	
	
	@Override
	public int insertDBJobCategory(Map<String, Object> record) throws Exception {
		IDBJobCategory dbcategory = new DBJobCategory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// Returns the helper's insert result unchanged.
			int ret = dbcategory.insert(conn, record);
			return ret;
		} finally {
			conn.close();
		}
	}

	@Override
	public int updateDBJobCategory(Map<String, Object> record) throws Exception {
		IDBJobCategory dbcategory = new DBJobCategory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// Returns the helper's update result unchanged.
			int ret = dbcategory.update(conn, record);
			return ret;
		} finally {
			conn.close();
		}
	}

	/**
	 * This method itself removes only the category row and its access rights; the wider cascade
	 * over jobs, flows and DAGs is in deleteDBJobCategoryIncludeJob.
	 */
	@Override
	public int deleteDBJobCategory(String cateuid) throws Exception {
		IDBJobCategory dbcategory = new DBJobCategory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			int ret = dbcategory.delete(conn, cateuid);
			IDBAccessRight dbAccessRight = new DBAccessRight();
			dbAccessRight.deleteByObject(conn, cateuid);

			
			// The count reflects only the category delete.
			return ret;
		} finally {
			conn.close();
		}
	}

	/**
	 * Deletes a category and its dependants on one connection. It starts with the category row,
	 * its variables, access rights and notifications. For each job it then removes steps, step DM
	 * rows, variables, meta tables, dependency rules, streams, executions, notes, owners, mutex
	 * and exclude entries, rights, alerts and notifications. Flows and DAGs follow in the same
	 * way, and metadata relations for the collected step UIDs come last.
	 */
	@Override
	public int deleteDBJobCategoryIncludeJob(String cateuid) throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		try {
			IDBAccessRight dbAccessRight = new DBAccessRight();
			IDBJobCategory dbcategory = new DBJobCategory();
			IDBJobCategoryVariable dbcategoryVariable = new DBJobCategoryVariable();
			IDBJob dbJob = new DBJob();
			IDBJobVariable dbJobVariable = new DBJobVariable();
			IDBJobExecution dbJobExecution = new DBJobExecution();
			IDBJobNote dbJobNote = new DBJobNote();
			IDBJobOwner dbJobOwner = new DBJobOwner();
			IDBJobStep dbstep = new DBJobStep();
			IDBJobStepDM dbstepdm = new DBJobStepDM();
			IDBJobTargetMetaTable dbjtmeta = new DBJobTargetMetaTable();
			IDBJobSourceMetaTable dbjsmeta = new DBJobSourceMetaTable();
			IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
			IDBJobStream dbstream = new DBJobStream();
			IDBJobFlow dbjobflow = new DBJobFlow();
			IDBNotification noti = new DBNotification();
			IDBNotificationList notiList = new DBNotificationList();
			IImpactAnalysis analysis = new ImpactAnalysisImpl();
			IDBMutexJob dbMutexJob = new DBMutexJob();
			IDBJobExclude dbJobExclude = new DBJobExclude();
			IDBJobFlowExclude dbJobFlowExclude = new DBJobFlowExclude();
			IDBJobAlert dbJobAlert = new DBJobAlert();
			IDBJobDAG dbJobDAG = new DBJobDAG();
			IDBJobDAGExclude dbJobDAGExclude = new DBJobDAGExclude();
			// Step UIDs from every job are gathered here before the step rows are deleted, because
			// the metadata-relation cleanup at the end needs them once the steps are gone.
			List<String> stepList = new ArrayList<String>();
			
			dbcategory.delete(conn, cateuid);
			dbcategoryVariable.delete(conn, cateuid);
			
			dbAccessRight.deleteByObject(conn, cateuid);
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			// Category notifications are read before deleteByJob removes them, because their
			// NotificationUIDs are still needed to delete the matching notification-list rows.
			noti.getRecordsByTargetUid(conn, records, cateuid);
			noti.deleteByJob(conn, cateuid);
			for (Map<String, Object> record : records) {
				String notiUid = (String)record.get("NotificationUID");
				notiList.delete(conn, notiUid);
			}
			
			// One vector is reused for the jobs, flows and DAG lookups, so it is cleared before
			// each one; otherwise earlier rows would be processed again.
			records.clear();
			dbJob.getRecordsByCategory(conn, cateuid, records);
			for (Map<String, Object> record : records) {
				Vector<Map<String, Object>> stepRecords = new Vector<Map<String, Object>>();
				String jobUid = (String)record.get("JobUID");
				// Steps are read before deleteByJob below removes them; for example, a job with
				// two steps adds two UIDs to stepList.
				dbstep.getRecords(conn, jobUid, stepRecords);
				for (Map<String, Object> stepRecord : stepRecords) {
					stepList.add((String)stepRecord.get("StepUID"));
				}
				// Step DM rows are deleted by job UID before the step rows themselves.
				dbstepdm.deleteByJob(conn, jobUid);
				dbstep.deleteByJob(conn, jobUid);
				dbJob.delete(conn, jobUid);
				dbJobVariable.delete(conn, jobUid);
				dbjtmeta.deleteByJob(conn, jobUid);
				dbjsmeta.deleteByJob(conn, jobUid);
				dbdeprule.deleteByJob(conn, jobUid, false);
				dbstream.deleteByJob(conn,jobUid,false);
				dbJobExecution.delete(conn, jobUid);
				dbJobNote.delete(conn, jobUid);
				dbJobOwner.deleteAll(conn, jobUid);
				
				dbMutexJob.deleteByJobUid(conn, jobUid);
				dbJobExclude.deleteByJob(conn, jobUid);
				dbAccessRight.deleteByObject(conn, jobUid);
				dbJobAlert.delete(conn, jobUid);
				
				Vector<Map<String, Object>> notiRecords = new Vector<Map<String, Object>>();
				// Each job notification is deleted by its own NotificationUID together with its
				// list rows. This differs from the category's notifications above, which are
				// removed in bulk by target.
				noti.getRecordsByTargetUid(conn, notiRecords, jobUid);
				for (Map<String, Object> notiRecord : notiRecords) {
					String notiUid = (String)notiRecord.get("NotificationUID");
					
					noti.delete(conn, notiUid);
					notiList.delete(conn, notiUid);
				}
			}
			
			records.clear();
			// Flows are found by category UID and cleaned up the same way as jobs, with their own
			// exclude table.
			dbjobflow.getRecordsByCategory(conn, cateuid, records);
			for (Map<String, Object> record : records) {
				String flowUid = (String)record.get("JobFlowUID");
				dbjobflow.delete(conn, flowUid);
				// Flow streams go through the same deleteByJob call used for jobs and DAGs, keyed
				// here by the flow UID.
				dbstream.deleteByJob(conn,flowUid,false);
				
				dbJobFlowExclude.deleteByFlow(conn, flowUid);
				dbJobExecution.delete(conn, flowUid);
				dbAccessRight.deleteByObject(conn, flowUid);
				
				Vector<Map<String, Object>> notiRecords = new Vector<Map<String, Object>>();
				noti.getRecordsByTargetUid(conn, notiRecords, flowUid);
				for (Map<String, Object> notiRecord : notiRecords) {
					String notiUid = (String)notiRecord.get("NotificationUID");
					
					noti.delete(conn, notiUid);
					notiList.delete(conn, notiUid);
				}
			}
			
			records.clear();
			// DAGs get the same cleanup pattern, using the DAG exclude table and keyed by
			// JobDAGUID.
			dbJobDAG.getRecordsByCategory(conn, cateuid, records);
			for (Map<String, Object> record : records) {
				String dagUid = (String)record.get("JobDAGUID");
				// The execution rows for the DAG are deleted before the DAG row itself.
				dbJobExecution.delete(conn, dagUid);
				dbJobDAG.delete(conn, dagUid);
				
				dbstream.deleteByJob(conn,dagUid,false);
				dbJobDAGExclude.deleteByDAG(conn, dagUid);
				dbAccessRight.deleteByObject(conn,dagUid);
				
				Vector<Map<String, Object>> notiRecords = new Vector<Map<String, Object>>();
				noti.getRecordsByTargetUid(conn, notiRecords, dagUid);
				for (Map<String, Object> notiRecord : notiRecords) {
					String notiUid = (String)notiRecord.get("NotificationUID");
					
					noti.delete(conn, notiUid);
					notiList.delete(conn, notiUid);
				}
			}
			
			// Runs last through a separate ImpactAnalysisImpl that is not given this connection.
			// If the category held no jobs or steps, an empty stepList is still passed.
			analysis.deleteMetarelationByStepUidList(stepList);
		} finally {
			conn.close();
		}
		
		// Returns 0 on every successful run; failures surface only as exceptions.
		return 0;
	}
}
