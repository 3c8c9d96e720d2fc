/*
 * Reads disk monitoring rows from the MonitorDisk table for a set of device UIDs, optionally
 * limited to a time range, adding these two queries to the inherited data-access class. Each
 * method writes one placeholder per UID and trims the trailing comma. It then binds the UIDs in
 * set iteration order, followed by any time bounds, so placeholders and arguments line up.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBMonitorDisk;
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
public class DBMonitorDisk 
		extends com.lanmeren.trinity.db.impl.DBMonitorDisk 
		implements IDBMonitorDisk {

  @Autowired
  private StreamDBUtil dbUtil;

  @Override
  public List<Map<String, Object>> getRecordsByDeviceUidsAndTime(Connection connection,
                                                                 Set<String> deviceUids, Date timeBegin, Date timeEnd) throws SQLException {
    // For UIDs {a, b} the text reads "IN (?,?) AND Time Between ? AND ?;" with args [a, b, begin,
    // end]. The trim expects at least one UID; with none it removes the opening parenthesis.
    StringBuilder builder = dbUtil.getSelectSQLBuilder("MonitorDisk", COLUMN_NAMES)
        .append(" WHERE DeviceUID IN (");
    deviceUids.forEach(deviceUid -> builder.append("?,"));
    builder.setLength(builder.length() - 1);
    builder.append(") AND Time Between ? AND ?;");
    List<Object> args = new ArrayList<>(deviceUids);
    args.add(new Timestamp(timeBegin.getTime()));
    args.add(new Timestamp(timeEnd.getTime()));
    return dbUtil.executeSELECT(connection, builder.toString(), args.toArray());
  }

  @Override
  public List<Map<String, Object>> getRecordsByDeviceUids(Connection connection, Set<String> deviceUids) throws SQLException {
    StringBuilder builder = dbUtil.getSelectSQLBuilder("MonitorDisk", COLUMN_NAMES)
        .append(" WHERE DeviceUID IN (");
    deviceUids.forEach(deviceUid -> builder.append("?,"));
    builder.setLength(builder.length() - 1);
    builder.append(");");
    // The set is bound directly, in the same iteration order used to count the placeholders.
    return dbUtil.executeSELECT(connection, builder.toString(), deviceUids.toArray());
  }
}
