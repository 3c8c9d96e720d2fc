/*
 * Keeps rows that pair a people uid (a role or a user) with an object uid and carry eight string
 * flags, Flag1 to Flag8, for five kinds of object: functions, jobs and job flows, aliases, agents
 * and virtual agents, and connections. Each write method opens one connection from ConnectionUtil
 * and walks a list of AccessRightDTO. It checks each entry against the role, user and object
 * stores, silently skips any entry that fails, and inserts, updates or deletes a row through
 * dbAccessRight. It returns the changed uids joined by "/". Each read method loads all rows for
 * one people or object uid, converts them with convertAccessRightToDTO and adds type and display
 * names; every method closes its connection in a finally block.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBBusEntity;
import com.lanmeren.trinity.lib.db.IDBConnection;
import com.lanmeren.trinity.lib.db.IDBJCSAgent;
import com.lanmeren.trinity.lib.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobFlow;
import com.lanmeren.trinity.lib.db.IDBObjectAlias;
import com.lanmeren.trinity.lib.db.IDBRole;
import com.lanmeren.trinity.lib.db.IDBUser;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.AccessRightDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only fields are the three injected stores; every other store object is
 * built fresh inside each method, so no call leaves state behind in this object and calls do not
 * depend on one another's order.
 */
@Deprecated
@Service
public class PermissionAPI {
	
	/**
	 * Job store, asked first whether an object uid is a job and, in the read methods, for the
	 * record that supplies the job's display name.
	 */
	@Autowired
	private IDBJob dbJob;
	/**
	 * Job flow store, consulted only after dbJob has said the uid is not a job, so a uid known to
	 * both is always treated as a job.
	 */
	@Autowired
	private IDBJobFlow dbJobFlow;
	/**
	 * Every read and write of the rights rows, for all five object kinds, goes through this one
	 * store, keyed by the pair of people uid and object uid.
	 */
	@Autowired
	private IDBAccessRight dbAccessRight;

	// Functional Permissions
	public String addFunctionalPermissions(List<AccessRightDTO> permissionsDto) throws SQLException {
		// A null or empty list is rejected before any connection opens; problems with single
		// entries, in contrast, are skipped without an error, so the caller learns which rows were
		// added only from the returned string.
		if (null == permissionsDto || permissionsDto.size() < 1)
			throw new JCSRuntimeException("AccessRight List can not be empty!");
		// Collects each added object uid followed by "/"; the trailing slash is cut off after the
		// loop.
		StringBuffer retMsg = new StringBuffer("");
		// Starts as null so the finally block can tell whether a connection was ever opened and
		// needs closing.
		Connection conn = null;
		try {
			// Only the role store is built here, so functional rights can be granted to roles and
			// not to users.
			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();

			// One connection serves every entry in the list and is closed once, in the finally
			// block, even if an entry throws.
			conn = ConnectionUtil.getConnection();
			for (AccessRightDTO permissionDto : permissionsDto) {
				String objectuid = permissionDto.objectuid;
				if (null == objectuid)
					continue;
				// The DTO carries a short function name, not a uid: "Connection" becomes
				// "function-connection", while an unknown or differently cased name such as
				// "connection" becomes "" and is skipped by the next check.
				objectuid = getFunctionalName(objectuid);
				if (objectuid.trim().equals(""))
					continue;
				String peopleuid = permissionDto.peopleuid;
				// The null test comes first so a null uid is never passed to the role lookup; a
				// uid that is not a known role skips the entry.
				if (null == peopleuid || !dbRole.isUidExisting(conn, peopleuid))
					continue; // people must be a role, existing in the system
				// An existing row for this pair skips the entry, so adding never overwrites flags;
				// changing flags is left to editFunctionalPermissions.
				if (dbAccessRight.isPKsExisting(conn, peopleuid, objectuid))
					continue;
				String view = permissionDto.view; // Flag1
				// Only the exact strings "0" and "1" are kept; null, "true", "yes" or " 1" with a
				// space all fall back to "0".
				if (null == view || !(view.equals("0") || view.equals("1")))
					view = "0"; // default 0, do not grant permission by default
				String add = permissionDto.add; // Flag2
				if (null == add || !(add.equals("0") || add.equals("1")))
					add = "0"; // default 0
				String delete = permissionDto.delete; // Flag3
				if (null == delete || !(delete.equals("0") || delete.equals("1")))
					delete = "0"; // default 0
				String edit = permissionDto.edit; // Flag4
				if (null == edit || !(edit.equals("0") || edit.equals("1")))
					edit = "0"; // default 0

				// The map keys are the column names handed to insert; for functional rights Flag5
				// to Flag8 are always "0", so run, rerun, grant and importAndExport in the DTO are
				// ignored.
				Map<String, Object> accessRecord = new HashMap<String, Object>();
				accessRecord.put("PeopleUID", peopleuid);
				accessRecord.put("ObjectUID", objectuid);
				accessRecord.put("Flag1", view);
				accessRecord.put("Flag2", add);
				accessRecord.put("Flag3", delete);
				accessRecord.put("Flag4", edit);
				accessRecord.put("Flag5", "0");
				accessRecord.put("Flag6", "0");
				accessRecord.put("Flag7", "0");
				accessRecord.put("Flag8", "0");
				
				// Only a positive row count records the object uid; for example, adding "Domain"
				// and "Profile" yields "function-domain/function-profile/" before trimming.
				int ret = dbAccessRight.insert(conn, accessRecord); // AccessRights Table Operation
				if (ret > 0) retMsg.append(objectuid + "/");
			}
		} finally {
			// A failure while closing is swallowed so it cannot replace an exception already
			// thrown from the loop or spoil the result.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		// Drops the trailing "/"; when nothing was added the buffer is empty, the length test
		// fails and "" is returned.
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1)
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		return retMsgStr;
	}

	/**
	 * Rewrites the flags of functional rows that already exist, using the same entry filtering and
	 * flag defaults as addFunctionalPermissions; unlike add and remove, the people uid is not
	 * checked against the role store, only against the existing row.
	 */
	public String editFunctionalPermissions(List<AccessRightDTO> permissionsDto) throws SQLException {
		if (null == permissionsDto || permissionsDto.size() < 1)
			throw new JCSRuntimeException("AccessRight List can not be empty!");
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			for (AccessRightDTO permissionDto : permissionsDto) {
				String objectuid = permissionDto.objectuid;
				if (null == objectuid)
					continue;
				// The same short-name mapping as in add, so the caller passes "Domain" and not
				// "function-domain".
				objectuid = getFunctionalName(objectuid);
				if (objectuid.trim().equals(""))
					continue;
				String peopleuid = permissionDto.peopleuid;
				if (null == peopleuid)
					continue;
				// A pair with no row is skipped, so editing never creates a row; creating one is
				// the job of addFunctionalPermissions.
				if (!dbAccessRight.isPKsExisting(conn, peopleuid, objectuid))
					continue;
				String view = permissionDto.view; // Flag1
				if (null == view || !(view.equals("0") || view.equals("1")))
					view = "0"; // default 0, do not grant permission by default
				String add = permissionDto.add; // Flag2
				if (null == add || !(add.equals("0") || add.equals("1")))
					add = "0"; // default 0
				String delete = permissionDto.delete; // Flag3
				if (null == delete || !(delete.equals("0") || delete.equals("1")))
					delete = "0"; // default 0
				String edit = permissionDto.edit; // Flag4
				if (null == edit || !(edit.equals("0") || edit.equals("1")))
					edit = "0"; // default 0

				// No PeopleUID or ObjectUID keys go into this map; the pair is passed separately
				// to update as the row key, and Flag5 to Flag8 are reset to "0" on every edit.
				Map<String, Object> accessRecord = new HashMap<String, Object>();
				accessRecord.put("Flag1", view);
				accessRecord.put("Flag2", add);
				accessRecord.put("Flag3", delete);
				accessRecord.put("Flag4", edit);
				accessRecord.put("Flag5", "0");
				accessRecord.put("Flag6", "0");
				accessRecord.put("Flag7", "0");
				accessRecord.put("Flag8", "0");
				
				// Each updated row adds its object uid to the result, in list order.
				int ret = dbAccessRight.update(conn, peopleuid, objectuid, accessRecord); // AccessRights Table Operation
				if (ret > 0) retMsg.append(objectuid + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1)
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		return retMsgStr;
	}

	/**
	 * Deletes functional rows named by short function name and role uid; entries whose role is
	 * unknown or whose row is absent are skipped rather than reported.
	 */
	public String removeFunctionalPermissions(List<AccessRightDTO> permissionsDto) throws SQLException {
		if (null == permissionsDto || permissionsDto.size() < 1)
			throw new JCSRuntimeException("AccessRight List can not be empty!");
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();

			conn = ConnectionUtil.getConnection();
			for (AccessRightDTO permissionDto : permissionsDto) {
				String objectuid = permissionDto.objectuid;
				if (null == objectuid)
					continue;
				objectuid = getFunctionalName(objectuid);
				if (objectuid.trim().equals(""))
					continue;
				String peopleuid = permissionDto.peopleuid;
				// As in add, the holder must be a known role; a user uid here skips the entry even
				// if a row exists for it.
				if (null == peopleuid || !dbRole.isUidExisting(conn, peopleuid))
					continue; // people must be a role, existing in the system
				// Checking first means an absent row is skipped quietly instead of relying on the
				// delete count alone.
				if (!dbAccessRight.isPKsExisting(conn, peopleuid, objectuid))
					continue;
				// Deletes exactly the row keyed by this pair; the object uid is appended only when
				// the count is positive.
				int ret = dbAccessRight.deleteByPKs(conn, peopleuid, objectuid); // AccessRights Table Operation
				if (ret > 0) retMsg.append(objectuid + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1)
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		return retMsgStr;
	}

	/**
	 * Deletes rows by people uid in one call and reports failure by exception instead of a result
	 * string.
	 */
	public String removeFunctionalPermissionsByPeopleUid(String peopleUid) throws SQLException {
		Connection conn = null;
		try {
			// The check sits inside the try, so the finally still runs, but with conn still null
			// it has nothing to close.
			if (null == peopleUid)
				throw new JCSRuntimeException("Role Uid can not be empty!");
			conn = ConnectionUtil.getConnection();
			// The delete is keyed only by the people uid; nothing in this method limits it to
			// objects whose uid holds "function-".
			int ret = dbAccessRight.deleteByPeopleWithRet(conn, peopleUid); // AccessRights Table Operation
			// The error is decided purely by the delete count, so a role that exists but holds no
			// rows also gets "Role Uid does not exist!".
			if (ret < 1)
				throw new JCSRuntimeException("Role Uid does not exist!");
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		// A fixed message is returned whenever at least one row was deleted.
		return "Remove Functional Permissions success.";
	}

	/**
	 * Lists the functional rights of one role: all rows for the uid are read and only those whose
	 * object uid contains "function-" are kept, each labelled as a Role holding a Function.
	 */
	public List<AccessRightDTO> getFunctionalPermissionsByPeopleUid(String peopleUid) throws SQLException {
		List<AccessRightDTO> permissionsDto = new ArrayList<AccessRightDTO>();

		Connection conn = null;
		try {
			// Rejects a null uid before any connection is opened; an unknown uid is not an error
			// and simply yields an empty list.
			if (null == peopleUid)
				throw new JCSRuntimeException("Role Uid can not be empty!");

			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();

			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			// The store fills the vector passed in rather than returning a new one, so the vector
			// must be created beforehand.
			dbAccessRight.getRecordsByPeople(conn, peopleUid, records); // AccessRights Table Operation  [one to many]

			for (Map<String, Object> record : records) {
				AccessRightDTO permissionDto = convertAccessRightToDTO(record);
				// This substring test is what separates functional rows from job, alias, agent and
				// connection rows held by the same uid; for example "function-domain" passes and a
				// job uid without that text is dropped.
				if (permissionDto.objectuid.trim().indexOf("function-") < 0)
					continue;

				Map<String, Object> roleRecord = new HashMap<String, Object>();
				// The role record is read again for each kept row with the same peopleUid, so
				// every DTO gets the same RoleName.
				dbRole.getRecord(conn, peopleUid, roleRecord);

				permissionDto.peopletype = "Role";
				permissionDto.peoplename = (String) roleRecord.get("RoleName");
				permissionDto.objecttype = "Function";
				// The display name is the uid itself, such as "function-domain", not the short
				// name the write methods accept.
				permissionDto.objectname = permissionDto.objectuid;
				
				permissionsDto.add(permissionDto);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		return permissionsDto;
	}

	/**
	 * Lists every holder of one function, taking the short name such as "Domain" and converting it
	 * before the query.
	 */
	public List<AccessRightDTO> getFunctionalPermissionsByObjectUid(String objectUid) throws SQLException {
		List<AccessRightDTO> permissionsDto = new ArrayList<AccessRightDTO>();

		Connection conn = null;
		try {
			if (null == objectUid)
				throw new JCSRuntimeException("Object Uid can not be empty!");
			// Unlike the write methods, an unknown short name is an error here instead of a skip,
			// so "Job" throws "Object Uid format error!".
			objectUid = getFunctionalName(objectUid);
			if (objectUid.trim().equals(""))
				throw new JCSRuntimeException("Object Uid format error!");

			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();

			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbAccessRight.getRecordsByObject(conn, objectUid, records); // AccessRights Table Operation  [one to many]

			for (Map<String, Object> record : records) {
				AccessRightDTO permissionDto = convertAccessRightToDTO(record);

				Map<String, Object> roleRecord = new HashMap<String, Object>();
				// Each row's own people uid is looked up, so the names differ per row; every row
				// is labelled "Role" without checking whether that lookup found one.
				dbRole.getRecord(conn, permissionDto.peopleuid, roleRecord);

				permissionDto.peopletype = "Role";
				permissionDto.peoplename = (String) roleRecord.get("RoleName");
				permissionDto.objecttype = "Function";
				permissionDto.objectname = permissionDto.objectuid;
				
				permissionsDto.add(permissionDto);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		return permissionsDto;
	}

	// Job & JobFlow Permissions
	public String addJobPermissions(List<AccessRightDTO> permissionsDto) throws SQLException {
		// Grants job or job flow rights to a role or a user; unlike the functional methods, all
		// eight flags come from the DTO and the result lists people uids, not object uids.
		if (null == permissionsDto || permissionsDto.size() < 1)
			throw new JCSRuntimeException("AccessRight List can not be empty!");
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			// Both holder stores are needed because job rights, unlike functional rights, may
			// belong to a user as well as a role.
			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();
			IDBUser dbUser = new com.lanmeren.trinity.lib.db.impl.DBUser();

			conn = ConnectionUtil.getConnection();
			for (AccessRightDTO permissionDto : permissionsDto) {
				String objectuid = permissionDto.objectuid;
				if (null == objectuid)
					continue;
				// The job store is asked first and the job flow store only on a miss; a uid found
				// in neither skips the entry.
				if (!dbJob.isJobUidExisting(conn, objectuid)) {
					if (!dbJobFlow.isUidExisting(conn, objectuid))
						continue; // job or jobflow must be existing in the system
				}
				String peopleuid = permissionDto.peopleuid;
				if (null == peopleuid)
					continue;
				// Role first, then user; a uid that is neither skips the entry.
				if (!dbRole.isUidExisting(conn, peopleuid)) {
					if (!dbUser.isUidExisting(conn, peopleuid))
						continue; // people must be a role or user, existing in the system
				}
				// An existing row skips the entry, so add never changes flags already stored.
				if (dbAccessRight.isPKsExisting(conn, peopleuid, objectuid))
					continue;
				String view = permissionDto.view; // Flag1
				if (null == view || !(view.equals("0") || view.equals("1")))
					view = "0"; // default 0, do not grant permission by default
				String add = permissionDto.add; // Flag2
				if (null == add || !(add.equals("0") || add.equals("1")))
					add = "0"; // default 0
				String delete = permissionDto.delete; // Flag3
				if (null == delete || !(delete.equals("0") || delete.equals("1")))
					delete = "0"; // default 0
				String edit = permissionDto.edit; // Flag4
				if (null == edit || !(edit.equals("0") || edit.equals("1")))
					edit = "0"; // default 0
				String run = permissionDto.run; // Flag5
				// Run and rerun follow the same rule as the first four flags: only exact "0" or
				// "1" survive, all else is "0".
				if (null == run || !(run.equals("0") || run.equals("1")))
					run = "0"; // default 0
				String rerun = permissionDto.rerun; // Flag6
				if (null == rerun || !(rerun.equals("0") || rerun.equals("1")))
					rerun = "0"; // default 0
				String grant = permissionDto.grant; // Flag7
				if (null == grant || !(grant.equals("0") || grant.equals("1")))
					grant = "0"; // default 0
				// Flag8 alone has a wider range: "1", "2" and "3" are kept and anything else,
				// including "0", null or "4", becomes "0".
				String importAndExport = permissionDto.importAndExport; //Flag8
				if (importAndExport == null 
						|| !("1".equals(importAndExport) 
								|| "2".equals(importAndExport) 
								|| "3".equals(importAndExport))) {
					importAndExport = "0";
				}
				// Here the flags are written from local variables; alias, agent and connection
				// rights reach the same values through convertPermissionsToMap.
				Map<String, Object> accessRecord = new HashMap<String, Object>();
				accessRecord.put("PeopleUID", peopleuid);
				accessRecord.put("ObjectUID", objectuid);
				accessRecord.put("Flag1", view);
				accessRecord.put("Flag2", add);
				accessRecord.put("Flag3", delete);
				accessRecord.put("Flag4", edit);
				accessRecord.put("Flag5", run);
				accessRecord.put("Flag6", rerun);
				accessRecord.put("Flag7", grant);
				accessRecord.put("Flag8", importAndExport);
				
				int ret = dbAccessRight.insert(conn, accessRecord); // AccessRights Table Operation
				// The people uid is appended, so granting one job to roles "r1" and "r2" returns
				// "r1/r2" after trimming.
				if (ret > 0) retMsg.append(peopleuid + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1)
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		return retMsgStr;
	}

	/**
	 * Rewrites all eight flags on existing job or job flow rows; the people uid is not checked
	 * against the role or user stores, only against the existing row.
	 */
	public String editJobPermissions(List<AccessRightDTO> permissionsDto) throws SQLException {
		if (null == permissionsDto || permissionsDto.size() < 1)
			throw new JCSRuntimeException("AccessRight List can not be empty!");
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			for (AccessRightDTO permissionDto : permissionsDto) {
				String objectuid = permissionDto.objectuid;
				if (null == objectuid)
					continue;
				if (!dbJob.isJobUidExisting(conn, objectuid)) {
					if (!dbJobFlow.isUidExisting(conn, objectuid))
						continue;
				}
				String peopleuid = permissionDto.peopleuid;
				if (null == peopleuid)
					continue;
				// Skipping absent pairs keeps edit from creating rows; a new holder needs
				// addJobPermissions first.
				if (!dbAccessRight.isPKsExisting(conn, peopleuid, objectuid))
					continue;
				String view = permissionDto.view; // Flag1
				if (null == view || !(view.equals("0") || view.equals("1")))
					view = "0"; // default 0, do not grant permission by default
				String add = permissionDto.add; // Flag2
				if (null == add || !(add.equals("0") || add.equals("1")))
					add = "0"; // default 0
				String delete = permissionDto.delete; // Flag3
				if (null == delete || !(delete.equals("0") || delete.equals("1")))
					delete = "0"; // default 0
				String edit = permissionDto.edit; // Flag4
				if (null == edit || !(edit.equals("0") || edit.equals("1")))
					edit = "0"; // default 0
				String run = permissionDto.run; // Flag5
				if (null == run || !(run.equals("0") || run.equals("1")))
					run = "0"; // default 0
				String rerun = permissionDto.rerun; // Flag6
				if (null == rerun || !(rerun.equals("0") || rerun.equals("1")))
					rerun = "0"; // default 0
				String grant = permissionDto.grant; // Flag7
				if (null == grant || !(grant.equals("0") || grant.equals("1")))
					grant = "0"; // default 0
				String importAndExport = permissionDto.importAndExport; //Flag8
				if (importAndExport == null 
						|| !("1".equals(importAndExport) 
								|| "2".equals(importAndExport) 
								|| "3".equals(importAndExport))) {
					importAndExport = "0";
				}

				// The map has flags only; the row is named by the people and object uids passed
				// next to it to update.
				Map<String, Object> accessRecord = new HashMap<String, Object>();
				accessRecord.put("Flag1", view);
				accessRecord.put("Flag2", add);
				accessRecord.put("Flag3", delete);
				accessRecord.put("Flag4", edit);
				accessRecord.put("Flag5", run);
				accessRecord.put("Flag6", rerun);
				accessRecord.put("Flag7", grant);
				accessRecord.put("Flag8", importAndExport);
				
				// Each updated row adds its people uid to the result.
				int ret = dbAccessRight.update(conn, peopleuid, objectuid, accessRecord); // AccessRights Table Operation
				if (ret > 0) retMsg.append(peopleuid + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1)
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		return retMsgStr;
	}

	/**
	 * Deletes job or job flow rows; the object must still exist in one of the two stores, but the
	 * people uid is only checked against the row itself.
	 */
	public String removeJobPermissions(List<AccessRightDTO> permissionsDto) throws SQLException {
		if (null == permissionsDto || permissionsDto.size() < 1)
			throw new JCSRuntimeException("AccessRight List can not be empty!");
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			for (AccessRightDTO permissionDto : permissionsDto) {
				String objectuid = permissionDto.objectuid;
				if (null == objectuid)
					continue;
				// A row whose job or flow is no longer found is not deleted by this method,
				// because the entry is skipped here.
				if (!dbJob.isJobUidExisting(conn, objectuid)) {
					if (!dbJobFlow.isUidExisting(conn, objectuid))
						continue;
				}
				String peopleuid = permissionDto.peopleuid;
				if (null == peopleuid)
					continue;
				if (!dbAccessRight.isPKsExisting(conn, peopleuid, objectuid))
					continue;
				// Deletes the single row for this pair and records the people uid when the count
				// is positive.
				int ret = dbAccessRight.deleteByPKs(conn, peopleuid, objectuid); // AccessRights Table Operation
				if (ret > 0) retMsg.append(peopleuid + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1)
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		return retMsgStr;
	}

	/**
	 * Deletes every row for one object uid in a single call; the uid is not checked against the
	 * job or flow stores first.
	 */
	public String removeJobPermissionsByObjectUid(String objectUid) throws SQLException {
		Connection conn = null;
		try {
			if (null == objectUid)
				throw new JCSRuntimeException("Job Uid or Flow Uid can not be empty!");
			conn = ConnectionUtil.getConnection();
			int ret = dbAccessRight.deleteByObjectWithRet(conn, objectUid); // AccessRights Table Operation
			// As with removal by people uid, zero deleted rows is reported as a missing uid even
			// if the job exists with no rights.
			if (ret < 1)
				throw new JCSRuntimeException("Job Uid or Flow Uid does not exist!");
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		return "Remove Job Permissions success.";
	}

	/**
	 * Lists the job and job flow rights of one role or user, returning all job rows first and then
	 * all flow rows, each group in the order the store returned them.
	 */
	public List<AccessRightDTO> getJobPermissionsByPeopleUid(String peopleUid) throws SQLException {
		List<AccessRightDTO> permissionsDto = new ArrayList<AccessRightDTO>();
		// Two side lists hold the groups so they can be joined in job-then-flow order after the
		// loop.
		List<AccessRightDTO> permissionsDtoForJob = new ArrayList<AccessRightDTO>();
		List<AccessRightDTO> permissionsDtoForJobFlow = new ArrayList<AccessRightDTO>();

		Connection conn = null;
		try {
			if (null == peopleUid)
				throw new JCSRuntimeException("Role Uid or User Uid can not be empty!");

			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();
			IDBUser dbUser = new com.lanmeren.trinity.lib.db.impl.DBUser();

			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbAccessRight.getRecordsByPeople(conn, peopleUid, records); // AccessRights Table Operation  [one to many]

			for (Map<String, Object> record : records) {
				AccessRightDTO permissionDto = convertAccessRightToDTO(record);

				// Trimmed again here, though convertAccessRightToDTO already trims non-null uids.
				String objectUid = permissionDto.objectuid.trim();
				Map<String, Object> peopleRecord = new HashMap<String, Object>();
				// The holder type is resolved on every row, but since peopleUid is the method
				// argument the outcome is the same each time: all rows are kept as Role, all as
				// Account, or all dropped when the uid is in neither store.
				if (dbRole.isUidExisting(conn, peopleUid)) {
					dbRole.getRecord(conn, peopleUid, peopleRecord);
					permissionDto.peopletype = "Role";
					permissionDto.peoplename = (String) peopleRecord.get("RoleName");
				} else {
					if (dbUser.isUidExisting(conn, peopleUid)) {
						dbUser.getRecordByUserUid(conn, peopleUid, peopleRecord);
						permissionDto.peopletype = "Account";
						permissionDto.peoplename = (String) peopleRecord.get("UserName");
					} else {
						continue;
					}
				}
				Map<String, Object> objectRecord = new HashMap<String, Object>();
				// Rows whose object is neither a job nor a flow, such as functional or connection
				// rows, are dropped here, which is how this method picks job rights out of
				// everything the uid holds.
				if (dbJob.isJobUidExisting(conn, objectUid)) {
					dbJob.getRecordExByUID(conn, objectUid, objectRecord);
					permissionDto.objecttype = "Job";
					// The name joins three record fields with dots, such as "Sales.Daily.Load"; a
					// missing field shows as the text "null" because string concatenation prints
					// null that way.
					permissionDto.objectname = objectRecord.get("BusEntityName") + "." + objectRecord.get("CategoryName") + "." + objectRecord.get("JobName");

				} else {
					if (dbJobFlow.isUidExisting(conn, objectUid)) {
						dbJobFlow.getRecordExByUID(conn, objectUid, objectRecord);
						permissionDto.objecttype = "JobFlow";
						permissionDto.objectname = objectRecord.get("BusEntityName") + "." + objectRecord.get("CategoryName") + "." + objectRecord.get("FlowName");
					} else {
						continue;
					}
				}
				// Type was set just above to exactly one of the two values, so every surviving DTO
				// lands in one bucket.
				if (permissionDto.objecttype.equals("Job"))
					permissionsDtoForJob.add(permissionDto);
				else if (permissionDto.objecttype.equals("JobFlow"))
					permissionsDtoForJobFlow.add(permissionDto);
			}
			// Final order is jobs, then flows.
			permissionsDto.addAll(permissionsDtoForJob);
			permissionsDto.addAll(permissionsDtoForJobFlow);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		return permissionsDto;
	}

	/**
	 * Lists every role and user holding rights on one job or flow, returning roles first and then
	 * accounts.
	 */
	public List<AccessRightDTO> getJobPermissionsByObjectUid(String objectUid) throws SQLException {
		List<AccessRightDTO> permissionsDto = new ArrayList<AccessRightDTO>();
		List<AccessRightDTO> permissionsDtoForRole = new ArrayList<AccessRightDTO>();
		List<AccessRightDTO> permissionsDtoForAccount = new ArrayList<AccessRightDTO>();

		Connection conn = null;
		try {
			if (null == objectUid)
				throw new JCSRuntimeException("Job Uid or Flow Uid can not be empty!");

			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();
			IDBUser dbUser = new com.lanmeren.trinity.lib.db.impl.DBUser();

			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			// The object uid is used exactly as given, untrimmed, for both the row query and the
			// job and flow lookups below.
			dbAccessRight.getRecordsByObject(conn, objectUid, records); // AccessRights Table Operation  [one to many]

			for (Map<String, Object> record : records) {
				AccessRightDTO permissionDto = convertAccessRightToDTO(record);

				Map<String, Object> peopleRecord = new HashMap<String, Object>();
				// Each row's own holder is resolved; holders found in neither store are dropped
				// from the result.
				String peopleUid = permissionDto.peopleuid.trim();
				if (dbRole.isUidExisting(conn, peopleUid)) {
					dbRole.getRecord(conn, peopleUid, peopleRecord);
					permissionDto.peopletype = "Role";
					permissionDto.peoplename = (String) peopleRecord.get("RoleName");
				} else {
					if (dbUser.isUidExisting(conn, peopleUid)) {
						dbUser.getRecordByUserUid(conn, peopleUid, peopleRecord);
						permissionDto.peopletype = "Account";
						permissionDto.peoplename = (String) peopleRecord.get("UserName");
					} else {
						continue;
					}
				}
				Map<String, Object> objectRecord = new HashMap<String, Object>();
				// The job or flow type depends only on the method argument, so it is the same for
				// every row, and a uid in neither store yields an empty list.
				if (dbJob.isJobUidExisting(conn, objectUid)) {
					dbJob.getRecordExByUID(conn, objectUid, objectRecord);
					permissionDto.objecttype = "Job";
					permissionDto.objectname = objectRecord.get("BusEntityName") + "." + objectRecord.get("CategoryName") + "." + objectRecord.get("JobName");
				} else {
					if (dbJobFlow.isUidExisting(conn, objectUid)) {
						dbJobFlow.getRecordExByUID(conn, objectUid, objectRecord);
						permissionDto.objecttype = "JobFlow";
						permissionDto.objectname = objectRecord.get("BusEntityName") + "." + objectRecord.get("CategoryName") + "." + objectRecord.get("FlowName");
					} else {
						continue;
					}
				}
				// Splits by holder type so roles can be placed ahead of accounts.
				if (permissionDto.peopletype.equals("Account"))
					permissionsDtoForAccount.add(permissionDto);
				else if (permissionDto.peopletype.equals("Role"))
					permissionsDtoForRole.add(permissionDto);
			}
			// Final order is roles, then accounts, each in store order.
			permissionsDto.addAll(permissionsDtoForRole);
			permissionsDto.addAll(permissionsDtoForAccount);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		return permissionsDto;
	}

	// Alias Permissions
	public String addAliasPermissions(List<AccessRightDTO> permissionsDto) throws SQLException {
		// Grants rights on an alias named as "parentUid$aliasName", where the parent is a business
		// entity uid or "global"; all flags are normalised by convertPermissionsToMap and people
		// uids form the result.
		if (null == permissionsDto || permissionsDto.size() < 1)
			throw new JCSRuntimeException("AccessRight List can not be empty!");
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBObjectAlias dbAlias = new com.lanmeren.trinity.lib.db.impl.DBObjectAlias();
			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();
			IDBUser dbUser = new com.lanmeren.trinity.lib.db.impl.DBUser();

			conn = ConnectionUtil.getConnection();
			for (AccessRightDTO permissionDto : permissionsDto) {
				String aliasUid = permissionDto.objectuid;
				// Entries without "$" are not alias references and are skipped.
				if (null == aliasUid || aliasUid.indexOf("$") < 0)
					continue;
				// The "$" is escaped because split takes a regular expression; "ent01$HOME" gives
				// ["ent01", "HOME"], while "ent01$" gives just ["ent01"] because trailing empty
				// strings are dropped, so it is skipped below.
				String[] parent_name = aliasUid.split("\\$");
				if (null == parent_name || parent_name.length < 2)
					continue;
				String parentUid = parent_name[0];
				// The "$" removed by split is put back, because alias names are checked and stored
				// with it: "HOME" becomes "$HOME".
				String aliasName = "$" + parent_name[1];
				// The alias must exist under that parent; an alias in another entity or under
				// "global" does not match.
				if (!dbAlias.isNameExisting(conn, parentUid, aliasName))
					continue;
				String peopleuid = permissionDto.peopleuid;
				if (null == peopleuid)
					continue;
				if (!dbRole.isUidExisting(conn, peopleuid)) {
					if (!dbUser.isUidExisting(conn, peopleuid))
						continue; // people must be a role or user, existing in the system
				}
				// Rebuilt from the first two parts: "ent01$HOME" comes back unchanged, while
				// "a$b$c" becomes "a$b", so only the first alias segment is kept.
				String objectUid = parentUid + aliasName;
				if (dbAccessRight.isPKsExisting(conn, peopleuid, objectUid))
					continue;

				Map<String, Object> accessRecord = new HashMap<String, Object>();
				accessRecord.put("PeopleUID", peopleuid);
				accessRecord.put("ObjectUID", objectUid);
				// Fills Flag1 to Flag8 in the same map; the returned reference is the same map and
				// is not needed.
				convertPermissionsToMap(permissionDto, accessRecord);

				int ret = dbAccessRight.insert(conn, accessRecord); // AccessRights Table Operation
				// Each inserted row adds its people uid to the result.
				if (ret > 0) retMsg.append(peopleuid + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1)
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		return retMsgStr;
	}

	/**
	 * Deletes alias rights using the same parsing and checks as addAliasPermissions, so an alias
	 * that no longer exists has its rows skipped, not deleted.
	 */
	public String removeAliasPermissions(List<AccessRightDTO> permissionsDto) throws SQLException {
		if (null == permissionsDto || permissionsDto.size() < 1)
			throw new JCSRuntimeException("AccessRight List can not be empty!");
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBObjectAlias dbAlias = new com.lanmeren.trinity.lib.db.impl.DBObjectAlias();
			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();
			IDBUser dbUser = new com.lanmeren.trinity.lib.db.impl.DBUser();

			conn = ConnectionUtil.getConnection();
			for (AccessRightDTO permissionDto : permissionsDto) {
				String aliasUid = permissionDto.objectuid;
				if (null == aliasUid || aliasUid.indexOf("$") < 0)
					continue;
				String[] parent_name = aliasUid.split("\\$");
				if (null == parent_name || parent_name.length < 2)
					continue;
				String parentUid = parent_name[0];
				String aliasName = "$" + parent_name[1];
				if (!dbAlias.isNameExisting(conn, parentUid, aliasName))
					continue;
				String peopleuid = permissionDto.peopleuid;
				if (null == peopleuid)
					continue;
				if (!dbRole.isUidExisting(conn, peopleuid)) {
					if (!dbUser.isUidExisting(conn, peopleuid))
						continue; // people must be a role or user, existing in the system
				}
				// Rebuilt the same way as in add, so a row is matched exactly when add would have
				// stored it under that uid.
				String objectUid = parentUid + aliasName;
				if (!dbAccessRight.isPKsExisting(conn, peopleuid, objectUid))
					continue;
				int ret = dbAccessRight.deleteByPKs(conn, peopleuid, objectUid); // AccessRights Table Operation
				if (ret > 0) retMsg.append(peopleuid + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1)
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		return retMsgStr;
	}

	/**
	 * Lists the alias rights of one role or user, naming each object as entity name plus alias,
	 * such as "Sales.$HOME".
	 */
	public List<AccessRightDTO> getAliasPermissionsByPeopleUid(String peopleUid) throws SQLException {
		List<AccessRightDTO> permissionsDto = new ArrayList<AccessRightDTO>();

		Connection conn = null;
		try {
			if (null == peopleUid)
				throw new JCSRuntimeException("Role Uid or User Uid can not be empty!");

			IDBBusEntity dbEntity = new com.lanmeren.trinity.lib.db.impl.DBBusEntity();
			IDBObjectAlias dbAlias = new com.lanmeren.trinity.lib.db.impl.DBObjectAlias();
			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();
			IDBUser dbUser = new com.lanmeren.trinity.lib.db.impl.DBUser();

			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbAccessRight.getRecordsByPeople(conn, peopleUid, records); // AccessRights Table Operation  [one to many]

			for (Map<String, Object> record : records) {
				AccessRightDTO permissionDto = convertAccessRightToDTO(record);
				String objectUid = permissionDto.objectuid.trim();
				// Rows without "$" in their object uid belong to other object kinds and are
				// skipped; this is the alias filter for this holder.
				if (null == objectUid || objectUid.indexOf("$") < 0)
					continue;

				String[] parent_name = objectUid.split("\\$");
				if (null == parent_name || parent_name.length < 2)
					continue;
				String parentUid = parent_name[0];
				String aliasName = "$" + parent_name[1];
				// Rows whose alias no longer exists under its parent are left out of the list.
				if (!dbAlias.isNameExisting(conn, parentUid, aliasName))
					continue;

				Map<String, Object> peopleRecord = new HashMap<String, Object>();
				// As in the job listing, the holder type depends only on the argument, so all rows
				// share one type or are all dropped.
				if (dbRole.isUidExisting(conn, peopleUid)) {
					dbRole.getRecord(conn, peopleUid, peopleRecord);
					permissionDto.peopletype = "Role";
					permissionDto.peoplename = (String) peopleRecord.get("RoleName");
				} else {
					if (dbUser.isUidExisting(conn, peopleUid)) {
						dbUser.getRecordByUserUid(conn, peopleUid, peopleRecord);
						permissionDto.peopletype = "Account";
						permissionDto.peoplename = (String) peopleRecord.get("UserName");
					} else {
						continue;
					}
				}

				// The lowercase parent "global" is shown as "GLOBAL" without a lookup; for example
				// "global$HOME" becomes "GLOBAL.$HOME", while any other parent is looked up for
				// its BusEntityName.
				String entityName = "GLOBAL";
				if (!parentUid.equals("global")) {
					Map<String, Object> entityRecord = new HashMap<String, Object>();
					dbEntity.getRecord(conn, parentUid, entityRecord);
					entityName = (String) entityRecord.get("BusEntityName");
				}
				permissionDto.objecttype = "Alias";
				permissionDto.objectname = entityName + "." + aliasName;
				
				permissionsDto.add(permissionDto);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		return permissionsDto;
	}

	/**
	 * Lists every holder of one alias; unlike the write methods, a bad format or unknown alias
	 * throws instead of yielding nothing.
	 */
	public List<AccessRightDTO> getAliasPermissionsByObjectUid(String objectUid) throws SQLException {
		List<AccessRightDTO> permissionsDto = new ArrayList<AccessRightDTO>();

		Connection conn = null;
		try {
			if (null == objectUid)
				throw new JCSRuntimeException("Parent Uid + Alias Name can not be empty!");
			// Format is checked in two steps: no "$" at all, then fewer than two parts, such as
			// "ent01$", which split reduces to one element.
			if (objectUid.indexOf("$") < 0)
				throw new JCSRuntimeException("Parent Uid + Alias Name format error!");
			String[] parent_name = objectUid.split("\\$");
			if (null == parent_name || parent_name.length < 2)
				throw new JCSRuntimeException("Parent Uid + Alias Name format error!");

			String parentUid = parent_name[0];
			String aliasName = "$" + parent_name[1];

			IDBBusEntity dbEntity = new com.lanmeren.trinity.lib.db.impl.DBBusEntity();
			IDBObjectAlias dbAlias = new com.lanmeren.trinity.lib.db.impl.DBObjectAlias();
			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();
			IDBUser dbUser = new com.lanmeren.trinity.lib.db.impl.DBUser();

			conn = ConnectionUtil.getConnection();
			// The alias existence check runs before any rows are read, so an unknown alias never
			// returns an empty list.
			if (!dbAlias.isNameExisting(conn, parentUid, aliasName))
				throw new JCSRuntimeException("Parent Uid + Alias does not exist!");

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			// Rows are queried with the uid exactly as passed, not the rebuilt parent-plus-alias
			// string used by add.
			dbAccessRight.getRecordsByObject(conn, objectUid, records); // AccessRights Table Operation  [one to many]

			for (Map<String, Object> record : records) {
				AccessRightDTO permissionDto = convertAccessRightToDTO(record);

				String peopleUid = permissionDto.peopleuid.trim();
				Map<String, Object> peopleRecord = new HashMap<String, Object>();
				if (dbRole.isUidExisting(conn, peopleUid)) {
					dbRole.getRecord(conn, peopleUid, peopleRecord);
					permissionDto.peopletype = "Role";
					permissionDto.peoplename = (String) peopleRecord.get("RoleName");
				} else {
					if (dbUser.isUidExisting(conn, peopleUid)) {
						dbUser.getRecordByUserUid(conn, peopleUid, peopleRecord);
						permissionDto.peopletype = "Account";
						permissionDto.peoplename = (String) peopleRecord.get("UserName");
					} else {
						continue;
					}
				}

				// The entity name depends only on parentUid, so it is the same for every row; it
				// is looked up again on each pass.
				String entityName = "GLOBAL";
				if (!parentUid.equals("global")) {
					Map<String, Object> entityRecord = new HashMap<String, Object>();
					dbEntity.getRecord(conn, parentUid, entityRecord);
					entityName = (String) entityRecord.get("BusEntityName");
				}
				permissionDto.objecttype = "Alias";
				permissionDto.objectname = entityName + "." + aliasName;
				
				permissionsDto.add(permissionDto);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		return permissionsDto;
	}

	// Agent & Virtual Agent Permissions
	public String addAgentPermissions(List<AccessRightDTO> permissionsDto) throws SQLException {
		// Grants rights on an agent or a virtual agent to a role or a user; flags are normalised
		// by convertPermissionsToMap and the result lists people uids.
		if (null == permissionsDto || permissionsDto.size() < 1)
			throw new JCSRuntimeException("AccessRight List can not be empty!");
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBJCSAgent dbAgent = new com.lanmeren.trinity.lib.db.impl.DBJCSAgent();
			IDBJCSVirtualAgent dbVAgent = new com.lanmeren.trinity.lib.db.impl.DBJCSVirtualAgent();
			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();
			IDBUser dbUser = new com.lanmeren.trinity.lib.db.impl.DBUser();

			conn = ConnectionUtil.getConnection();
			for (AccessRightDTO permissionDto : permissionsDto) {
				String objectuid = permissionDto.objectuid;
				if (null == objectuid)
					continue;
				// Real agents are checked first and virtual agents only on a miss; a uid in
				// neither store skips the entry.
				if (!dbAgent.isUidExisting(conn, objectuid)) {
					if (!dbVAgent.isUidExisting(conn, objectuid))
						continue; // agent or virtual agent must be existing in the system
				}
				String peopleuid = permissionDto.peopleuid;
				if (null == peopleuid)
					continue;
				if (!dbRole.isUidExisting(conn, peopleuid)) {
					if (!dbUser.isUidExisting(conn, peopleuid))
						continue; // people must be a role or user, existing in the system
				}
				// An existing row skips the entry, so flags are never overwritten here; no edit
				// method exists for agents in this class.
				if (dbAccessRight.isPKsExisting(conn, peopleuid, objectuid))
					continue;

				Map<String, Object> accessRecord = new HashMap<String, Object>();
				accessRecord.put("PeopleUID", peopleuid);
				accessRecord.put("ObjectUID", objectuid);
				// Same flag rules as job rights: exact "1" for Flag1 to Flag7, and "1", "2" or "3"
				// for Flag8.
				convertPermissionsToMap(permissionDto, accessRecord);

				int ret = dbAccessRight.insert(conn, accessRecord); // AccessRights Table Operation
				if (ret > 0) retMsg.append(peopleuid + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1)
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		return retMsgStr;
	}

	/**
	 * Deletes agent or virtual agent rights; here both the object and the holder must still exist
	 * in their stores, or the row is left alone.
	 */
	public String removeAgentPermissions(List<AccessRightDTO> permissionsDto) throws SQLException {
		if (null == permissionsDto || permissionsDto.size() < 1)
			throw new JCSRuntimeException("AccessRight List can not be empty!");
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBJCSAgent dbAgent = new com.lanmeren.trinity.lib.db.impl.DBJCSAgent();
			IDBJCSVirtualAgent dbVAgent = new com.lanmeren.trinity.lib.db.impl.DBJCSVirtualAgent();
			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();
			IDBUser dbUser = new com.lanmeren.trinity.lib.db.impl.DBUser();

			conn = ConnectionUtil.getConnection();
			for (AccessRightDTO permissionDto : permissionsDto) {
				String objectuid = permissionDto.objectuid;
				if (null == objectuid)
					continue;
				if (!dbAgent.isUidExisting(conn, objectuid)) {
					if (!dbVAgent.isUidExisting(conn, objectuid))
						continue;
				}
				String peopleuid = permissionDto.peopleuid;
				if (null == peopleuid)
					continue;
				if (!dbRole.isUidExisting(conn, peopleuid)) {
					if (!dbUser.isUidExisting(conn, peopleuid))
						continue;
				}
				if (!dbAccessRight.isPKsExisting(conn, peopleuid, objectuid))
					continue;
				// Deletes only the row for this pair and appends the people uid on a positive
				// count.
				int ret = dbAccessRight.deleteByPKs(conn, peopleuid, objectuid); // AccessRights Table Operation
				if (ret > 0) retMsg.append(peopleuid + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1)
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		return retMsgStr;
	}

	/**
	 * Lists the agent and virtual agent rights of one role or user; rows whose object is neither
	 * kind, such as job or alias rows, are left out.
	 */
	public List<AccessRightDTO> getAgentPermissionsByPeopleUid(String peopleUid) throws SQLException {
		List<AccessRightDTO> permissionsDto = new ArrayList<AccessRightDTO>();

		Connection conn = null;
		try {
			if (null == peopleUid)
				throw new JCSRuntimeException("Role Uid or User Uid can not be empty!");

			IDBJCSAgent dbAgent = new com.lanmeren.trinity.lib.db.impl.DBJCSAgent();
			IDBJCSVirtualAgent dbVAgent = new com.lanmeren.trinity.lib.db.impl.DBJCSVirtualAgent();
			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();
			IDBUser dbUser = new com.lanmeren.trinity.lib.db.impl.DBUser();

			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbAccessRight.getRecordsByPeople(conn, peopleUid, records); // AccessRights Table Operation  [one to many]

			for (Map<String, Object> record : records) {
				AccessRightDTO permissionDto = convertAccessRightToDTO(record);

				String objectUid = permissionDto.objectuid.trim();
				if (null == objectUid)
					continue;

				Map<String, Object> peopleRecord = new HashMap<String, Object>();
				// Holder type comes from the method argument, so either every row gets the same
				// type or every row is dropped.
				if (dbRole.isUidExisting(conn, peopleUid)) {
					dbRole.getRecord(conn, peopleUid, peopleRecord);
					permissionDto.peopletype = "Role";
					permissionDto.peoplename = (String) peopleRecord.get("RoleName");
				} else {
					if (dbUser.isUidExisting(conn, peopleUid)) {
						dbUser.getRecordByUserUid(conn, peopleUid, peopleRecord);
						permissionDto.peopletype = "Account";
						permissionDto.peoplename = (String) peopleRecord.get("UserName");
					} else {
						continue;
					}
				}

				Map<String, Object> agentRecord = new HashMap<String, Object>();
				// An agent uid wins over a virtual agent uid; the name comes from AgentName or
				// VirtualAgentName depending on the store that matched.
				if (dbAgent.isUidExisting(conn, objectUid)) {
					dbAgent.getRecord(conn, objectUid, agentRecord);
					permissionDto.objecttype = "Agent";
					permissionDto.objectname = (String) agentRecord.get("AgentName");
				} else {
					if (dbVAgent.isUidExisting(conn, objectUid)) {
						dbVAgent.getRecord(conn, objectUid, agentRecord);
						permissionDto.objecttype = "VirtualAgent";
						permissionDto.objectname = (String) agentRecord.get("VirtualAgentName");
					} else {
						continue;
					}
				}
				permissionsDto.add(permissionDto);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}

		return permissionsDto;
	}

	/**
	 * Lists every holder of one agent or virtual agent; there is no up-front existence check, so
	 * an unknown uid returns an empty list instead of throwing.
	 */
	public List<AccessRightDTO> getAgentPermissionsByObjectUid(String objectUid) throws SQLException {
		List<AccessRightDTO> permissionsDto = new ArrayList<AccessRightDTO>();

		Connection conn = null;
		try {
			if (null == objectUid)
				throw new JCSRuntimeException("Agent Uid + Virtual Agent Uid can not be empty!");

			IDBJCSAgent dbAgent = new com.lanmeren.trinity.lib.db.impl.DBJCSAgent();
			IDBJCSVirtualAgent dbVAgent = new com.lanmeren.trinity.lib.db.impl.DBJCSVirtualAgent();
			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();
			IDBUser dbUser = new com.lanmeren.trinity.lib.db.impl.DBUser();

			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbAccessRight.getRecordsByObject(conn, objectUid, records); // AccessRights Table Operation  [one to many]

			for (Map<String, Object> record : records) {
				AccessRightDTO permissionDto = convertAccessRightToDTO(record);

				// Each row's holder is resolved separately, and rows whose holder is in neither
				// store are dropped.
				String peopleUid = permissionDto.peopleuid.trim();
				Map<String, Object> peopleRecord = new HashMap<String, Object>();
				if (dbRole.isUidExisting(conn, peopleUid)) {
					dbRole.getRecord(conn, peopleUid, peopleRecord);
					permissionDto.peopletype = "Role";
					permissionDto.peoplename = (String) peopleRecord.get("RoleName");
				} else {
					if (dbUser.isUidExisting(conn, peopleUid)) {
						dbUser.getRecordByUserUid(conn, peopleUid, peopleRecord);
						permissionDto.peopletype = "Account";
						permissionDto.peoplename = (String) peopleRecord.get("UserName");
					} else {
						continue;
					}
				}

				Map<String, Object> agentRecord = new HashMap<String, Object>();
				// The object type depends only on the argument, so it is the same for every row
				// and its record is read again on each pass.
				if (dbAgent.isUidExisting(conn, objectUid)) {
					dbAgent.getRecord(conn, objectUid, agentRecord);
					permissionDto.objecttype = "Agent";
					permissionDto.objectname = (String) agentRecord.get("AgentName");
				} else {
					if (dbVAgent.isUidExisting(conn, objectUid)) {
						dbVAgent.getRecord(conn, objectUid, agentRecord);
						permissionDto.objecttype = "VirtualAgent";
						permissionDto.objectname = (String) agentRecord.get("VirtualAgentName");
					} else {
						continue;
					}
				}
				permissionsDto.add(permissionDto);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}

		return permissionsDto;
	}

	// Connection Permissions
	public String addConnectionPermissions(List<AccessRightDTO> permissionsDto) throws SQLException {
		// Grants rights on a connection to a role or a user, with the same checks, flag rules and
		// people-uid result as the agent version but a single object store.
		if (null == permissionsDto || permissionsDto.size() < 1)
			throw new JCSRuntimeException("AccessRight List can not be empty!");
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBConnection dbCon = new com.lanmeren.trinity.lib.db.impl.DBConnection();
			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();
			IDBUser dbUser = new com.lanmeren.trinity.lib.db.impl.DBUser();

			conn = ConnectionUtil.getConnection();
			for (AccessRightDTO permissionDto : permissionsDto) {
				String objectuid = permissionDto.objectuid;
				if (null == objectuid)
					continue;
				// Only connection uids are accepted; unknown uids are skipped quietly.
				if (!dbCon.isUidExisting(conn, objectuid))
					continue; // connection must existing in the system
				String peopleuid = permissionDto.peopleuid;
				if (null == peopleuid)
					continue;
				if (!dbRole.isUidExisting(conn, peopleuid)) {
					if (!dbUser.isUidExisting(conn, peopleuid))
						continue; // people must be a role or user, existing in the system
				}
				// Existing rows are never overwritten; the entry is skipped.
				if (dbAccessRight.isPKsExisting(conn, peopleuid, objectuid))
					continue;

				Map<String, Object> accessRecord = new HashMap<String, Object>();
				accessRecord.put("PeopleUID", peopleuid);
				accessRecord.put("ObjectUID", objectuid);
				// Flags come from convertPermissionsToMap, so run, rerun and grant are stored for
				// connections too if the DTO sets them to "1".
				convertPermissionsToMap(permissionDto, accessRecord);
				
				int ret = dbAccessRight.insert(conn, accessRecord); // AccessRights Table Operation
				if (ret > 0) retMsg.append(peopleuid + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1)
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		return retMsgStr;
	}

	/**
	 * Deletes connection rights; the connection and the holder must both exist, and the row too,
	 * before the delete runs.
	 */
	public String removeConnectionPermissions(List<AccessRightDTO> permissionsDto) throws SQLException {
		if (null == permissionsDto || permissionsDto.size() < 1)
			throw new JCSRuntimeException("AccessRight List can not be empty!");
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBConnection dbCon = new com.lanmeren.trinity.lib.db.impl.DBConnection();
			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();
			IDBUser dbUser = new com.lanmeren.trinity.lib.db.impl.DBUser();

			conn = ConnectionUtil.getConnection();
			for (AccessRightDTO permissionDto : permissionsDto) {
				String objectuid = permissionDto.objectuid;
				if (null == objectuid)
					continue;
				if (!dbCon.isUidExisting(conn, objectuid))
					continue;
				String peopleuid = permissionDto.peopleuid;
				if (null == peopleuid)
					continue;
				if (!dbRole.isUidExisting(conn, peopleuid)) {
					if (!dbUser.isUidExisting(conn, peopleuid))
						continue;
				}
				if (!dbAccessRight.isPKsExisting(conn, peopleuid, objectuid))
					continue;
				// Appends the people uid on a positive delete count.
				int ret = dbAccessRight.deleteByPKs(conn, peopleuid, objectuid); // AccessRights Table Operation
				if (ret > 0) retMsg.append(peopleuid + "/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1)
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		return retMsgStr;
	}

	/**
	 * Lists the connection rights of one role or user, keeping only rows whose object uid is a
	 * known connection.
	 */
	public List<AccessRightDTO> getConnectionPermissionsByPeopleUid(String peopleUid) throws SQLException {
		List<AccessRightDTO> permissionsDto = new ArrayList<AccessRightDTO>();

		Connection conn = null;
		try {
			if (null == peopleUid)
				throw new JCSRuntimeException("Role Uid or User Uid can not be empty!");

			IDBConnection dbCon = new com.lanmeren.trinity.lib.db.impl.DBConnection();
			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();
			IDBUser dbUser = new com.lanmeren.trinity.lib.db.impl.DBUser();

			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbAccessRight.getRecordsByPeople(conn, peopleUid, records); // AccessRights Table Operation  [one to many]

			for (Map<String, Object> record : records) {
				AccessRightDTO permissionDto = convertAccessRightToDTO(record);

				String objectUid = permissionDto.objectuid.trim();
				// The connection filter runs before the holder lookup, so non-connection rows cost
				// no role or user query.
				if (null == objectUid || !dbCon.isUidExisting(conn, objectUid))
					continue;

				Map<String, Object> peopleRecord = new HashMap<String, Object>();
				// Holder type depends only on the argument; a uid in neither store yields an empty
				// list.
				if (dbRole.isUidExisting(conn, peopleUid)) {
					dbRole.getRecord(conn, peopleUid, peopleRecord);
					permissionDto.peopletype = "Role";
					permissionDto.peoplename = (String) peopleRecord.get("RoleName");
				} else {
					if (dbUser.isUidExisting(conn, peopleUid)) {
						dbUser.getRecordByUserUid(conn, peopleUid, peopleRecord);
						permissionDto.peopletype = "Account";
						permissionDto.peoplename = (String) peopleRecord.get("UserName");
					} else {
						continue;
					}
				}

				Map<String, Object> conRecord = new HashMap<String, Object>();
				// The connection record supplies the ConnectionName display name for this row.
				dbCon.getRecord(conn, objectUid, conRecord);
				permissionDto.objecttype = "Connection";
				permissionDto.objectname = (String) conRecord.get("ConnectionName");
				
				permissionsDto.add(permissionDto);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		return permissionsDto;
	}

	/**
	 * Lists every holder of one connection; unlike the agent listing, a uid that is not a
	 * connection throws here.
	 */
	public List<AccessRightDTO> getConnectionPermissionsByObjectUid(String objectUid) throws SQLException {
		List<AccessRightDTO> permissionsDto = new ArrayList<AccessRightDTO>();

		Connection conn = null;
		try {
			if (null == objectUid)
				throw new JCSRuntimeException("Connection Uid can not be empty!");

			IDBConnection dbCon = new com.lanmeren.trinity.lib.db.impl.DBConnection();
			IDBRole dbRole = new com.lanmeren.trinity.lib.db.impl.DBRole();
			IDBUser dbUser = new com.lanmeren.trinity.lib.db.impl.DBUser();

			conn = ConnectionUtil.getConnection();
			// The type check comes after the connection opens, so the finally block closes it when
			// this throws.
			if (!dbCon.isUidExisting(conn, objectUid))
				throw new JCSRuntimeException("Object Uid must be Connection Uid!");

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbAccessRight.getRecordsByObject(conn, objectUid, records); // AccessRights Table Operation  [one to many]

			for (Map<String, Object> record : records) {
				AccessRightDTO permissionDto = convertAccessRightToDTO(record);

				String peopleUid = permissionDto.peopleuid.trim();
				Map<String, Object> peopleRecord = new HashMap<String, Object>();
				if (dbRole.isUidExisting(conn, peopleUid)) {
					dbRole.getRecord(conn, peopleUid, peopleRecord);
					permissionDto.peopletype = "Role";
					permissionDto.peoplename = (String) peopleRecord.get("RoleName");
				} else {
					if (dbUser.isUidExisting(conn, peopleUid)) {
						dbUser.getRecordByUserUid(conn, peopleUid, peopleRecord);
						permissionDto.peopletype = "Account";
						permissionDto.peoplename = (String) peopleRecord.get("UserName");
					} else {
						continue;
					}
				}

				Map<String, Object> conRecord = new HashMap<String, Object>();
				// The same connection record is read on every pass because objectUid does not
				// change inside the loop.
				dbCon.getRecord(conn, objectUid, conRecord);
				permissionDto.objecttype = "Connection";
				permissionDto.objectname = (String) conRecord.get("ConnectionName");
				
				permissionsDto.add(permissionDto);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}
		return permissionsDto;
	}

	/**
	 * Maps eleven exact, case-sensitive short names to "function-" uids, such as "Alias" to
	 * "function-aliasref"; the name must not be null, which every caller checks first.
	 */
	private String getFunctionalName(String name) {
		if (name.equals("Alias"))
			return "function-aliasref";
		else if (name.equals("Connection"))
			return "function-connection";
		else if (name.equals("Domain"))
			return "function-domain";
		else if (name.equals("EntityVariable"))
			return "function-entityvar";
		else if (name.equals("ExternalRule"))
			return "function-extrule";
		else if (name.equals("FileSource"))
			return "function-filesource";
		else if (name.equals("Frequency"))
			return "function-frequency";
		else if (name.equals("JCSAgent"))
			return "function-jcsagent";
		else if (name.equals("Metadata"))
			return "function-metadata";
		else if (name.equals("Performance"))
			return "function-performance";
		else if (name.equals("Profile"))
			return "function-profile";
		// Any other name, including "alias" in lowercase, gives "", which callers treat as an
		// invalid name and either skip or reject.
		return "";
	}

	/**
	 * Builds a DTO from one stored row, trimming both uids and copying the eight flags exactly as
	 * stored; the people and object types and names are left for the caller to fill in.
	 */
	private AccessRightDTO convertAccessRightToDTO(Map<String, Object> record) {
		AccessRightDTO permissionDto = new AccessRightDTO();
		String peopleuid = (String) record.get("PeopleUID");
		// Null uids stay null instead of being trimmed, so callers that trim again must not
		// receive a null.
		if (null != peopleuid) peopleuid = peopleuid.trim();
		permissionDto.peopleuid = peopleuid;
		String objectuid = (String) record.get("ObjectUID");
		if (null != objectuid) objectuid = objectuid.trim();
		permissionDto.objectuid = objectuid;
		// Flags are copied without normalising, so whatever the row holds is what the caller sees.
		permissionDto.view = (String) record.get("Flag1");
		permissionDto.add = (String) record.get("Flag2");
		permissionDto.delete = (String) record.get("Flag3");
		permissionDto.edit = (String) record.get("Flag4");
		permissionDto.run = (String) record.get("Flag5");
		permissionDto.rerun = (String) record.get("Flag6");
		permissionDto.grant = (String) record.get("Flag7");
		permissionDto.importAndExport = (String) record.get("Flag8");
		
		return permissionDto;
	}

	/**
	 * Writes all eight flags into the given map and returns that same map; the add methods for
	 * aliases, agents and connections use it in place of the inline checks in the job methods,
	 * with the same outcome.
	 */
	private Map<String, Object> convertPermissionsToMap(AccessRightDTO permissionDto, Map<String, Object> accessRecord) {
		String importAndExport = permissionDto.importAndExport;
		// Flag8 keeps "1", "2" or "3" and becomes "0" for anything else, matching the rule in the
		// job methods.
		if (importAndExport == null 
				|| !("1".equals(importAndExport) 
						|| "2".equals(importAndExport) 
						|| "3".equals(importAndExport))) {
			importAndExport = "0";
		}
		// Each of Flag1 to Flag7 is "1" only for the exact string "1"; for example view "1", add
		// "yes" and delete null give Flag1 "1", Flag2 "0" and Flag3 "0".
		accessRecord.put("Flag1", ("1".equals(permissionDto.view) ? "1" : "0"));
		accessRecord.put("Flag2", ("1".equals(permissionDto.add) ? "1" : "0"));
		accessRecord.put("Flag3", ("1".equals(permissionDto.delete) ? "1" : "0"));
		accessRecord.put("Flag4", ("1".equals(permissionDto.edit) ? "1" : "0"));
		accessRecord.put("Flag5", ("1".equals(permissionDto.run) ? "1" : "0"));
		accessRecord.put("Flag6", ("1".equals(permissionDto.rerun) ? "1" : "0"));
		accessRecord.put("Flag7", ("1".equals(permissionDto.grant) ? "1" : "0"));
		accessRecord.put("Flag8", importAndExport);
		return accessRecord;
	}
	
}
