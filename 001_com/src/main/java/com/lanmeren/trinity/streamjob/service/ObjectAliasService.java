/*
 * Looks up object aliases through an IDBObjectAlias gateway and maps the row maps to
 * ObjectAliasDTO with the inherited converters.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBObjectAlias;
import com.lanmeren.trinity.streamjob.db.model.ObjectAliasDTO;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public class ObjectAliasService extends AbstractService<ObjectAliasDTO> {

	private IDBObjectAlias dbObjectAlias;

	public ObjectAliasService(IDBObjectAlias dbObjectAlias) {
		this.dbObjectAlias = dbObjectAlias;
	}

	public ObjectAliasDTO getObjectAlias(Connection con, String parentuid, String aliasname) throws Exception {
		// Only null is rejected: an empty string passes on to the query, and for null the message
		// reads "Invalid parentuid: null".
		if (parentuid == null) {
			throw new RuntimeException("Invalid parentuid: " + parentuid);
		}
		
		if (aliasname == null) {
			throw new RuntimeException("Invalid aliasname: " + aliasname);
		}
		
		Map<String, Object> record = dbObjectAlias.getRecord(con, parentuid, aliasname);
		
		// A single alias is keyed by parent plus name; an empty row map means no match and is
		// reported as an error rather than returned.
		if (record.size() < 1) {
			throw new RuntimeException("ObjectAlias not existed.");
		}
		
		return convertToDTO(record);
	}

	public List<ObjectAliasDTO> getObjectAliasesByType(Connection con, String aliastype) throws Exception {
		if (aliastype == null) {
			throw new RuntimeException("Invalid type: " + aliastype);
		}
		
		return convertToDTOs(dbObjectAlias.getRecordsByType(con, aliastype));
	}

}
