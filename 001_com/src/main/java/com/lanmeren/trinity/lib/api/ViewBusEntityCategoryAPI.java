/*
 * Reads rows of the View_BusEntityCategory view through StreamDBUtil and turns each row map into a
 * DTO with the inherited convertToDTO, using connections from the inherited getConnection.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.ViewBusEntityCategoryDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ViewBusEntityCategoryAPI extends AbstractAPI<ViewBusEntityCategoryDTO> {
    private static final String TABLE_NAME = "View_BusEntityCategory";
    @Autowired
    private StreamDBUtil dbUtil;

    /**
     * Returns every row of the view, or an empty list when it has none.
     */
    public List<ViewBusEntityCategoryDTO> getAll() throws SQLException {
        String sql = "SELECT * FROM " + TABLE_NAME;
        try (Connection connection = getConnection()) {
            return dbUtil.executeSELECT(connection, sql).stream().map(this::convertToDTO)
                    .collect(Collectors.toList());
        }
    }

    /**
     * The UID is checked before a connection is taken and is bound as a query parameter. One
     * matching row is returned, or null when nothing matches.
     */
    public ViewBusEntityCategoryDTO getByCategoryUid(String categoryUid) throws SQLException {
        if (!StrUtil.checkUUID(categoryUid)) {
            throw new JCSRuntimeException("Invalid value of categoryuid : " + categoryUid);
        }

        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE CategoryUID = ? ;";
        try (Connection connection = getConnection()) {
            return dbUtil.executeSELECT(connection, sql, categoryUid).stream().map(this::convertToDTO)
                    .findAny().orElse(null);
        }
    }
}
