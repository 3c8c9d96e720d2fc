/*
 * Manages object aliases: a named shortcut under a parent entity uid that points at a target
 * object of one of five kinds (Connection, Domain, Agent, Frequency, filesource). Create and edit
 * check the input, turn the alias name into "$" plus upper case, resolve the target name to its
 * uid through getTargetUidByName, then insert or update through dbObjectAlias. The read methods
 * fetch raw record maps and pass each one through convertToObjectAliasDTO, which turns the stored
 * target uid back into a name. Each public method gets its own JDBC connection from ConnectionUtil
 * and closes it before returning, and the existence checks open their own separate connections.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBBusEntity;
import com.lanmeren.trinity.lib.db.IDBConnection;
import com.lanmeren.trinity.lib.db.IDBDomain;
import com.lanmeren.trinity.lib.db.IDBFileSource;
import com.lanmeren.trinity.lib.db.IDBFrequency;
import com.lanmeren.trinity.lib.db.IDBJCSAgent;
import com.lanmeren.trinity.lib.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.lib.db.IDBObjectAlias;
import com.lanmeren.trinity.lib.db.impl.DBBusEntity;
import com.lanmeren.trinity.lib.db.impl.DBConnection;
import com.lanmeren.trinity.lib.db.impl.DBDomain;
import com.lanmeren.trinity.lib.db.impl.DBFileSource;
import com.lanmeren.trinity.lib.db.impl.DBJCSAgent;
import com.lanmeren.trinity.lib.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.ObjectAliasDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectAliasAPI {

	/**
	 * Injected, unlike the other target DAOs, which are created with new inside each lookup; used
	 * for Frequency targets in both directions.
	 */
	@Autowired
	private IDBFrequency dbFreq;
	
	/**
	 * Used only by removeObjectAlias, to delete access rights whose object key is parentUid +
	 * aliasName.
	 */
	@Autowired
	private IDBAccessRight dbAccessRight;
	
	@Autowired
	private IDBObjectAlias dbObjectAlias;

	/**
	 * Accepted alias types, matched exactly (case-sensitive) after trimming, so "filesource" must
	 * arrive in lower case while the others are capitalised; filled once by the constructor and
	 * only read afterwards.
	 */
	private Set<String> aliasType = new HashSet<String>();
	
	public ObjectAliasAPI() {
		aliasType.add("Connection");
		aliasType.add("Domain");
		aliasType.add("Agent");
		aliasType.add("Frequency");
		aliasType.add("filesource");
	}

	/**
	 * Fetches the file-source alias records for parentUid and converts each one on the same
	 * connection; try-with-resources closes the connection, including when a conversion throws.
	 */
	public List<ObjectAliasDTO> getFileSourceObjectAliasesByParentUid(String parentUid) throws SQLException {
		try (final Connection connection = ConnectionUtil.getConnection()) {
			final var records = new Vector<Map<String, Object>>();

			dbObjectAlias.getFileSourceRecords(connection, parentUid, records);

			final var results = new ArrayList<ObjectAliasDTO>(records.size());

			for (var record : records) {
				var converted = convertToObjectAliasDTO(connection, record);
				results.add(converted);
			}

			return results;
		}

	}

	/**
	 * Checks run in this order: parent null, parent exists (a database hit), alias name, type,
	 * target name, target lookup, duplicate. Returns the new key parentUid + normalised name:
	 * parent "E1" and alias "src" give "E1$SRC".
	 */
	public String createObjectAlias(String parentUid, ObjectAliasDTO aliasDto) throws SQLException {

		var newPk = "";
		Connection conn = null;

		try {

			if (null == parentUid)
				throw new JCSRuntimeException("Parent(Entity) Uid can not be empty!");

			if (!isEntityUidExisting(parentUid))
				throw new JCSRuntimeException("Parent(Entity) Uid does not exist!");

			var aliasname = aliasDto.aliasname;
			if ((null == aliasname) || (aliasname.length() <= 0))
				throw new JCSRuntimeException("Alias Name can not be empty!");
			// Only the name is upper-cased here, not trimmed, so surrounding spaces stay; the
			// stored form is always "$" + upper case, which is what isAliasNameExisting and the
			// delete/get keys expect.
			aliasname = "$" + aliasname.toUpperCase();

			newPk = parentUid + aliasname;
			var aliastype = aliasDto.aliastype;
			if (null == aliastype)
				throw new JCSRuntimeException("Alias Type can not be empty!");
			aliastype = aliastype.trim();
			if (!aliasType.contains(aliastype))
				throw new JCSRuntimeException("Alias Type does not exist!");

			var targetname = aliasDto.targetname;
			if (null == targetname)
				throw new JCSRuntimeException("Target Name can not be empty!");
			targetname = targetname.trim();
			// Every target name is upper-cased except the Domain target "Default", which keeps its
			// case: Domain "Default" stays as is, Domain "default" becomes "DEFAULT", and
			// Connection "Default" becomes "DEFAULT".
			if ((!aliastype.equals("Domain")) || (!targetname.equals("Default")))
				targetname = targetname.toUpperCase();

			var description = aliasDto.description;
			if (null == description)
				description = "";

			conn = ConnectionUtil.getConnection();
			var objectUid = getTargetUidByName(conn, targetname, aliastype);
			// getTargetUidByName yields null or empty when no object of that type has that name,
			// so both cases mean the target is unknown.
			if ((null == objectUid) || objectUid.equals(""))
				throw new JCSRuntimeException("Target Name does not exist!");

			Map<String, Object> aliasRecord = new HashMap<String, Object>();
			aliasRecord.put("parentuid", parentUid);
			aliasRecord.put("aliasname", aliasname);
			aliasRecord.put("aliastype", aliastype);
			aliasRecord.put("objectuid", objectUid);
			aliasRecord.put("description", description);
			// The duplicate check runs on its own connection, after the target has resolved and
			// just before the insert.
			if (isAliasNameExisting(parentUid, aliasname))
				throw new JCSRuntimeException("Duplicate Alias Name!");

			// The insert reports an affected-row count; anything below 1 is treated as failure.
			int ret = dbObjectAlias.insert(conn, aliasRecord);
			if (ret < 1)
				throw new JCSRuntimeException("Create Alias fail!");
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException se) {
				}
			}
		}

		return newPk;
	}

	/**
	 * parentUid and aliasName locate the existing row and are used as given (already in the stored
	 * "$NAME" form), while the DTO carries the new parent and name, so an edit can rename an alias
	 * or move it to another parent. Both parent uids must exist.
	 */
	public String editObjectAlias(String parentUid, String aliasName, ObjectAliasDTO aliasDto) throws SQLException {

		Connection conn = null;

		try {
			if (null == parentUid)
				throw new JCSRuntimeException("Parent(Entity) Uid can not be empty!");

			if (!isEntityUidExisting(parentUid))
				throw new JCSRuntimeException("Parent(Entity) Uid does not exist!");

			if (null == aliasName)
				throw new JCSRuntimeException("Alias Name can not be empty!");

			var parentuid = aliasDto.parentuid;
			if ((null == parentuid) || (parentuid.length() <= 0))
				throw new JCSRuntimeException("Parent(Entity) Uid can not be empty!");
			if (!isEntityUidExisting(parentuid))
				throw new JCSRuntimeException("Parent(Entity) Uid does not exist!");

			var aliasname = aliasDto.aliasname;
			if ((null == aliasname) || (aliasname.length() <= 0))
				throw new JCSRuntimeException("Alias Name can not be empty!");
			aliasname = "$" + aliasname.toUpperCase();

			var aliastype = aliasDto.aliastype;
			if (null == aliastype)
				throw new JCSRuntimeException("Alias Type can not be empty!");
			aliastype = aliastype.trim();
			if (!aliasType.contains(aliastype))
				throw new JCSRuntimeException("Alias Type does not exist!");

			var targetname = aliasDto.targetname;
			if (null == targetname)
				throw new JCSRuntimeException("Target Name can not be empty!");
			targetname = targetname.trim();
			if ((!aliastype.equals("Domain")) || (!targetname.equals("Default")))
				targetname = targetname.toUpperCase();

			var description = aliasDto.description;
			if (null == description)
				description = "";

			conn = ConnectionUtil.getConnection();
			var objectUid = getTargetUidByName(conn, targetname, aliastype);
			if ((null == objectUid) || objectUid.equals(""))
				throw new JCSRuntimeException("Target Name does not exist!");

			Map<String, Object> aliasRecord = new HashMap<String, Object>();
			// The stored row is loaded to build its current key, so the duplicate check below can
			// be skipped when the key does not change.
			dbObjectAlias.getRecord(conn, parentUid, aliasName, aliasRecord);
			var oldPK = (String) aliasRecord.get("parentuid") + (String) aliasRecord.get("aliasname");

			// The new values overwrite the loaded map, so any other columns getRecord put in it
			// stay in the map passed to update.
			aliasRecord.put("parentuid", parentuid);
			aliasRecord.put("aliasname", aliasname);
			aliasRecord.put("aliastype", aliastype);
			aliasRecord.put("objectuid", objectUid);
			aliasRecord.put("description", description);
			// Example: stored key "E1$SRC" and a DTO with parent "E1" and name "src" give
			// "E1$SRC", so there is no check; renaming to "dst" checks "E1$DST" for a clash.
			if (!oldPK.equals(parentuid + aliasname)) {
				if (isAliasNameExisting(parentuid, aliasname))
					throw new JCSRuntimeException("Duplicate Alias Name!");
			}
			
			// The update is addressed by the old key from the path, not by the new one in the
			// record.
			int ret = dbObjectAlias.update(conn, parentUid, aliasName, aliasRecord);
			if (ret < 1)
				throw new JCSRuntimeException("Edit Alias fail!");
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException se) {
				}
			}
		}

		// Returns the old key even when the alias was renamed or moved.
		return parentUid + aliasName;
	}

	/**
	 * Deletes the alias row, then its access rights keyed by parentUid + aliasName; if no row was
	 * deleted it throws before touching access rights.
	 */
	public String removeObjectAlias(String parentUid, String aliasName) throws SQLException {

		Connection conn = null;

		try {
			if (null == parentUid)
				throw new JCSRuntimeException("Parent Uid can not be empty!");
			if (null == aliasName)
				throw new JCSRuntimeException("Alias Name can not be empty!");
			conn = ConnectionUtil.getConnection();
			int ret = dbObjectAlias.delete(conn, parentUid, aliasName);

			if (ret < 1)
				throw new JCSRuntimeException("This Alias does not exist!");
			dbAccessRight.deleteByObject(conn, (parentUid + aliasName));
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException se) {
				}
			}
		}

		return "Remove Alias success.";
	}

	/**
	 * Reads one alias by its stored key and throws if no record was found.
	 */
	public ObjectAliasDTO getObjectAliasByParentUidAndAliasName(String parentUid, String aliasName)
			throws SQLException {
		var aliasDto = new ObjectAliasDTO();
		Connection conn = null;

		try {
			if (null == parentUid)
				throw new JCSRuntimeException("Parent Uid can not be empty!");
			if (null == aliasName)
				throw new JCSRuntimeException("Alias Name can not be empty!");
			conn = ConnectionUtil.getConnection();
			var record = new HashMap<String, Object>();
			dbObjectAlias.getRecord(conn, parentUid, aliasName, record);

			// Conversion runs before the emptiness check; an empty map yields a DTO with null
			// fields and skips the name lookup because targetuid is null, and then the exception
			// discards it.
			aliasDto = convertToObjectAliasDTO(conn, record);
			if (record.size() <= 0)
				throw new JCSRuntimeException("Alias does not exist!");
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException se) {
				}
			}
		}

		return aliasDto;
	}

	/**
	 * Lists every alias under parentUid; parentUid is passed to the DAO without a null check, and
	 * no records yield an empty list.
	 */
	public List<ObjectAliasDTO> getObjectAliasByParentUid(String parentUid) throws SQLException {
		var aliasDto = new ArrayList<ObjectAliasDTO>();
		Connection conn = null;

		try {
			conn = ConnectionUtil.getConnection();
			var records = new java.util.Vector<Map<String, Object>>();
			dbObjectAlias.getRecordsByParentUid(conn, parentUid, records);
			for (var record : records)
				aliasDto.add(convertToObjectAliasDTO(conn, record));
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException se) {
				}
			}
		}

		return aliasDto;
	}

	/**
	 * Lists all aliases; each record costs one or two extra target-name queries inside
	 * convertToObjectAliasDTO.
	 */
	public List<ObjectAliasDTO> getAllObjectAlias() throws SQLException {
		var aliasDto = new ArrayList<ObjectAliasDTO>();
		Connection conn = null;

		try {
			conn = ConnectionUtil.getConnection();
			var records = new java.util.Vector<Map<String, Object>>();
			dbObjectAlias.getRecords(conn, records);
			for (var record : records)
				aliasDto.add(convertToObjectAliasDTO(conn, record));
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException se) {
				}
			}
		}

		return aliasDto;
	}

	/**
	 * Lists the records that dbObjectAlias.getAgentRecords selects for entityUid, converted on the
	 * same connection.
	 */
	public List<ObjectAliasDTO> getObjectAliasByAgent(String entityUid) throws SQLException {
		var aliasDto = new ArrayList<ObjectAliasDTO>();
		Connection conn = null;

		try {
			conn = ConnectionUtil.getConnection();
			java.util.Vector<Map<String, Object>> records = new java.util.Vector<Map<String, Object>>();
			dbObjectAlias.getAgentRecords(conn, entityUid, records);
			for (var record : records)
				aliasDto.add(convertToObjectAliasDTO(conn, record));
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException se) {
				}
			}
		}

		return aliasDto;
	}

	/**
	 * Same pattern, with records selected by dbObjectAlias.getConnectionRecords.
	 */
	public List<ObjectAliasDTO> getObjectAliasByConnection(String entityUid) throws SQLException {
		var aliasDto = new ArrayList<ObjectAliasDTO>();
		Connection conn = null;

		try {
			conn = ConnectionUtil.getConnection();
			var records = new java.util.Vector<Map<String, Object>>();
			dbObjectAlias.getConnectionRecords(conn, entityUid, records);
			for (var record : records)
				aliasDto.add(convertToObjectAliasDTO(conn, record));
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException se) {
				}
			}
		}

		return aliasDto;
	}

	/**
	 * Same pattern, with records selected by dbObjectAlias.getFrequencyRecords.
	 */
	public List<ObjectAliasDTO> getObjectAliasByFrequency(String entityUid) throws SQLException {
		var aliasDto = new ArrayList<ObjectAliasDTO>();
		Connection conn = null;

		try {
			conn = ConnectionUtil.getConnection();
			var records = new Vector<Map<String, Object>>();
			dbObjectAlias.getFrequencyRecords(conn, entityUid, records);
			for (var record : records)
				aliasDto.add(convertToObjectAliasDTO(conn, record));
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException se) {
				}
			}
		}

		return aliasDto;
	}

	/**
	 * Same pattern, with records selected by dbObjectAlias.getDomainRecords.
	 */
	public List<ObjectAliasDTO> getObjectAliasByDomain(String entityUid) throws SQLException {
		var aliasDto = new ArrayList<ObjectAliasDTO>();
		Connection conn = null;

		try {
			conn = ConnectionUtil.getConnection();
			var records = new Vector<Map<String, Object>>();
			dbObjectAlias.getDomainRecords(conn, entityUid, records);

			for (var record : records)
				aliasDto.add(convertToObjectAliasDTO(conn, record));
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException se) {
				}
			}

		}
		return aliasDto;
	}

	/**
	 * Creates a new DBBusEntity and its own connection on each call; create and edit call it
	 * before they open their main connection.
	 */
	public boolean isEntityUidExisting(String uid) throws SQLException {
		var ret = false;
		Connection conn = null;

		try {
			IDBBusEntity dbEntity = new DBBusEntity();
			conn = ConnectionUtil.getConnection();
			ret = dbEntity.isUidExisting(conn, uid);
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException se) {
				}
			}
		}

		return ret;
	}

	/**
	 * Expects the name already normalised to "$" + upper case, as create and edit pass it.
	 */
	public boolean isAliasNameExisting(String parentUid, String aliasName) throws SQLException {
		var ret = false;
		Connection conn = null;

		try {
			conn = ConnectionUtil.getConnection();
			ret = dbObjectAlias.isNameExisting(conn, parentUid, aliasName);
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException se) {
				}
			}
		}

		return ret;
	}

	/**
	 * Copies the lower-case record keys into the DTO, with objectuid becoming targetuid;
	 * targetname is looked up only when both uid and type are present, otherwise it keeps the
	 * DTO's default.
	 */
	private ObjectAliasDTO convertToObjectAliasDTO(Connection conn, Map<String, Object> record) throws SQLException {
		var aliasDto = new ObjectAliasDTO();
		aliasDto.aliasname = (String) record.get("aliasname");
		aliasDto.parentuid = (String) record.get("parentuid");
		aliasDto.aliastype = (String) record.get("aliastype");
		aliasDto.description = (String) record.get("description");
		aliasDto.targetuid = (String) record.get("objectuid");
		if ((null != aliasDto.targetuid) && (null != aliasDto.aliastype))
			aliasDto.targetname = getTargetNameByUid(conn, aliasDto.targetuid, aliasDto.aliastype);
		return aliasDto;

	}

	/**
	 * Each branch reads the target row by name into a fresh map and returns that type's UID
	 * column, so the result is null when no row filled it; type matching is exact, the same
	 * spellings that aliasType accepts.
	 */
	private String getTargetUidByName(Connection conn, String targetname, String aliastype) throws SQLException {

		if (aliastype.equals("Connection")) {
			IDBConnection dbCon = new DBConnection();
			Map<String, Object> targetRecord = new HashMap<String, Object>();
			dbCon.getRecordByName(conn, targetname, targetRecord);
			return (String) targetRecord.get("ConnectionUID");
		}

		if (aliastype.equals("Domain")) {
			IDBDomain dbDomain = new DBDomain();
			Map<String, Object> targetRecord = new HashMap<String, Object>();
			dbDomain.getRecordByName(conn, targetname, targetRecord);
			return (String) targetRecord.get("DomainUID");
		}

		if (aliastype.equals("Agent")) {
			IDBJCSAgent dbAgent = new DBJCSAgent();
			Map<String, Object> targetRecord = new HashMap<String, Object>();
			dbAgent.getRecordByName(conn, targetname, targetRecord);
			var objectUid = (String) targetRecord.get("AgentUID");
			// No real agent has this name, so the virtual agents are tried next, writing into the
			// same map.
			if (null == objectUid) {
				IDBJCSVirtualAgent dbVAgent = new DBJCSVirtualAgent();
				dbVAgent.getRecordByName(conn, targetname, targetRecord);
				objectUid = (String) targetRecord.get("VirtualAgentUID");
			}
			return objectUid;
		}

		if (aliastype.equals("Frequency")) {
			Map<String, Object> targetRecord = new HashMap<String, Object>();
			dbFreq.getRecordByName(conn, targetname, targetRecord);
			return (String) targetRecord.get("FrequencyUID");
		}

		if (aliastype.equals("filesource")) {
			IDBFileSource dbFile = new DBFileSource();
			Map<String, Object> targetRecord = new HashMap<String, Object>();
			dbFile.getRecordByName(conn, targetname, targetRecord);
			return (String) targetRecord.get("FileSourceUID");
		}

		// Reached only for a type outside the five branches; create and edit reject such types
		// before calling.
		return null;
	}

	/**
	 * The reverse of getTargetUidByName. Types compare ignoring case because they come from stored
	 * records, not from checked input; Domain reads its "Name" column and Agent falls back to
	 * virtual agents, as on the way in.
	 */
	private String getTargetNameByUid(Connection conn, String targetuid, String aliastype) throws SQLException {

		if (aliastype.equalsIgnoreCase("Connection")) {
			IDBConnection dbCon = new DBConnection();
			Map<String, Object> targetRecord = new HashMap<String, Object>();
			dbCon.getRecord(conn, targetuid, targetRecord);
			return (String) targetRecord.get("ConnectionName");
		}

		if (aliastype.equalsIgnoreCase("Domain")) {
			IDBDomain dbDomain = new DBDomain();
			Map<String, Object> targetRecord = new HashMap<String, Object>();
			dbDomain.getRecord(conn, targetuid, targetRecord);
			return (String) targetRecord.get("Name");
		}

		if (aliastype.equalsIgnoreCase("Agent")) {
			IDBJCSAgent dbAgent = new DBJCSAgent();
			Map<String, Object> targetRecord = new HashMap<String, Object>();
			dbAgent.getRecord(conn, targetuid, targetRecord);
			var objectName = (String) targetRecord.get("AgentName");

			if (null == objectName) {
				IDBJCSVirtualAgent dbVAgent = new DBJCSVirtualAgent();
				// The same map is reused; the AgentName lookup was null, so VirtualAgentName
				// decides the result.
				dbVAgent.getRecord(conn, targetuid, targetRecord);
				objectName = (String) targetRecord.get("VirtualAgentName");
			}
			return objectName;
		}

		if (aliastype.equalsIgnoreCase("Frequency")) {
			Map<String, Object> targetRecord = new HashMap<String, Object>();
			dbFreq.getRecord(conn, targetuid, targetRecord);
			return (String) targetRecord.get("FrequencyName");
		}

		if (aliastype.equalsIgnoreCase("filesource")) {
			IDBFileSource dbFile = new DBFileSource();
			Map<String, Object> targetRecord = new HashMap<String, Object>();
			dbFile.getRecord(conn, targetuid, targetRecord);
			// column name casing depends on the database, so match it case-insensitively
			Optional<String> targetName = targetRecord.entrySet().stream()
					.filter(entry -> entry.getKey().equalsIgnoreCase("FileSourceName")).map(Map.Entry::getValue)
					.map(String.class::cast).findAny();

			// If no key matches "FileSourceName" in any casing, control falls through to the final
			// null.
			if (targetName.isPresent()) {
				return targetName.get();
			}
		}

		return null;
	}
}
