/*
 * Read-only service over auditing records. Each method opens a connection from ConnectionUtil,
 * lets IDBAuditing fill a caller-supplied Vector or return a count, and closes the connection
 * through try-with-resources. Query rows become AuditingDTO objects by position in
 * IDBAuditing.COLUMN_NAMES.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBAuditing;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.model.AuditingDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuditingAPI {
	@Autowired
	private IDBAuditing dbAuditing;
	
	/**
	 * queryEntities and queryTotalCount both pass the query map to IDBAuditing unchanged.
	 */
	public List<AuditingDTO> queryEntities(Map<String, Object> quries) throws SQLException {
		try(Connection connection = ConnectionUtil.getConnection()){
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbAuditing.getRecordsByQuery(connection, quries, records);
			
			return parseDTOs(records);
		}
	}
	
	public int queryTotalCount(Map<String, Object> quries) throws SQLException{
		try(Connection connection = ConnectionUtil.getConnection()){
			return dbAuditing.countRecordsByQuery(connection, quries);
		}
	}
	
	public List<String> queryAllModule() throws SQLException {
		try(Connection connection = ConnectionUtil.getConnection()){
			Vector<String> records = new Vector<String>();
			dbAuditing.getAllModule(connection, records);
			
			return records;
		}
	}
	
	private List<AuditingDTO> parseDTOs(List<Map<String, Object>> records) {
		List<AuditingDTO> dtos = new ArrayList<AuditingDTO>();
		
		for (Map<String, Object> record : records) {
			AuditingDTO dto = new AuditingDTO();
			// Fields are read by index into COLUMN_NAMES, so this mapping depends on that array's
			// order: index 0 is the auditing id and index 9 the timestamp.
			dto.auditingid = (String) record.get(IDBAuditing.COLUMN_NAMES[0]);
			dto.module = (String) record.get(IDBAuditing.COLUMN_NAMES[1]);
			dto.userid = (String) record.get(IDBAuditing.COLUMN_NAMES[2]);
			dto.action = (String) record.get(IDBAuditing.COLUMN_NAMES[3]);
			dto.targettype = (String) record.get(IDBAuditing.COLUMN_NAMES[4]);
			dto.parameteruid = (String) record.get(IDBAuditing.COLUMN_NAMES[5]);
			dto.parameterdescription = (String) record.get(IDBAuditing.COLUMN_NAMES[6]);
			dto.level = (String) record.get(IDBAuditing.COLUMN_NAMES[7]);
			dto.ip = (String) record.get(IDBAuditing.COLUMN_NAMES[8]);
			// The stored Date becomes a LocalDateTime in the JVM's default time zone, so one row
			// shows different wall-clock times on hosts in different zones.
			dto.timestamp = ((Date) record.get(IDBAuditing.COLUMN_NAMES[9])).toInstant().
						atZone(ZoneId.systemDefault()).toLocalDateTime();

			dtos.add(dto);
		}
		
		return dtos;
	}
}
