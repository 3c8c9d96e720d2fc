/*
 * Creates, reads, updates and deletes mutex categories through IDBMutexCategory. Writes are
 * preceded by existence and name checks. Each method opens its own connection and converts between
 * record maps and MutexCategoryDTO with the inherited convertToDTO and convertToRecord. A category
 * can be deleted only when no mutex is found in it, and deleting it also clears the access rights
 * stored under its uid.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.IDBMutex;
import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBMutexCategory;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.validation.constraints.Uuid;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MutexCategoryDTO;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MutexCategoryAPI extends AbstractAPI<MutexCategoryDTO> {
	@Autowired
	private IDBMutexCategory dbMutexCategory;
	@Autowired
	private IDBMutex dbMutex;
	@Autowired
	private IDBAccessRight dbAccessRight;

	public MutexCategoryAPI() {
	}
	
	public List<MutexCategoryDTO> getAllMutexCategories() throws SQLException{
		try(Connection connection = ConnectionUtil.getConnection()) {
	        Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
			// getRecords fills the vector with one map per category.
			dbMutexCategory.getRecords(connection, records);
			return records.stream().map(this::convertToDTO).collect(Collectors.toList());
		}
	}

	public MutexCategoryDTO getMutexCategoryByUid(@NotNull String mutexcategoryuid) throws SQLException {
		try(Connection connection = ConnectionUtil.getConnection()) {
	        Map<String,Object> record = new HashMap<String, Object>();
	        dbMutexCategory.getRecord(connection, mutexcategoryuid, record);
	        // A missing category raises an exception instead of returning null.
	        if(record.isEmpty()) {
	        	throw new JCSRuntimeException("MutexCategory does not exist! mutexcategoryuid : " + mutexcategoryuid);
	        }
	        return convertToDTO(record);
		}
	}
	
	public MutexCategoryDTO createMutexCategory(@Valid MutexCategoryDTO mutexCategoryDto) throws SQLException {
	    try (Connection connection = getConnection()) {
	        // Assigns a random UUID only when the uid is null or empty, and writes it back into
	        // the DTO that is returned.
	        if (mutexCategoryDto.getMutexcategoryuid() == null || mutexCategoryDto.getMutexcategoryuid().isEmpty()) {
	        	mutexCategoryDto.setMutexcategoryuid(UUID.randomUUID().toString());
	        }
	        // A length below 1 rejects only null or the empty string. A name made only of spaces
	        // passes.
	        if (mutexCategoryDto.getMutexcategoryname() == null || mutexCategoryDto.getMutexcategoryname().length() < 1) {
	            throw new JCSRuntimeException("MutexCategory name can not be empty.");
	        }
	        dbMutexCategory.insert(connection, convertToRecord(mutexCategoryDto, IDBMutexCategory.COLUMN_NAMES));
	        return mutexCategoryDto;
	    }
	}


	public MutexCategoryDTO updateMutexCategory(@Valid MutexCategoryDTO mutexCategoryDto) throws SQLException {
	    try (Connection connection = getConnection()) {
	        Map<String, Object> record = new HashMap<String, Object>();
	        // The existence check runs before the name check, so for a missing category the "does
	        // not exist" message wins.
	        dbMutexCategory.getRecord(connection, mutexCategoryDto.getMutexcategoryuid(), record);
	        if (record.isEmpty()) {
	            throw new JCSRuntimeException("MutexCategory does not exist! mutexcategoryuid : " + mutexCategoryDto.getMutexcategoryuid());
	        }
	        if (mutexCategoryDto.getMutexcategoryname() == null || mutexCategoryDto.getMutexcategoryname().length() < 1) {
	            throw new JCSRuntimeException("MutexCategory name can not be empty.");
	        }
	        dbMutexCategory.update(connection, convertToRecord(mutexCategoryDto, IDBMutexCategory.COLUMN_NAMES));
	        return mutexCategoryDto;
	    }
	}

	public void deleteMutexCategory(@NotNull @Uuid String mutexcategoryuid) throws SQLException {
	    try (Connection connection = getConnection()) {
	        Vector<Map<String, Object>> records = new Vector<>();
	        // Looks for mutexes in this category. Even one match blocks the delete, and then
	        // nothing is removed.
	        dbMutex.getRecordByMutexCategory(connection, mutexcategoryuid, records);
	        if (records.size() != 0) {
	            throw new JCSRuntimeException("The category still contains mutex. Can not delete this category! mutexcategoryuid : " + mutexcategoryuid);
	        }
	        dbMutexCategory.delete(connection, mutexcategoryuid);
	        // Access rights are removed after the category row, keyed by the same uid.
	        dbAccessRight.deleteByObject(connection, mutexcategoryuid);
	    }
	}
}
