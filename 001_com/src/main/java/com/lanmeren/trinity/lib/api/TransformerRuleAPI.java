/*
 * Spring service that loads every transform rule row and converts each one to a
 * TransformerRuleDTO, through the connection and converter inherited from AbstractAPI.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.IDBTransformRule;
import com.lanmeren.trinity.web.model.TransformerRuleDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TransformerRuleAPI extends AbstractAPI<TransformerRuleDTO> {
    @Autowired
    private IDBTransformRule dbTransformRule;

    /**
     * Takes no filter or argument. The DB call fills the vector in place, and the DTO list keeps
     * the row order; the list is empty when there are no rules.
     */
    public List<TransformerRuleDTO> getAllTransformRule() throws SQLException {
        try (Connection connection = getConnection();) {
            Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
            dbTransformRule.getRecords(connection, records);
            return records.stream().map(this::convertToDTO).collect(Collectors.toList());
        }
    }
}
