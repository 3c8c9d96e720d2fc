/*
 * Returns every stored transform rule as a list of DTOs, fetching all rows through the injected
 * data-access object and converting them with the inherited helper, with no filters or writes.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobTransformRule;
import com.lanmeren.trinity.streamjob.db.model.StreamJobTransformRuleDTO;

import java.sql.Connection;
import java.util.List;

public class StreamJobTransformRuleService extends AbstractService<StreamJobTransformRuleDTO> {

    private IDBStreamJobTransformRule streamJobTransformRule;

    public StreamJobTransformRuleService(IDBStreamJobTransformRule streamJobTransformRule) {
        this.streamJobTransformRule = streamJobTransformRule;
    }

    public List<StreamJobTransformRuleDTO> getAllTransformRules(Connection con) throws Exception {
        return convertToDTOs(streamJobTransformRule.getAllRecords(con));
    }
}
