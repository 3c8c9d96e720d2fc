/*
 * Creates, edits, removes and reads housekeeping rules, each stored as a map of column values
 * through the rule DAO. Records are turned into DTOs by the inherited convertToDTO helper. Every
 * public mutator first checks the current user: creation needs an admin, while edit and removal
 * let a Root user through and otherwise need the matching right on that rule. Each method opens
 * its own connection and closes it in a finally block, ignoring errors on close, and the two
 * existence checks open separate connections of their own. Rule names are uppercased before they
 * are stored or compared, so name uniqueness ignores case.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBHKRule;
import com.lanmeren.trinity.lib.db.impl.DBHKRule;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.HouseKeepingRuleDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HouseKeepingRuleAPI extends AbstractAPI<HouseKeepingRuleDTO> {

    /**
     * Used only for non-Root users: it writes the creator's access-right row on create and drops
     * the rows for the object on remove.
     */
    @Autowired
    private IDBAccessRight dbAccessRight;

    @Autowired
    private IDBHKRule dbHKR;

    @Autowired
    private AccessRightUtil accessRightUtil;

    /**
     * Supplies the user whose type and rights gate the create, edit, remove and read methods.
     */
    @Autowired
    private AuthenticationProvider auth;

    /**
     * Validates the DTO, inserts the rule and returns its UID. The DTO is updated in place with
     * the final UID and the uppercased name, so the caller sees the stored values.
     */
    public String createHouseKeepingRule(HouseKeepingRuleDTO hkDto) throws SQLException {
        User user = auth.getUser();
        if(!accessRightUtil.isAdminUser(user)) {
            throw new JCSRuntimeException("You don't have right to create new House Keeping Rule.");
        }
        // Validation failures throw rather than fall through, so this empty value is never
        // returned.
        String hkruleuid = "";
        Connection conn = null;
        try {
            hkruleuid = hkDto.hkruleuid;
            // A null or blank UID, for example "  ", is replaced by a random UUID. A supplied UID
            // is kept as given, without trimming.
            if (null == hkruleuid || hkruleuid.trim().length() == 0) {
                hkruleuid = UUID.randomUUID().toString();
            }

            String hkname = hkDto.name;
            if (null == hkname || hkname.length() <= 0) {
                throw new JCSRuntimeException("House Keeping Rule Name can not be empty!");
            }
            // Because of this, "nightly" and "NIGHTLY" collide in the duplicate check below.
            hkname = hkname.toUpperCase();

            String description = hkDto.description;
            if (null == description) {
                description = "";
            }

            String activate = hkDto.activate;
            // Only the exact strings "1" and "0" pass; " 1" or "true" are rejected.
            if (null == activate || (!activate.equals("1") && !activate.equals("0"))) {
                throw new JCSRuntimeException("House Keeping Rule activate value can only be 1 or 0!");
            }

            String type = hkDto.type;
            // Only uppercase "T" or "C" are accepted, so "t" fails.
            if (null == type || (!type.equals("T") && !type.equals("C"))) {
                throw new JCSRuntimeException("House Keeping Rule type value can only be T or C!");
            }

            Integer value = hkDto.value;
            if (null == value) {
                throw new JCSRuntimeException("House Keeping Rule 'value' value can not be empty!");
            }

            Map<String, Object> hkrRecord = new HashMap<String, Object>();
            hkrRecord.put("HKRuleUID", hkruleuid);
            hkrRecord.put("Name", hkname);
            hkrRecord.put("Description", description);
            hkrRecord.put("Activate", activate);
            hkrRecord.put("Type", type);
            hkrRecord.put("Value", value);

            hkDto.hkruleuid = hkruleuid;
            hkDto.name = hkname;

            conn = ConnectionUtil.getConnection();
            // The lookup opens its own connection rather than using conn. It runs after all field
            // validation, so bad input is reported before any name lookup.
            if (isHouseKeepingRuleNameExisting(hkname)) {
                throw new JCSRuntimeException("Duplicate House Keeping Rule Name!");
            }

            int ret = dbHKR.insert(conn, hkrRecord);
            // insert reports an affected-row count, and anything below 1 is treated as failure.
            if (ret < 1) {
                throw new JCSRuntimeException("Create House Keeping Rule fail!");
            }

            // Root creators get no access-right row. Any other creator gets one for the new rule,
            // with Flag1 to Flag7 set to "1" and Flag8 set to "0".
            if(!"Root".equals(user.getUsertype())) {
                Map<String, Object> record = new HashMap<String, Object>();
                record.put("PeopleUID", user.getUseruid());
                record.put("ObjectUID", hkruleuid);
                record.put("Flag1", "1");
                record.put("Flag2", "1");
                record.put("Flag3", "1");
                record.put("Flag4", "1");
                record.put("Flag5", "1");
                record.put("Flag6", "1");
                record.put("Flag7", "1");
                record.put("Flag8", "0");
                // Runs only after the rule insert has succeeded, on the same connection, and its
                // return value is not checked.
                dbAccessRight.insert(conn, record);
            }

        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) { }

            }
        }

        return hkruleuid;
    }

    /**
     * Replaces the name, description, activate, type and value of an existing rule and returns the
     * same UID. Columns other than these five keep the values loaded from the database.
     */
    public String editHouseKeepingRule(String hkUid, HouseKeepingRuleDTO hkDto) throws SQLException {
        User user = auth.getUser();
        // Root skips the right check; any other user needs RIGHT_MODIFY on this rule UID.
        if(!"Root".equals(user.getUsertype()) &&
           !accessRightUtil.checkRightBasic(hkUid, user, AccessRightUtil.RIGHT_MODIFY)) {
            throw new JCSRuntimeException("You don't have right to edit this House Keeping Rule.");
        }
        Connection conn = null;
        try {

            if (null == hkUid) {
                throw new JCSRuntimeException("House Keeping Rule Uid can not be empty!");
            }

            // Runs on a separate connection before the record is loaded, so a missing UID stops
            // here rather than at the update.
            if (!isHouseKeepingRuleUidExisting(hkUid)) {
                throw new JCSRuntimeException("House Keeping Rule Uid does not exist!");
            }

            String hkrname = hkDto.name;
            if (null == hkrname || hkrname.length() <= 0) {
                throw new JCSRuntimeException("House Keeping Rule Name can not be empty!");
            }
            hkrname = hkrname.toUpperCase();

            String description = hkDto.description;
            if (null == description) {
                description = "";
            }

            String activate = hkDto.activate;
            if (null == activate || (!activate.equals("1") && !activate.equals("0"))) {
                throw new JCSRuntimeException("House Keeping Rule activate value can only be 1 or 0!");
            }

            String type = hkDto.type;
            if (null == type || (!type.equals("T") && !type.equals("C"))) {
                throw new JCSRuntimeException("House Keeping Rule type value can only be T or C!");
            }

            Integer value = hkDto.value;
            if (null == value) {
                throw new JCSRuntimeException("House Keeping Rule 'value' value can not be empty!");
            }

            conn = ConnectionUtil.getConnection();

            Map<String, Object> hkrRecord = new HashMap<String, Object>();
            // Fills hkrRecord with the stored columns, including the old name used in the
            // duplicate check below.
            dbHKR.getRecordByUid(conn, hkUid, hkrRecord);
            String oldName = (String)hkrRecord.get("Name");

            hkrRecord.put("Name", hkrname);
            hkrRecord.put("Description", description);
            hkrRecord.put("Activate", activate);
            hkrRecord.put("Type", type);
            hkrRecord.put("Value", value);

            // The lookup is skipped when the name is unchanged ignoring case, so a rule can be
            // saved under its own name. For example, stored "NIGHTLY" and submitted "nightly" skip
            // it. A real rename must not match another rule.
            if (!oldName.equalsIgnoreCase(hkrname) && isHouseKeepingRuleNameExisting(hkrname)) {
                throw new JCSRuntimeException("Duplicate House Keeping Rule Name!");
            }

            dbHKR.update(conn, hkrRecord);

        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) { }

            }
        }

        return hkUid;
    }

    /**
     * Deletes the rule and, for non-Root callers, its access-right rows. Returns a fixed message
     * rather than the UID.
     */
    public String removeHouseKeepingRule(String hkrUid) throws SQLException {
        User user = auth.getUser();
        // Root skips the right check; any other user needs RIGHT_DELETE on this rule UID.
        if(!"Root".equals(user.getUsertype()) &&
           !accessRightUtil.checkRightBasic(hkrUid, user, AccessRightUtil.RIGHT_DELETE)) {
            throw new JCSRuntimeException("You don't have right to remove this House Keeping Rule.");
        }
        Connection conn = null;
        try {
            if (null == hkrUid) {
                throw new JCSRuntimeException("House Keeping Rule Uid can not be empty!");
            }

            conn = ConnectionUtil.getConnection();
            dbHKR.delete(conn, hkrUid);
            // Mirrors create, where only non-Root creators get an access-right row.
            if(!"Root".equals(user.getUsertype())) {
            	dbAccessRight.deleteByObject(conn, hkrUid);
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }

        return "Remove House Keeping Rule success.";
    }

    /**
     * Reading one rule needs an admin user, and a UID with no stored row raises "does not exist".
     */
    public HouseKeepingRuleDTO getHouseKeepingRuleByUid(String hkrUid) throws SQLException {
    	if(!accessRightUtil.isAdminUser(auth.getUser())) {
            throw new JCSRuntimeException("You don't have right to view this House Keeping Rule.");
        }
    	HouseKeepingRuleDTO hkrDto = new HouseKeepingRuleDTO();
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            Map<String, Object> record = new HashMap<String, Object>();
            dbHKR.getRecordByUid(conn, hkrUid, record);

            hkrDto = convertToDTO(record);
            // An empty map after the lookup means no row matched the UID.
            if (record.size() <= 0) {
                throw new JCSRuntimeException("House Keeping Rule does not exist!");
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }

        return hkrDto;
    }

    /**
     * Admin only. Returns every stored rule as a DTO, in the order the DAO fills the vector; an
     * empty table yields an empty list.
     */
    public List<HouseKeepingRuleDTO> getAllHouseKeepingRule() throws SQLException {
    	
        if(!accessRightUtil.isAdminUser(auth.getUser())) {
            throw new JCSRuntimeException("You don't have right to view House Keeping Rules.");
        }
        
        List<HouseKeepingRuleDTO> calsDto = new ArrayList<>();
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            Vector<Map<String, Object>> calRecords = new Vector<>();
            dbHKR.getRecords(conn, calRecords);
            for(Map<String, Object> calRecord : calRecords) {
                HouseKeepingRuleDTO calDto = convertToDTO(calRecord);
                calsDto.add(calDto);
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }

        return calsDto;
    }

    /**
     * Opens and closes its own connection, so create and edit can call it while holding theirs.
     */
    public boolean isHouseKeepingRuleUidExisting(String uid) throws SQLException {
        boolean ret = false;
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            ret = dbHKR.isUidExisting(conn, uid);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }

        return ret;
    }

    /**
     * Uppercases the name before the lookup, so callers may pass any case. A null name throws
     * here, but both callers validate the name first.
     */
    public boolean isHouseKeepingRuleNameExisting(String name) throws SQLException {
        boolean ret = false;
        Connection conn = null;
        try {
            IDBHKRule dbHK = new DBHKRule();
            conn = ConnectionUtil.getConnection();
            name = name.toUpperCase();
            ret = dbHK.isNameExisting(conn, name);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }

        return ret;
    }
}
