/*
 * Reads every row of the View_FlowMapJob view through StreamDBUtil with a ConnectionUtil
 * connection, and converts each row map into a DTO with the inherited convertToDTO.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.model.ViewFlowMapJobDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ViewFlowMapJobAPI extends AbstractAPI<ViewFlowMapJobDTO> {
    private static final String TABLE_NAME = "View_FlowMapJob";

    @Autowired
    private StreamDBUtil dbUtil;

    /**
     * Returns an empty list when the view is empty; SQLException propagates to the caller
     * unwrapped.
     */
    public List<ViewFlowMapJobDTO> getAll() throws SQLException {
        try (Connection connection = ConnectionUtil.getConnection()) {
            String sql = "SELECT * FROM " + TABLE_NAME;
            return dbUtil.executeSELECT(connection, sql).stream().map(this::convertToDTO)
                    .collect(Collectors.toList());
        }
    }
}
