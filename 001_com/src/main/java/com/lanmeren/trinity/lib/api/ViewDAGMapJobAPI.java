/*
 * Reads every row of the View_DAGMapJob view through StreamDBUtil with a ConnectionUtil
 * connection, and converts each row map into a DTO with the inherited convertToDTO.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.model.ViewDAGMapJobDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ViewDAGMapJobAPI extends AbstractAPI<ViewDAGMapJobDTO> {
    private static final String TABLE_NAME = "View_DAGMapJob";
    @Autowired
    private StreamDBUtil dbUtil;

    /**
     * Returns an empty list when the view is empty; SQLException propagates to the caller
     * unwrapped.
     */
    public List<ViewDAGMapJobDTO> getAll() throws SQLException {
        try (Connection connection = ConnectionUtil.getConnection()) {
            String sql = "SELECT * FROM " + TABLE_NAME;
            return dbUtil.executeSELECT(connection, sql).stream().map(this::convertToDTO)
                    .collect(Collectors.toList());
        }
    }
}
