package com.lanmeren.trinity.dao;

import java.util.Map;
import java.util.Vector;

/**
 * DAO interface of Business Entity.
 */
public interface IBusEntityDAO {
    
    /**
     * Get all Business Entity Category records.
     *
     * @return List records
     * @throws Exception Exception
     */
    public Vector<Map<String, Object>> getDBBusEntityCategoryRecords() throws Exception;

    /**
     * Get Business Entity Category records by Business Entity UID.
     *
     * @param busEntityUid Business Entity UID
     * @return List records
     * @throws Exception Exception
     */
    public Vector<Map<String, Object>> getDBBusEntityCategoryRecordsByEntity(String busEntityUid) throws Exception;
    
    /**
     * Get Business Entity Category record by Business Entity UID and category name.
     *
     * @param busEntityUid Business Entity UID
     * @param categoryName category name
     * @return Map records
     * @throws Exception Exception
     */
    public Map<String, Object> getDBBusEntityCategoryRecordsBySEntityCategory(String busEntityUid,String categoryName) throws Exception;

    /**
     * Get Business Entity Category record by category UID.
     *
     * @param busEntityCategoryUid category UID
     * @return Map records
     * @throws Exception Exception
     */
    public Map<String, Object> getDBBusEntityCategoryRecordByCategoryUID(String busEntityCategoryUid) throws Exception;

    /**
     * Insert Business Entity Category.
     *
     * @param record Map record
     * @return int record count
     * @throws Exception Exception
     */
    public int insertDBBusEntityCategory(Map<String, Object> record) throws Exception;

    /**
     * Update Business Entity Category relationship.
     *
     * @param businessCategoryentityUID Category UID
     * @param oldBusinessEntityUID Old Business Entity UID
     * @param newBusinessEntityUID New Business Entity UID
     * @return int record count
     * @throws Exception Exception
     */
    public int moveDBBusEntityCategory(String businessCategoryentityUID,
            String oldBusinessEntityUID,String newBusinessEntityUID) throws Exception;

    /**
     * Get all Business Entity records. 
     *
     * @return List records
     * @throws Exception Exception
     */
    public Vector<Map<String, Object>> getDBBusEntityRecords() throws Exception;

    /**
     * Get Business Entity record by Business Entity UID.
     *
     * @param busEntityUid Business Entity UID
     * @return Map record
     * @throws Exception Exception
     */
    public Map<String, Object> getDBBusEntityRecord(String busEntityUid) throws Exception;
    
    /**
     * Check the uniqueness of Business Entity by Business Entity name.
     *
     * @param busEntityName Business Entity name
     * @return flag
     * @throws Exception Exception
     */
    public boolean isDBBusEntityNameExisting(String busEntityName) throws Exception;
    
    /**
     * Check the uniqueness of Business Entity by Business Entity name and Business Entity UID.
     *
     * @param busEntityName Business Entity name
     * @param busEntityUid Business Entity UID
     * @return flag
     * @throws Exception Exception
     */
    public boolean isDBBusEntityNameExisting(String busEntityName, String busEntityUid) throws Exception;
    
    /**
     * Check whether Business Entity contains Category.
     *
     * @param busEntityUid Business Entity UID
     * @return flag
     * @throws Exception Exception
     */
    public boolean isDBBusEntityContainCategory(String busEntityUid) throws Exception;
    
    /**
     * Insert Business Entity.
     *
     * @param recordMap record
     * @return flag
     * @throws Exception Exception
     */
    public int insertDBBusEntity(Map<String, Object> recordMap) throws Exception;
    
    /**
     * Update Business Entity.
     *
     * @param recordMap record
     * @return flag
     * @throws Exception Exception
     */
    public int updateDBBusEntity(Map<String, Object> recordMap) throws Exception;
    
    /**
     * Delete Business Entity.
     *
     * @param busEntityUid Business Entity UID
     * @return flag
     * @throws Exception Exception
     */
    public int deleteDBBusEntity(String busEntityUid) throws Exception;
    
    /**
     * Get Job Category record by category UID.
     *
     * @param categoryUid Job Category UID
     * @return Map record
     * @throws Exception Exception
     */
    public Map<String, Object> getDBJobCategoryRecord(String categoryUid) throws Exception;
    
    /**
     * Get Job Category records by Business Entity UID.
     *
     * @param  params Map
     * @return List records
     * @throws Exception Exception
     */
    public Vector<Map<String, Object>> getDBJobCategoryRecordsByBusentity(Map<String, Object> params) throws Exception;
    
    /**
     * Get Job Category records by Business Entity UID.
     *
     * @param busEntityUid Business Entity UID
     * @return List records
     * @throws Exception Exception
     */
    public Vector<Map<String, Object>> getDBJobCategoryRecordsByEntity(String busEntityUid) throws Exception;
    
    /**
     * Check the uniqueness of Job Category name by Job Category name.
     *
     * @param categoryName Job Category name
     * @param busEntityUid busEntityUid
     * @return flag
     * @throws Exception Exception
     */
    public boolean isDBJobCategoryNameExisting(String categoryName, String busEntityUid) throws Exception;
    
    /**
     * Check the uniqueness of Job Category name.
     *
     * @param categoryName Job Category name
     * @param busEntityUid busEntityUid
     * @param categoryUid categoryUid
     * @return flag
     * @throws Exception Exception
     */
    public boolean isDBJobCategoryNameExisting(String categoryName, String busEntityUid, String categoryUid) throws Exception;
    
    /**
     * Check whether Job Category contains any job.
     *
     * @param categoryUid Job Category UID
     * @return flag
     * @throws Exception Exception
     */
    public boolean isDBJobCategoryContainJob(String categoryUid) throws Exception;
    
    /**
     * Check whether Job Category contains any flow.
     *
     * @param categoryUid Job Category UID
     * @return flag
     * @throws Exception Exception
     */
    public boolean isDBJobCategoryContainFlow(String categoryUid) throws Exception;
    
    /**
     * Insert Job Category.
     *
     * @param recordMap Map record
     * @return flag
     * @throws Exception Exception
     */
    public int insertDBJobCategory(Map<String, Object> recordMap) throws Exception;
    
    /**
     * Update Job Category.
     *
     * @param recordMap record
     * @return flag
     * @throws Exception Exception
     */
    public int updateDBJobCategory(Map<String, Object> recordMap) throws Exception;
    
    /**
     * Delete Job Category without jobs.
     *
     * @param categoryUid Job Category UID
     * @return flag
     * @throws Exception Exception
     */
    public int deleteDBJobCategory(String categoryUid) throws Exception;
    
    /**
     * Delete Job Category including jobs.
     *
     * @param categoryUid Job Category UID
     * @return flag
     * @throws Exception Exception
     */
    public int deleteDBJobCategoryIncludeJob(String categoryUid) throws Exception;
}
