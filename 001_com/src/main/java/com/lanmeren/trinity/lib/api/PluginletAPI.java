/*
 * Spring service that manages pluginlet records: reading, creating, duplicating, updating,
 * deleting and rolling them back to a stored version, plus the check-out lock that guards edits.
 * The lock lives in two places: the pluginlet row's Status column ('C' or 'c' for checked in, 'O'
 * or 'o' for checked out) and a check-out status row that records the holder's user uid and IP.
 * Checking out goes through versionControl.checkOut, checking in through
 * versionControl.insertVersionAboutDataForCheckIn, and releasing a lock resets Status to "C" and
 * deletes the check-out row. Edits through updatePluginlet only succeed after a check-out by the
 * same user from the same IP, which inspectCheckOutStatus enforces. The pluginlet row and its
 * category relation row are read into one shared map before being turned into a DTO.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.common.util.tool.PluginletUtil;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.dao.IPluginletDAO;
import com.lanmeren.trinity.dao.IVersionControl;
import com.lanmeren.trinity.db.IDBPluginletCategory;
import com.lanmeren.trinity.db.IDBPluginletCheckOutStatus;
import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBPluginlet;
import com.lanmeren.trinity.lib.db.IDBPluginletRelation;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.validation.constraints.Uuid;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.DuplicatePluginletDTO;
import com.lanmeren.trinity.web.model.PluginletCheckOutStatusDTO;
import com.lanmeren.trinity.web.model.PluginletDTO;
import com.lanmeren.trinity.web.model.TrinityUserDTO;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * Most public methods reject a malformed uid with JCSRuntimeException before touching the
 * database, and reject missing rights with AccessDeniedException.
 */
@Service
public class PluginletAPI extends AbstractAPI<PluginletDTO> {
    /**
     * Pluginlet table access: status updates, inserts, deletes and lookups by uid, category or
     * type.
     */
    @Autowired
    private IDBPluginlet dbPluginlet;
    @Autowired
    private IDBPluginletCategory dbPluginletCategory;
    /**
     * Links each pluginlet to its category; its lookup writes into the same map as the pluginlet
     * row, so one DTO carries both.
     */
    @Autowired
    private IDBPluginletRelation dbPluginletRelation;
    /**
     * Holds the check-out row that a lock release deletes.
     */
    @Autowired
    private IDBPluginletCheckOutStatus dbPluginletCheckOutStatus;
    @Autowired
    private IDBAccessRight dbAccessRight;
    @Autowired
    private AccessRightUtil accessRightUtil;
    /**
     * Source of the current user and caller IP; releaseLock takes the IP from the second field of
     * this type, auth.
     */
    @Autowired
    private AuthenticationProvider authenticationProvider;


    /**
     * Supplies the current lock holder's user uid and IP.
     */
    @Autowired
    private PluginletCheckOutStatusAPI pluginletCheckOutStatusAPI;
    /**
     * Used in this class only for the timestamp strings stored with check-outs and versions.
     */
    @Autowired
    private JobAPI jobAPI;
    /**
     * Records check-outs and writes version snapshots.
     */
    @Autowired
    private IVersionControl versionControl;
    @Autowired
    private IPluginletDAO pluginletDAO;
    /**
     * Reads a stored pluginlet version record by pluginlet uid and version id.
     */
    @Autowired
    private IHelpDAO helpDAO;
    @Autowired
    private TrinityUserAPI trinityUserAPI;
    /**
     * Its option2 setting decides whether anyone other than the holder or an admin may force a
     * release.
     */
    @Autowired
    private FunctionSettingAPI functionSettingAPI;
    @Autowired
    private AuthenticationProvider auth;

    /**
     * Releases the lock only for the holder who checked out from the same IP, and returns the uid.
     */
    public String releaseLock(String pluginletUid) throws SQLException {
        if (!StrUtil.checkUUID(pluginletUid)) {
            throw new JCSRuntimeException("Invalid value of pluginletuid : " + pluginletUid);

        }
        User user = authenticationProvider.getUser();
        PluginletCheckOutStatusDTO checkout = pluginletCheckOutStatusAPI.getCheckOutStatus(pluginletUid);

        // Both the user and the IP must match. The same user connecting from a different address
        // is refused.
        if (!accessRightUtil.isCurrentCheckOutUid(user.getUseruid(), checkout.getCheckoutuseruid()) || !auth.getFromIp().equals(checkout.getFromip())) {
            throw new AccessDeniedException("Permission deny!");
        }
        try (Connection connection = getConnection()) {
            // The lookup already throws when nothing is found, so this branch only catches a
            // record whose uid field is blank.
            if (StringUtils.isBlank(getPluginletByPluginletUid(pluginletUid).getPluginletuid())) {
                throw new JCSRuntimeException("Pluginlet does not exist! uid : " + pluginletUid);
            } else {
                // Setting Status to "C" and removing the check-out row together return the
                // pluginlet to the state that checkout expects.
                dbPluginlet.updateStatus(connection, "C", pluginletUid);
                dbPluginletCheckOutStatus.delete(connection, pluginletUid);
            }
            return pluginletUid;
        }
    }

    /**
     * Like releaseLock, but with no IP comparison, and admins may release any lock.
     */
    public String forceReleaseLock(String pluginletUid) throws SQLException {
        if (!StrUtil.checkUUID(pluginletUid)) {
            throw new JCSRuntimeException("Invalid value of pluginletuid : " + pluginletUid);
        }
        User user = authenticationProvider.getUser();
        PluginletCheckOutStatusDTO checkout = pluginletCheckOutStatusAPI.getCheckOutStatus(pluginletUid);
        if (!accessRightUtil.isCurrentCheckOutUid(user.getUseruid(), checkout.getCheckoutuseruid())
                && !accessRightUtil.isAdminUser(user)) {
            // Reached only by a caller who is neither the holder nor an admin. If option2 is '1'
            // they are refused; any other value lets the release go ahead.
            if (('1' == functionSettingAPI.getSetting().getOption2().charValue())) {
                throw new AccessDeniedException("Permission deny!");
            }
        }
        try (Connection connection = getConnection()) {
            if (StringUtils.isBlank(getPluginletByPluginletUid(pluginletUid).getPluginletuid())) {
                throw new JCSRuntimeException("Pluginlet does not exist! uid : " + pluginletUid);
            } else {
                dbPluginlet.updateStatus(connection, "C", pluginletUid);
                dbPluginletCheckOutStatus.delete(connection, pluginletUid);

            }
            return pluginletUid;
        }
    }

    /**
     * Locks the pluginlet for the current user and IP, and returns the uid.
     */
    public String checkout(String pluginletUid, String comment) throws Exception {

        if (!StrUtil.checkUUID(pluginletUid)) {
            throw new JCSRuntimeException("Invalid value of pluginletuid : " + pluginletUid);
        }

        // The comment must be non-null and at most 255 characters. A 255-character comment passes
        // and a 256-character one is rejected.
        if (comment.length() > 255) {
            throw new JCSRuntimeException("Comment too long!");
        }

        User user = authenticationProvider.getUser();

        String fromIp = authenticationProvider.getFromIp();

        if (!accessRightUtil.checkPluginletRight(pluginletUid, user, AccessRightUtil.RIGHT_MODIFY)) {
            throw new AccessDeniedException("Permission deny!");
        }

        PluginletDTO pluginlet = getPluginletByPluginletUid(pluginletUid);

        if (StringUtils.isBlank(pluginlet.getPluginletuid())) {
            throw new JCSRuntimeException("Pluginlet does not exist!");
        } else {
            // Any status other than 'C' or 'c' counts as locked. The error names the holder's
            // username and IP, looked up from the check-out row.
            if (!('C' == pluginlet.getStatus().charValue())
                    && !('c' == pluginlet.getStatus().charValue())) {
                PluginletCheckOutStatusDTO checkOut = pluginletCheckOutStatusAPI.getCheckOutStatus(pluginletUid);
                TrinityUserDTO checkOutUser = trinityUserAPI.getTrinityUserByUserUid(checkOut.getCheckoutuseruid());
                throw new JCSRuntimeException("The pluginlet has been checkout by the " + checkOutUser.username + " at " + checkOut.getFromip() + "!");
            }
        }

        // Keys read by versionControl.checkOut. The holder's user uid and IP stored here are what
        // checkin, releaseLock and inspectCheckOutStatus later compare against.
        Map<String, String> checkOutDataMap = new HashMap<String, String>();
        checkOutDataMap.put("type", "pluginlet");
        checkOutDataMap.put("objuid", pluginletUid);
        checkOutDataMap.put("comment", comment);
        checkOutDataMap.put("checkoutuseruid", user.getUseruid());
        checkOutDataMap.put("fromip", fromIp);
        checkOutDataMap.put("checkouttime", jobAPI.getDatetimeString());
        versionControl.checkOut(checkOutDataMap);
        return pluginletUid;
    }

    /**
     * Ends the caller's check-out by writing version data, and returns the uid.
     */
    public String checkin(String pluginletUid, String comment) throws SQLException {

        if (!StrUtil.checkUUID(pluginletUid)) {
            throw new JCSRuntimeException("Invalid value of pluginletuid : " + pluginletUid);
        }

        if (comment.length() > 255) {
            throw new JCSRuntimeException("Comment too long!");
        }

        User user = authenticationProvider.getUser();

        String fromIp = authenticationProvider.getFromIp();

        if (!accessRightUtil.checkPluginletRight(pluginletUid, user, AccessRightUtil.RIGHT_MODIFY)) {
            throw new AccessDeniedException("Permission deny!");
        }

        PluginletDTO pluginlet = getPluginletByPluginletUid(pluginletUid);

        // Only 'O' or 'o' may be checked in. 'C' or 'c' means it is already checked in, and any
        // other value is reported as an administrator unlock.
        if (!('O' == pluginlet.getStatus().charValue())
                && !('o' == pluginlet.getStatus().charValue())) {
            if ('C' == pluginlet.getStatus().charValue()
                    || 'c' == pluginlet.getStatus().charValue()) {
                throw new JCSRuntimeException("The pluginlet status is checkin!");
            } else {
                throw new JCSRuntimeException("The pluginlet have been unlocked by Administrator!");
            }
        }

        PluginletCheckOutStatusDTO checkOutStatus = pluginletCheckOutStatusAPI.getCheckOutStatus(pluginletUid);

        // The caller must be the recorded holder and use the recorded IP. Either mismatch rejects
        // the check-in.
        if (!fromIp.equals(checkOutStatus.getFromip())
                || !user.getUseruid().equals(checkOutStatus.getCheckoutuseruid())) {
            throw new JCSRuntimeException("The pluginlet is not check out by current user now!");
        }

        String date = jobAPI.getDatetimeString();

        try {
            // Any failure during the version write is rethrown wrapped in JCSRuntimeException, so
            // callers only see the unchecked type.
            versionControl.insertVersionAboutDataForCheckIn("pluginlet", pluginletUid,
                    user.getUseruid(), fromIp, date, comment);
            return pluginletUid;

        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Replaces the current pluginlet with a stored version, taking the user and IP from the
     * arguments rather than from the authentication provider.
     */
    public String rollbackPluginlet(String pluginletUid, Short versionId, boolean doCheckIn,
                                    String comment, String fromIp, User user) throws Exception {
        if (!StrUtil.checkUUID(pluginletUid)) {
            throw new JCSRuntimeException("Invalid value of pluginletuid : " + pluginletUid);
        }
        // Version ids start at 1. A null, 0 or -3 is rejected before any lookup.
        if (versionId == null || versionId < 1) {
            throw new JCSRuntimeException("Invalid value of versionid : " + versionId);
        }
        // A null comment becomes an empty string, so the optional version insert below always gets
        // a non-null comment.
        if (comment == null) {
            comment = "";
        }

        PluginletDTO pluginlet = getPluginletByPluginletUid(pluginletUid);

        // The rollback is refused while the status string is exactly "O".
        if("O".equals(pluginlet.getStatus().toString())){
            throw new JCSRuntimeException("Pluginlet Status is check out!");
        }

        if (!accessRightUtil.checkPluginletRight(pluginletUid, user, AccessRightUtil.RIGHT_MODIFY)) {
            throw new AccessDeniedException("Permisssion deny!");
        }

        // The version is confirmed to exist before anything is deleted, so an unknown version id
        // leaves the current pluginlet intact.
        Map<String, Object> versionRecord = helpDAO.getDBPluginletVersionRecordForVC(pluginletUid, versionId.toString());
        if (versionRecord == null || versionRecord.isEmpty()) {
            throw new JCSRuntimeException("Invalid value of versionid : " + versionId);
        }

        // When doCheckIn is set, the current state is first saved as a new version, so the
        // overwritten content can itself be restored later.
        if (doCheckIn) {
            String date = jobAPI.getDatetimeString();
            versionControl.insertVersionData("pluginlet", pluginletUid, user.getUseruid(), fromIp, date,
                    comment);
        }

        // The current row and its relation are removed so the snapshot can be re-inserted under
        // the same uid. The category is taken from the pluginlet read above, not from the version.
        try (Connection connection = getConnection()) {
            dbPluginlet.delete(connection, pluginletUid);
            dbPluginletRelation.delete(connection, pluginletUid);
        }

        insertPluginletFromVersion(pluginletUid, "", versionId.toString(), pluginlet.getPluginletcategoryuid());

        return "Rollback Pluginlet success.";
    }

    /**
     * Fetches the version record again, inserts it as the pluginlet row, and links it to the given
     * category. Returns the record's PluginletVersionUID.
     */
    private String insertPluginletFromVersion(String pluginletUid, String newname, String versionId, String categoryUid) throws Exception {
        Map<String, Object> record = helpDAO.getDBPluginletVersionRecordForVC(pluginletUid, versionId);
        Map<String, Object> record1 = new HashMap<String, Object>();
        record1.put("PluginletUID", (String) record.get("PluginletUID"));
        record1.put("PluginletCategoryUID", categoryUid);
        pluginletDAO.insertDBPluginletFromVC(record);
        pluginletDAO.insertDBPluginletRelation(record1);
        return (String) record.get("PluginletVersionUID");
    }



    /**
     * Returns the pluginlets of one category, converted straight from the category query's
     * records.
     */
    public List<PluginletDTO> getPluginletsByPluginletCategoryUid(String pluginletCategoryUid) throws SQLException {
        if (!StrUtil.checkUUID(pluginletCategoryUid)) {
            throw new JCSRuntimeException("Invalid value of pluginletcategoryuid : " + pluginletCategoryUid);
        }
        try (Connection connection = getConnection()) {
            return convertToDTOs(dbPluginlet.getRecordsByPluginletCategoryUid(connection, pluginletCategoryUid));
        }
    }

    /**
     * The pluginlet row and relation row are merged into one map. The exception fires only when
     * neither lookup adds any entry.
     */
    public PluginletDTO getPluginletByPluginletUid(String pluginletUid) throws SQLException {
        if (!StrUtil.checkUUID(pluginletUid)) {
            throw new JCSRuntimeException("Invalid value of pluginletuid : " + pluginletUid);
        }
        try (Connection connection = getConnection()) {
            Map<String, Object> record = new HashMap<String, Object>();
            dbPluginlet.getRecordByUid(connection, pluginletUid, record);
            dbPluginletRelation.getRecordByPluginlet(connection, pluginletUid, record);
            if (record.size() <= 0) {
                throw new JCSRuntimeException("Pluginlet does not exist!");
            }
            return convertToDTO(record);
        }
    }

    /**
     * Each pluginlet record gets its relation columns added in place, so each DTO carries its
     * category.
     */
    public List<PluginletDTO> getAllPluginlets() throws SQLException {
        try (Connection connection = getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>();
            dbPluginlet.getRecords(connection, records);
            for (Map<String, Object> record : records) {
                dbPluginletRelation.getRecordByPluginlet(connection, (String) record.get("PluginletUID"), record);
            }
            return convertToDTOs(records);
        }
    }

    /**
     * Copies an existing pluginlet under a new random uid and name, and returns the new uid.
     */
    public String duplicatePluginlet(DuplicatePluginletDTO dupDto) throws Exception {

        String newPUid = UUID.randomUUID().toString();

        try (Connection conn = ConnectionUtil.getConnection()) {

            if (dbPluginlet.isNameExisting(conn, dupDto.getOldpluginletuid(), dupDto.getNewpluginletname())) {
                throw new JCSRuntimeException("The name is already used in repository.");
            }
            Map<String, Object> pRecord = new HashMap<>();
            dbPluginlet.getRecordByUid(conn, dupDto.getOldpluginletuid(), pRecord);
            // An empty map means the source uid matched no row.
            if (pRecord.isEmpty()) {
                throw new JCSRuntimeException("Pluginlet does not exist! pluginletuid : " + dupDto.getOldpluginletuid());
            }

            // Everything else is kept from the source row. These keys are overwritten so the copy
            // has its own identity and starts checked in, with Status "C", so it needs a check-out
            // before it can be updated.
            pRecord.put("PluginletUID", newPUid);
            pRecord.put("PluginletName", dupDto.getNewpluginletname());
            pRecord.put("Description",
                    (dupDto.getNewpluginletdesc() == null) ? "" : dupDto.getNewpluginletdesc());
            pRecord.put("Activate", dupDto.getActivate());
            pRecord.put("Status", "C");

            dbPluginlet.insert(conn, pRecord);

            String plcUid = dupDto.getCategoryuid();
            // A null or empty category falls back to the literal category uid "Pluginlet", the
            // same default that createPluginlet uses.
            if (plcUid == null || plcUid.isEmpty()) {
                plcUid = "Pluginlet";
            }

            Map<String, Object> pluginletRel = new HashMap<>();
            pluginletRel.put("PluginletUID", newPUid);
            pluginletRel.put("PluginletCategoryUID", plcUid);

            dbPluginletRelation.insert(conn, pluginletRel);

        }
        return newPUid;
    }

    /**
     * @param type must be 2 length
     */
    public List<PluginletDTO> getPluginletsByPluginletType(String type) throws SQLException {
        // The length is tested on the trimmed value, but the untrimmed string is passed to the
        // query. "AB" passes, while "ABC" or "A" is rejected.
        if (type.trim().length() != 2) {
            throw new JCSRuntimeException("Invalid value of pluginlettype : " + type);
        }
        try (Connection connection = getConnection()) {
            List<Map<String, Object>> records = dbPluginlet.getRecordsByType(connection, type);
            // As in getAllPluginlets, the relation columns are merged into each record before
            // conversion.
            for (Map<String, Object> record : records) {
                dbPluginletRelation.getRecordByPluginlet(connection, (String) record.get("PluginletUID"), record);
            }
            return convertToDTOs(records);
        }
    }

    /**
     * Inserts a new pluginlet and its category relation, then checks it out to the creator when
     * they have modify rights. Returns the DTO with its uid and MD5 filled in.
     */
    public PluginletDTO createPluginlet(@Valid PluginletDTO pluginletDTO) throws SQLException {

        try (Connection connection = getConnection()) {
            // A missing uid is generated here, so the caller can read the assigned uid from the
            // returned DTO.
            if (pluginletDTO.getPluginletuid() == null || pluginletDTO.getPluginletuid().isEmpty()) {
                pluginletDTO.setPluginletuid(UUID.randomUUID().toString());
            }

            // The MD5 is always recomputed from the XML, and any value sent by the client is
            // overwritten.
            String xmlMD5 = PluginletUtil.getPluginletMD5(pluginletDTO.getPluginletxml());
            pluginletDTO.setMd5(xmlMD5);

            String pluginletcategoryuid = pluginletDTO.getPluginletcategoryuid();
            if (pluginletcategoryuid == null || pluginletcategoryuid.isEmpty()) {
                pluginletcategoryuid = "Pluginlet";
            } else {
                // "Pluginlet" is the default category and is accepted without a lookup. Any other
                // uid must exist in the category table, or nothing is inserted.
                if (!"Pluginlet".equals(pluginletcategoryuid.trim())) {
                    Map<String, Object> record = new HashMap<String, Object>();
                    dbPluginletCategory.getRecord(connection, pluginletcategoryuid, record);
                    if (record.isEmpty()) {
                        throw new JCSRuntimeException(
                                "PluginletCategory does not exist! pluginletcategoryuid : " + pluginletcategoryuid);
                    }
                }
            }
            dbPluginlet.insert(connection, convertToRecord(pluginletDTO, IDBPluginlet.COLUMN_NAMES));

            Map<String, Object> record = new HashMap<String, Object>();
            record.put("PluginletCategoryUID", pluginletcategoryuid);
            record.put("PluginletUID", pluginletDTO.getPluginletuid());
            dbPluginletRelation.insert(connection, record);
            User user = authenticationProvider.getUser();

            // The check-out runs only after the row and relation exist, because the rights check
            // is made against the new uid. If the check-out fails, the error is raised but the
            // inserted rows remain.
            if (accessRightUtil.checkPluginletRight(pluginletDTO.getPluginletuid(), user, AccessRightUtil.RIGHT_MODIFY)) {

                try {
                    Map<String, String> checkOutDataMap = new HashMap<String, String>();
                    checkOutDataMap.put("type", "pluginlet");
                    checkOutDataMap.put("objuid", pluginletDTO.getPluginletuid());
                    checkOutDataMap.put("comment", "New Pluginlet");
                    checkOutDataMap.put("checkoutuseruid", user.getUseruid());
                    checkOutDataMap.put("fromip", authenticationProvider.getFromIp());
                    checkOutDataMap.put("checkouttime", jobAPI.getDatetimeString());

                    versionControl.checkOut(checkOutDataMap);
                } catch (Exception e) {
                    throw new JCSRuntimeException("Fail to checkOut after create pluginlet!");
                }
            }
            return pluginletDTO;
        }
    }

    /**
     * Overwrites a pluginlet's columns from the DTO, after requiring that the caller holds its
     * check-out.
     */
    public PluginletDTO updatePluginlet(@Valid PluginletDTO pluginletDTO) throws SQLException {
        try (Connection connection = getConnection()) {
            Map<String, Object> record = new HashMap<String, Object>();
            dbPluginlet.getRecordByUid(connection, pluginletDTO.getPluginletuid(), record);
            if (record.isEmpty()) {
                throw new JCSRuntimeException("Pluginlet does not exist! pluginletuid : " + pluginletDTO.getPluginletuid());
            }
            // Throws unless the caller is the current holder from the recorded IP, so an update
            // only goes through under that user's lock. This lookup opens its own connection while
            // the outer one stays open.
            inspectCheckOutStatus(pluginletDTO.getPluginletuid());
            // The stored MD5 follows the new XML on every update.
            String xmlMD5 = PluginletUtil.getPluginletMD5(pluginletDTO.getPluginletxml());
            pluginletDTO.setMd5(xmlMD5);
            dbPluginlet.update(connection, convertToRecord(pluginletDTO, IDBPluginlet.COLUMN_NAMES));
            return pluginletDTO;
        }
    }

    /**
     * Removes the pluginlet row, its category relation and its access rights. No lock check is
     * made here.
     */
    public void deletePluginletByPluginletUid(@NotNull @Uuid String pluginletUid) throws SQLException {
        try (Connection connection = getConnection()) {
            dbPluginlet.delete(connection, pluginletUid);
            dbPluginletRelation.delete(connection, pluginletUid);
            dbAccessRight.deleteByObject(connection, pluginletUid);
        }
    }

    /**
     * Returns whatever rows dbPluginlet.hasJobUseDetail adds to the vector for this uid; the
     * vector is empty when it adds none.
     */
    public Vector<Map<String, Object>> getPluginletRecordsByPluginletUid(@NotNull @Uuid String pluginletUid) throws SQLException {
        try (Connection connection = getConnection()) {
            Vector<Map<String, Object>> pluginletRecords = new Vector<>();
            dbPluginlet.hasJobUseDetail(connection, pluginletUid, pluginletRecords);
            return pluginletRecords;
        }
    }

    /**
     * Loads the pluginlet by uid, which throws if it is missing, then applies the DTO check below.
     */
    public void inspectCheckOutStatus(String pluginletuid) throws AccessDeniedException, SQLException {
        inspectCheckOutStatus(getPluginletByPluginletUid(pluginletuid));
    }

    /**
     * Returns normally only when the pluginlet is locked by the current user from the current IP.
     * Otherwise it throws, naming the holder when there is one.
     */
    public void inspectCheckOutStatus(PluginletDTO pluginlet) throws AccessDeniedException, SQLException {
        // Only matters for callers passing a DTO directly, because the uid overload throws on a
        // missing pluginlet before it gets here.
        if (pluginlet == null) {
            throw new JCSRuntimeException("Pluginlet is not exist!");
        }
        // A checked-in pluginlet, 'C' in either case, has no holder to compare against, so it is
        // rejected outright.
        if ("C".equalsIgnoreCase(pluginlet.getStatus().toString())) {
            throw new JCSRuntimeException("Pluginlet status is check-in.");
        }
        PluginletCheckOutStatusDTO checkOut = pluginletCheckOutStatusAPI.getCheckOutStatus(pluginlet.getPluginletuid());
        if (authenticationProvider.getUser().getUseruid().equals(checkOut.getCheckoutuseruid())
                && authenticationProvider.getFromIp().equals(checkOut.getFromip())) {
            return;
        } else {
            TrinityUserDTO checkOutUser = trinityUserAPI.getTrinityUserByUserUid(checkOut.getCheckoutuseruid());
            throw new AccessDeniedException(
                    "The pluginlet has been checkout by the " + checkOutUser.username + " at "
                            + checkOut.getFromip() + "!");
        }
    }
}
