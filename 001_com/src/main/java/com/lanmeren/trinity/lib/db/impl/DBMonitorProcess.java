/*
 * Queries process monitoring rows in MonitorProcess by step ID, device UID and time, on top of the
 * inherited data-access class. Each IN list gets one placeholder per element with its trailing
 * comma trimmed, and arguments are appended in placeholder order. StartTime filters bind the dates
 * as millisecond Long values from getTime(), while Time filters bind java.sql.Timestamp values.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBMonitorProcess;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBMonitorProcess 
		extends com.lanmeren.trinity.db.impl.DBMonitorProcess 
		implements IDBMonitorProcess {

  @Autowired
  private StreamDBUtil dbUtil;

  @Override
  public List<Map<String, Object>> getRecordsByStepIdGroupByStartTime(Connection connection,
                                                                      String stepId, Date startTimeBegin, Date startTimeEnd) throws SQLException {
    // For each distinct StartTime of the step, returns the largest MaxRss, the smallest MinRss and
    // the average of AvgRss.
    String sql = "SELECT StartTime, Max(MaxRss), Min(MinRss), Avg(AvgRss) FROM MonitorProcess WHERE"
        + " StepID=? AND StartTime Between ? AND ? GROUP BY StartTime;";
    // The bounds are passed as millisecond counts, matching the StartTime binding in
    // getRecordsByStepIdsAndStartTime.
    return dbUtil.executeSELECT(connection, sql, stepId, startTimeBegin.getTime(), startTimeEnd.getTime());
  }

  @Override
  public List<Map<String, Object>> getRecordsByStepIdsAndStartTime(Connection connection,
                                                                   Set<String> stepIds, Date startTimeBegin, Date startTimeEnd) throws SQLException {
    // For step IDs {s1, s2} the SQL ends "StepID IN (?,?) AND StartTime Between ? AND ?;" with
    // args [s1, s2, beginMillis, endMillis].
    StringBuilder builder = dbUtil.getSelectSQLBuilder("MonitorProcess", COLUMN_NAMES)
        .append(" WHERE StepID IN (");
    stepIds.forEach(stepId -> builder.append("?,"));
    builder.setLength(builder.length() - 1);
    builder.append(") AND StartTime Between ? AND ?;");
    List<Object> args = new ArrayList<>();
    args.addAll(stepIds);
    args.add(startTimeBegin.getTime());
    args.add(startTimeEnd.getTime());
    return dbUtil.executeSELECT(connection, builder.toString(), args.toArray());
  }

  @Override
  public List<Map<String, Object>> getRecordsByDeviceUidsAndStepIdsAndTime(Connection connection,
                                                                           Set<String> deviceUids, Set<String> stepIds, Date timeBegin, Date timeEnd) throws SQLException {
    // Each list is trimmed separately. For devices {d1} and steps {s1, s2} the text becomes
    // "DeviceUID IN (?) AND StepID IN (?,?) AND Time Between ? AND ?;". Each set needs at least
    // one element, because an empty one makes the trim remove its opening parenthesis.
    StringBuilder builder = dbUtil.getSelectSQLBuilder("MonitorProcess", COLUMN_NAMES)
        .append(" WHERE DeviceUID IN (");
    deviceUids.forEach(deviceUid -> builder.append("?,"));
    builder.setLength(builder.length() - 1);
    builder.append(") AND StepID IN (");
    stepIds.forEach(stepId -> builder.append("?,"));
    builder.setLength(builder.length() - 1);
    builder.append(") AND Time Between ? AND ?;");
    // Args must follow placeholder order: device UIDs, then step IDs, then the two Timestamps.
    List<Object> args = new ArrayList<>();
    args.addAll(deviceUids);
    args.addAll(stepIds);
    args.add(new Timestamp(timeBegin.getTime()));
    args.add(new Timestamp(timeEnd.getTime()));
    return dbUtil.executeSELECT(connection, builder.toString(), args.toArray());
  }

  @Override
  public List<Map<String, Object>> getRecordsByDeviceUidsAndStepIds(Connection connection,
                                                                    Set<String> deviceUids, Set<String> stepIds) throws SQLException {
    StringBuilder builder = dbUtil.getSelectSQLBuilder("MonitorProcess", COLUMN_NAMES)
        .append(" WHERE DeviceUID IN (");
    deviceUids.forEach(deviceUid -> builder.append("?,"));
    builder.setLength(builder.length() - 1);
    builder.append(") AND StepID IN (");
    stepIds.forEach(stepId -> builder.append("?,"));
    builder.setLength(builder.length() - 1);
    builder.append(");");
    // Device UIDs go before step IDs to match the order of the two IN lists.
    List<Object> args = new ArrayList<>();
    args.addAll(deviceUids);
    args.addAll(stepIds);
    return dbUtil.executeSELECT(connection, builder.toString(), args.toArray());
  }


}
