package com.lanmeren.trinity.dao;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * DAO interface of HK Rule.
 */
public interface IHKRuleDAO {

    /**
     * Get all HK Rule records.
     *
     * @return List records
     * @throws Exception Exception
     */
    public Vector<Map<String, Object>> getDBHKRuleRecords() throws Exception;

    /**
     * Get HK Rule record by HK Rule UID.
     *
     * @param hkRuleUid HK Rule UID
     * @return Map record
     * @throws Exception Exception
     */
    public Map<String, Object> getDBHKRuleRecordByUid(String hkRuleUid) throws Exception;

    /**
     * Update HK Rule record.
     *
     * @param hkRule HK Rule record
     * @throws Exception Exception
     */
    public void updateDBHKRule(Map<String, Object> hkRule) throws Exception;

    /**
     * Insert HK Rule.
     *
     * @param hkRule HK Rule record
     * @return result
     * @throws Exception Exception
     */
    public int insertDBHKRule(Map<String, Object> hkRule) throws Exception;

    /**
     * Delete HK Rule.
     *
     * @param hkRuleUid HK Rule UID
     * @throws Exception Exception
     */
    public void deleteDBHKRule(String hkRuleUid) throws Exception;

    /**
     * Check the uniqueness of HK Rule by HK Rule name.
     *
     * @param hkRuleName HK Rule name
     * @return flag
     * @throws Exception Exception
     */
    public boolean isDBHKRuleNameExisting(String hkRuleName) throws Exception;

    /**
     * Check the uniqueness of HK Rule by HK Rule name and HK Rule UID.
     *
     * @param hkRuleName HK Rule name
     * @param hkRuleUid HK Rule UID
     * @return flag
     * @throws Exception Exception
     */
    public boolean isDBHKRuleNameExisting(String hkRuleName, String hkRuleUid) throws Exception;

    /**
     * Get HK List records by HK Rule UID.
     *
     * @param hkRuleUid HK Rule UID
     * @return List records
     * @throws Exception Exception
     */
    public Vector<Map<String, Object>> getDBHouseKeepingListByHKRule(String hkRuleUid) throws Exception;

    /**
     * Get Category HK List records by HK Rule UID.
     *
     * @param hkRuleUid HK Rule UID
     * @return List records
     * @throws Exception Exception
     */
    public Vector<Map<String, Object>> getDBHouseKeepingCategoryListByHKRule(String hkRuleUid) throws Exception;

    /**
     * Get Job HK List records by HK Rule UID.
     *
     * @param hkRuleUid HK Rule UID
     * @return List records
     * @throws Exception Exception
     */
    public Vector<Map<String, Object>> getDBHouseKeepingJobListByHKRule(String hkRuleUid) throws Exception;

    /**
     * Get Flow HK List records by HK Rule UID.
     *
     * @param hkRuleUid HK Rule UID
     * @return List records
     * @throws Exception Exception
     */
    public Vector<Map<String, Object>> getDBHouseKeepingFlowListByHKRule(String hkRuleUid) throws Exception;

    /**
     * Get DAG HK List records by HK Rule UID.
     *
     * @param hkRuleUid HK Rule UID
     * @return List records
     * @throws Exception Exception
     */
    public Vector<Map<String, Object>> getDBHouseKeepingJobDAGListByHKRule(String hkRuleUid) throws Exception;

    /**
     * Get HK List ex-items by HK Rule UID.
     *
     * @param hkRuleUid HK Rule UID
     * @return List records
     * @throws Exception Exception
     */
    public List<String> getDBHouseKeepingListExItemByHKRule(String hkRuleUid) throws Exception;

    /**
     * Get HK List.
     *
     * @return List records
     * @throws Exception Exception
     */
    public List<String> getDBHouseKeepingListItem() throws Exception;

    /**
     * Insert HK List item.
     *
     * @param houseKeepingList HK List item
     * @throws Exception Exception
     */
    public void insertDBHouseKeepingList(Map<String, Object> houseKeepingList) throws Exception;

    /**
     * Delete HK List item by HK Rule UID.
     *
     * @param hkRuleUid HK Rule UID
     * @throws Exception Exception
     */
    public void deleteDBHouseKeepingList(String hkRuleUid) throws Exception;

    /**
     * Insert HK List item by item list.
     *
     * @param hkRuleUid HK Rule UID
     * @param itemLists List of items
     * @throws Exception Exception
     */
    public void insertDBHouseKeepingListByList(String hkRuleUid, List<List<String>> itemLists) throws Exception;

    /**
     * Delete HK List item by HK Rule UID and item List.
     *
     * @param hkRuleUid HK Rule UID
     * @param itemList List of items
     * @throws Exception Exception
     */
    public void deleteDBHouseKeepingListByUidList(String hkRuleUid, List<String> itemList) throws Exception;

    /**
     * HK List item update.
     *
     * @param hkRuleUid HK Rule UID
     * @param itemLists List of items
     * @throws Exception Exception
     */
    public void updateDBHouseKeepingListByList(String hkRuleUid, List<List<String>> itemLists) throws Exception;
}
