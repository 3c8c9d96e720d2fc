/*
 * Returns resident-memory figures for one step over a time window from MonitorProcess. It groups
 * rows by StartTime and appends the max, min and average of each group, in time order, to the
 * caller's vector.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.IDBMonitorProcess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class DBMonitorProcess implements IDBMonitorProcess {

	@Override
	public void getRecordsByTime(Connection con, Vector<Map<String, Object>> records,String Uid, Date startTime,
			Date endTime) throws SQLException {
		
	    // Both bounds are exclusive, so a row whose StartTime equals startTime or endTime is left
	    // out.
	    String sql="SELECT max(maxrss) as MaxRss, min(minrss) as MinRss, avg(avgrss) as AvgRss, StartTime FROM MonitorProcess " +
				"WHERE StartTime > ? AND StartTime < ? AND stepid = ? Group by StartTime Order BY StartTime";
		PreparedStatement ps= null;
		ResultSet rs= null;
		
		try {
			ps =con.prepareStatement(sql);
			// times are stored as epoch milliseconds
			ps.setLong(1, startTime.getTime());
			ps.setLong(2, endTime.getTime());
			ps.setString(3, Uid);
			
			rs= ps.executeQuery();
			
			// Each group becomes a LinkedHashMap with its keys in a fixed order. Rows are appended
			// to records, which is never cleared first.
			while (rs.next()) {
				Map<String,Object> record = new LinkedHashMap<String,Object>();
					
					record.put("MaxRss", rs.getObject("MaxRss"));
					record.put("MinRss", rs.getObject("MinRss"));
					record.put("AvgRss", rs.getObject("AvgRss"));
					record.put("StartTime", rs.getObject("StartTime"));
					
					records.add(record);
				}
			
		} finally {
			if (rs != null) {
				rs.close();
			}

			if (ps != null) {
				ps.close();
			}
		}
		
	}

}
