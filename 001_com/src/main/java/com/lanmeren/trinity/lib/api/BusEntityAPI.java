/*
 * Creates, edits, removes and looks up business entities. Each public method takes its own
 * connection from ConnectionUtil and closes it in a finally block that ignores close errors. It
 * uses a new DBBusEntity per call, while related tables go through injected DAOs. Entity names are
 * stored upper-cased and checked for duplicates before an insert or rename, and rule violations
 * surface as JCSRuntimeException. Lookups pass the fetched row map to the private convertToDTO,
 * which reads the same column keys that create and edit write.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBBusEntity;
import com.lanmeren.trinity.lib.db.IDBBusEntityCategory;
import com.lanmeren.trinity.lib.db.IDBBusEntityVariable;
import com.lanmeren.trinity.lib.db.IDBHouseKeepingList;
import com.lanmeren.trinity.lib.db.IDBNotification;
import com.lanmeren.trinity.lib.db.impl.DBBusEntity;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.BusEntityDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BusEntityAPI {
	@Autowired
	private IDBBusEntityCategory dbBusEntityCate;
	@Autowired
	private IDBAccessRight dbAccessRight;
	@Autowired
	private IDBBusEntityVariable dbBusEntityVariable;
	@Autowired
	private IDBNotification dbNotification;
	@Autowired
	private IDBHouseKeepingList dbHouseKeepingList;
	@Autowired
	private AuthenticationProvider authenticationProvider;
	
	/**
	 * Returns the generated uid. Validation runs before any connection is opened, so an empty name
	 * fails without touching the database.
	 */
	public String createEntity(BusEntityDTO entityDto) throws SQLException {
		String entityuid = UUID.randomUUID().toString();
		Connection conn = null;

		try {
			String entityname = entityDto.busentityname;

			if (null == entityname || entityname.length() <= 0)
				throw new JCSRuntimeException("Entity Name can not be empty!");
			// Upper-casing here matches the upper-cased lookup in getEntityByEntityName.
			entityname = entityname.toUpperCase();

			String description = entityDto.description;
			if (null == description)
				description = "";

			String xmldata = entityDto.xmldata;
			if (null == xmldata)
				xmldata = "";

			IDBBusEntity dbEntity = new DBBusEntity();
			conn = ConnectionUtil.getConnection();

			Map<String, Object> entityRecord = new HashMap<String, Object>();
			entityRecord.put("BusEntityUID", entityuid);
			entityRecord.put("BusEntityName", entityname);
			entityRecord.put("Description", description);
			entityRecord.put("XMLData", xmldata);

			// The DTO receives the new uid and normalized name before the duplicate check, so the
			// caller's object is changed even if the call then throws.
			entityDto.busentityuid = entityuid;
			entityDto.busentityname = entityname;

			if (dbEntity.isNameExisting(conn, entityname))
				throw new JCSRuntimeException("Duplicate Entity Name!");

			dbEntity.insert(conn, entityRecord);

			// add access right
			User user = authenticationProvider.getUser();
			// Root users get no access-right row; any other creator gets one with Flag1 to Flag7
			// set to 1 and Flag8 set to 0.
			if (!"Root".equals(user.getUsertype())) {
				Map<String, Object> record = new HashMap<String, Object>();

				record.put("PeopleUID", user.getUseruid());
				record.put("ObjectUID", entityuid);
				record.put("Flag1", "1");
				record.put("Flag2", "1");
				record.put("Flag3", "1");
				record.put("Flag4", "1");
				record.put("Flag5", "1");
				record.put("Flag6", "1");
				record.put("Flag7", "1");
				record.put("Flag8", "0");

				dbAccessRight.insert(conn, record);
			}
		} finally {
			// Close failures are swallowed, so they cannot replace an exception thrown in the try
			// block.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}

		return entityuid;
	}
	
	public String editEntity(String entityUid, BusEntityDTO entityDto) throws SQLException {
		if (null == entityUid)
			throw new JCSRuntimeException("Entity Uid can not be empty!");

		Connection conn = null;

		try {
			String entityname = entityDto.busentityname;

			if (null == entityname || entityname.length() <= 0)
				throw new JCSRuntimeException("Entity Name can not be empty!");
			entityname = entityname.toUpperCase();

			String description = entityDto.description;
			if (null == description)
				description = "";

			String xmldata = entityDto.xmldata;
			if (null == xmldata)
				xmldata = "";

			IDBBusEntity dbEntity = new DBBusEntity();
			conn = ConnectionUtil.getConnection();

			Map<String, Object> entityRecord = new HashMap<String, Object>();
			// getRecord fills the supplied map; if the map is still empty afterwards, no row has
			// this uid.
			dbEntity.getRecord(conn, entityUid, entityRecord);
			if (entityRecord.size() < 1)
				throw new JCSRuntimeException("Entity Uid does not exist!");

			String oldName = (String) entityRecord.get("BusEntityName");

			entityRecord.put("BusEntityUID", entityUid);
			entityRecord.put("BusEntityName", entityname);
			entityRecord.put("Description", description);
			entityRecord.put("XMLData", xmldata);

			entityDto.busentityuid = entityUid;
			entityDto.busentityname = entityname;

			// The duplicate check runs only when the name changes ignoring case, so renaming abc
			// to ABC does not collide with the entity's own row.
			if (!oldName.equalsIgnoreCase(entityname))
				if (dbEntity.isNameExisting(conn, entityname))
					throw new JCSRuntimeException("Duplicate Entity Name!");

			// An update that touches no rows is reported as a missing uid.
			int ret = dbEntity.update(conn, entityRecord);
			if (ret < 1)
				throw new JCSRuntimeException("This Entity Uid does not exist!");
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}

		return entityUid;
	}
	
	public String removeEntity(String entityUid) throws SQLException {
		Connection conn = null;

		try {
			if (null == entityUid)
				throw new JCSRuntimeException("Entity Uid can not be empty!");

			// The trimmed uid is used for every check and delete below.
			entityUid = entityUid.trim();

			IDBBusEntity dbEntity = new DBBusEntity();
			conn = ConnectionUtil.getConnection();

			// check container of the entity
			if (dbEntity.isContainCategory(conn, entityUid))
				throw new JCSRuntimeException("Delete Job Category under this entity first!");
			if (dbEntity.isContainJobGroup(conn, entityUid))
				throw new JCSRuntimeException("Delete Job Group under this entity first!");

			// Only this delete's row count is checked; when it is zero, the exception leaves the
			// method before the cleanup below runs.
			int ret = dbEntity.delete(conn, entityUid);
			if (ret < 1)
				throw new JCSRuntimeException("This Entity Uid does not exist!");

			// remove all variables of the entity
			dbBusEntityVariable.delete(conn, entityUid);

			// Notifications are removed through deleteByJob, keyed by the entity uid.
			dbNotification.deleteByJob(conn, entityUid);

			// remove access right
			dbAccessRight.deleteByObject(conn,entityUid);
			// No result is checked for the variable, notification, access-right or housekeeping
			// deletes, so finding nothing to remove there is not an error.
			dbHouseKeepingList.deleteByTarget(conn,entityUid);

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}

		// Returns a fixed message rather than the uid.
		return "Remove Entity success.";
	}

	public BusEntityDTO getEntityByEntityUid(String entityUid) throws SQLException {
		Map<String, Object> entity = new HashMap<String, Object>();
		Connection conn = null;
		try {
			IDBBusEntity dbEntity = new DBBusEntity();
			conn = ConnectionUtil.getConnection();

			// The map is filled in place; if it stays empty, the lookup throws JCSRuntimeException
			// instead of returning null.
			dbEntity.getRecord(conn, entityUid, entity);
			if (entity.size() <= 0)
				throw new JCSRuntimeException("BusEntity does not exist!");

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}

		return convertToDTO(entity);
	}

	public BusEntityDTO getEntityByEntityName(String entityName) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		Connection conn = null;
		try {
			IDBBusEntity dbEntity = new DBBusEntity();
			conn = ConnectionUtil.getConnection();

			// The name is upper-cased to match how create and edit store it, so callers can pass
			// any case.
			entityName = entityName.toUpperCase();
			dbEntity.getRecordByName(conn, entityName, record);
			if (record.size() <= 0)
				throw new JCSRuntimeException("BusEntity does not exist!");

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}

		return convertToDTO(record);
	}
	
	public BusEntityDTO getEntityByCategoryUid(String categoryUid) throws SQLException {
		if (null == categoryUid)
			throw new JCSRuntimeException("Cateogry Uid can not be empty!");

		Map<String, Object> ec_record = new HashMap<String, Object>();
		Map<String, Object> entity_record = new HashMap<String, Object>();
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();

			// Two-step lookup: the category row gives the entity's name, and that upper-cased name
			// fetches the entity row; a missing row at either step raises the same error.
			dbBusEntityCate.getRecordByCategory(conn, categoryUid, ec_record);
			if (ec_record.size() < 1)
				throw new JCSRuntimeException("BusEntity does not exist!");
			String entityName = (String) ec_record.get("BusEntityName");

			IDBBusEntity dbEntity = new DBBusEntity();

			entityName = entityName.toUpperCase();
			dbEntity.getRecordByName(conn, entityName, entity_record);
			if (entity_record.size() <= 0)
				throw new JCSRuntimeException("BusEntity does not exist!");

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}

		return convertToDTO(entity_record);
	}

	public List<BusEntityDTO> getAllEntities() throws SQLException {
		List<BusEntityDTO> entitiesDto = new ArrayList<BusEntityDTO>();
		Connection conn = null;
		try {
			IDBBusEntity dbEntity = new DBBusEntity();
			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> entities = new Vector<Map<String, Object>>();
			// getRecords appends entity rows to the Vector, and each becomes one DTO in the order
			// it was added.
			dbEntity.getRecords(conn, entities);
			for (Map<String, Object> entity : entities) {
				entitiesDto.add(convertToDTO(entity));
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
			}
		}

		return entitiesDto;
	}

	/**
	 * Reads the exact-case keys BusEntityUID, BusEntityName, Description and XMLData; a row map
	 * keyed in another case leaves those fields null.
	 */
	private BusEntityDTO convertToDTO(Map<String, Object> entity) {
		BusEntityDTO entityDto = new BusEntityDTO();

		entityDto.busentityuid = (String) entity.get("BusEntityUID");
		entityDto.busentityname = (String) entity.get("BusEntityName");
		entityDto.description = (String) entity.get("Description");
		entityDto.xmldata = (String) entity.get("XMLData");

		return entityDto;
	}
}
