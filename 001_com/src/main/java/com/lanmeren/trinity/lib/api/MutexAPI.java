/*
 * Manages mutex records and their placement in categories. Reads go through the View_MutexRelation
 * view with DBUtility and COLNAME. Writes use the mutex, relation, category and access-right DAOs
 * on one connection per call. Category membership is stored as a separate relation row: create
 * inserts the mutex and then its relation, move deletes and reinserts the relation, and delete
 * removes the mutex, its relation and its access rights. The literal "Mutex" serves as the root
 * placement and has no category record behind it.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBMutex;
import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBMutexCategory;
import com.lanmeren.trinity.lib.db.IDBMutexRelation;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.validation.constraints.Uuid;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MutexDTO;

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
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class MutexAPI extends AbstractAPI<MutexDTO> {
	@Autowired
	private IDBMutex dbMutex;
	@Autowired
	private IDBMutexCategory dbMutexCategory;
	@Autowired
	private IDBMutexRelation dbMutexRelation;
	@Autowired
	private IDBAccessRight dbAccessRight;
	
    /**
     * Gives the keys of each row map, in the same order as the SELECT column lists. These keys are
     * what convertToDTO reads.
     */
    private static final String[] COLNAME = new String[] {
            "MutexUID", "MutexName",  "Description", "Activate", "MutexCategoryUID"
    };

    public MutexAPI() {
    }
    
	public List<MutexDTO> getAllMutex() throws SQLException{
		String sqlStr = "SELECT MutexUID, MutexName, Description, Activate, MutexCategoryUID FROM View_MutexRelation";
		try(Connection con = ConnectionUtil.getConnection()) {
	        Vector<Map<String,Object>> records = new Vector<>();
	        // This overload of executeSELECT adds one map per result row to records. No rows gives
	        // an empty list.
	        DBUtility.executeSELECT(con, sqlStr, COLNAME, records);
	        return records.stream().map(this::convertToDTO).collect(Collectors.toList());
		}
	}

	public List<MutexDTO> getMutexByCategoryUid(@NotNull String mutexcategoryuid) throws SQLException {
		String sqlStr = "SELECT MutexUID, MutexName, Description, Activate, MutexCategoryUID FROM View_MutexRelation WHERE MutexCategoryUID = ?";
		try(Connection con = ConnectionUtil.getConnection()) {
	        Vector<Map<String,Object>> records = new Vector<>();
	        DBUtility.executeSELECT(con, sqlStr, COLNAME, records, new Object[] {mutexcategoryuid});
	        return records.stream().map(this::convertToDTO).collect(Collectors.toList());
		}
	}

	/**
	 * This overload fills a single map. If the map is still empty after the call, no row was
	 * found, and that becomes an exception rather than a null.
	 */
	public MutexDTO getMutexByUid(@NotNull @Uuid String mutexuid) throws SQLException {
		String sqlStr = "SELECT MutexUID, MutexName, Description, Activate, MutexCategoryUID FROM View_MutexRelation WHERE MutexUID = ?";
		try(Connection con = ConnectionUtil.getConnection()) {
	        Map<String,Object> record = new HashMap<String, Object>();
	        DBUtility.executeSELECT(con, sqlStr, COLNAME, record, new Object[] {mutexuid});
	        if(record.size() > 0) {
	        	return convertToDTO(record);
	        }else {
	        	throw new JCSRuntimeException("Mutex does not exist!"); 
	        }
		}
	}

	public MutexDTO createMutex(@Valid MutexDTO mutexDTO) throws SQLException {
	    try (Connection connection = getConnection()) {
	    	//Generate UUID for the mutex
	    	if(mutexDTO.getMutexuid() == null || mutexDTO.getMutexuid().isEmpty()) {
	    		mutexDTO.setMutexuid(UUID.randomUUID().toString());
	    	}
			String mutexcategoryuid = mutexDTO.getMutexcategoryuid();
			
			// A named category must already exist. It is checked before any insert, so an unknown
			// uid leaves nothing written.
			if(mutexcategoryuid != null && !mutexcategoryuid.isEmpty()) {
				Map<String, Object> record = new HashMap<String, Object>();
				dbMutexCategory.getRecord(connection, mutexcategoryuid, record);
				if(record.isEmpty()) {
					throw new JCSRuntimeException("MutexCategory does not exist! mutexcategoryuid : " + mutexcategoryuid);
				}
			}else {
				// With no category, the relation row points at the root value "Mutex". The DTO
				// itself is not changed.
				mutexcategoryuid = "Mutex";
			}
			// The mutex row is inserted first. The relation row that places it in a category is
			// inserted afterwards.
			dbMutex.insert(connection, convertToRecord(mutexDTO, IDBMutex.COLUMN_NAMES));
	        Map<String, Object> record = new HashMap<String, Object>();
	        record.put("MutexCategoryUID", mutexcategoryuid);
	        record.put("MutexUID", mutexDTO.getMutexuid());
			dbMutexRelation.insert(connection, record);
			
	        return mutexDTO;
	    }
	}

	public MutexDTO updateMutex(@Valid MutexDTO mutexDTO) throws SQLException {
	    try (Connection connection = getConnection()) {
	    	//Check mutex whether exist or not
	    	Map<String, Object> record = new HashMap<String, Object>();
	    	// Looks the mutex up by uid. An empty map means no such row, and the update is
	    	// refused.
	    	dbMutex.getRecordByUid(connection, mutexDTO.getMutexuid(), record);
	    	if(record.isEmpty()) {
	    		throw new JCSRuntimeException("Mutex does not exist! mutexuid : " + mutexDTO.getMutexuid());
	    	}
			dbMutex.update(connection, convertToRecord(mutexDTO, IDBMutex.COLUMN_NAMES));
	        return mutexDTO;
	    }
	}

	/**
	 * Deletes on one connection in this order: the mutex row, its relation row, then any access
	 * rights whose object is this uid. Nothing checks beforehand that the mutex existed.
	 */
	public void deleteMutexByMutexUid(@NotNull @Uuid String mutexuid) throws SQLException {
	    try (Connection connection = getConnection()) {
			dbMutex.delete(connection, mutexuid);
			dbMutexRelation.delete(connection, mutexuid);
			dbAccessRight.deleteByObject(connection, mutexuid);
	    }
	}

	public void moveMutex(String targetCategoryuid, String mutexuid) throws SQLException  {
	    try (Connection connection = getConnection()) {
	        Map<String, Object> record = new HashMap<>();
	        
	        // A null target is rejected. The trimmed value "Mutex" means the root placement and
	        // skips the category lookup.
	        if (targetCategoryuid == null) {
	            throw new JCSRuntimeException("Mutexcategoryuid is empty.");
	        }
	        if (!"Mutex".equals(targetCategoryuid.trim())) {
	            dbMutexCategory.getRecord(connection, targetCategoryuid, record);
	            if (record.isEmpty()) {
	                throw new JCSRuntimeException("MutexCategory does not exist! mutexcategoryuid : " + targetCategoryuid);
	            }
	        }
	        // Remove the mutex from its original category
	        int ret = dbMutexRelation.delete(connection, mutexuid);
	        // The mutex must have exactly one relation row. Any other count of deleted rows aborts
	        // before the new relation is inserted.
	        if (ret != 1) {
	        	throw new JCSRuntimeException("Move mutex failed!"); 
	        }
	        record.clear();
	        // A padded value such as " Mutex " is stored as "Mutex". Any other category uid is
	        // stored exactly as given, without trimming.
	        record.put("MutexCategoryUID", "Mutex".equals(targetCategoryuid.trim()) ? "Mutex" : targetCategoryuid);
	        record.put("MutexUID", mutexuid);
	        // Insert the mutex into the target category
	        dbMutexRelation.insert(connection, record);
	    }
	}

}
