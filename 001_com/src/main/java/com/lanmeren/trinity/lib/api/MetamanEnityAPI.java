/*
 * Manages stored entity metadata for registered instances. It lists tables, views, aliases or
 * synonyms on a remote source, imports them, and creates, edits, versions, rolls back and removes
 * local entity and attribute rows. It also compares local attributes with remote columns. Each
 * public method opens its own local connection through ConnectionUtil and closes it before
 * returning, ignoring close errors. Remote reads build an IMetaData from the stored instance
 * record and, for Database instances, close its JDBC connection as well. Versioned edits copy the
 * current rows into version tables under the table's maximum version plus one before overwriting
 * them.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBMetaAttribute;
import com.lanmeren.trinity.lib.db.IDBMetaAttributeVersion;
import com.lanmeren.trinity.lib.db.IDBMetaEntity;
import com.lanmeren.trinity.lib.db.IDBMetaEntityVersion;
import com.lanmeren.trinity.lib.db.IDBMetaInstance;
import com.lanmeren.trinity.lib.db.IDBMetamanAllDiagramForDelete;
import com.lanmeren.trinity.lib.db.impl.DBMetaAttribute;
import com.lanmeren.trinity.lib.db.impl.DBMetaAttributeVersion;
import com.lanmeren.trinity.lib.db.impl.DBMetaEntity;
import com.lanmeren.trinity.lib.db.impl.DBMetaEntityVersion;
import com.lanmeren.trinity.lib.db.impl.DBMetaInstance;
import com.lanmeren.trinity.lib.db.impl.DBMetamanAllDiagramForDelete;
import com.lanmeren.trinity.lib.metaman.IMetaData;
import com.lanmeren.trinity.lib.metaman.MetaDataInstance;
import com.lanmeren.trinity.lib.metaman.MetaInstanceType;
import com.lanmeren.trinity.lib.metaman.MetamanUtil;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCMetaAbstract;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCMetaMySql;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCMetaOracle;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCMetaSQLServer;
import com.lanmeren.trinity.lib.metaman.util.LayoutTypeUtil;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.LayoutUtil;
import com.lanmeren.trinity.web.model.MetamanAttributeDTO;
import com.lanmeren.trinity.web.model.MetamanAttributeVersionDTO;
import com.lanmeren.trinity.web.model.MetamanEntityDTO;
import com.lanmeren.trinity.web.model.MetamanEntityVersionDTO;
import com.lanmeren.trinity.web.model.RemoteEntityDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * 
 * List of API
 * <ol>
 * <li>{@link #listRemoteEntities(String, String, String)}: retrieve remote entity list by Metaman Instance Uid and it type.
 * <li>{@link #importEntities(String, List)}: import remote entities of the instance as Metaman entities.
 * <li>{@link #createEntity(MetamanEntityDTO)}: create entity.
 * <li>{@link #editEntityToCurrentVersion(MetamanEntityDTO)}: edit entity.
 * <li>{@link #editEntityToNewVersion(MetamanEntityDTO)}: edit entity(save with current & new version).
 * <li>{@link #removeEntity(String)}: remove entity and version.
 * <li>{@link #getEntityByEntityUid(String)}: get entity.
 * <li>{@link #getEntityByInstanceUid(String)}: get entity by instance.
 * <li>{@link #getEntityVersionByEntityUid(String)}: get Entity version by entity.
 * <li>{@link #setRollBack(String, Integer)}: rollback entity.
 * <li>{@link #getLocalAttribute(String, String)}: get local attributes by entity name.
 * <li>{@link #getRemoteAttribute(String, String)}: get remote attributes by entity name.
 * <li>{@link #getLocalAttributeDiff(String, String)}: get local attributes differences.
 * <li>{@link #getRemoteAttributeDiff(String, String)}: get remote attributes differences.
 * </ol>
 */
public class MetamanEnityAPI {

	/**
	 * Retrieve remote entity list by Metaman Instance Uid and it type.
	 * <p/>
	 * <b>Plan</b>: This API can pass instanceuuid+entitytype to retrieve remote
	 * entity list.
	 * <p/>
	 * <b>Sample</b>:
	 * 
	 * <pre>
	 * MetamanEnityAPI api = new MetamanEnityAPI();
	 * List<RemoteEntityDTO> list = api.listRemoteEntities(instanceUid, entityType, pattern);
	 * </pre>
	 * 
	 * @param instanceUid
	 * @param entityType
	 * @param pattern
	 * @return
	 * @throws Exception
	 */
	public List<RemoteEntityDTO> listRemoteEntities(String instanceUid, String entityType, String pattern)
			throws Exception {
		
		// store return data
		List<RemoteEntityDTO> remotesDto = new ArrayList<RemoteEntityDTO>();
		// The local connection, the remote metadata reader and the instance type are declared
		// outside the try so that both the catch block and the normal exit path can close what was
		// opened.
		Connection conn = null;
		IMetaData metaData = null;
		MetaInstanceType instanceType = null;
		try {
			// Argument checks run before any connection is opened, so a null argument fails
			// without touching either database.
			if (null == instanceUid) {
				throw new Exception("Instance Uid can not be empty!");
			}
			if (null == entityType) {
				throw new Exception("Entity Type can not be empty!");
			}
			// Only the four upper-case codes V, A, S and T are accepted; any other value,
			// including a lower-case code, is rejected instead of being treated as a table.
			if (!entityType.equals("V") && !entityType.equals("A") && !entityType.equals("S")
					&& !entityType.equals("T")) {
				throw new Exception("Entity Type is not supported!");
			}
			// A null pattern becomes the SQL wildcard %, which matches every remote name; an empty
			// pattern is turned into % later, just before the remote query.
			if (null == pattern) {
				pattern = "%";
			}
			IDBMetaInstance dbInstance = new DBMetaInstance();
			IDBMetaEntity dbEntity = new DBMetaEntity();

			conn = ConnectionUtil.getConnection();
			// get local DB entity name list
			List<String> dbList = new ArrayList<String>();
			// store all metaman entity record by instance_uuid and entityType

			Vector<Map<String, Object>> entityRecords = new Vector<Map<String, Object>>();
			// Collects the names of local entities already recorded for this instance with the
			// same type code; these names are filtered out of the remote list below, so an entity
			// registered under another type code does not hide a remote name.
			dbEntity.getRecordsByMIAndType(conn, instanceUid, entityType, entityRecords);
			for (Map<String, Object> entityRecord : entityRecords) {
				String entityName = (String) entityRecord.get("EntityName");
				dbList.add(entityName);
			}
           // get remote entity name list
           		
           		Map<String, Object> instanceRecord = new HashMap<String, Object>();
           		// The stored instance record supplies the instance type and, through MetamanUtil,
           		// the remote metadata reader together with its catalog and schema.
           		dbInstance.getRecord(conn, instanceUid, instanceRecord);

				String type = (String) instanceRecord.get("InstanceType");
				// instanceType is kept in the outer variable because cleanup casts to
				// JDBCMetaAbstract and closes its connection only when the instance is of Database
				// type.
				instanceType = MetaInstanceType.getInstanceType(type);
				
				MetaDataInstance mdi = MetamanUtil.getMetaDataInstance(instanceRecord);
				metaData = mdi.getMetaData();
				String catalog = mdi.getCatalog();
				String schema = mdi.getSchema();

				// An error message from building the metadata reader is rethrown as this method's
				// exception; the catch block still closes whatever was already opened.
				if (mdi.getErrorMsg() != null) {
					throw new Exception(mdi.getErrorMsg());
				}
				
				// If no reader was built and no error was reported, the method skips the remote
				// query and returns an empty list.
				if (metaData != null) {
					// Import Remote List
					List<Map<String, String>> retList = null;
					if (pattern.isEmpty()) {
						pattern = "%";
					}

					// The type code chooses the remote query, and T falls through to the final
					// branch, which lists tables. Each returned map carries the object name under
					// the key table.
					if ("V".equals(entityType)) {
						retList = metaData.getMetaViews(catalog, schema, pattern);
					} else if ("A".equals(entityType)) {
						retList = metaData.getMetaAliases(catalog, schema, pattern);
					} else if ("S".equals(entityType)) {
						retList = metaData.getMetaSynonyms(catalog, schema, pattern);
					} else {
						retList = metaData.getMetaTables(catalog, schema, pattern);

					}
					// Example: local entities ORDERS and ITEMS exist as type T, and the remote
					// tables are ORDERS, ITEMS and USERS; only USERS is returned, tagged with this
					// instance uid and type code.
					for (Map<String, String> record : retList) {
						String tName = record.get("table");
						// skip existing metaman entity
						if (!dbList.contains(tName)) {
							// add to return List
							RemoteEntityDTO remoteDto = new RemoteEntityDTO();
							remoteDto.entityname = tName;
							remoteDto.instanceuid = instanceUid;
							remoteDto.entitytype = entityType;
							remotesDto.add(remoteDto);
						}
					}
				}
		} catch (Throwable e) {
			// On any failure the remote JDBC connection and the local connection are closed, each
			// inside its own try so that a close error cannot replace the original exception,
			// which is rethrown unchanged.
			if (metaData != null) {
				try{
					if (MetaInstanceType.Database.equals(instanceType)) {
						JDBCMetaAbstract jdbcMetaData = (JDBCMetaAbstract) metaData;
						jdbcMetaData.closeConnection();
					}
				}catch(Exception e1){
				}
			}
			if (conn != null) {
				try{
					conn.close();
				}catch(SQLException e1){
					
				}				
			}			
			throw e;
		}
				

		// The success path repeats the same cleanup, and errors while closing are ignored so that
		// a finished listing is still returned.
		try {
			if (metaData != null) {
				if (MetaInstanceType.Database.equals(instanceType)) {
					JDBCMetaAbstract jdbcMetaData = (JDBCMetaAbstract) metaData;
					jdbcMetaData.closeConnection();
				}
			}
		} catch (Exception e) {
		}
		if (conn != null) {
			try{
				conn.close();
			}catch(SQLException e){
				
			}	
		}

		return remotesDto;
	}

	/**
	 * Import remote entities of the instance as Metaman entities.
	 * <p/>
	 * <b>Sample</b>:
	 * 
	 * <pre>
	 * MetamanEnityAPI api = new MetamanEnityAPI();
	 * String ret = api.importEntities(instanceUid, remotesDto);
	 * </pre>
	 * 
	 * @param instanceUid
	 *            Metaman Instance Uid
	 * @param remotesDto
	 *            import entity list
	 * @return import entity
	 * @throws Exception
	 */
	public String importEntities(String instanceUid, List<RemoteEntityDTO> remotesDto) throws Exception {

		// Collects the names of imported entities separated by slashes; the trailing slash is
		// stripped before returning.
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		// Held outside the try for the same reason as in listRemoteEntities: the catch block must
		// be able to close both connections.
		IMetaData metaData = null;
		MetaInstanceType instanceType = null;
		
		try {
			if (null == instanceUid) {
				throw new Exception("Instance Uid can not be empty!");
			}
			IDBMetaInstance dbInstance = new DBMetaInstance();
			IDBMetaEntity dbEntity = new DBMetaEntity();
			IDBMetaAttribute dbAttr = new DBMetaAttribute();
            conn = ConnectionUtil.getConnection();
			
			// The instance must exist locally before the import list is even checked, so an
			// unknown instance reports that error first, even when the list is empty.
			if (!dbInstance.isUidExisting(conn, instanceUid)) {
				throw new Exception("Instance Uid does not exist!");
			}    
			
			if (remotesDto == null || remotesDto.size() <= 0) {
				throw new Exception("Import Entity Names can not be empty!");
			}			
           	Map<String, Object> instanceRecord = new HashMap<String, Object>();
			dbInstance.getRecord(conn, instanceUid, instanceRecord);

			String type = (String) instanceRecord.get("InstanceType");
			instanceType = MetaInstanceType.getInstanceType(type);
			
			MetaDataInstance mdi = MetamanUtil.getMetaDataInstance(instanceRecord);
			metaData = mdi.getMetaData();
			String catalog = mdi.getCatalog();
			String schema = mdi.getSchema();

			if (mdi.getErrorMsg() != null) {
				throw new Exception(mdi.getErrorMsg());
			}			
			
			if (metaData != null) {
				// Entries are processed one by one in list order. An entry is skipped without
				// error if its name is null or empty, if the name is already registered for this
				// instance, or if the remote object has no columns.
				for (int i = 0; i < remotesDto.size(); i++) {
					String entityName = remotesDto.get(i).entityname;
					String entityType = remotesDto.get(i).entitytype;
					if (null != entityName && !entityName.equals("")) {
						//skip existing entity
						if (!dbEntity.isNameExisting(conn, entityName, instanceUid)) {
							// A missing or unsupported type code falls back to T instead of
							// failing the whole import, whereas createEntity rejects such a code.
							if (null == entityType) {
								entityType = "T";
							}
							if (!entityType.equals("V") && !entityType.equals("A") && !entityType.equals("S")
									&& !entityType.equals("T")) {
								entityType = "T";
							}
							// get metadata from remote db
							List<Map<String, Object>> metaColumns = metaData.getMetaColumns(catalog, schema, entityName);
							// Column metadata is fetched first, so a name that returns no remote
							// columns produces neither an entity row nor attribute rows.
							if(metaColumns.size() > 0){
                                // insert into metaman entity table					
								Map<String, Object> entityRecord = getInitMetaentity(conn, instanceUid, catalog, schema, entityName, entityType, metaData);
								// getInitMetaentity builds the entity row with a fresh UUID and
								// the remote DDL. The row is inserted before its attributes, and
								// that UUID links every attribute row to it.
								String meUid = (String) entityRecord.get("EntityUuid");
								dbEntity.insert(conn, entityRecord);

								// The primary key column names let getInitMetaattribute mark
								// matching columns with key 1.
								List<String> keyList = metaData.getPrimaryKeys(catalog, schema, entityName);
								// One attribute row is inserted per remote column. Both sequence
								// and ordinal position come from the column's remote ordinal
								// position.
								for (Map<String, Object> columnMetaData : metaColumns) {
									Map<String, Object> attrRecord = getInitMetaattribute(meUid, columnMetaData, keyList, metaData);
									dbAttr.insert(conn, attrRecord);
								}
								retMsg.append(entityName + "/");
							}
						}
					}
				}				
			}			
		}catch (Throwable e) {
			// Nothing here deletes rows inserted before the failure. Both connections are closed,
			// swallowing close errors, and the original exception is rethrown.
			if (metaData != null) {
				try{
					if (MetaInstanceType.Database.equals(instanceType)) {
						JDBCMetaAbstract jdbcMetaData = (JDBCMetaAbstract) metaData;
						jdbcMetaData.closeConnection();
					}
				}catch(Exception e1){
				}
			}
			if (conn != null) {
				try{
					conn.close();
				}catch(SQLException e1){
					
				}				
			}			
			
			throw e;
		}

		try {
			if (metaData != null) {
				if (MetaInstanceType.Database.equals(instanceType)) {
					JDBCMetaAbstract jdbcMetaData = (JDBCMetaAbstract) metaData;
					jdbcMetaData.closeConnection();
				}
			}
		} catch (Exception e) {
		}
		if (conn != null) {
			try{
				conn.close();
			}catch(SQLException e){
				
			}	
		}

		// Example: importing ORDERS and then ITEMS builds ORDERS/ITEMS/ and returns ORDERS/ITEMS.
		// When nothing was imported the buffer is empty, the length test fails, and an empty
		// string is returned.
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1)
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);			
		return retMsgStr;
	}

	/**
	 * Create entity.
	 * <p/>
	 * <b>Sample</b>:
	 * 
	 * <pre>
	 * MetamanEnityAPI api = new MetamanEnityAPI();
	 * String ret = api.createEntity(entityDto);
	 * </pre>
	 * 
	 * @param entityDto
	 *            create entity object
	 * @return create entity uid
	 * @throws Exception
	 */
	public String createEntity(MetamanEntityDTO entityDto) throws Exception {
		// The UUID is generated before validation but reaches the database only if every check
		// passes. It is also returned and written back into entityDto.entityuuid.
		String entityUID = UUID.randomUUID().toString();
		Connection conn = null;
		try {
			IDBMetaInstance dbInstance = new DBMetaInstance();
			IDBMetaEntity dbEntity = new DBMetaEntity();
			IDBMetaAttribute dbAttr = new DBMetaAttribute();
            conn = ConnectionUtil.getConnection();
			String instanceuuid = entityDto.instanceuuid;
			// Checks run in a fixed order, so the first failing rule decides the message: instance
			// uid present and known, then entity name present and unused in that instance, then
			// the type code.
			if (null == instanceuuid) {
				throw new Exception("Instance Uid can not be empty!");
			}
			if (!dbInstance.isUidExisting(conn, instanceuuid)) {
				throw new Exception("Instance Uid does not exist!");
			}
			String entityname = entityDto.entityname;
			if (null == entityname) {
				throw new Exception("Entity Name can not be empty!");
			}
			// Names are unique per instance only, so the same name under a different instance
			// passes this check.
			if (dbEntity.isNameExisting(conn, entityname, instanceuuid)) {
				throw new Exception("Duplicate Entity Name!");
			}
			String entitytype = entityDto.entitytype;
			if (null == entitytype) {
				throw new Exception("Entity Type can not be empty!");
			}
			if (!entitytype.equals("T") && !entitytype.equals("V") && !entitytype.equals("A")
					&& !entitytype.equals("S")) {
				throw new Exception("Entity Type must be T(Table), V(View), A(Alias), or S(Synonym)");
			}
			// Optional text fields are stored as empty strings, never null.
			String secondname = entityDto.secondname;
			if (null == secondname) {
				secondname = "";
			}
			String ddl = entityDto.ddl;
			if (null == ddl) {
				ddl = "";
			}
			String extendattribute = entityDto.extendattribute;
			if (null == extendattribute) {
				extendattribute = "";
			}
			String description = entityDto.description;
			if (null == description) {
				description = "";
			}
			// New entities start with an empty status, whereas imported ones are created with N by
			// getInitMetaentity.
			String status = "";

			List<MetamanAttributeDTO> attrs = entityDto.attributeList;
			// All attribute names are validated before any insert, so a blank or duplicate name
			// leaves the database untouched. The check is case-sensitive, so ID and id are
			// accepted together.
			if (null == attrs || attrs.isEmpty()) {
				throw new Exception("Attribute List can not be empty!");
			}
			Set<String> names = new HashSet<String>();
			for (MetamanAttributeDTO attr : attrs) {
				String attributename = attr.attributename;
				if (null == attributename || attributename.isEmpty()) {
					throw new Exception("Attribute name can not be empty!");
				}
				if (!names.contains(attributename)) {
					names.add(attributename);
				} else {
					throw new Exception("Duplicate Attribute name");
				}
			}

			// insert new entity and attributes
			// entity
			Map<String, Object> entityRecord = new HashMap<String, Object>();
			entityRecord.put("EntityUuid", entityUID);
			entityRecord.put("InstanceUuid", instanceuuid);
			entityRecord.put("EntityName", entityname);
			entityRecord.put("SecondName", secondname);
			entityRecord.put("Description", description);
			entityRecord.put("EntityType", entitytype);
			entityRecord.put("Ddl", ddl);
			entityRecord.put("Status", status);
			entityRecord.put("ExtendAttribute", extendattribute);

			entityDto.entityuuid = entityUID;
			entityDto.entityname = entityname;
			// The entity row goes in before the attribute rows that carry its UUID.
			dbEntity.insert(conn, entityRecord);
			// attribute
			int i = 1;
			// Sequence is assigned from 1 in the order of the DTO list, ignoring any sequence the
			// caller supplied. Ordinal position is stored as 0 and remark as empty for these
			// hand-made attributes.
			for (MetamanAttributeDTO attr : attrs) {
				String pk = attr.key;
				// Key accepts only the strings 1 or 0; anything else, such as Y or true, is stored
				// as 0.
				if (null == pk || (!pk.equals("1") && !pk.equals("0"))) {
					pk = "0";
				}
				String attributename = attr.attributename;
				// The caller's attribute type passes through LayoutTypeUtil.classify before
				// storage, so the stored value can differ from the one sent.
				String attributetype = LayoutTypeUtil.classify(attr.attributetype);
				String physicaltype = attr.physicaltype;
				if (null == physicaltype) {
					physicaltype = "";
				}
				Integer size = attr.size;
				if (null == size) {
					size = 0;
				}
				Integer decimaldigit = attr.decimaldigit;
				if (null == decimaldigit) {
					decimaldigit = 0;
				}
				String attrDescription = attr.description;
				if (null == attrDescription) {
					attrDescription = "";
				}
				String attrExtendattribute = attr.extendattribute;
				if (null == attrExtendattribute) {
					attrExtendattribute = "";
				}
				String nullable = attr.nullable;
				// A missing nullable or autoincrement flag defaults to 0, missing numbers default
				// to 0, and missing text defaults to an empty string.
				if (null == nullable) {
					nullable = "0";
				}
				String autoincrement = attr.autoincrement;
				if (null == autoincrement) {
					autoincrement = "0";
				}
				String defaultvalue = attr.defaultvalue;
				if (null == defaultvalue) {
					defaultvalue = "";
				}
				String attrSecondname = attr.secondname;
				if (null == attrSecondname) {
					attrSecondname = "";
				}
				Integer sequence = i;
				Map<String, Object> attrRecord = new HashMap<String, Object>();
				attrRecord.put("EntityUuid", entityUID);
				attrRecord.put("Sequence", sequence);
				attrRecord.put("AttributeName", attributename);
				attrRecord.put("SecondName", attrSecondname);
				attrRecord.put("Description", attrDescription);
				attrRecord.put("AttributeType", attributetype);
				attrRecord.put("PhysicalType", physicaltype);
				attrRecord.put("Key", pk);
				attrRecord.put("Nullable", nullable);
				attrRecord.put("Size", size);
				attrRecord.put("DecimalDigit", decimaldigit);
				attrRecord.put("DefaultValue", defaultvalue);
				attrRecord.put("OrdinalPosition", 0);
				attrRecord.put("AutoIncrement", autoincrement);
				attrRecord.put("Remark", "");
				attrRecord.put("ExtendAttribute", "");

				// Each attribute is inserted separately on the same connection as the entity row.
				dbAttr.insert(conn, attrRecord);
				i++;
			}
		} finally {
			if (conn != null) {
				try{
					conn.close();
				}catch(SQLException e){
					
				}	
			}
		}

		return entityUID;
	}

	/**
	 * Edit entity.
	 * <p/>
	 * <b>Sample</b>:
	 * 
	 * <pre>
	 * MetamanEnityAPI api = new MetamanEnityAPI();
	 * String ret = api.editEntityToCurrentVersion(entityDto);
	 * </pre>
	 * 
	 * @param entityDto
	 *            edit entity object
	 * @return edit entity uid
	 * @throws Exception
	 */
	public String editEntityToCurrentVersion(MetamanEntityDTO entityDto) throws Exception {
		// Overwrites the entity's current data in place without keeping a version;
		// editEntityToNewVersion is the variant that saves a snapshot first.
		String entityuuid = entityDto.entityuuid;
		Connection conn = null;
		try {
			IDBMetaInstance dbInstance = new DBMetaInstance();
			IDBMetaEntity dbEntity = new DBMetaEntity();
			IDBMetaAttribute dbAttr = new DBMetaAttribute();
            conn = ConnectionUtil.getConnection();
			if (null == entityuuid) {
				throw new Exception("Entity Uid can not be empty!");
			}
			// The entity must exist. The instance uid in the DTO is checked for existence and used
			// in the duplicate-name check, but it is never written into the stored record.
			if (!dbEntity.isUidExisting(conn, entityuuid)) {
				throw new Exception("Entity Uid does not exist!");
			}
			String instanceuuid = entityDto.instanceuuid;
			if (null == instanceuuid) {
				throw new Exception("Instance Uid can not be empty!");
			}
			if (!dbInstance.isUidExisting(conn, instanceuuid)) {
				throw new Exception("Instance Uid does not exist!");
			}
			Map<String, Object> entityRecord = new HashMap<String, Object>();
			// The stored record is loaded and then modified in memory. Columns the DTO cannot
			// change, such as InstanceUuid and Status, therefore keep their stored values through
			// the update.
			dbEntity.getRecordsByME(conn, entityuuid, entityRecord);
			String oldName = (String) entityRecord.get("EntityName");
			String entityname = entityDto.entityname;
			if (null == entityname) {
				throw new Exception("Entity Name can not be empty!");
			}
			// The duplicate-name check runs only when the name changes, so saving an entity under
			// its own name does not collide with itself.
			if (!oldName.equals(entityname) && dbEntity.isNameExisting(conn, entityname, instanceuuid)) {
				throw new Exception("Duplicate Entity Name!");
			}
			String entitytype = entityDto.entitytype;
			if (null == entitytype) {
				throw new Exception("Entity Type can not be empty!");
			}
			if (!entitytype.equals("T") && !entitytype.equals("V") && !entitytype.equals("A")
					&& !entitytype.equals("S")) {
				throw new Exception("Entity Type must be T(Table), V(View), A(Alias), or S(Synonym)");
			}
			String secondname = entityDto.secondname;
			if (null == secondname) {
				secondname = "";
			}
			String ddl = entityDto.ddl;
			if (null == ddl) {
				ddl = "";
			}
			String extendattribute = entityDto.extendattribute;
			if (null == extendattribute) {
				extendattribute = "";
			}
			String description = entityDto.description;
			if (null == description) {
				description = "";
			}

			List<MetamanAttributeDTO> attrs = entityDto.attributeList;
			// The whole attribute list is validated before the update, so an invalid list leaves
			// both the entity and its attributes unchanged.
			if (null == attrs || attrs.isEmpty()) {
				throw new Exception("Attribute List can not be empty!");
			}
			Set<String> names = new HashSet<String>();
			for (MetamanAttributeDTO attr : attrs) {
				String attributename = attr.attributename;
				if (null == attributename || attributename.isEmpty()) {
					throw new Exception("Attribute name can not be empty!");
				}
				if (!names.contains(attributename)) {
					names.add(attributename);
				} else {
					throw new Exception("Duplicate Attribute name");
				}
			}

			// update this current version with new data
			// entity
			entityRecord.put("EntityName", entityname);
			entityRecord.put("ExtendAttribute", extendattribute);
			entityRecord.put("SecondName", secondname);
			entityRecord.put("Description", description);
			entityRecord.put("EntityType", entitytype);
			entityRecord.put("Ddl", ddl);
			// Only the six editable columns are overwritten in the loaded map before it is written
			// back.
			dbEntity.update(conn, entityuuid, entityRecord);
			// attribute
			dbAttr.deleteByME(conn, entityuuid);
			// The current attributes were just deleted, so the new list fully replaces them.
			// Sequences are renumbered from 1 in list order, and remote-derived values such as
			// ordinal position and remark are reset to 0 and empty.
			int i = 1;
			for (MetamanAttributeDTO attr : attrs) {
				String pk = attr.key;
				if (null == pk || (!pk.equals("1") && !pk.equals("0"))) {
					pk = "0";
				}
				String attributename = attr.attributename;
				String attributetype = LayoutTypeUtil.classify(attr.attributetype);
				String physicaltype = attr.physicaltype;
				if (null == physicaltype) {
					physicaltype = "";
				}
				Integer size = attr.size;
				if (null == size) {
					size = 0;
				}
				Integer decimaldigit = attr.decimaldigit;
				if (null == decimaldigit) {
					decimaldigit = 0;
				}
				String attrDescription = attr.description;
				if (null == attrDescription) {
					attrDescription = "";
				}
				String attrExtendattribute = attr.extendattribute;
				if (null == attrExtendattribute) {
					attrExtendattribute = "";
				}
				String nullable = attr.nullable;
				if (null == nullable) {
					nullable = "0";
				}
				String autoincrement = attr.autoincrement;
				if (null == autoincrement) {
					autoincrement = "0";
				}
				String defaultvalue = attr.defaultvalue;
				if (null == defaultvalue) {
					defaultvalue = "";
				}
				String attrSecondname = attr.secondname;
				if (null == attrSecondname) {
					attrSecondname = "";
				}
				Integer sequence = i;
				Map<String, Object> attrRecord = new HashMap<String, Object>();
				attrRecord.put("EntityUuid", entityuuid);
				attrRecord.put("Sequence", sequence);
				attrRecord.put("AttributeName", attributename);
				attrRecord.put("SecondName", attrSecondname);
				attrRecord.put("Description", attrDescription);
				attrRecord.put("AttributeType", attributetype);
				attrRecord.put("PhysicalType", physicaltype);
				attrRecord.put("Key", pk);
				attrRecord.put("Nullable", nullable);
				attrRecord.put("Size", size);
				attrRecord.put("DecimalDigit", decimaldigit);
				attrRecord.put("DefaultValue", defaultvalue);
				attrRecord.put("OrdinalPosition", 0);
				attrRecord.put("AutoIncrement", autoincrement);
				attrRecord.put("Remark", "");
				attrRecord.put("ExtendAttribute", "");

				dbAttr.insert(conn, attrRecord);
				i++;
			}
		} finally {
			if (conn != null) {
				try{
					conn.close();
				}catch(SQLException e){
					
				}	
			}
		}

		return entityuuid;
	}

	/**
	 * Edit entity(save with current & new version).
	 * <p/>
	 * <b>Sample</b>:
	 * 
	 * <pre>
	 * MetamanEnityAPI api = new MetamanEnityAPI();
	 * String ret = api.editEntityToNewVersion(entityDto);
	 * </pre>
	 * 
	 * @param entityDto
	 *            edit entity object
	 * @return edit entity uid
	 * @throws Exception
	 */
	public String editEntityToNewVersion(MetamanEntityDTO entityDto) throws Exception {
		// Before the current entity and attribute rows are overwritten, copies of them go into the
		// version tables under a new version number. The prior state can then be listed by
		// getEntityVersionByEntityUid and restored by setRollBack.
		String entityuuid = entityDto.entityuuid;
		Connection conn = null;
		try {
			IDBMetaInstance dbInstance = new DBMetaInstance();
			IDBMetaEntity dbEntity = new DBMetaEntity();
			IDBMetaEntityVersion dbEntityV = new DBMetaEntityVersion();
			IDBMetaAttribute dbAttr = new DBMetaAttribute();
			IDBMetaAttributeVersion dbAttrV = new DBMetaAttributeVersion();
            conn = ConnectionUtil.getConnection();
			if (null == entityuuid) {
				throw new Exception("Entity Uid can not be empty!");
			}
			if (!dbEntity.isUidExisting(conn, entityuuid)) {
				throw new Exception("Entity Uid does not exist!");
			}
			// As in editEntityToCurrentVersion, the DTO's instance uid is checked and used in the
			// duplicate-name check, but the record keeps its stored InstanceUuid.
			String instanceuuid = entityDto.instanceuuid;
			if (null == instanceuuid) {
				throw new Exception("Instance Uid can not be empty!");
			}
			if (!dbInstance.isUidExisting(conn, instanceuuid)) {
				throw new Exception("Instance Uid does not exist!");
			}
			Map<String, Object> entityRecord = new HashMap<String, Object>();
			dbEntity.getRecordsByME(conn, entityuuid, entityRecord);
			String oldName = (String) entityRecord.get("EntityName");
			String entityname = entityDto.entityname;
			if (null == entityname) {
				throw new Exception("Entity Name can not be empty!");
			}
			if (!oldName.equals(entityname) && dbEntity.isNameExisting(conn, entityname, instanceuuid)) {
				throw new Exception("Duplicate Entity Name!");
			}
			String entitytype = entityDto.entitytype;
			if (null == entitytype) {
				throw new Exception("Entity Type can not be empty!");
			}
			if (!entitytype.equals("T") && !entitytype.equals("V") && !entitytype.equals("A")
					&& !entitytype.equals("S")) {
				throw new Exception("Entity Type must be T(Table), V(View), A(Alias), or S(Synonym)");
			}
			String secondname = entityDto.secondname;
			if (null == secondname) {
				secondname = "";
			}
			String ddl = entityDto.ddl;
			if (null == ddl) {
				ddl = "";
			}
			String extendattribute = entityDto.extendattribute;
			if (null == extendattribute) {
				extendattribute = "";
			}
			String description = entityDto.description;
			if (null == description) {
				description = "";
			}

			List<MetamanAttributeDTO> attrs = entityDto.attributeList;
			// Attribute validation finishes before any snapshot is written, so rejected input
			// creates no version rows.
			if (null == attrs || attrs.isEmpty()) {
				throw new Exception("Attribute List can not be empty!");
			}
			Set<String> names = new HashSet<String>();
			for (MetamanAttributeDTO attr : attrs) {
				String attributename = attr.attributename;
				if (null == attributename || attributename.isEmpty()) {
					throw new Exception("Attribute name can not be empty!");
				}
				if (!names.contains(attributename)) {
					names.add(attributename);
				} else {
					throw new Exception("Duplicate Attribute name");
				}
			}

			// insert old version and current entity(new infomation)

			// insert old entity into version table
			// version
			Integer version = dbEntityV.getMaxVersion(conn) + 1;
			entityRecord.put("version", version);
			// The unmodified stored record is inserted as the snapshot first. The same map is
			// changed below, so swapping these steps would save the new data instead of the old.
			dbEntityV.insert(conn, entityRecord);

			// update current entity
			entityRecord.put("EntityName", entityname);
			entityRecord.put("ExtendAttribute", extendattribute);
			entityRecord.put("SecondName", secondname);
			entityRecord.put("Description", description);
			entityRecord.put("EntityType", entitytype);
			entityRecord.put("Ddl", ddl);
			dbEntity.update(conn, entityuuid, entityRecord);

			Vector<Map<String, Object>> oldAttrRecords = new Vector<Map<String, Object>>();
			// Current attributes are read before deleteByME so that they can be copied. Each copy
			// keeps its stored values and the entity snapshot's version number, which is the pair
			// getRecordsByEntityUidAndVersion looks up later.
			dbAttr.getRecords(conn, entityuuid, oldAttrRecords);
			for(Map<String, Object> oldAttrRecord : oldAttrRecords){
				String oldEntityUuid = (String) oldAttrRecord.get("EntityUuid");
				Integer oldSequence = (Integer) oldAttrRecord.get("Sequence");
				String oldAttributeName = (String) oldAttrRecord.get("AttributeName");
                String oldSecondName = (String) oldAttrRecord.get("SecondName");						
				String oldDescription = (String) oldAttrRecord.get("Description");
				String oldAttributeType = (String) oldAttrRecord.get("AttributeType");
				String oldPhysicalType = (String) oldAttrRecord.get("PhysicalType");
				String oldKey = (String) oldAttrRecord.get("Key");
				String oldNullable = (String) oldAttrRecord.get("Nullable");
				Integer oldSize = (Integer) oldAttrRecord.get("Size");
				Integer oldDecimalDigit = (Integer) oldAttrRecord.get("DecimalDigit");
				String oldDefaultValue = (String) oldAttrRecord.get("DefaultValue");
				Integer oldOrdinalPosition = (Integer) oldAttrRecord.get("OrdinalPosition");
				String oldAutoIncrement = (String) oldAttrRecord.get("AutoIncrement");
				String oldRemark = (String) oldAttrRecord.get("Remark");
				String oldExtendAttribute = (String) oldAttrRecord.get("ExtendAttribute");
			
				Map<String, Object> attrVersionRecord = new HashMap<String, Object>();
				attrVersionRecord.put("EntityUuid", oldEntityUuid);
				attrVersionRecord.put("version", version);
				attrVersionRecord.put("Sequence", oldSequence);
				attrVersionRecord.put("AttributeName", oldAttributeName);
				attrVersionRecord.put("SecondName", oldSecondName);
				attrVersionRecord.put("Description", oldDescription);
				attrVersionRecord.put("AttributeType", oldAttributeType);
				attrVersionRecord.put("PhysicalType", oldPhysicalType);
				attrVersionRecord.put("Key", oldKey);
				attrVersionRecord.put("Nullable", oldNullable);
				attrVersionRecord.put("Size", oldSize);
				attrVersionRecord.put("DecimalDigit", oldDecimalDigit);
				attrVersionRecord.put("DefaultValue", oldDefaultValue);
				attrVersionRecord.put("OrdinalPosition", oldOrdinalPosition);
				attrVersionRecord.put("AutoIncrement", oldAutoIncrement);
				attrVersionRecord.put("Remark", oldRemark);
				attrVersionRecord.put("ExtendAttribute", oldExtendAttribute);

				dbAttrV.insert(conn, attrVersionRecord);
			}
			
			// attribute
			dbAttr.deleteByME(conn, entityuuid);

			// Reinsertion uses the same normalization as createEntity: keys limited to 1 or 0,
			// defaults for missing values, and sequences counted from 1.
			int i = 1;
			for (MetamanAttributeDTO attr : attrs) {
				String pk = attr.key;
				if (null == pk || (!pk.equals("1") && !pk.equals("0"))) {
					pk = "0";
				}
				String attributename = attr.attributename;
				String attributetype = LayoutTypeUtil.classify(attr.attributetype);
				String physicaltype = attr.physicaltype;
				if (null == physicaltype) {
					physicaltype = "";
				}
				Integer size = attr.size;
				if (null == size) {
					size = 0;
				}
				Integer decimaldigit = attr.decimaldigit;
				if (null == decimaldigit) {
					decimaldigit = 0;
				}
				String attrDescription = attr.description;
				if (null == attrDescription) {
					attrDescription = "";
				}
				String attrExtendattribute = attr.extendattribute;
				if (null == attrExtendattribute) {
					attrExtendattribute = "";
				}
				String nullable = attr.nullable;
				if (null == nullable) {
					nullable = "0";
				}
				String autoincrement = attr.autoincrement;
				if (null == autoincrement) {
					autoincrement = "0";
				}
				String defaultvalue = attr.defaultvalue;
				if (null == defaultvalue) {
					defaultvalue = "";
				}
				String attrSecondname = attr.secondname;
				if (null == attrSecondname) {
					attrSecondname = "";
				}
				Integer sequence = i;
				Map<String, Object> attrRecord = new HashMap<String, Object>();
				attrRecord.put("EntityUuid", entityuuid);
				attrRecord.put("Sequence", sequence);
				attrRecord.put("AttributeName", attributename);
				attrRecord.put("SecondName", attrSecondname);
				attrRecord.put("Description", attrDescription);
				attrRecord.put("AttributeType", attributetype);
				attrRecord.put("PhysicalType", physicaltype);
				attrRecord.put("Key", pk);
				attrRecord.put("Nullable", nullable);
				attrRecord.put("Size", size);
				attrRecord.put("DecimalDigit", decimaldigit);
				attrRecord.put("DefaultValue", defaultvalue);
				attrRecord.put("OrdinalPosition", 0);
				attrRecord.put("AutoIncrement", autoincrement);
				attrRecord.put("Remark", "");
				attrRecord.put("ExtendAttribute", "");

				dbAttr.insert(conn, attrRecord);
				i++;
			}
		} finally {
			if (conn != null) {
				try{
					conn.close();
				}catch(SQLException e){
					
				}	
			}
		}

		return entityuuid;
	}

	/**
	 * Remove entity and version.
	 * <p/>
	 * <b>Sample</b>:
	 * 
	 * <pre>
	 * MetamanEnityAPI api = new MetamanEnityAPI();
	 * String ret = api.removeEntity(entityUid);
	 * </pre>
	 * 
	 * @param entityUid
	 *            Metaman Entity Uid
	 * @return remove entity result
	 * @throws Exception
	 */
	public String removeEntity(String entityUid) throws Exception {
		Connection conn = null;
		try {
			IDBMetaEntity dbEntity = new DBMetaEntity();
			IDBMetaAttribute dbAttr = new DBMetaAttribute();
			IDBMetaEntityVersion dbEntityV = new DBMetaEntityVersion();
			IDBMetaAttributeVersion dbAttrV = new DBMetaAttributeVersion();
			IDBMetamanAllDiagramForDelete dbDiagram = new DBMetamanAllDiagramForDelete();
            conn = ConnectionUtil.getConnection();
			// This null check runs after the connection is opened; the finally block still closes
			// it.
			if (null == entityUid) {
				throw new Exception("Entity Uid can not be empty!");
			}
			// Existence is checked once. After that, every related table is cleared by entity uid,
			// starting with the entity row, its attributes and its entity versions.
			if (!dbEntity.isUidExisting(conn, entityUid)) {
				throw new Exception("Entity Uid does not exist!");
			}

			// Delete Metadata Modeler Table Entity
			// First_Level
			dbEntity.deleteByEntityUid(conn, entityUid);

			// Second_Level
			dbAttr.deleteByME(conn, entityUid);
			// Entity versions and attribute versions are both removed, so
			// getEntityVersionByEntityUid returns nothing afterwards and no rollback is possible.
			dbEntityV.deleteByEntityUid(conn, entityUid);

			// Third_Level
			dbAttrV.deleteByME(conn, entityUid);

			// Lineage entries are removed whether the entity is their source or their target.
			dbDiagram.deleteLineageBySourceOrTarget(conn, entityUid);

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			// Relations in which the entity is parent or child are found first. For each one, its
			// mappings are deleted before the relation row itself, keyed by the integrityuuid
			// column of the query result.
			dbDiagram.queryAllUidByParentUidOrChildUid(conn, entityUid, records);
			for(Map<String, Object> record : records){
				String integrityuuid = (String) record.get("integrityuuid");
				dbDiagram.deleteMappingByRelationUid(conn, integrityuuid);
				dbDiagram.deleteRelationByUid(conn, integrityuuid);
			}
			
			// Fourth_Level
            dbDiagram.deleteERModelByEntityUid(conn, entityUid);

			// Fifth_Level
			dbDiagram.deleteBusRuleToMetaByEntityUid(conn, entityUid);

			// Sixth_Level
			dbDiagram.deleteBusRuleToMetaVersionByEntityUid(conn, entityUid);

			// The fixed success message is returned only when every delete completed without
			// throwing; the finally block closes the connection either way.
			return "Remove Entity Success.";
		} finally {
			if (conn != null) {
				try{
					conn.close();
				}catch(SQLException e){
					
				}	
			}
		}
	}

	/**
	 * Get entity.
	 * <p/>
	 * <b>Sample</b>:
	 * 
	 * <pre>
	 * MetamanEnityAPI api = new MetamanEnityAPI();
	 * MetamanEntityDTO ret = api.getEntityByEntityUid(entityUid);
	 * </pre>
	 * 
	 * @param entityUid
	 *            Metaman Entity Uid
	 * @return entity object
	 * @throws Exception
	 */
	public MetamanEntityDTO getEntityByEntityUid(String entityUid) throws Exception {
		// Starts as an empty DTO but is replaced by the converted record below.
		MetamanEntityDTO entityDto = new MetamanEntityDTO();
		Connection conn = null;

		try {
			if (null == entityUid) {
				throw new Exception("Entity Uid can not be empty!");
			}
			IDBMetaEntity dbEntity = new DBMetaEntity();
			IDBMetaAttribute dbAttr = new DBMetaAttribute();
            conn = ConnectionUtil.getConnection();

			// convert entity record to DTO
			Map<String, Object> entityRecord = new HashMap<String, Object>();
			// The record is converted before the emptiness check. Converting an empty map gives a
			// DTO of null fields, and the check then throws for an unknown uid.
			dbEntity.getRecordsByME(conn, entityUid, entityRecord);
			entityDto = convertEntityToDTO(entityRecord);
			if (entityRecord.size() <= 0) {
				throw new Exception("Entity does not exist!");
			}
			Vector<Map<String, Object>>  attrRecords = new  Vector<Map<String, Object>>();
			// Attributes are read separately and converted with convertAttributeToDTO, which maps
			// the stored attribute type through LayoutUtil.
			dbAttr.getRecords(conn, entityUid, attrRecords);
			List<MetamanAttributeDTO> attrList = new ArrayList<MetamanAttributeDTO>();
			for(Map<String, Object> attrRecord : attrRecords){
				attrList.add(convertAttributeToDTO(attrRecord));
			}
			entityDto.attributeList = attrList;
		} finally {
			if (conn != null) {
				try{
					conn.close();
				}catch(SQLException e){
					
				}	
			}
		}
		return entityDto;
	}

	/**
	 * Get entity by instance.
	 * <p/>
	 * <b>Sample</b>:
	 * 
	 * <pre>
	 * MetamanEnityAPI api = new MetamanEnityAPI();
	 * List<MetamanEntityDTO> ret = api.getEntityByInstanceUid(instanceUid);
	 * </pre>
	 * 
	 * @param instanceUid
	 *            Metaman Instance Uid
	 * @return entities object
	 * @throws Exception
	 */
	public List<MetamanEntityDTO> getEntityByInstanceUid(String instanceUid) throws Exception {
		List<MetamanEntityDTO> entitiesDto = new ArrayList<MetamanEntityDTO>();
		Connection conn = null;

		try {
			if (null == instanceUid) {
				throw new Exception("Instance Uid can not be empty!");
			}
			IDBMetaEntity dbEntity = new DBMetaEntity();
			IDBMetaAttribute dbAttr = new DBMetaAttribute();
            conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> entityRecords = new Vector<Map<String, Object>>();
			dbEntity.getRecordsByMI(conn, instanceUid, entityRecords);
			for(Map<String, Object> entityRecord : entityRecords){
				MetamanEntityDTO entityDto = convertEntityToDTO(entityRecord);
	
				Vector<Map<String, Object>> records = new  Vector<Map<String, Object>>();		
				// Each entity's attributes are looked up with the uuid read back from its own row,
				// which costs one extra query per entity.
				dbAttr.getRecords(conn, entityDto.entityuuid, records);
				List<MetamanAttributeDTO> attrList = new ArrayList<MetamanAttributeDTO>();
				for (Map<String, Object> map : records) {
					attrList.add(convertAttributeToDTO(map));
				}
				entityDto.attributeList = attrList;
				entitiesDto.add(entityDto);
			}
		} finally {
			if (conn != null) {
				try{
					conn.close();
				}catch(SQLException e){
					
				}	
			}
		}
		return entitiesDto;
	}	
	
	/**
	 * Get Entity version by entity.
	 * <p/>
	 * <b>Sample</b>:
	 * 
	 * <pre>
	 * MetamanEnityAPI api = new MetamanEnityAPI();
	 * List<MetamanEntityVersionDTO> ret = api.getEntityVersionByEntityUid(entityUid);
	 * </pre>
	 * 
	 * @param entityUid
	 *            Metaman EntityUid
	 * @return entity object
	 * @throws Exception
	 */
	public List<MetamanEntityVersionDTO> getEntityVersionByEntityUid(String entityUid) throws Exception {
		// Each version row of the entity becomes one DTO, and its attribute snapshots are fetched
		// by entity uuid and version together. This matches how editEntityToNewVersion and
		// setRollBack store them.
		List<MetamanEntityVersionDTO> entitiesVersionDto = new ArrayList<MetamanEntityVersionDTO>();
		Connection conn = null;

		try {
			if (null == entityUid) {
				throw new Exception("Entity Uid can not be empty!");
			}
			IDBMetaEntityVersion dbEntityV = new DBMetaEntityVersion();
			IDBMetaAttributeVersion dbAttrV = new DBMetaAttributeVersion();
            conn = ConnectionUtil.getConnection();

			// convert entity version record to DTO
			Vector<Map<String, Object>>  entityVersionRecords = new  Vector<Map<String, Object>>();
			dbEntityV.getRecordsByME(conn, entityUid, entityVersionRecords);
			for(Map<String, Object> entityVersionRecord : entityVersionRecords){
				MetamanEntityVersionDTO entityVersionDto = convertEntityVersionToDTO(entityVersionRecord);
				Vector<Map<String, Object>>  attrVersionRecords = new  Vector<Map<String, Object>>();
				// Attribute snapshots share the entity snapshot's version number; a version with
				// no attribute rows gets an empty attributeVersionList.
				dbAttrV.getRecordsByEntityUidAndVersion(conn, entityVersionDto.entityuuid, entityVersionDto.version, attrVersionRecords);
				List<MetamanAttributeVersionDTO> attrVersionList = new ArrayList<MetamanAttributeVersionDTO>();
				for(Map<String, Object> map : attrVersionRecords){
					attrVersionList.add(convertAttributeVersionToDTO(map));
				}
				entityVersionDto.attributeVersionList = attrVersionList;
				entitiesVersionDto.add(entityVersionDto);
			}
		} finally {
			if (conn != null) {
				try{
					conn.close();
				}catch(SQLException e){
					
				}	
			}
		}
		return entitiesVersionDto;
	}

	/**
	 * Rollback entity
	 * <p/>
	 * <b>Sample</b>:
	 * 
	 * <pre>
	 * MetamanEnityAPI api = new MetamanEnityAPI();
	 * String ret = api.setRollBack(entityUid, version);
	 * </pre>
	 * 
	 * @param entityUid
	 *            Metaman Entity Uid
	 * @param version
	 * @return entity uid with rollback version
	 * @throws Exception
	 */
	public String setRollBack(String entityUid, Integer version) throws Exception {
		// Restores the entity and attribute rows from a stored version. The current state is saved
		// first as a new version, so the rollback itself can be undone.
		Connection conn = null;
		try {
			IDBMetaEntity dbEntity = new DBMetaEntity();
			IDBMetaEntityVersion dbEntityV = new DBMetaEntityVersion();
			IDBMetaAttribute dbAttr = new DBMetaAttribute();
			IDBMetaAttributeVersion dbAttrV = new DBMetaAttributeVersion();
            conn = ConnectionUtil.getConnection();
			// Both checks run after the connection is opened, and the finally block closes it even
			// when they throw.
			if (null == entityUid) {
				throw new Exception("Entity Uid can not be empty!");
			}
			if (null == version) {
				throw new Exception("Version number can not be empty!");
			}

			// get Entity&Attrbute Version data by EntityUid And Version
			Map<String, Object> entityVersionRecord = new HashMap<String, Object> ();
			// The requested snapshot is looked up by entity uid and version together. An empty
			// result means that pair does not exist, and the method throws before changing
			// anything.
			dbEntityV.getRecordsByPKs(conn, entityUid, version, entityVersionRecord);
			if (entityVersionRecord.size() < 1) {
				throw new Exception("Entity Version does not exist!");
			}
			MetamanEntityVersionDTO entityVersionDto = convertEntityVersionToDTO(entityVersionRecord);
            // update entity
			// get old entity record
			Map<String, Object>  entityRecord = new  HashMap<String, Object>();
			dbEntity.getRecordsByME(conn, entityUid, entityRecord);
			// Example: the entity has versions 3 and 5, and the table's highest version is 9;
			// rolling back to 3 saves the current state as 10 and then restores version 3. A
			// stored version cannot exceed the maximum, so newVersion is always above the
			// requested one.
			Integer newVersion = dbEntityV.getMaxVersion(conn) + 1;
			// insert old record into entity version table

			entityRecord.put("version", newVersion);
			// The current entity row is saved before its fields are overwritten with the
			// snapshot's values.
			dbEntityV.insert(conn, entityRecord);
			
			//update Metaman Entity table
			entityRecord.put("EntityName", entityVersionDto.entityname);
			entityRecord.put("ExtendAttribute", entityVersionDto.extendattribute);
			entityRecord.put("SecondName", entityVersionDto.secondname);
			entityRecord.put("Description", entityVersionDto.description);
			entityRecord.put("EntityType", entityVersionDto.entitytype);
			entityRecord.put("Ddl", entityVersionDto.ddl);

			// Columns the version DTO does not hold, such as Status and InstanceUuid, keep their
			// current values.
			dbEntity.update(conn, entityUid, entityRecord);
			
			// delete attriubte and insert current attr into newVersion
			Vector<Map<String, Object>> oldAttrRecords = new Vector<Map<String, Object>>();
			// Current attributes are copied under newVersion before deleteByME removes them;
			// reversing these steps would lose the current attribute state.
			dbAttr.getRecords(conn, entityUid, oldAttrRecords);
			for(Map<String, Object> oldAttrRecord : oldAttrRecords){
				String oldEntityUuid = (String) oldAttrRecord.get("EntityUuid");
				Integer oldSequence = (Integer) oldAttrRecord.get("Sequence");
				String oldAttributeName = (String) oldAttrRecord.get("AttributeName");
                String oldSecondName = (String) oldAttrRecord.get("SecondName");						
				String oldDescription = (String) oldAttrRecord.get("Description");
				String oldAttributeType = (String) oldAttrRecord.get("AttributeType");
				String oldPhysicalType = (String) oldAttrRecord.get("PhysicalType");
				String oldKey = (String) oldAttrRecord.get("Key");
				String oldNullable = (String) oldAttrRecord.get("Nullable");
				Integer oldSize = (Integer) oldAttrRecord.get("Size");
				Integer oldDecimalDigit = (Integer) oldAttrRecord.get("DecimalDigit");
				String oldDefaultValue = (String) oldAttrRecord.get("DefaultValue");
				Integer oldOrdinalPosition = (Integer) oldAttrRecord.get("OrdinalPosition");
				String oldAutoIncrement = (String) oldAttrRecord.get("AutoIncrement");
				String oldRemark = (String) oldAttrRecord.get("Remark");
				String oldExtendAttribute = (String) oldAttrRecord.get("ExtendAttribute");
			
				Map<String, Object> attrVersionRecord = new HashMap<String, Object>();
				attrVersionRecord.put("EntityUuid", oldEntityUuid);
				attrVersionRecord.put("version", newVersion);
				attrVersionRecord.put("Sequence", oldSequence);
				attrVersionRecord.put("AttributeName", oldAttributeName);
				attrVersionRecord.put("SecondName", oldSecondName);
				attrVersionRecord.put("Description", oldDescription);
				attrVersionRecord.put("AttributeType", oldAttributeType);
				attrVersionRecord.put("PhysicalType", oldPhysicalType);
				attrVersionRecord.put("Key", oldKey);
				attrVersionRecord.put("Nullable", oldNullable);
				attrVersionRecord.put("Size", oldSize);
				attrVersionRecord.put("DecimalDigit", oldDecimalDigit);
				attrVersionRecord.put("DefaultValue", oldDefaultValue);
				attrVersionRecord.put("OrdinalPosition", oldOrdinalPosition);
				attrVersionRecord.put("AutoIncrement", oldAutoIncrement);
				attrVersionRecord.put("Remark", oldRemark);
				attrVersionRecord.put("ExtendAttribute", oldExtendAttribute);

				dbAttrV.insert(conn, attrVersionRecord);
			}
			// Only after the copy are the current attributes deleted and the requested version's
			// rows reloaded. The reload uses the version argument, not newVersion, so it restores
			// the old snapshot rather than the copy just written.
			dbAttr.deleteByME(conn, entityUid);
			Vector<Map<String, Object>>  attrVersionrecords = new Vector<Map<String, Object>>();
			dbAttrV.getRecordsByEntityUidAndVersion(conn, entityUid, version, attrVersionrecords);
			List<MetamanAttributeVersionDTO> attrsVersionDto = new ArrayList<MetamanAttributeVersionDTO>();
			for(Map<String, Object> attrVersionrecord : attrVersionrecords){
				attrsVersionDto.add(convertAttributeVersionToDTO(attrVersionrecord));
			}
			// Snapshot rows are written back with their stored sequence, key, types and ordinal
			// position, without the normalization createEntity applies. The attribute type goes
			// back as stored, because convertAttributeVersionToDTO does not convert it.
			for (MetamanAttributeVersionDTO attrVersionDto : attrsVersionDto) {
				Map<String, Object> attrRecord = new HashMap<String, Object> ();
				attrRecord.put("EntityUuid", attrVersionDto.entityuuid);
				attrRecord.put("Sequence", attrVersionDto.sequence);
				attrRecord.put("AttributeName", attrVersionDto.attributename);
				attrRecord.put("SecondName", attrVersionDto.secondname);
				attrRecord.put("Description", attrVersionDto.description);
				attrRecord.put("AttributeType", attrVersionDto.attributetype);
				attrRecord.put("PhysicalType", attrVersionDto.physicaltype);
				attrRecord.put("Key", attrVersionDto.key);
				attrRecord.put("Nullable", attrVersionDto.nullable);
				attrRecord.put("Size", attrVersionDto.size);
				attrRecord.put("DecimalDigit",  attrVersionDto.decimaldigit);
				attrRecord.put("DefaultValue", attrVersionDto.defaultvalue);
				attrRecord.put("OrdinalPosition", attrVersionDto.ordinalposition);
				attrRecord.put("AutoIncrement", attrVersionDto.autoincrement);
				attrRecord.put("Remark", attrVersionDto.remark);
				attrRecord.put("ExtendAttribute", attrVersionDto.extendattribute);

				dbAttr.insert(conn, attrRecord);
			}
		} finally {
			if (conn != null) {
				try{
					conn.close();
				}catch(SQLException e){
					
				}	
			}
		}
		// Returns the entity uid followed by the restored version in brackets, for example abc[3].
		return entityUid + "[" + version + "]";
	}

	/**
	 * Get local attributes by entity name
	 * <p/>
	 * <b>Sample</b>:
	 * 
	 * <pre>
	 * MetamanEnityAPI api = new MetamanEnityAPI();
	 * List<MetamanAttributeDTO> ret = api.getLocalAttribute(instanceUid, entityName);
	 * </pre>
	 * 
	 * @param instanceUid
	 *            Metaman Instance Uid
	 * @param entityName
	 * @return Attribute List
	 * @throws Exception
	 */

	public List<MetamanAttributeDTO> getLocalAttribute(String instanceUid, String entityName) throws Exception {
		// Copies attribute fields straight from the stored rows. Unlike convertAttributeToDTO,
		// AttributeType is not passed through LayoutUtil, so this list carries the same stored
		// form that getRemoteAttribute builds for the diff methods.
		List<MetamanAttributeDTO> localAttrsDto = new ArrayList<MetamanAttributeDTO>();
		Connection conn = null;
		try {
			IDBMetaEntity dbEntity = new DBMetaEntity();
			IDBMetaAttribute dbAttr = new DBMetaAttribute();
            conn = ConnectionUtil.getConnection();
			Map<String,Object> entityRecord = new HashMap<String,Object>();
			// The entity is located by instance uid and name together. An empty result raises an
			// exception instead of returning an empty list.
			dbEntity.getRecordsByMIAndMEName(conn, instanceUid, entityName, entityRecord);

			if (entityRecord.size() < 1) {
				throw new Exception("Metaman Entity does not exist!");
			}
			
			String entityUid = (String) entityRecord.get("EntityUuid");

			Vector<Map<String, Object>> attrRecords = new Vector<Map<String, Object>>();
			dbAttr.getRecords(conn, entityUid, attrRecords);
			for (Map<String, Object> attrRecord : attrRecords) {
				MetamanAttributeDTO localEntityDto = new MetamanAttributeDTO();
				localEntityDto.attributename = (String) attrRecord.get("AttributeName");
				localEntityDto.attributetype = (String) attrRecord.get("AttributeType");
				localEntityDto.autoincrement = (String) attrRecord.get("AutoIncrement");
				localEntityDto.decimaldigit = (Integer) attrRecord.get("DecimalDigit");
				localEntityDto.defaultvalue = (String) attrRecord.get("DefaultValue");
				localEntityDto.description = (String) attrRecord.get("Description");
				localEntityDto.entityuuid = (String) attrRecord.get("EntityUuid");
				localEntityDto.extendattribute = (String) attrRecord.get("ExtendAttribute");
				localEntityDto.key = (String) attrRecord.get("Key");
				localEntityDto.nullable = (String) attrRecord.get("Nullable");
				localEntityDto.ordinalposition = (Integer) attrRecord.get("OrdinalPosition");
				localEntityDto.physicaltype = (String) attrRecord.get("PhysicalType");
				localEntityDto.remark = (String) attrRecord.get("Remark");
				localEntityDto.secondname = (String) attrRecord.get("SecondName");
				localEntityDto.sequence = (Integer) attrRecord.get("Sequence");
				localEntityDto.size = (Integer) attrRecord.get("Size");
				// FixedLength is copied as well, although the inserts in this class set it only on
				// rows built by getInitMetaattribute during import.
				localEntityDto.fixedlength = (String) attrRecord.get("FixedLength");
				localAttrsDto.add(localEntityDto);
			}
		} finally {
			if (conn != null) {
				try{
					conn.close();
				}catch(SQLException e){
					
				}	
			}
		}
		return localAttrsDto;
	}

	/**
	 * Get remote attributes by entity name
	 * <p/>
	 * <b>Sample</b>:
	 * 
	 * <pre>
	 * MetamanEnityAPI api = new MetamanEnityAPI();
	 * List<MetamanAttributeDTO> ret = api.getRemoteAttribute(instanceUid, entityName);
	 * </pre>
	 * 
	 * @param instanceUid
	 *            Metaman Instance Uid
	 * @param entityName
	 * @return Attribute List
	 * @throws Exception
	 */

	public List<MetamanAttributeDTO> getRemoteAttribute(String instanceUid, String entityName) throws Exception {
		// Builds attribute DTOs from the remote columns without writing anything; each row carries
		// the local entity uid so it can be matched to the stored entity.
		List<MetamanAttributeDTO> remoteAttrsDto = new ArrayList<MetamanAttributeDTO>();
		IMetaData metaData = null;
		MetaInstanceType instanceType = null;
		Connection conn = null;
		String entityUid = null;
		try {
			IDBMetaInstance dbInstance = new DBMetaInstance();
			IDBMetaEntity dbEntity = new DBMetaEntity();
            conn = ConnectionUtil.getConnection();
			Map<String,Object> instanceRecord = new HashMap<String,Object> ();
			// Both the instance and a local entity of that name must exist, even though the
			// columns are read from the remote side; the local uid only fills entityuuid.
			dbInstance.getRecord(conn, instanceUid, instanceRecord);
			if (instanceRecord.size() < 1) {
				throw new Exception("Metaman Instance does not exist!");
			}

			Map<String,Object>entityRecord = new HashMap<String,Object>();
			dbEntity.getRecordsByMIAndMEName(conn, instanceUid, entityName, entityRecord);
			if (entityRecord.size() < 1) {
				throw new Exception("Metaman Entity does not exist!");
			}
			entityUid = (String) entityRecord.get("EntityUuid");						

			String type = (String) instanceRecord.get("InstanceType");
			instanceType = MetaInstanceType.getInstanceType(type);
			MetaDataInstance mdi = MetamanUtil.getMetaDataInstance(instanceRecord);
			metaData = mdi.getMetaData();
			String catalog = mdi.getCatalog();
			String schema = mdi.getSchema();

			if (mdi.getErrorMsg() != null) {
				throw new Exception(mdi.getErrorMsg());
			}
			if (metaData != null) {
				List<Map<String, Object>> metaColumns = metaData.getMetaColumns(catalog, schema, entityName);
				// An empty remote column list, or a missing metadata reader, gives an empty result
				// instead of an error.
				if (metaColumns.size() > 0) {
					List<String> keyList = metaData.getPrimaryKeys(catalog, schema, entityName);
					for (Map<String, Object> columnMetaData : metaColumns) {
						// Going through getInitMetaattribute gives remote attributes the same type
						// mapping, key flag, size adjustments and remark truncation as imported
						// ones.
						Map<String, Object> attrRecord = getInitMetaattribute(entityUid, columnMetaData, keyList, metaData);
						MetamanAttributeDTO remoteEntityDto = new MetamanAttributeDTO();
						remoteEntityDto.attributename = (String) attrRecord.get("AttributeName");
						remoteEntityDto.attributetype = (String) attrRecord.get("AttributeType");
						remoteEntityDto.autoincrement = (String) attrRecord.get("AutoIncrement");
						remoteEntityDto.decimaldigit = (Integer) attrRecord.get("DecimalDigit");
						remoteEntityDto.defaultvalue = (String) attrRecord.get("DefaultValue");
						remoteEntityDto.description = (String) attrRecord.get("Description");
						remoteEntityDto.entityuuid = (String) attrRecord.get("EntityUuid");
						remoteEntityDto.extendattribute = (String) attrRecord.get("ExtendAttribute");
						remoteEntityDto.key = (String) attrRecord.get("Key");
						remoteEntityDto.nullable = (String) attrRecord.get("Nullable");
						remoteEntityDto.ordinalposition = (Integer) attrRecord.get("OrdinalPosition");
						remoteEntityDto.physicaltype = (String) attrRecord.get("PhysicalType");
						remoteEntityDto.remark = (String) attrRecord.get("Remark");
						remoteEntityDto.secondname = (String) attrRecord.get("SecondName");
						remoteEntityDto.sequence = (Integer) attrRecord.get("Sequence");
						remoteEntityDto.size = (Integer) attrRecord.get("Size");						
						remoteEntityDto.fixedlength = (String) attrRecord.get("FixedLength");
						remoteAttrsDto.add(remoteEntityDto);
					}
				}
			}
		} catch (Throwable e) {
			// Cleanup mirrors the other remote methods: close both connections, ignore close
			// errors, then rethrow.
			if (metaData != null) {
				try{
					if (MetaInstanceType.Database.equals(instanceType)) {
						JDBCMetaAbstract jdbcMetaData = (JDBCMetaAbstract) metaData;
						jdbcMetaData.closeConnection();
					}
				}catch(Exception e1){
				}
			}
			if (conn != null) {
				try{
					conn.close();
				}catch(SQLException e1){
					
				}				
			}			
			
			throw e;
		}		

		try {
			if (metaData != null) {
				if (MetaInstanceType.Database.equals(instanceType)) {
					JDBCMetaAbstract jdbcMetaData = (JDBCMetaAbstract) metaData;
					jdbcMetaData.closeConnection();
				}
			}
		} catch (Exception e) {
		}
		if (conn != null) {
			try{
				conn.close();
			}catch(SQLException e){
				
			}	
		}
		
		return remoteAttrsDto;
	}

	/**
	 * Get local attributes differences
	 * <p/>
	 * <b>Sample</b>:
	 * 
	 * <pre>
	 * MetamanEnityAPI api = new MetamanEnityAPI();
	 * List<MetamanAttributeDTO> ret = api.getLocalAttributeDiff(instanceUid, entityName);
	 * </pre>
	 * 
	 * @param instanceUid
	 *            Metaman Instance Uid
	 * @param entityName
	 * @return List localAttrsDto
	 * @throws Exception
	 */
	public List<MetamanAttributeDTO> getLocalAttributeDiff(String instanceUid, String entityName) throws Exception {
		// Marks each local attribute with compare_flag 1 when it has no identical remote
		// counterpart and 0 otherwise, and returns the local list.
		if (null == instanceUid) {
			throw new Exception("Metaman Instance Uid can not be empty!");
		}
		// The local list is loaded before this method opens its own connection; getLocalAttribute
		// and getRemoteAttribute each open and close connections of their own.
		List<MetamanAttributeDTO> localList = getLocalAttribute(instanceUid, entityName);

		Connection conn = null;
		try {
			IDBMetaInstance dbInstance = new DBMetaInstance();
            conn = ConnectionUtil.getConnection();
			Map<String,Object> instanceRecord = new HashMap<String,Object> ();
			// This lookup only confirms that the instance exists; getRemoteAttribute loads the
			// instance record again itself.
			dbInstance.getRecord(conn, instanceUid, instanceRecord);
			if (instanceRecord.size() < 1) {
				throw new Exception("Metaman Instance does not exist!");
			}

			List<MetamanAttributeDTO> remoteList = getRemoteAttribute(instanceUid, entityName);
			if (null == remoteList) {
				throw new Exception("Remote Attribute does not exist!");
			}

			if (null == localList) {
				throw new Exception("Local Attribute does not exist!");
			}

			boolean remote = true;
			List<MetamanAttributeDTO> bigList = new ArrayList<MetamanAttributeDTO>();
			List<MetamanAttributeDTO> smallList = new ArrayList<MetamanAttributeDTO>();
			List<MetamanAttributeDTO> changeList = new ArrayList<MetamanAttributeDTO>();

			// The longer list becomes bigList and the other becomes smallList; with equal lengths
			// the remote list is the big one.
			if (remoteList.size() >= localList.size()) {
				bigList.addAll(remoteList);
				smallList.addAll(localList);
			} else {
				bigList.addAll(localList);
				smallList.addAll(remoteList);
			}

			// Each small-list entry is looked up in bigList by key, name, attribute type, physical
			// type, size, decimal digits, nullable, autoincrement and default value. The small
			// entry's text fields must be non-null, because equals is called on them.
			for (int i = 0; i < smallList.size(); i++) {
				boolean isChange = true;
				MetamanAttributeDTO small_tab = smallList.get(i);
				String small_key = small_tab.key;
				String small_name = "";
				if (remote) {
					small_name = small_tab.attributename;
				} else {
					small_name = small_tab.attributename;
				}
				String small_laytype = small_tab.attributetype;
				String small_dbtype = small_tab.physicaltype;
				// Numbers are compared through their string forms, so equal Integer values match,
				// and two null sizes both become the text null and also match.
				String small_size = String.valueOf(small_tab.size);
				String small_decimaldigit = String.valueOf(small_tab.decimaldigit);
				String small_nullable = small_tab.nullable;
				String small_autoincrement = small_tab.autoincrement;
				String small_defaultvalue = small_tab.defaultvalue;

				for (int j = 0; j < bigList.size(); j++) {
					MetamanAttributeDTO big_tab = bigList.get(j);
					String big_key = big_tab.key;
					String big_name = "";
					if (remote) {
						big_name = big_tab.attributename;
					} else {
						big_name = big_tab.attributename;
					}
					String big_laytype = big_tab.attributetype;
					String big_dbtype = big_tab.physicaltype;
					String big_size = String.valueOf(big_tab.size);
					String big_deicmaldigit = String.valueOf(big_tab.decimaldigit);
					String big_nullable = big_tab.nullable;
					String big_autoincrement = big_tab.autoincrement;
					String big_defaultvalue = big_tab.defaultvalue;

					if (small_key.equals(big_key) && small_name.equals(big_name) && small_laytype.equals(big_laytype)
							&& small_dbtype.equals(big_dbtype) && small_size.equals(big_size)
							&& small_decimaldigit.equals(big_deicmaldigit) && small_nullable.equals(big_nullable)
							&& small_autoincrement.equals(big_autoincrement)
							&& small_defaultvalue.equals(big_defaultvalue)) {
						// A matched entry is removed from bigList. bigList ends up holding the
						// entries of the longer list that matched nothing, while changeList
						// collects the unmatched entries of the shorter one.
						bigList.remove(j);
						isChange = false;
					}
				}
				if (isChange) {
					changeList.add(small_tab);
				}
			}

			Map<String, List<MetamanAttributeDTO>> result_map = new HashMap<String, List<MetamanAttributeDTO>>();
			// remote is set to true above, so the import key holds changeList and the remote key
			// holds what is left of bigList.
			if (remote) {
				result_map.put("remote", bigList);
				result_map.put("import", changeList);
			} else {
				result_map.put("remote", changeList);
				result_map.put("import", bigList);
			}
			
			// Example: local A, B, C and remote A, B', C, where B' has a different size. Both
			// lists have three entries, so remote is big and local is small. B finds no match and
			// lands in changeList, so local B gets flag 1, and A and C get 0.
			List<Map<String,String>> diffMapList = parseMetaTbLayToMap(result_map.get("import"));
			for (int i = 0; i < localList.size(); i++) {
				int d = 0;
				for(int j = 0; j <diffMapList.size(); j++){
					// Matching here is by attribute name only, and equals is called on the local
					// name, so a local attribute with a null name would throw.
					if(localList.get(i).attributename.equals(diffMapList.get(j).get("attributeName")))
					   d = 1;
				}
				localList.get(i).compare_flag = Integer.toString(d);
			}		

		} finally {
			if (conn != null) {
				try{
					conn.close();
				}catch(SQLException e){
					
				}	
			}
		}
		return localList;
	}

	/**
	 * Get remote attributes differences
	 * <p/>
	 * <b>Sample</b>:
	 * 
	 * <pre>
	 * MetamanEnityAPI api = new MetamanEnityAPI();
	 * List<MetamanAttributeDTO> ret = api.getRemoteAttributeDiff(instanceUid, entityName);
	 * </pre>
	 * 
	 * @param instanceUid
	 *            Metaman Instance Uid
	 * @param entityName
	 * @return List remoteAttrsDto
	 * @throws Exception
	 */
	public List<MetamanAttributeDTO> getRemoteAttributeDiff(String instanceUid, String entityName) throws Exception {
		// Runs the same comparison as getLocalAttributeDiff, but flags the remote list using the
		// leftover big-list entries stored under the remote key.
		if (null == instanceUid) {
			throw new Exception("Metaman Instance Uid can not be empty!");
		}
		List<MetamanAttributeDTO> remoteList = null;
		Connection conn = null;
		try {
			IDBMetaInstance dbInstance = new DBMetaInstance();
            conn = ConnectionUtil.getConnection();
			Map<String,Object> instanceRecord = new HashMap<String,Object>();
			dbInstance.getRecord(conn, instanceUid, instanceRecord);
			if (instanceRecord.size() < 1) {
				throw new Exception("Metaman Instance does not exist!");
			}

			// Remote attributes are read before local ones here, and both calls open their own
			// connections.
			remoteList = getRemoteAttribute(instanceUid, entityName);
			List<MetamanAttributeDTO> localList = getLocalAttribute(instanceUid, entityName);

			if (null == remoteList) {
				throw new Exception("Remote Attribute does not exist!");
			}

			if (null == localList) {
				throw new Exception("Local Attribute does not exist!");
			}
			
			boolean remote = true;
			List<MetamanAttributeDTO> bigList = new ArrayList<MetamanAttributeDTO>();
			List<MetamanAttributeDTO> smallList = new ArrayList<MetamanAttributeDTO>();
			List<MetamanAttributeDTO> changeList = new ArrayList<MetamanAttributeDTO>();

			if (remoteList.size() >= localList.size()) {
				bigList.addAll(remoteList);
				smallList.addAll(localList);
			} else {
				bigList.addAll(localList);
				smallList.addAll(remoteList);
			}

			for (int i = 0; i < smallList.size(); i++) {
				boolean isChange = true;
				MetamanAttributeDTO small_tab = smallList.get(i);
				String small_key = small_tab.key;
				String small_name = "";
				if (remote) {
					small_name = small_tab.attributename;
				} else {
					small_name = small_tab.attributename;
				}
				String small_laytype = small_tab.attributetype;
				String small_dbtype = small_tab.physicaltype;
				String small_size = String.valueOf(small_tab.size);
				String small_decimaldigit = String.valueOf(small_tab.decimaldigit);
				String small_nullable = small_tab.nullable;
				String small_autoincrement = small_tab.autoincrement;
				String small_defaultvalue = small_tab.defaultvalue;

				for (int j = 0; j < bigList.size(); j++) {
					MetamanAttributeDTO big_tab = bigList.get(j);
					String big_key = big_tab.key;
					String big_name = "";
					if (remote) {
						big_name = big_tab.attributename;
					} else {
						big_name = big_tab.attributename;
					}
					String big_laytype = big_tab.attributetype;
					String big_dbtype = big_tab.physicaltype;
					String big_size = String.valueOf(big_tab.size);
					String big_deicmaldigit = String.valueOf(big_tab.decimaldigit);
					String big_nullable = big_tab.nullable;
					String big_autoincrement = big_tab.autoincrement;
					String big_defaultvalue = big_tab.defaultvalue;

					if (small_key.equals(big_key) && small_name.equals(big_name) && small_laytype.equals(big_laytype)
							&& small_dbtype.equals(big_dbtype) && small_size.equals(big_size)
							&& small_decimaldigit.equals(big_deicmaldigit) && small_nullable.equals(big_nullable)
							&& small_autoincrement.equals(big_autoincrement)
							&& small_defaultvalue.equals(big_defaultvalue)) {
						bigList.remove(j);
						isChange = false;
					}
				}
				if (isChange) {
					changeList.add(small_tab);
				}
			}

			Map<String, List<MetamanAttributeDTO>> result_map = new HashMap<String, List<MetamanAttributeDTO>>();
			if (remote) {
				result_map.put("remote", bigList);
				result_map.put("import", changeList);
			} else {
				result_map.put("remote", changeList);
				result_map.put("import", bigList);
			}

			// With the example from getLocalAttributeDiff, bigList starts as A, B', C. A and C are
			// removed when matched, leaving B', so remote B' gets flag 1. When the local list is
			// longer, bigList holds local entries instead, and a remote attribute is flagged only
			// when its name equals a leftover local name.
			List<Map<String,String>> diffMapList = parseMetaTbLayToMap(result_map.get("remote"));
			for (int i = 0; i < remoteList.size(); i++) {
				int d = 0;
				for(int j = 0; j <diffMapList.size(); j++){
					if(remoteList.get(i).attributename.equals(diffMapList.get(j).get("attributeName")))
					   d = 1;
				}
				remoteList.get(i).compare_flag = Integer.toString(d);
			}

		} finally {
			if (conn != null) {
				try{
					conn.close();
				}catch(SQLException e){
					
				}	
			}
		}
		return remoteList;
	}
	
	/*
	 * Convert lay List to map List
	 */
	private List<Map<String, String>> parseMetaTbLayToMap(List<MetamanAttributeDTO> input_list) {
		// Turns each attribute DTO into a map of strings. Numeric fields go through
		// String.valueOf, so a null sequence, size or decimal digit becomes the text null. The
		// diff methods read only the attributeName entry.
		List<Map<String, String>> parseList = new ArrayList<Map<String, String>>();
		for (MetamanAttributeDTO index_lay : input_list) {
			String attributeName = index_lay.attributename;
			String attributeSeq = String.valueOf(index_lay.sequence);
			String attributeTypeValue = index_lay.attributetype;
			String dbType = index_lay.physicaltype;
			String keyCol = index_lay.key;
			String size = String.valueOf(index_lay.size);
			String decimaldigit = String.valueOf(index_lay.decimaldigit);
			String attrXMLData = index_lay.extendattribute;
			String attrDescription = index_lay.description;

			Map<String, String> tempMetaSchLayListMap = new HashMap<String, String>();
			tempMetaSchLayListMap.put("attributeName", attributeName);
			tempMetaSchLayListMap.put("attributeSeq", attributeSeq);
			tempMetaSchLayListMap.put("attributeType", attributeTypeValue);
			tempMetaSchLayListMap.put("dbType", dbType);
			tempMetaSchLayListMap.put("keyColValue", keyCol);
			tempMetaSchLayListMap.put("size", size);
			tempMetaSchLayListMap.put("decimaldigit", decimaldigit);
			tempMetaSchLayListMap.put("attrXMLData", attrXMLData);
			tempMetaSchLayListMap.put("attrDescription", attrDescription);
			parseList.add(tempMetaSchLayListMap);
		}
		return parseList;
	}

	/**
	 * Builds the entity row for an imported remote object: a fresh UUID, the given name, type and
	 * instance, the DDL read from the remote source, empty descriptive fields and status N. The
	 * caller inserts the returned row.
	 */
	private Map<String,Object> getInitMetaentity(Connection conn,String instanceUid,String catalog,String schema,String entityName,String entityType,IMetaData metaData) throws Exception {
		String meUid = UUID.randomUUID().toString();
		Map<String,Object> entityRecord = new HashMap<String,Object> ();
		entityRecord.put("EntityName", entityName);
		entityRecord.put("EntityUuid", meUid);
		entityRecord.put("EntityType", entityType);
		entityRecord.put("InstanceUuid", instanceUid);
		entityRecord.put("Description", "");
		entityRecord.put("Ddl", metaData.getTableDDL(catalog, schema, entityName));
		entityRecord.put("SecondName", "");
		entityRecord.put("ExtendAttribute", "");
		entityRecord.put("Status", "N");
		return entityRecord;
	}
	
	/**
	 * Converts one remote column description, keyed by the JDBC getColumns labels, into an
	 * attribute row for entity meUid. It takes the physical and UI types from the metadata reader,
	 * applies database-specific size and type adjustments, sets the key flag from the primary key
	 * list and truncates long remarks.
	 */
	private Map<String,Object> getInitMetaattribute(String meUid,Map<String,Object> columnMetaData,List<String> keyList,IMetaData metaData)
	{
		String tablename = (String) columnMetaData.get("TABLE_NAME");
		String colname = (String)columnMetaData.get("COLUMN_NAME");
		String typename = (String)columnMetaData.get("TYPE_NAME");
        Integer nullable = (Integer)columnMetaData.get("NULLABLE");
        Integer columnSize = null;
        // COLUMN_SIZE may arrive as a String or an Integer. Any other type, including null, leaves
        // columnSize null, and it becomes 0 below.
        Object objSize = columnMetaData.get("COLUMN_SIZE");
        if (objSize instanceof java.lang.String){
        	columnSize=Integer.valueOf((String) objSize);
        }else if(objSize instanceof Integer){
        	columnSize = (Integer) objSize;
        	
        }	

		Integer decimalDigits = (Integer)columnMetaData.get("DECIMAL_DIGITS");
		String defaultValue = (String)columnMetaData.get("COLUMN_DEF");
		String autoIncrement = (String)columnMetaData.get("IS_AUTOINCREMENT");
		String remarks = (String)columnMetaData.get("REMARKS");
		Integer seq = (Integer)columnMetaData.get("ORDINAL_POSITION");
		// The physical type string is computed before the null defaults below are applied, so it
		// receives the raw size and decimal digits.
		String physical = metaData.getColumnTypeInDB(typename, columnSize, decimalDigits);
		if(nullable == null)
			nullable = 0;
		if(columnSize == null)
			columnSize = 0;
		if(decimalDigits == null)
			decimalDigits = 0;
		if(defaultValue == null)
			defaultValue = "";
		// Only the exact text YES marks autoincrement as 1; NO, an empty string or null all become
		// 0.
		if("YES".equals(autoIncrement))
			autoIncrement = "1";
		else
			autoIncrement = "0";
		if(remarks == null)
			remarks = "";
		String uiType = "";
		// A null type name gets the default UI type 1 without consulting the reader; otherwise the
		// reader maps the type name.
		if(typename == null){
			typename = "";
			// Default type
			uiType = "1";	
		} else {
			uiType = metaData.getColumnTypeInUI(typename);		
		}					
		// The concrete reader class selects the adjustment: SQL Server, Oracle, MySQL, or none at
		// all.
		if(metaData instanceof JDBCMetaSQLServer) {
			JDBCMetaSQLServer sqlServerMeta = (JDBCMetaSQLServer) metaData;
			// A non-zero timestamp size from the SQL Server reader replaces the reported column
			// size.
			if (sqlServerMeta.getTimestampSize(typename) != 0){
        		columnSize = sqlServerMeta.getTimestampSize(typename);
        	}
		} else if(metaData instanceof JDBCMetaOracle) {
			JDBCMetaOracle oracleMeta = (JDBCMetaOracle) metaData;
			// For Oracle, when the reported size is 0 but getNumberSize gives a non-zero size,
			// that size is used. The UI type then becomes A unless the column has decimal digits.
			int numberSize =  oracleMeta.getNumberSize(typename);
			if (numberSize != 0 && columnSize == 0){
                columnSize = numberSize;
                if(decimalDigits>0){
                    // do nothing.
                }else{
                	uiType = "A"; 
                }
		    }		
			// For VARCHAR2 and CHAR columns whose character type is C, physical is rebuilt as the
			// type with its length, and the size is tripled. Example: VARCHAR2 with size 50
			// becomes physical VARCHAR2(50) with size 150.
			if ("VARCHAR2".equalsIgnoreCase(typename) || "CHAR".equalsIgnoreCase(typename)){
				String char_used = oracleMeta.getCharacterType(tablename, colname);
				if (char_used.equals("C")){
			        physical = typename + "(" + columnSize+ ")";
			        columnSize = columnSize * 3;
			    }
			}	
		} else if(metaData instanceof JDBCMetaMySql) {
			// On MySQL, a TINYINT(1) physical type, compared without regard to case, gets UI type
			// 2 and size 3.
			if ("TINYINT(1)".equalsIgnoreCase(physical)) {
				uiType = "2";
				columnSize = 3;
			}
		} else {
			// do nothing.
		}
		
		// Key is 1 only when the column name appears exactly in the primary key list.
		String key = "0";
		if(keyList.contains(colname))
			key = "1";
		Map<String,Object> attrRecord = new HashMap<String,Object> ();
		attrRecord.put("EntityUuid", meUid);
		attrRecord.put("Sequence", seq);
		attrRecord.put("AttributeName", colname);
		attrRecord.put("SecondName", "");
		// Description is capped at 255 characters and Remark at 4096, both taken from the same
		// remarks text. Example: a 300-character remark gives a 255-character description and
		// keeps the full 300-character remark.
		String description = remarks;
		if(remarks != null && remarks.length() > 255)
			description = remarks.substring(0,255);
		attrRecord.put("Description", description);
		attrRecord.put("AttributeType", uiType);
		attrRecord.put("PhysicalType", physical);
		attrRecord.put("Key", key);
		// NULLABLE holds the integer nullability code from JDBC; it is stored as its string form,
		// and a missing value is stored as 0.
		attrRecord.put("Nullable", nullable.toString());
		attrRecord.put("Size", columnSize);
		attrRecord.put("DecimalDigit", decimalDigits);
		attrRecord.put("DefaultValue", defaultValue);
		// Sequence and ordinal position are both set from the remote ORDINAL_POSITION.
		attrRecord.put("OrdinalPosition", seq);
		attrRecord.put("AutoIncrement", autoIncrement);
		if(remarks != null && remarks.length()>4096)
			remarks = remarks.substring(0,4096);
		attrRecord.put("Remark", remarks);
		attrRecord.put("ExtendAttribute", "");
		// FixedLength is decided from the final physical type, after any Oracle rewrite above.
		attrRecord.put("FixedLength",metaData.isFixedLength(physical)? "1" : "0");  // Add Fix Length Column

		return attrRecord;	
	}
	
	
	/**
	 * Maps an entity row to its DTO. lastupdated is built by string concatenation, so a missing
	 * LastUpdated value becomes the text null rather than null.
	 */
	private MetamanEntityDTO convertEntityToDTO(Map<String,Object> record) {
		MetamanEntityDTO entityDto = new MetamanEntityDTO ();
        entityDto.ddl = (String)record.get("Ddl");
        entityDto.description = (String)record.get("Description");
        entityDto.entityname = (String)record.get("EntityName");
        entityDto.entitytype = (String)record.get("EntityType");
        entityDto.entityuuid = (String)record.get("EntityUuid");
        entityDto.extendattribute = (String)record.get("ExtendAttribute");
        entityDto.instanceuuid = (String)record.get("InstanceUuid");
        entityDto.secondname = (String)record.get("SecondName");
        entityDto.status = (String)record.get("Status");
        entityDto.lastupdated = "" + record.get("LastUpdated");
		return entityDto;
	}
	
	/**
	 * Maps an attribute row to its DTO and converts the stored attribute type with
	 * LayoutUtil.convertNumToLayoutType; getLocalAttribute copies the field without this
	 * conversion.
	 */
	private MetamanAttributeDTO convertAttributeToDTO(Map<String,Object> record) {
		MetamanAttributeDTO attrDto = new MetamanAttributeDTO ();
		attrDto.attributename = (String)record.get("AttributeName");
		attrDto.attributetype = LayoutUtil.convertNumToLayoutType((String)record.get("AttributeType"));		
		attrDto.autoincrement = (String)record.get("AutoIncrement");
		attrDto.decimaldigit = (Integer)record.get("DecimalDigit");
		attrDto.defaultvalue = (String)record.get("DefaultValue");
		attrDto.description = (String)record.get("Description");
		attrDto.entityuuid = (String)record.get("EntityUuid");
		attrDto.extendattribute = (String)record.get("ExtendAttribute");
		attrDto.key = (String)record.get("Key");
		attrDto.nullable = (String)record.get("Nullable");
		attrDto.ordinalposition = (Integer)record.get("OrdinalPosition");
		attrDto.physicaltype = (String)record.get("PhysicalType");
		attrDto.remark = (String)record.get("Remark");
		attrDto.secondname = (String)record.get("SecondName");
		attrDto.sequence = (Integer)record.get("Sequence");
		attrDto.size = (Integer)record.get("Size");
		attrDto.fixedlength = (String)record.get("FixedLength");	
		return attrDto;
	}
	
	/**
	 * Maps an entity version row to its DTO. The version number is read from the lower-case key
	 * version, the same key the snapshots are inserted with.
	 */
	private MetamanEntityVersionDTO convertEntityVersionToDTO(Map<String,Object> record) {
		MetamanEntityVersionDTO entityVersionDto = new MetamanEntityVersionDTO ();
        entityVersionDto.ddl = (String)record.get("Ddl");
        entityVersionDto.description = (String)record.get("Description");
        entityVersionDto.entityname = (String)record.get("EntityName");
        entityVersionDto.entitytype = (String)record.get("EntityType");
        entityVersionDto.entityuuid = (String)record.get("EntityUuid");
        entityVersionDto.extendattribute = (String)record.get("ExtendAttribute");
        entityVersionDto.instanceuuid = (String)record.get("InstanceUuid");
        entityVersionDto.secondname = (String)record.get("SecondName");
        entityVersionDto.version = (Integer)record.get("version");
		return entityVersionDto;
	}
	
	/**
	 * Maps an attribute version row to its DTO without converting AttributeType, so setRollBack
	 * writes the stored code back unchanged. FixedLength is not read.
	 */
	private MetamanAttributeVersionDTO convertAttributeVersionToDTO(Map<String,Object> record) {
		MetamanAttributeVersionDTO attrVersionDto = new MetamanAttributeVersionDTO ();
		attrVersionDto.attributename = (String)record.get("AttributeName");
		attrVersionDto.attributetype = (String)record.get("AttributeType");		
		attrVersionDto.autoincrement = (String)record.get("AutoIncrement");
		attrVersionDto.decimaldigit = (Integer)record.get("DecimalDigit");
		attrVersionDto.defaultvalue = (String)record.get("DefaultValue");
		attrVersionDto.description = (String)record.get("Description");
		attrVersionDto.entityuuid = (String)record.get("EntityUuid");
		attrVersionDto.extendattribute = (String)record.get("ExtendAttribute");
		attrVersionDto.key = (String)record.get("Key");
		attrVersionDto.nullable = (String)record.get("Nullable");
		attrVersionDto.ordinalposition = (Integer)record.get("OrdinalPosition");
		attrVersionDto.physicaltype = (String)record.get("PhysicalType");
		attrVersionDto.remark = (String)record.get("Remark");
		attrVersionDto.secondname = (String)record.get("SecondName");
		attrVersionDto.sequence = (Integer)record.get("Sequence");
		attrVersionDto.size = (Integer)record.get("Size");
		attrVersionDto.version = (Integer)record.get("version");
		return attrVersionDto;
	}
}
