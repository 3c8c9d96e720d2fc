/*
 * Spring service that returns one step's output log text wrapped in an ordered map with the keys
 * tasksteploguid and logcontent.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.IDBTaskStepOutputLog;
import com.lanmeren.trinity.db.impl.DBTaskStepOutputLog;
import com.lanmeren.trinity.lib.util.ConnectionUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class TaskStepOutputLogAPI {
    /**
     * Built directly with new rather than injected, so Spring does not manage this DB object.
     */
    private IDBTaskStepOutputLog dbTSOL = new DBTaskStepOutputLog();

    /**
     * The LinkedHashMap keeps the uid key ahead of the content key when the map is serialized.
     */
    public Map<String, Object> getOutputLogByUid(String uid) throws SQLException {
        try (Connection connection = ConnectionUtil.getConnection();) {
            String logContent = dbTSOL.getOutputLogContent(connection, uid);

            Map<String, Object> record = new LinkedHashMap<>();
            record.put("tasksteploguid", uid);
            record.put("logcontent", logContent);

            return record;
        }
    }
}
