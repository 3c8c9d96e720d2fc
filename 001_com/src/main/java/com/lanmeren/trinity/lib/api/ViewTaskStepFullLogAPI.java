/*
 * Reads the rows of View_TaskStepFullLog that match one task uid and one job uid, ordered by
 * StepSeq, and returns each row as a map.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ViewTaskStepFullLogAPI {
	
	private StreamDBUtil streamDBUtil;
	
	public ViewTaskStepFullLogAPI() {
		streamDBUtil = new StreamDBUtil();
	}

	public List<Map<String, Object>> getFullLogsByTaskAndJobUid(String taskuid, String joburid) throws SQLException {
		String query = "SELECT * FROM View_TaskStepFullLog WHERE TaskUID=? AND JobUID=? ORDER BY StepSeq;";

		// A connection is taken per call and closed by try-with-resources, also when the query
		// throws.
		try (Connection c = ConnectionUtil.getConnection();) {
			return streamDBUtil.executeSELECT(c, query, taskuid, joburid);
		}
	}


}
