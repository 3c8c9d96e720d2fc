/*
 * Creates, edits, removes and reads metadata collections. Each public method checks its input,
 * builds its own DBMetaCollection, opens its own connection through ConnectionUtil and closes it
 * in a finally block that ignores errors from close. Rejected input and failed writes surface as
 * JCSRuntimeException with a message, while SQLException from the database calls propagates. The
 * class holds no fields, so calls share no state. Collection names are upper-cased before both the
 * uniqueness check and the write.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBMetaCollection;
import com.lanmeren.trinity.lib.db.impl.DBMetaCollection;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MetamanCollectionDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class MetamanCollectionAPI {
	/**
	 * The UUID is generated before any database work, and it is both written into the record and
	 * returned. Null optional fields are stored as empty strings, while a null name is rejected.
	 */
	public String createCollection(MetamanCollectionDTO collectionDto) throws SQLException {
		String newUid = UUID.randomUUID().toString();

		Connection conn = null;

		try {
			String collectionname = collectionDto.collectionname;
			if (null == collectionname) {
				throw new JCSRuntimeException("Collection Name can not be empty!");
			}

			// Uses the default locale, so "sales" becomes "SALES" and the stored name is
			// case-normalised.
			collectionname = collectionname.toUpperCase();

			String secondname = collectionDto.secondname;
			if (null == secondname) {
				secondname = "";
			}
			String description = collectionDto.description;
			if (null == description) {
				description = "";
			}
			String extendattribute = collectionDto.extendattribute;
			if (null == extendattribute) {
				extendattribute = "";
			}

			Map<String, Object> collectionRecord = new HashMap<String, Object>();

			collectionRecord.put("collectionuuid", newUid);
			collectionRecord.put("collectionname", collectionname);
			collectionRecord.put("secondname", secondname);
			collectionRecord.put("description", description);
			collectionRecord.put("extendattribute", extendattribute);

			// The caller's DTO gets the new uid and the upper-cased name before the duplicate
			// check and insert, so it stays changed even when those steps throw.
			collectionDto.collectionuuid = newUid;
			collectionDto.collectionname = collectionname;

			IDBMetaCollection dbCollection = new DBMetaCollection();

			conn = ConnectionUtil.getConnection();

			// The name check runs before the insert, so a name that already exists stops the call
			// without writing anything.
			if (dbCollection.isNameExisting(conn, collectionname)) {
				throw new JCSRuntimeException("Duplicate Collection Name!");
			}

			int retCon = dbCollection.insert(conn, collectionRecord);
			
			// An affected-row count below 1 counts as a failed insert.
			if (retCon < 1) {
				throw new JCSRuntimeException("Create Collection fail!");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return newUid;
	}

	/**
	 * extendattribute is never read from the DTO, so whatever getRecord put into the map is passed
	 * to update unchanged.
	 */
	public String editCollection(String collectionUid, MetamanCollectionDTO collectionDto) throws SQLException {
		Connection conn = null;

		try {
			if (null == collectionUid) {
				throw new JCSRuntimeException("Collection Uid can not be empty!");
			}

			String collectionname = collectionDto.collectionname;

			if (null == collectionname) {
				throw new JCSRuntimeException("Collection Name can not be empty!");
			}

			collectionname = collectionname.toUpperCase();

			String description = collectionDto.description;

			if (null == description) {
				description = "";
			}
			String secondname = collectionDto.secondname;

			if (null == secondname) {
				secondname = "";
			}

			IDBMetaCollection dbCollection = new DBMetaCollection();

			conn = ConnectionUtil.getConnection();

			Map<String, Object> collectionRecord = new HashMap<String, Object>();

			dbCollection.getRecord(conn, collectionUid, collectionRecord);

			// An empty map after getRecord means no row matched the uid.
			if (collectionRecord.size() < 1) {
				throw new JCSRuntimeException("Collection Uid does not exist!");
			}

			String oldName = (String) collectionRecord.get("collectionname");

			collectionRecord.put("collectionname", collectionname);
			collectionRecord.put("secondname", secondname);
			collectionRecord.put("description", description);

			// The duplicate check runs only when the name really changes. Stored "SALES" and input
			// "sales" upper-case to the same name, so equalsIgnoreCase is true and the row is not
			// flagged as colliding with itself.
			if (!oldName.equalsIgnoreCase(collectionname) && dbCollection.isNameExisting(conn, collectionname)) {
				throw new JCSRuntimeException("Duplicate Collection Name!");
			}

			int ret = dbCollection.update(conn, collectionUid, collectionRecord);

			// An affected-row count below 1 counts as a missing uid.
			if (ret < 1) {
				throw new JCSRuntimeException("This Collection Uid does not exist!");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return collectionUid;
	}

	/**
	 * Returns a fixed success message rather than the uid.
	 */
	public String removeCollection(String collectionUid) throws SQLException {
		Connection conn = null;

		try {
			if (null == collectionUid) {
				throw new JCSRuntimeException("Collection Uid can not be empty!");
			}

			IDBMetaCollection dbCollection = new DBMetaCollection();

			conn = ConnectionUtil.getConnection();

			// A collection for which isReferenceDatabase is true is refused before delete is
			// attempted.
			if(dbCollection.isReferenceDatabase(conn, collectionUid)){
				throw new JCSRuntimeException("Delete Instance under this collection first!");
			}
			
			int ret = dbCollection.delete(conn, collectionUid);

			if (ret < 1) {
				throw new JCSRuntimeException("This Database Uid does not exist!");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return "Remove Collection success.";
	}

	/**
	 * The DTO created at the start is replaced by the converted record, and it is returned only
	 * when the record exists.
	 */
	public MetamanCollectionDTO getCollectionByCollectionUid(String collectionUid) throws SQLException {
		MetamanCollectionDTO collectionDto = new MetamanCollectionDTO();

		Connection conn = null;

		try {
			if (null == collectionUid) {
				throw new JCSRuntimeException("Collection Uid can not be empty!");
			}

			IDBMetaCollection dbCollection = new DBMetaCollection();

			conn = ConnectionUtil.getConnection();

			Map<String, Object> record =new HashMap<String, Object>();
			
			dbCollection.getRecord(conn, collectionUid, record);

			// An empty map after getRecord means the uid matched nothing.
			if (record.size() <= 0) {
				throw new JCSRuntimeException("Collection does not exist!");
			}
			
			collectionDto = convertToCollectionDTO(record);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return collectionDto;
	}

	/**
	 * If getRecords adds nothing, the result is an empty list rather than an exception.
	 */
	public List<MetamanCollectionDTO> getAllCollections() throws SQLException {
		List<MetamanCollectionDTO> collectionsDto = new ArrayList<MetamanCollectionDTO>();

		Connection conn = null;

		try {
			IDBMetaCollection dbCollection = new DBMetaCollection();

			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			
			dbCollection.getRecords(conn, records);
			
			for (Map<String, Object> record : records) {
				collectionsDto.add(convertToCollectionDTO(record));
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return collectionsDto;
	}

	/**
	 * Copies five keys with String casts. A key missing from the map leaves that field null, and a
	 * value that is not a String throws ClassCastException.
	 */
	private MetamanCollectionDTO convertToCollectionDTO(Map<String, Object> record) {
		MetamanCollectionDTO collectionDto = new MetamanCollectionDTO();
		
		collectionDto.collectionname = (String) record.get("collectionname");
		collectionDto.collectionuuid = (String) record.get("collectionuuid");
		collectionDto.description = (String) record.get("description");
		collectionDto.extendattribute = (String) record.get("extendattribute");
		collectionDto.secondname = (String) record.get("secondname");

		return collectionDto;
	}

}
