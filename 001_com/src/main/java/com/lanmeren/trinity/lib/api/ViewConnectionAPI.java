/*
 * Reads the view_connection view through StreamDBUtil, taking connections from ConnectionUtil
 * rather than the inherited helper. Each SQLException is wrapped in the unchecked
 * JCSRuntimeException, so neither method declares checked exceptions. UIDs are checked with
 * StrUtil from the streamjob.util package.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.streamjob.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.ViewConnectionDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ViewConnectionAPI extends AbstractAPI<ViewConnectionDTO> {
    private static final String TABLE_NAME = "view_connection";
    @Autowired
    private StreamDBUtil dbUtil;

    /**
     * Returns every row as a DTO, or an empty list when the view is empty.
     */
    public List<ViewConnectionDTO> getAll() {
        try (Connection con = ConnectionUtil.getConnection()) {
            String sql = "SELECT * FROM "  + TABLE_NAME;
            return dbUtil.executeSELECT(con, sql).stream()
                    .map(this::convertToDTO)
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * The UID check runs after the connection is opened. Its JCSRuntimeException is not caught by
     * the SQLException clause, so it propagates unchanged while the connection still closes. The
     * UID is bound as a parameter, and null is returned when no row matches.
     */
    public ViewConnectionDTO getByConnectionuid(String connectionuid) {
        try (Connection con = ConnectionUtil.getConnection()) {
            if (!StrUtil.checkUUID(connectionuid)) {
                throw new JCSRuntimeException("Invalid value of connectionuid : " + connectionuid);
            }

            String sql = "SELECT * FROM " + TABLE_NAME + " WHERE connectionuid = ? ;";
            return dbUtil.executeSELECT(con, sql, connectionuid).stream()
                    .map(this::convertToDTO)
                    .findAny()
                    .orElse(null);
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }
}
