/*
 * Reads and moves pluginlet-to-category relations. The class has no @Validated, so uid arguments
 * are checked by hand with StrUtil.checkUUID. Each failure throws a JCSRuntimeException that names
 * the bad value. Moving a pluginlet checks the modify right on the pluginlet itself, not on either
 * category.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBPluginletRelation;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.PluginletRelationDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service
public class PluginletRelationAPI extends AbstractAPI<PluginletRelationDTO> {
    @Autowired
    private IDBPluginletRelation dbPluginletRelation;
    @Autowired
    private AccessRightAPI accessRightAPI;
    @Autowired
    private AuthenticationProvider authenticationProvider;

    public PluginletRelationDTO getPluginletRelationByPluginletUid(String pluginletUid) throws SQLException {
        if (!StrUtil.checkUUID(pluginletUid)) {
            throw new JCSRuntimeException("Invalid value of pluginletuid : " + pluginletUid);
        }

        try (Connection connection = getConnection()) {
            Map<String, Object> record = new HashMap<>();
            // getRecordByPluginlet fills the map in place, and the converted DTO is returned even
            // when the map stays empty. PluginletCategoryAPI then checks the DTO's fields for
            // blanks.
            dbPluginletRelation.getRecordByPluginlet(connection, pluginletUid, record);
            return convertToDTO(record);
        }
    }

    public void movePluginlet(String pluginletCategoryUid, String pluginletUid, String targetPluginletCategoryUid) throws SQLException {
        // All three uids are validated before the right check, so a malformed uid is reported
        // before permissions are looked at.
        if (!StrUtil.checkUUID(pluginletCategoryUid)) {
            throw new JCSRuntimeException("Invalid value of pluginletcategoryuid : " + pluginletCategoryUid);
        }

        if (!StrUtil.checkUUID(targetPluginletCategoryUid)) {
            throw new JCSRuntimeException("Invalid value of pluginletcategoryuid : " + targetPluginletCategoryUid);
        }
        if (!StrUtil.checkUUID(pluginletUid)) {
            throw new JCSRuntimeException("Invalid value of pluginletuid : " + pluginletUid);
        }

        if (!accessRightAPI.checkPluginletRight(pluginletUid, authenticationProvider.getUser(), AccessRightUtil.RIGHT_MODIFY)) {
            throw new AccessDeniedException("Permission deny!");
        }

        try (Connection connection = getConnection()) {
            // move returns the changed row count. Anything but exactly one row, including 0, is
            // treated as a failed move.
            int ret = dbPluginletRelation.move(connection, pluginletCategoryUid, targetPluginletCategoryUid, pluginletUid);
            if (ret != 1) {
                throw new JCSRuntimeException("Move pluginlet failed!");
            }
        }
    }

    public List<PluginletRelationDTO> getAllPluginletRelations() throws SQLException {
        try (Connection connection = getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>();
            // Every relation is returned, with no filtering and no access check.
            dbPluginletRelation.getRecords(connection, records);
            return convertToDTOs(records);
        }
    }
}
