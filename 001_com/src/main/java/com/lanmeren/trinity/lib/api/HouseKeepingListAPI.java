/*
 * Manages house keeping list rows, which attach a house keeping rule uid to target objects, by
 * validating DTOs and passing them to IDBHouseKeepingList; IDBHKRule is used only to check that a
 * rule exists before adding. Replace and edit run as a manual transaction on one connection, roll
 * back on failure and restore the auto-commit mode afterwards. The add, remove and lookup methods
 * each open their own connection and close it in finally, ignoring close errors. Row maps are
 * converted to and from DTOs with the inherited AbstractAPI helpers.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBHKRule;
import com.lanmeren.trinity.lib.db.IDBHouseKeepingList;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.HouseKeepingListDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HouseKeepingListAPI extends AbstractAPI<HouseKeepingListDTO> {
    @Autowired
    private IDBHKRule dbHKRule;

    @Autowired
    private IDBHouseKeepingList dbHouseKeepingList;

    public List<HouseKeepingListDTO> replaceHouseKeepingList(List<HouseKeepingListDTO> houseKeepingList) throws SQLException {
        // Every entry must carry a hkruleuid that passes StrUtil.checkUUID; the error message
        // includes the whole list.
        if (houseKeepingList.stream().anyMatch(v -> !StrUtil.checkUUID(v.hkruleuid))) {
            throw new JCSRuntimeException("Contain empty or invalid hkruleuid : " + houseKeepingList);
        }

        // There must be exactly one distinct uid: entries A, A give size 1 and pass, A, B give 2
        // and fail, and an empty list gives 0 and also fails.
        Set<String> uids = houseKeepingList.stream().map(v -> v.hkruleuid).collect(Collectors.toSet());
        if (uids.size() != 1) {
            throw new JCSRuntimeException("Contain more then one hkruleuid : " + uids);
        }

        try (Connection connection = ConnectionUtil.getConnection()) {
            // The current mode is saved so the finally block can put it back before the connection
            // is closed.
            boolean isAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                // Each DTO becomes a row map limited to IDBHouseKeepingList.COLUMN_NAMES; the
                // conversion sits inside the try so a conversion failure also takes the rollback
                // path.
                Vector<Map<String, Object>> records = new Vector<>(houseKeepingList.stream()
                        .map(rec -> convertToRecord(rec, IDBHouseKeepingList.COLUMN_NAMES))
                        .collect(Collectors.toList()));

                // The rule's rows are deleted before the new ones are inserted, so a target
                // missing from the list no longer belongs to the rule afterwards.
                dbHouseKeepingList.delete(connection, uids.stream().findFirst().get());

                dbHouseKeepingList.insert(connection, records);
            } catch (SQLException | RuntimeException e) {
                // Rolling back undoes the delete if the insert fails, and the original exception
                // is rethrown.
                connection.rollback();
                throw e;
            } finally {
                // If the saved mode was auto-commit, switching back to it commits the open
                // transaction under JDBC rules; after a rollback there is nothing left to commit.
                connection.setAutoCommit(isAutoCommit);
            }
        }

        // The input list is returned as given, not re-read from the database.
        return houseKeepingList;
    }

    public List<HouseKeepingListDTO> editHouseKeepingList(List<HouseKeepingListDTO> houseKeepingList) throws SQLException {
        // Applies the same single-rule validation as replace, so an empty list is also rejected.
        if (houseKeepingList.stream().anyMatch(v -> !StrUtil.checkUUID(v.hkruleuid))) {
            throw new JCSRuntimeException("Contain empty or invalid hkruleuid : " + houseKeepingList);
        }

        Set<String> uids = houseKeepingList.stream().map(v -> v.hkruleuid).collect(Collectors.toSet());
        if (uids.size() != 1) {
            throw new JCSRuntimeException("Contain more then one hkruleuid : " + uids);
        }

        try (Connection connection = ConnectionUtil.getConnection()) {
            boolean isAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                Vector<Map<String, Object>> records = new Vector<>(houseKeepingList.stream()
                        .map(rec -> convertToRecord(rec, IDBHouseKeepingList.COLUMN_NAMES))
                        .collect(Collectors.toList()));

                // Unlike replace, existing rows are updated in place and nothing is deleted first.
                dbHouseKeepingList.update(connection, records);
            } catch (SQLException | RuntimeException e) {
                // A failure during update is rolled back and rethrown.
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(isAutoCommit);
            }
        }
        return houseKeepingList;
    }
    
    public int addHouseKeepingList(List<HouseKeepingListDTO> houseKeepingList) throws SQLException {
        // A null or empty list is rejected up front, while bad entries further on are skipped one
        // by one instead of failing the call.
        if (null == houseKeepingList || houseKeepingList.size() < 1) {
            throw new JCSRuntimeException("House Keeping List can not be empty!");
        }
        Connection conn = null;
        int ret = 0;
        try {
            conn = ConnectionUtil.getConnection();
            for (HouseKeepingListDTO varDto : houseKeepingList) {
                String uid = varDto.hkruleuid;
                String targetUid = varDto.targetobjectuid;
                String targetType = varDto.targetobjecttype;
                String activate = varDto.activate;
                // An entry with a null uid, target uid or target type, or whose rule isUidExisting
                // denies, is skipped silently. The null uid check comes first, so isUidExisting is
                // never given null, and activate may be null and is stored as given.
                if (null != uid && null != targetUid && dbHKRule.isUidExisting(conn, uid) && null != targetType) {
                    Map<String, Object> record = new HashMap<>();
                    // A row already existing for the same rule and target leaves the map
                    // non-empty, and the entry is skipped so no duplicate is inserted.
                    dbHouseKeepingList.getRecordByUid(conn, uid, targetUid, record);
                    if (record.size() > 0) {
                        continue;
                    }

                    Map<String, Object> varRecord = new HashMap<>();
                    varRecord.put("HKRuleUID", uid);
                    varRecord.put("TargetObjectUID", targetUid);
                    varRecord.put("TargetObjectType", targetType);
                    varRecord.put("Activate", activate);
                    // ret sums what ninsert returns; for example, with three entries where one
                    // lacks a target type and one already exists, only the third entry's count is
                    // added.
                    ret += dbHouseKeepingList.ninsert(conn, varRecord);
                }
            }
        } finally {
            if (conn != null) {
                try {
                    // Close failures are ignored so they do not replace the returned count or an
                    // exception already thrown.
                    conn.close();
                } catch (SQLException ignored) {
                }
            }
        }
        return ret;
    }

    public int removeHouseKeepingList(String hkruid, String targetUid) throws SQLException {
        // Only null is rejected here; neither uid gets a UUID format check.
        if (null == hkruid) {
            throw new JCSRuntimeException("House Keeping Rule Uid can not be empty!");
        }
        if (null == targetUid) {
            throw new JCSRuntimeException("Target Object Uid can not be empty!");
        }
        Connection conn = null;
        int ret = 0;
        try {
            conn = ConnectionUtil.getConnection();
            // Deletes the single rule-target pairing and returns the count from deleteByUid
            // unchanged.
            ret = dbHouseKeepingList.deleteByUid(conn, hkruid, targetUid);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                }
            }
        }
        return ret;
    }

    public void removeHouseKeepingListByHkrUid(String hkruid) throws SQLException {
        if (null == hkruid) {
            throw new JCSRuntimeException("House Keeping Rule Uid can not be empty!");
        }
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            // Uses the same rule-wide delete that replace runs before inserting, but here it is
            // not wrapped in a transaction.
            dbHouseKeepingList.delete(conn, hkruid);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                }
            }
        }
    }

    public List<HouseKeepingListDTO> getHouseKeepingListByHKRUid(String hkrUid) throws SQLException {
        // hkrUid is passed on without validation, and the list stays empty when no rows are added.
        List<HouseKeepingListDTO> varsDto = new ArrayList<>();
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            Vector<Map<String, Object>> records = new Vector<>();
            dbHouseKeepingList.getRecords(conn, hkrUid, records);
            for (Map<String, Object> record : records) {
                varsDto.add(convertToDTO(record));
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                }
            }

        }

        return varsDto;
    }

    public HouseKeepingListDTO getHouseKeepingListByHKRUidAndTOUid(String hkrUid, String targetUid) throws SQLException {
        HouseKeepingListDTO dto = null;
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            Map<String, Object> record = new HashMap<>();
            // When no row matches, the map stays as getRecordByUid leaves it and is still passed
            // to convertToDTO, so the result for a missing pair comes from that conversion.
            dbHouseKeepingList.getRecordByUid(conn, hkrUid, targetUid, record);
            dto = convertToDTO(record);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                }
            }
        }

        return dto;
    }

    public List<HouseKeepingListDTO> getHouseKeepingListByTgtUid(String targetUid) throws SQLException {
        List<HouseKeepingListDTO> varsDto = new ArrayList<>();
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            Vector<Map<String, Object>> records = new Vector<>();
            // Collects the rows for targetUid as DTOs, giving an empty list when none are added.
            dbHouseKeepingList.getRecordByTargetUid(conn, targetUid, records);
            for (Map<String, Object> record : records) {
                varsDto.add(convertToDTO(record));
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                }
            }
        }
        return varsDto;
    }

    public List<HouseKeepingListDTO> getHouseKeepingListByTgtUids(Set<String> targetUids) throws SQLException {
        // The connection is opened before the size check, so an empty set still takes and releases
        // a connection without running a query, and a null set throws NullPointerException at
        // size().
        try (Connection con = ConnectionUtil.getConnection();) {
            List<HouseKeepingListDTO> varsDto = new ArrayList<>();
            if (targetUids.size() == 0) {
                return varsDto;
            }
            Vector<Map<String, Object>> records = new Vector<>();
            // All uids in the set are looked up in one call instead of one query per target.
            dbHouseKeepingList.getRecordByTargetUids(con, targetUids, records);
            for (Map<String, Object> record : records) {
                varsDto.add(convertToDTO(record));
            }
            return varsDto;
        }
    }
}
