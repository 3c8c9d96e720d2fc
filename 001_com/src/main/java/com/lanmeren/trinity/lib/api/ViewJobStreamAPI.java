/*
 * Looks up one row of the View_JobStream view by parent and stream job UIDs, through StreamDBUtil
 * and the inherited connection and DTO conversion.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.ViewJobStreamDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ViewJobStreamAPI extends AbstractAPI<ViewJobStreamDTO> {
    @Autowired
    private StreamDBUtil dbUtil;


    /**
     * Both UIDs are checked before a connection is taken. When several rows match, only the first
     * is converted; with no rows, null is returned.
     */
    public ViewJobStreamDTO getByParentJobUidAndStreamJobUid(String parentJobUid, String streamJobUid) throws SQLException {
        if (!StrUtil.checkUUID(parentJobUid)) {
            throw new JCSRuntimeException("Invalid value of parentjobuid : " + parentJobUid);
        }

        if (!StrUtil.checkUUID(streamJobUid)) {
            throw new JCSRuntimeException("Invalid value of streamjobuid : " + streamJobUid);
        }

        // The placeholders are bound in argument order, so ParentJobUID takes parentJobUid and
        // StreamJobUID takes streamJobUid.
        String sql = "SELECT * FROM View_JobStream WHERE ParentJobUID = ? AND StreamJobUID = ? ;";
        try (Connection connection = getConnection()) {
            List<Map<String, Object>> records = dbUtil.executeSELECT(connection, sql, parentJobUid, streamJobUid);
            if (records.isEmpty()) {
                return null;
            }
            return convertToDTO(records.get(0));
        }
    }
}
