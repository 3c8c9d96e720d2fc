/*
 * Looks up transform-rule help entries by a type, a set of types, or a type plus a language code,
 * and turns each result list into DTOs with the inherited helper. Arguments are checked before any
 * query. A blank type, or a null or empty type set, throws a RuntimeException. The language code
 * reaches the data layer unchecked. There are no write methods.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamjobTransformRuleHelp;
import com.lanmeren.trinity.streamjob.db.model.StreamJobTransformRuleHelpDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class StreamJobTransformRuleHelpService extends AbstractService<StreamJobTransformRuleHelpDTO> {

    private IDBStreamjobTransformRuleHelp dbStreamJobTransformRuleHelp;

    public StreamJobTransformRuleHelpService(IDBStreamjobTransformRuleHelp dbStreamJobTransformRuleHelp) {
        this.dbStreamJobTransformRuleHelp = dbStreamJobTransformRuleHelp;
    }

    public List<StreamJobTransformRuleHelpDTO> getAll(Connection con) throws SQLException {
        return convertToDTOs(dbStreamJobTransformRuleHelp.getAll(con));
    }

    /**
     * The StrUtil.isBlank gate includes the rejected value in the message, so a null type reads
     * "Invalid type: null".
     */
    public List<StreamJobTransformRuleHelpDTO> getByType(Connection con, String type) throws SQLException {
        if(StrUtil.isBlank(type)) throw new RuntimeException("Invalid type: " + type);
        return convertToDTOs(dbStreamJobTransformRuleHelp.getByType(con, type));
    }

    public List<StreamJobTransformRuleHelpDTO> getByTypes(Connection con, Set<String> types) throws SQLException {
        if(types == null || types.isEmpty()) throw new RuntimeException("Type list can not be empty.");
        return convertToDTOs(dbStreamJobTransformRuleHelp.getByTypes(con, types));
    }

    public List<StreamJobTransformRuleHelpDTO> getByTypeAndLangcode(Connection con, String type, String langcode) throws SQLException {
        if(StrUtil.isBlank(type)) throw new RuntimeException("Invalid type: " + type);
        return convertToDTOs(dbStreamJobTransformRuleHelp.getByTypeAndLangcode(con, type, langcode));
    }

    /**
     * This uses the same empty-set guard as getByTypes, and the set goes to getByTypesAndLangcode
     * unchanged.
     */
    public List<StreamJobTransformRuleHelpDTO> getTypesAndLangcode(Connection con, Set<String> types, String langcode) throws SQLException {
        if(types == null || types.isEmpty()) throw new RuntimeException("Type list can not be empty.");
        return convertToDTOs(dbStreamJobTransformRuleHelp.getByTypesAndLangcode(con, types, langcode));
    }

}
