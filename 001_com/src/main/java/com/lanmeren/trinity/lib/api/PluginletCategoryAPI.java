/*
 * Manages pluginlet categories: create, rename, delete and look up, with each write gated by an
 * access-right check for the current user from the authentication provider. Category names are
 * trimmed and upper-cased before they are stored, so every stored name has one canonical form. A
 * category can be deleted only when it holds no pluginlets, and its access-right rows are removed
 * with it. Creating a category as a non-Root user also grants that user an access-right row on the
 * new uid. Lookup by pluginlet uid goes through PluginletRelationAPI to find the category uid,
 * then reads the category record.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.IDBPluginletCategory;
import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBPluginlet;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.validation.constraints.Uuid;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.PluginletCategoryDTO;
import com.lanmeren.trinity.web.model.PluginletRelationDTO;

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
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class PluginletCategoryAPI extends AbstractAPI<PluginletCategoryDTO> {
    @Autowired
    private IDBPluginlet dbPluginlet;
    @Autowired
    private IDBPluginletCategory dbPluginletCategory;
    @Autowired
    private IDBAccessRight dbAccessRight;
    @Autowired
    private PluginletRelationAPI pluginletRelationAPI;
    @Autowired
    private AccessRightAPI accessRightAPI;
    @Autowired
    private AuthenticationProvider authenticationProvider;

    /**
     * The right check runs before any connection is opened, and the pluginlet count runs before
     * the delete. A category with even one pluginlet under it is rejected with JCSRuntimeException
     * and nothing is removed. After the category row goes, the access-right rows keyed by the same
     * uid are deleted on the same connection.
     */
    public void deletePluginletCategory(@NotNull @Uuid String pluginletCategoryUid) throws SQLException {
        if (!accessRightAPI.checkRight(pluginletCategoryUid, authenticationProvider.getUser(), AccessRightUtil.RIGHT_MODIFY)) {
            throw new AccessDeniedException("Permission denied!");
        }

        try (Connection connection = getConnection()) {
            if (dbPluginlet.getRecordsByPluginletCategoryUid(connection, pluginletCategoryUid).size() != 0)
                throw new JCSRuntimeException("Delete pluginlet under this category first!");
            dbPluginletCategory.delete(connection, pluginletCategoryUid);
            dbAccessRight.deleteByObject(connection, pluginletCategoryUid);
        }
    }

    public PluginletCategoryDTO updatePluginletCategory(@Valid PluginletCategoryDTO pluginletCategory) throws SQLException {
        // The name is normalised before the right check, so a name of " tools " is stored and
        // returned as "TOOLS".
        pluginletCategory.setPluginletcategoryname(pluginletCategory.getPluginletcategoryname().trim().toUpperCase());

        if (!accessRightAPI.checkRight(pluginletCategory.getPluginletcategoryuid(), authenticationProvider.getUser(), AccessRightUtil.RIGHT_MODIFY)) {
            throw new AccessDeniedException("Permission denied!");
        }

        try (Connection connection = getConnection()) {
            // update returns the affected row count. Anything other than exactly one, including 0
            // for an unknown uid, is reported as a missing category.
            int ret = dbPluginletCategory.update(connection, convertToRecord(pluginletCategory, IDBPluginletCategory.COLUMN_NAMES));
            if (ret != 1) {
                throw new JCSRuntimeException("PluginletCategory does not exist! plugincategoryuid : " + pluginletCategory.getPluginletcategoryuid());
            }
            return pluginletCategory;
        }
    }

    public PluginletCategoryDTO createPluginletCategory(@Valid PluginletCategoryDTO pluginletCategory) throws SQLException {
        // A caller may supply its own uid; only a blank or null one is replaced with a random
        // UUID, so the returned DTO always carries the uid that was inserted.
        if (StringUtils.isBlank(pluginletCategory.getPluginletcategoryuid())) pluginletCategory.setPluginletcategoryuid(UUID.randomUUID().toString());
        pluginletCategory.setPluginletcategoryname(pluginletCategory.getPluginletcategoryname().trim().toUpperCase());
        User user = authenticationProvider.getUser();
        // The add right is checked against the fixed object key "Pluginlet", not against the new
        // category uid.
        if (!accessRightAPI.checkRight("Pluginlet", user, AccessRightUtil.RIGHT_ADD)) {
            throw new AccessDeniedException("Permission denied!");
        }

        try (Connection connection = getConnection()) {
            dbPluginletCategory.insert(connection, convertToRecord(pluginletCategory, IDBPluginletCategory.COLUMN_NAMES));

            //log access right
            if (!"Root".equals(user.getUsertype())) {
                // This block runs only for users whose type is not "Root". It writes one
                // access-right row for the new uid with Flag1 to Flag7 set to "1" and Flag8 set to
                // "3", on the same connection as the category insert.
                Map<String, Object> record = new HashMap<>();
                record.put("PeopleUID", user.getUseruid());
                record.put("ObjectUID", pluginletCategory.getPluginletcategoryuid());
                record.put("Flag1", "1");
                record.put("Flag2", "1");
                record.put("Flag3", "1");
                record.put("Flag4", "1");
                record.put("Flag5", "1");
                record.put("Flag6", "1");
                record.put("Flag7", "1");
                record.put("Flag8", "3");
                dbAccessRight.insert(connection, record);
            }
        }
        return pluginletCategory;
    }

    public PluginletCategoryDTO getPluginletCategoryByPluginletUid(@NotNull @Uuid String pluginletUid) throws SQLException {
        PluginletRelationDTO pluginRelation = pluginletRelationAPI.getPluginletRelationByPluginletUid(pluginletUid);
        // isAnyBlank treats null as blank, so a relation whose category or pluginlet uid is null
        // is rejected the same way as one holding empty strings.
        if (StringUtils.isAnyBlank(pluginRelation.getPluginletcategoryuid(), pluginRelation.getPluginletuid())) {
            throw new JCSRuntimeException("Pluginlet does not exist! pluginletuid : " + pluginletUid);
        }

        return getPluginletCategoryByPluginletCategoryUid(pluginRelation.getPluginletcategoryuid());
    }

    public PluginletCategoryDTO getPluginletCategoryByPluginletCategoryUid(@NotNull @Uuid String pluginletCategoryUid) throws SQLException {
        try (Connection connection = getConnection()) {
            Map<String, Object> record = new HashMap<>();
            // getRecord fills the passed map in place, and a map still empty after the call means
            // there is no row for that uid.
            dbPluginletCategory.getRecord(connection, pluginletCategoryUid, record);
            if (record.size() <= 0) {
                throw new JCSRuntimeException("PluginletCategory does not exist!");
            }

            return convertToDTO(record);
        }
    }

    public List<PluginletCategoryDTO> getAllPluginletCategories() throws SQLException {
        try (Connection connection = getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>();
            // getRecords fills the vector passed in, which is then converted to DTOs as a whole.
            dbPluginletCategory.getRecords(connection, records);
            return convertToDTOs(records);
        }
    }
}
