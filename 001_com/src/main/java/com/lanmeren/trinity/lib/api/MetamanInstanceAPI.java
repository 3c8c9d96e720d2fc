/*
 * Creates, edits, reads and cascades deletes of metadata instance records, and tests a JDBC
 * connection described by a DTO. Each database-backed public method opens its own connection from
 * ConnectionUtil and closes it in a finally block. The connection settings (schema, JDBC type,
 * user, encrypted password, driver, URL and compare time) are packed into an XML string by
 * parseInstanceToXmlData and stored in the ExtendAttribute column. convertToInstanceDTO unpacks
 * that string when records are read back. Validation problems surface as JCSRuntimeException,
 * while database errors propagate as SQLException.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBMetaAttribute;
import com.lanmeren.trinity.lib.db.IDBMetaAttributeVersion;
import com.lanmeren.trinity.lib.db.IDBMetaCollection;
import com.lanmeren.trinity.lib.db.IDBMetaEntity;
import com.lanmeren.trinity.lib.db.IDBMetaEntityVersion;
import com.lanmeren.trinity.lib.db.IDBMetaInstance;
import com.lanmeren.trinity.lib.db.IDBMetamanAllDiagramForDelete;
import com.lanmeren.trinity.lib.db.impl.DBMetaAttribute;
import com.lanmeren.trinity.lib.db.impl.DBMetaAttributeVersion;
import com.lanmeren.trinity.lib.db.impl.DBMetaCollection;
import com.lanmeren.trinity.lib.db.impl.DBMetaEntity;
import com.lanmeren.trinity.lib.db.impl.DBMetaEntityVersion;
import com.lanmeren.trinity.lib.db.impl.DBMetaInstance;
import com.lanmeren.trinity.lib.db.impl.DBMetamanAllDiagramForDelete;
import com.lanmeren.trinity.lib.metaman.IMetamanConnectionUtil;
import com.lanmeren.trinity.lib.metaman.MetamanConnectionUtil;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.Crypto;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MetamanInstanceDTO;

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

public class MetamanInstanceAPI {
	private XMLDataUtility xmlUtil = new XMLDataUtility();
	/**
	 * Used only by testConnection.
	 */
	private IMetamanConnectionUtil conUtil = new MetamanConnectionUtil();
	/**
	 * JDBC type names that parseInstanceToXmlData accepts. The lookup is exact and case-sensitive,
	 * so "MySQL" passes but "mysql" is rejected.
	 */
	private Set<String> dbtypeSet = new HashSet<String>();

	public MetamanInstanceAPI() {
		dbtypeSet.add("DB2");
		dbtypeSet.add("SQLServer");
		dbtypeSet.add("MySQL");
		dbtypeSet.add("ORACLE");
		dbtypeSet.add("ORACLE8i");
		dbtypeSet.add("PostgreSQL");
		dbtypeSet.add("SybaseDB");
		dbtypeSet.add("SybaseIQ");
		dbtypeSet.add("Teradata");
		dbtypeSet.add("AS400");
		dbtypeSet.add("MSAccess");
		dbtypeSet.add("Netezza");
		dbtypeSet.add("Vertica");
	}

	/**
	 * Requires a non-null instance name and collection uid, and a supported JDBC type. All three
	 * are checked before any connection is opened. A new row is then inserted with a random UUID
	 * and status "N", and that UUID is returned.
	 */
	public String createInstance(MetamanInstanceDTO instanceDto) throws SQLException {
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		try {
			// validation
			String instancename = instanceDto.instancename;
			if (null == instancename) {
				throw new JCSRuntimeException("Instance Name can not be empty!");
			}

			// Names are stored uppercased, so "sales_db" becomes "SALES_DB". editInstance applies
			// the same rule, so stored names stay uppercase.
			instancename = instancename.toUpperCase();

			String collectionuuid = instanceDto.collectionuuid;
			if (null == collectionuuid) {
				throw new JCSRuntimeException("Collection Uid can not be empty!");
			}

			String instancetype = instanceDto.instancetype;
			if (null == instancetype) {
				instancetype = "D";
			}

			// Only type "D" is accepted, in either case. The value is stored exactly as the caller
			// gave it, so "d" is stored as "d".
			if (!(instancetype.equalsIgnoreCase("D"))) {
				throw new JCSRuntimeException("This Instance type is not supported!");
			}

			String physicalname = instanceDto.physicalname;
			if (null == physicalname) {
				physicalname = "";
			}

			String description = instanceDto.description;
			if (null == description) {
				description = "";
			}

			String secondname = instanceDto.secondname;
			if (null == secondname) {
				secondname = "";
			}

			String autocompare = instanceDto.autocompare;
			if (null == autocompare) {
				autocompare = "0";
			}

			String status = "N";
			// Building the XML here means a missing or unsupported JDBC type fails before any
			// database access.
			String xmlData = parseInstanceToXmlData(instanceDto);

			Map<String, Object> instanceRecord = new HashMap<String, Object>();
			instanceRecord.put("InstanceUuid", newUid);
			instanceRecord.put("CollectionUuid", collectionuuid);
			instanceRecord.put("InstanceType", instancetype);
			instanceRecord.put("InstanceName", instancename);
			instanceRecord.put("Secondname", secondname);
			instanceRecord.put("Description", description);
			// AudoCompare is the same key that convertToInstanceDTO reads back, so the two must
			// change together.
			instanceRecord.put("AudoCompare", autocompare);
			instanceRecord.put("PhysicalName", physicalname);
			instanceRecord.put("Status", status);
			instanceRecord.put("ExtendAttribute", xmlData);

			// The caller's DTO is updated in place with the new uid and the uppercased name. This
			// happens before the collection check and the insert, so the DTO carries these values
			// even if a later step throws.
			instanceDto.instanceuuid = newUid;
			instanceDto.instancename = instancename;

			IDBMetaInstance dbInstance = new DBMetaInstance();
			IDBMetaCollection dbCollection = new DBMetaCollection();
			int retCon = 0;

			conn = ConnectionUtil.getConnection();
			// Runs on the same connection as the insert. An unknown collection is rejected before
			// anything is written.
			if (!(dbCollection.isUidExisting(conn, collectionuuid))) {
				throw new JCSRuntimeException("Collection Uid does not exist!");
			}

			retCon = dbInstance.insert(conn, instanceRecord);

			// insert returns the affected row count. Anything below 1 is treated as a failed
			// create.
			if (retCon < 1) {
				throw new JCSRuntimeException("Create Instance fail!");
			}

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					;
				}
			}
		}

		return newUid;
	}

	/**
	 * Replaces the editable columns of the row identified by instanceUid. InstanceType and
	 * CollectionUuid are not in the map, so they keep their stored values. Status is reset to "N"
	 * on every edit. An update count below 1 means no row matched the uid.
	 */
	public String editInstance(String instanceUid, MetamanInstanceDTO instanceDto) throws SQLException {

		Connection conn = null;
		try {

			// validation
			String instancename = instanceDto.instancename;
			if (null == instancename) {
				throw new JCSRuntimeException("Instance Name can not be empty!");
			}

			instancename = instancename.toUpperCase();

			String physicalname = instanceDto.physicalname;
			if (null == physicalname) {
				physicalname = "";
			}

			String description = instanceDto.description;
			if (null == description) {
				description = "";
			}

			String secondname = instanceDto.secondname;
			if (null == secondname) {
				secondname = "";
			}

			String autocompare = instanceDto.autocompare;
			if (null == autocompare) {
				autocompare = "0";
			}

			String status = "N";
			// The extended attributes, including the password, are rebuilt entirely from the DTO.
			// Callers must therefore send every connection field on each edit; a null field
			// becomes an empty string.
			String xmlData = parseInstanceToXmlData(instanceDto);

			Map<String, Object> instanceRecord = new HashMap<String, Object>();
			instanceRecord.put("InstanceName", instancename);
			instanceRecord.put("Secondname", secondname);
			instanceRecord.put("Description", description);
			instanceRecord.put("AudoCompare", autocompare);
			instanceRecord.put("PhysicalName", physicalname);
			instanceRecord.put("Status", status);
			instanceRecord.put("ExtendAttribute", xmlData);

			instanceDto.instancename = instancename;

			IDBMetaInstance dbInstance = new DBMetaInstance();
			int ret = 0;

			conn = ConnectionUtil.getConnection();
			ret = dbInstance.update(conn, instanceUid, instanceRecord);

			if (ret < 1) {
				throw new JCSRuntimeException("This Instance Uid does not exist!");
			}

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					;
				}
			}
		}
		return instanceUid;
	}

	public String removeInstance(String instanceUid) throws SQLException {

		Connection conn = null;
		try {

			if (null == instanceUid) {
				throw new JCSRuntimeException("Instance Uid can not be empty!");
			}

			IDBMetaInstance dbInstance = new DBMetaInstance();
			IDBMetaEntity dbEntity = new DBMetaEntity();
			IDBMetaEntityVersion dbEntityV = new DBMetaEntityVersion();
			IDBMetaAttribute dbAttr = new DBMetaAttribute();
			IDBMetaAttributeVersion dbAttrV = new DBMetaAttributeVersion();
			IDBMetamanAllDiagramForDelete dbForDelete = new DBMetamanAllDiagramForDelete();

			conn = ConnectionUtil.getConnection();
			
			// remove Instance			
			dbInstance.delete(conn, instanceUid);
			
			// remove Entity
			Vector<Map<String, Object>> entityRecords = new Vector<Map<String, Object>>();
			// The entity rows are still present here because they are deleted only after the loop
			// below. The lookup by instance uid therefore still finds them, even though the
			// instance row itself is already gone.
			dbEntity.getRecordsByMI(conn, instanceUid, entityRecords);
			
			// Per-entity cleanup, in order: attributes and attribute versions, then lineage where
			// the entity is source or target, then relations where it is parent or child, then
			// business-rule links.
			for (Map<String, Object> entityRecord : entityRecords) {
				String entityUid = (String) entityRecord.get("EntityUuid");
				dbAttr.deleteByME(conn, entityUid);
				dbAttrV.deleteByME(conn, entityUid);
				
				dbForDelete.deleteLineageBySourceOrTarget(conn, entityUid);
				Vector<Map<String, Object>> integrityuuidRecords = new Vector<Map<String, Object>>();
				dbForDelete.queryAllUidByParentUidOrChildUid(conn, entityUid, integrityuuidRecords);				
				for (Map<String, Object> integrityuuidRecord : integrityuuidRecords) {
					String integrityuuid = (String) integrityuuidRecord.get("integrityuuid");
					// A relation's mappings are removed before the relation row itself.
					dbForDelete.deleteMappingByRelationUid(conn, integrityuuid);					
					dbForDelete.deleteRelationByUid(conn, integrityuuid);					
				}
				
				dbForDelete.deleteBusRuleToMetaByEntityUid(conn, entityUid);
				dbForDelete.deleteBusRuleToMetaVersionByEntityUid(conn, entityUid);
			}			
			// Entity versions and entities are deleted in bulk, by instance, only after their uids
			// have been used for the per-entity cleanup above.
			dbEntityV.deleteByInstanceUid(conn, instanceUid);
			dbEntity.deleteByInstanceUid(conn, instanceUid);

		   // remove diagram
			
			Vector<Map<String, Object>> diagramRecords = new Vector<Map<String, Object>>();
			dbForDelete.queryDiagramByInstanceUid(conn, instanceUid, diagramRecords);

			for (Map<String, Object> diagramRecord : diagramRecords) {
				String diagramUid = (String) diagramRecord.get("diagramuuid");								
				
				dbForDelete.deleteDiagramByDiagramUid(conn, diagramUid);
				
			    // ER model rows and notes are removed only when the diagram row is confirmed gone
			    // after the delete. If the row still exists, its contents are left in place.
			    boolean ret = dbForDelete.isDiagramUidExisting(conn, diagramUid);
			    if(!ret){
			    	Vector<Map<String, Object>> ermodelRecords = new Vector<Map<String, Object>>();
					dbForDelete.queryERModelByDiagramUid(conn, diagramUid, ermodelRecords);
					for (Map<String, Object> ermodelRecord : ermodelRecords) {
						String entityUid = (String) ermodelRecord.get("entityuuid");
						Integer type = (Integer) ermodelRecord.get("type");
						
						dbForDelete.deleteERModelByPKs(conn, diagramUid, entityUid);
						
						// A null type counts as 0. For a row with type 1 and entityuuid X, the ER
						// model row for (diagram, X) is deleted and note data X is deleted too.
						// For type 0 or null, only the ER model row is deleted.
						if(type == null){
							type = 0;
						}
						
						if(type == 1){
							dbForDelete.deleteNoteDataByNodeDataUid(conn, entityUid);
						}
					}
			    }
			}
			
			// remove business rule
			dbForDelete.deleteBusRuleByInstanceUid(conn, instanceUid);				
			// Business rules and their versions are removed by instance uid, after the entity and
			// diagram cleanup.
			dbForDelete.deleteBusRuleVersionByInstanceUid(conn, instanceUid);				


		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					;
				}
			}
		}

		// No delete count is checked, so an unknown uid also returns this message.
		return "Remove Metaman Instance success.";
	}

	/**
	 * The DAO fills the supplied map. If it is still empty afterwards, no row exists for the uid.
	 * The returned DTO has its password masked.
	 */
	public MetamanInstanceDTO getInstanceByInstanceUid(String instanceUid) throws SQLException {

		MetamanInstanceDTO instanceDto = new MetamanInstanceDTO();
		Connection conn = null;
		try {

			if (null == instanceUid) {
				throw new JCSRuntimeException("Instance Uid can not be empty!");
			}

			IDBMetaInstance dbInstance = new DBMetaInstance();

			conn = ConnectionUtil.getConnection();
			Map<String, Object> record = new HashMap<String, Object>();
			dbInstance.getRecord(conn, instanceUid, record);

			if (record.size() <= 0) {
				throw new JCSRuntimeException("Instance does not exist!");
			}

			instanceDto = convertToInstanceDTO(record);

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					;
				}
			}
		}

		return instanceDto;
	}

	/**
	 * The collection's existence is checked first. An unknown collection uid throws, whereas a
	 * known collection with no instances yields an empty list.
	 */
	public List<MetamanInstanceDTO> getInstancesByCollectionUid(String collectionUid) throws SQLException {

		List<MetamanInstanceDTO> instancesDto = new ArrayList<MetamanInstanceDTO>();
		Connection conn = null;
		try {

			if (null == collectionUid) {
				throw new JCSRuntimeException("Collection Uid can not be empty!");
			}

			IDBMetaCollection dbCollection = new DBMetaCollection();
			IDBMetaInstance dbInstance = new DBMetaInstance();

			conn = ConnectionUtil.getConnection();
			if (!(dbCollection.isUidExisting(conn, collectionUid))) {
				throw new JCSRuntimeException("Collection Uid does not exist!");
			}

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbInstance.getRecordsByCollectionUid(conn, collectionUid, records);

			for (Map<String, Object> record : records) {
				MetamanInstanceDTO instanceDto = convertToInstanceDTO(record);
				instancesDto.add(instanceDto);
			}

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					;
				}
			}
		}

		return instancesDto;
	}

	/**
	 * Returns every instance row, without filtering, each converted with its password masked.
	 */
	public List<MetamanInstanceDTO> getAllInstances() throws SQLException {

		List<MetamanInstanceDTO> instancesDto = new ArrayList<MetamanInstanceDTO>();
		Connection conn = null;
		try {

			IDBMetaInstance dbInstance = new DBMetaInstance();

			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbInstance.getRecords(conn, records);

			for (Map<String, Object> record : records) {
				MetamanInstanceDTO instanceDto = convertToInstanceDTO(record);
				instancesDto.add(instanceDto);
			}

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					;
				}
			}
		}

		return instancesDto;
	}

	/**
	 * Only the user name and password are checked for emptiness; the JDBC type, driver and URL are
	 * passed to conUtil as given. The password is the plain value on the DTO and is not decrypted
	 * here. A "false" result throws with the reported errorMsg. Any other result, including a
	 * missing one, counts as success.
	 */
	public String testConnection(MetamanInstanceDTO instanceDto) throws SQLException {

		String dbType = instanceDto.jdbctype;
		String driver = instanceDto.driverclass;
		String url = instanceDto.url;
		String user = instanceDto.username;
		String pwd = instanceDto.password;

		if (user == null || user.isEmpty()) {
			throw new JCSRuntimeException("User name can not be empty!");
		}
		if (pwd == null || pwd.isEmpty()) {
			throw new JCSRuntimeException("Password can not be empty!");
		}

		Map<String, String> resultMap = conUtil.testConnection(dbType, driver, url, user, pwd);
		String result = resultMap.get("result");
		if ("false".equals(result)) {
			String msg = resultMap.get("errorMsg");
			throw new JCSRuntimeException(msg);

		} else {
			return "Test Connection Success.";
		}
	}

	/**
	 * Copies the column values directly, then fills the connection fields from the ExtendAttribute
	 * XML. When bMask is true, the password is left empty instead of being decrypted.
	 */
	private MetamanInstanceDTO convertToInstanceDTO(Map<String, Object> record, boolean bMask) throws SQLException {

		MetamanInstanceDTO instanceDto = new MetamanInstanceDTO();

		// from DB
		instanceDto.autocompare = (String) record.get("AudoCompare");
		instanceDto.collectionuuid = (String) record.get("CollectionUuid");
		instanceDto.description = (String) record.get("Description");
		instanceDto.instancename = (String) record.get("InstanceName");
		instanceDto.instancetype = (String) record.get("InstanceType");
		instanceDto.instanceuuid = (String) record.get("InstanceUuid");
		instanceDto.physicalname = (String) record.get("PhysicalName");
		instanceDto.secondname = (String) record.get("Secondname");
		instanceDto.status = (String) record.get("Status");

		// from ExtendAttribute
		String xmldata = (String) record.get("ExtendAttribute");
		Map<String, String> map = xmlUtil.parseXMLDataToHashMap(xmldata);
		// If the XML yields no map, the DTO carries only the column fields. The connection fields
		// and the compare time stay null.
		if (map == null) {
			return instanceDto;
		}

		String compareTime = map.get("compareTime");
		String hour = "00";
		String minute = "00";
		// compareTime is stored as four characters in HHMM form. For example, "0705" gives hour
		// "07" and minute "05". When the key is absent, both default to "00".
		if (compareTime != null) {
			hour = compareTime.substring(0, 2);
			minute = compareTime.substring(2, 4);
		}

		instanceDto.compareTime_hour = hour;
		instanceDto.compareTime_minute = minute;
		instanceDto.driverclass = map.get("driverclass");
		instanceDto.jdbctype = map.get("jdbctype");
		instanceDto.password = bMask ? "" : Crypto.getDecryptString(map.get("password"));
		instanceDto.schema = map.get("schema");
		instanceDto.url = map.get("url");
		instanceDto.username = map.get("username");

		return instanceDto;
	}

	private MetamanInstanceDTO convertToInstanceDTO(Map<String, Object> record) throws SQLException {
		// This overload always passes true, so every read path in this class returns an empty
		// password.
		return convertToInstanceDTO(record, true);
	}

	/**
	 * jdbctype is required and must be in dbtypeSet. Every other field defaults to an empty string
	 * or "00", and the password is encrypted before it is stored.
	 */
	public String parseInstanceToXmlData(MetamanInstanceDTO instanceDto) throws SQLException {
		Map<String, String> map = new HashMap<String, String>();

		String schema = instanceDto.schema;
		if (null == schema) {
			schema = "";
		}

		String jdbctype = instanceDto.jdbctype;
		if (null == jdbctype) {
			throw new JCSRuntimeException("Instance Name can not be empty!");
		}

		if (!(dbtypeSet.contains(jdbctype))) {
			throw new JCSRuntimeException("This JDBC type is not supported!");
		}

		String username = instanceDto.username;
		if (null == username) {
			username = "";
		}

		String secret = instanceDto.password;
		if (null == secret) {
			secret = "";
		}

		String driverclass = instanceDto.driverclass;
		if (null == driverclass) {
			driverclass = "";
		}

		String url = instanceDto.url;
		if (null == url) {
			url = "";
		}

		String compareTime_hour = instanceDto.compareTime_hour;
		if (null == compareTime_hour) {
			compareTime_hour = "00";
		} else if (compareTime_hour.length() == 1) {
			compareTime_hour = "0" + compareTime_hour;
		}

		String compareTime_minute = instanceDto.compareTime_minute;
		if (null == compareTime_minute) {
			compareTime_minute = "00";
		} else if (compareTime_minute.length() == 1) {
			compareTime_minute = "0" + compareTime_minute;
		}

		String compareTime = compareTime_hour + compareTime_minute;

		map.put("schema", schema);
		map.put("jdbctype", jdbctype);
		map.put("username", username);
		map.put("driverclass", driverclass);
		map.put("compareTime", compareTime);
		map.put("password", Crypto.getEncryptString(secret));
		map.put("url", url);

		return xmlUtil.parseHashMapToXMLString(map, true);
	}
}
