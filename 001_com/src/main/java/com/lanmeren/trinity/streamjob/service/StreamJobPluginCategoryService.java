/*
 * Lists every stream job plugin category by reading all records through the database object given
 * to the constructor and converting each row map to a DTO with the inherited converter; it
 * performs no filtering or validation.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobPluginCategory;
import com.lanmeren.trinity.web.model.streamjob.StreamJobPluginCategoryDTO;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public class StreamJobPluginCategoryService extends AbstractService<StreamJobPluginCategoryDTO> {

	private IDBStreamJobPluginCategory dbStreamJobPluginCategory;

	public StreamJobPluginCategoryService(IDBStreamJobPluginCategory dbStreamJobPluginCategory) {
		this.dbStreamJobPluginCategory = dbStreamJobPluginCategory;

	}

	public List<StreamJobPluginCategoryDTO> getAll(Connection con) throws Exception {
		List<Map<String, Object>> records = dbStreamJobPluginCategory.getRecords(con);
		return convertToDTOs(records);
	}

}
