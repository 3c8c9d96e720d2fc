/*
 * Stores and reads named settings for each user through an injected table accessor, with Jackson
 * converting between DTOs and column-keyed maps. editSetting replaces a setting by deleting the
 * row for the user and config name and then inserting a new one, both in one transaction.
 * createSetting inserts without deleting first, and getSettingsByUserUid loads all of a user's
 * rows and maps each to a DTO. Every public method checks the user UID before it opens a
 * connection, and try-with-resources closes that connection. convertToRecord re-cases DTO property
 * names to match IDBUserPersonalSetting.COLUMN_NAMES before any insert.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.lanmeren.trinity.lib.db.IDBUserPersonalSetting;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.UserPersonalSettingDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserPersonalSettingAPI {
    /**
     * Each accessor call receives the connection the caller opened, so the delete and insert in
     * editSetting run on the same connection and share its transaction.
     */
    @Autowired
    private IDBUserPersonalSetting dbUserPersonalSetting;

    /**
     * Used in both directions: row maps to DTOs in convertToDto, and DTOs to row maps in
     * convertToRecord.
     */
    @Autowired
    private ObjectMapper mapper;

    /**
     * Works as an upsert, so it succeeds whether or not the row already existed. The value itself
     * is not checked and may be null.
     */
    public UserPersonalSettingDTO editSetting(String userUid, String configName, String value) throws SQLException {
        // Input is checked before a connection is taken, so bad input never reaches the database.
        if (!StrUtil.checkUUID(userUid)) {
            throw new JCSRuntimeException("Invalid value of useruid : " + userUid);
        }

        if (StringUtils.isBlank(configName)) {
            throw new JCSRuntimeException("Invalid value of configname : " + configName);
        }

        try (Connection connection = ConnectionUtil.getConnection()) {
            // The caller's auto-commit mode is saved so the finally block can restore it before
            // try-with-resources closes the connection.
            boolean autoCommit = connection.getAutoCommit();
            // With auto-commit off, the delete and insert commit together; otherwise the delete
            // could commit alone, and a failing insert would leave the user with no setting.
            connection.setAutoCommit(false);
            try {
                dbUserPersonalSetting.deleteByPK(connection, userUid, configName);

                UserPersonalSettingDTO userPersonalSettingDTO = new UserPersonalSettingDTO();
                userPersonalSettingDTO.setUseruid(userUid);
                userPersonalSettingDTO.setConfigname(configName);
                userPersonalSettingDTO.setValue(value);
                dbUserPersonalSetting.insert(connection, convertToRecord(userPersonalSettingDTO));
                connection.commit();
                return userPersonalSettingDTO;
            } catch (SQLException | RuntimeException e) {
                // Undoes the delete when the insert or commit fails, then rethrows the original
                // exception unchanged.
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        }
    }

    /**
     * Unlike editSetting, there is no delete step and no explicit transaction; the single insert
     * runs under the connection's current auto-commit mode. The same DTO instance that was passed
     * in is returned.
     */
    public UserPersonalSettingDTO createSetting(UserPersonalSettingDTO userPersonalSettingDTO) throws SQLException {
        if (!StrUtil.checkUUID(userPersonalSettingDTO.getUseruid())) {
            throw new JCSRuntimeException("Invalid value of useruid : " + userPersonalSettingDTO.getUseruid());
        }

        if (StringUtils.isBlank(userPersonalSettingDTO.getConfigname())) {
            throw new JCSRuntimeException("Invalid value of configname : " + userPersonalSettingDTO.getConfigname());
        }

        try (Connection connection = ConnectionUtil.getConnection()) {
            dbUserPersonalSetting.insert(connection, convertToRecord(userPersonalSettingDTO));

            return userPersonalSettingDTO;
        }
    }

    /**
     * The accessor fills the vector in place, and each row map becomes a DTO through Jackson; a
     * user with no rows gets an empty list.
     */
    public List<UserPersonalSettingDTO> getSettingsByUserUid(String userUid) throws SQLException {
        if (!StrUtil.checkUUID(userUid)) {
            throw new JCSRuntimeException("Invalid value of useruid : " + userUid);
        }

        try (Connection connection = ConnectionUtil.getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>();
            dbUserPersonalSetting.getRecordsByUserUid(connection, userUid, records);
            return records.stream().map(this::convertToDto)
                    .collect(Collectors.toList());
        }
    }

    private UserPersonalSettingDTO convertToDto(Map<String, Object> record) {
        return mapper.convertValue(record, UserPersonalSettingDTO.class);
    }

    /**
     * The DTO is first turned into a String-to-Object map through an explicit MapType; its keys
     * are then matched case-insensitively against the column names.
     */
    private Map<String, Object> convertToRecord(UserPersonalSettingDTO userPersonalSettingDTO) {
        MapType mapType = mapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class);
        Map<String, Object> record = mapper.convertValue(userPersonalSettingDTO, mapType);
        List<String> cols = Arrays.asList(IDBUserPersonalSetting.COLUMN_NAMES);
        // Rename keys to the column names' exact casing; keys without a matching column are kept as they are
        return record.entrySet().stream().map(entry -> {
            // For example, if COLUMN_NAMES held "ConfigName", the DTO key "configname" would be
            // re-emitted as "ConfigName".
            String key = cols.stream().filter(col -> col.equalsIgnoreCase(entry.getKey())).findAny()
                    .orElse(null);
            if (key != null) {
                return new AbstractMap.SimpleEntry<>(key, entry.getValue());
            }
            // The collect below uses HashMap::put rather than Collectors.toMap, because toMap
            // throws on a null value, such as a setting whose value is null; if two keys map to
            // one column, the later one wins.
            return entry;
        }).collect(HashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), HashMap::putAll);
    }

}
