/*
 * Reads, counts, inserts, updates and deletes rows of the streamjob.jobalert table over a JDBC
 * Connection supplied by the caller, through one lazily created shared instance. The simple
 * lookups build a SELECT from COLUMN_NAMES with StreamDBUtil and append a single WHERE clause. The
 * filtered count, search, paging and delete methods pass their optional filters through
 * generateConditions, which writes the SQL text and fills a parallel list of bind values in the
 * same order. Writes bind values from the record map by their COLUMN_NAMES index and parse time
 * fields from strings with Timestamp.valueOf. Failures inside each try block are rethrown as
 * SQLException, and no method here commits or closes the connection.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobAlert;
import com.lanmeren.trinity.streamjob.service.model.OrderInfo;
import com.lanmeren.trinity.streamjob.util.StrUtil;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBStreamJobAlert implements IDBStreamJobAlert {
	/**
	 * Holds the instance that getInstance hands out; it stays null until the first call.
	 */
	private static DBStreamJobAlert dbStreamJobAlert = null;

	private DBStreamJobAlert() {

	}

	/**
	 * Creates the instance on the first call and returns the same object on every later call.
	 */
	public static DBStreamJobAlert getInstance() {
		if (dbStreamJobAlert == null) {
			dbStreamJobAlert = new DBStreamJobAlert();
		}

		return dbStreamJobAlert;
	}

	@Override
	public Map<String, Object> getRecord(Connection con, Integer logid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobalert", COLUMN_NAMES);
		builder.append(" WHERE logid = ? ");

		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), logid);

			return recordList.size() < 1 ? new HashMap<>() : recordList.get(0);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobalert", COLUMN_NAMES);
		
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByJob(Connection con, String jobuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobalert", COLUMN_NAMES);
		// Each single-filter lookup binds its argument to the ? placeholder, so the value is never
		// spliced into the SQL text.
		builder.append(" WHERE jobuid = ? ");

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), jobuid);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByBroker(Connection con, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobalert", COLUMN_NAMES);
		builder.append(" WHERE brokeruid = ? ");

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), brokeruid);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByJobAndBroker(Connection con, String jobuid, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobalert", COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? AND brokeruid = ? ");

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), jobuid, brokeruid);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByType(Connection con, String alerttype) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobalert", COLUMN_NAMES);
		builder.append(" WHERE alerttype = ? ");

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), alerttype);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public Integer getCountByConditions(Connection con, String jobuid, String brokeruid, String alerttype, String dismiss, String start, String end) throws SQLException {
		List<Object> validConditions = new ArrayList<>();
		StringBuilder builder = new StringBuilder("SELECT count(*) FROM ");
		builder.append("streamjob.jobalert");
		// Time filters are parsed inside generateConditions, which runs before the try. A
		// malformed start or end therefore escapes as IllegalArgumentException rather than
		// SQLException.
		builder.append(generateConditions(validConditions, jobuid, brokeruid, alerttype, dismiss, start, end,null ,null ,null,null));
	
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			// Bind values sit in validConditions in the same order as their placeholders, so list
			// position i maps to parameter i + 1.
			for (int i = 0; i < validConditions.size(); i++) {
				ps.setObject(i + 1, validConditions.get(i));
			}
			
			ResultSet rs = ps.executeQuery(); 
	        // count(*) yields one row, so the else branch returns 0 only if the driver gives back
	        // no row at all.
	        if(rs.next()) {
	        	return rs.getInt(1);
	        }else {
	        	return 0;
	        }
		} catch (Exception e) {
			throw new SQLException(e);
		} 
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByConditions(Connection con, String jobuid, String brokeruid, String alerttype, String dismiss, String start, String end) throws SQLException {
		List<Object> validConditions = new ArrayList<>();
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobalert", COLUMN_NAMES);
		builder.append(generateConditions(validConditions, jobuid, brokeruid, alerttype, dismiss, start, end,null ,null ,null, null));
		
		// This check runs after generateConditions, so a search with every filter empty is
		// rejected instead of returning the whole table.
		if (validConditions.size() < 1) {
			throw new SQLException("There should be at least one conditon.");
		}
		
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), validConditions.toArray());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByConditionsPaging(Connection con, String jobuid, String brokeruid, String alerttype, String dismiss, String start, String end,
			List<OrderInfo> orderList,Integer limit,Integer offset) throws SQLException {
		List<Object> validConditions = new ArrayList<>();
		StringBuilder builder = new StringBuilder("");
		// Selects the alert columns through the alias ja. The inner joins leave out alerts whose
		// jobuid has no streamjob row or whose brokeruid has no broker row. The left join keeps
		// jobs that have no matching category path row.
		builder.append("SELECT ja.logid, ja.jobuid AS jobuid, ja.brokeruid AS brokeruid, ");
		builder.append("ja.alertcontent, ja.alerttype, ja.dismiss, ja.alerttime, ");
		builder.append("ja.dismissuser, ja.dismissip, ja.dismisstime, ja.comment ");
		builder.append("FROM streamjob.jobalert ja ");
		builder.append("JOIN streamjob.streamjob sj ON ja.jobuid = sj.jobuid ");
		builder.append("JOIN streamjob.broker b ON ja.brokeruid = b.brokeruid ");
		builder.append("LEFT JOIN streamjob.view_categoryfullpath cf ON sj.categoryuid = cf.categoryuid");
		// Passing "ja" prefixes jobuid and brokeruid, which also appear in sj and b through the
		// join conditions, so those names stay unambiguous. Ordering, LIMIT and OFFSET are
		// appended by the same call.
		builder.append(generateConditions(validConditions, jobuid, brokeruid, alerttype, dismiss, start, end,orderList ,limit ,offset, "ja"));
		
		// Limit and offset are also added to validConditions, so a call with no filters but a
		// limit or offset passes this check.
		if (validConditions.size() < 1) {
			throw new SQLException("There should be at least one conditon.");
		}
		
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), validConditions.toArray());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	} 

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		// logid is generated and the last four columns are not set on insert
		List<String> list = new ArrayList<>(Arrays.asList(COLUMN_NAMES));
		// Removing logid by value and then dropping the last four entries leaves the column list
		// for the insert. The six parameters bound below must line up with those remaining
		// columns.
		list.remove("logid");
		list = list.subList(0, list.size() - 4);
		String[] array = list.toArray(new String[list.size()]);
		
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.jobalert", array);
		// ps is declared outside the try so that finally can close it even when preparing or
		// binding fails. Errors from close are swallowed, so they cannot replace the result or the
		// original exception.
		PreparedStatement ps = null;
		
		try {
			ps = con.prepareStatement(builder.toString());
			// Parameters follow COLUMN_NAMES from index 1. Only index 6 is a time:
			// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.fffffffff] form and fails on a
			// missing or malformed value, which surfaces as SQLException.
			ps.setString(1, (String)record.get(COLUMN_NAMES[1]));
			ps.setString(2, (String)record.get(COLUMN_NAMES[2]));
			ps.setString(3, (String)record.get(COLUMN_NAMES[3]));
			ps.setString(4, (String)record.get(COLUMN_NAMES[4]));
			ps.setString(5, (String)record.get(COLUMN_NAMES[5]));
			ps.setTimestamp(6, Timestamp.valueOf((String)record.get(COLUMN_NAMES[6])));
			
			// Returns the row count reported by the driver for the single INSERT.
			return ps.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	@Override
	public int batchInsert(Connection con, List<Map<String, Object>> records) throws SQLException {
		List<String> list = new ArrayList<>(Arrays.asList(COLUMN_NAMES));
		list.remove("logid");
		list = list.subList(0, list.size() - 4);
		String[] array = list.toArray(new String[list.size()]);
		
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.jobalert", array);
		PreparedStatement ps = null;
		
		try {
			ps = con.prepareStatement(builder.toString());
			
			for (Map<String, Object> record : records) {
				ps.setString(1, (String)record.get(COLUMN_NAMES[1]));
				ps.setString(2, (String)record.get(COLUMN_NAMES[2]));
				ps.setString(3, (String)record.get(COLUMN_NAMES[3]));
				ps.setString(4, (String)record.get(COLUMN_NAMES[4]));
				ps.setString(5, (String)record.get(COLUMN_NAMES[5]));
				ps.setTimestamp(6, Timestamp.valueOf((String)record.get(COLUMN_NAMES[6])));
				ps.addBatch();
			}
			
			// Returns the number of statements in the batch, which is the length of the
			// update-count array, not the sum of rows affected. A binding failure on any record
			// throws before executeBatch, so no part of the batch is sent.
			return ps.executeBatch().length;
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.jobalert", COLUMN_NAMES, 1);
		PreparedStatement ps = null;

		try {
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, (String)record.get(COLUMN_NAMES[1]));
			ps.setString(2, (String)record.get(COLUMN_NAMES[2]));
			ps.setString(3, (String)record.get(COLUMN_NAMES[3]));
			ps.setString(4, (String)record.get(COLUMN_NAMES[4]));
			ps.setString(5, (String)record.get(COLUMN_NAMES[5]));
			ps.setTimestamp(6, Timestamp.valueOf((String)record.get(COLUMN_NAMES[6])));
			ps.setString(7, (String)record.get(COLUMN_NAMES[7]));
			ps.setString(8, (String)record.get(COLUMN_NAMES[8]));
			ps.setString(9, (String)record.get(COLUMN_NAMES[9]));
			// The second time field, at index 10, follows the same Timestamp.valueOf format rule
			// as index 6.
			ps.setTimestamp(10, Timestamp.valueOf((String)record.get(COLUMN_NAMES[10])));
			ps.setInt(11, (Integer)record.get(COLUMN_NAMES[0]));

			return ps.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	@Override
	public int batchUpdate(Connection con, List<Map<String, Object>> records) throws SQLException {
		// Binds each record exactly as update does and queues it, so one bad record throws before
		// any queued update is sent.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.jobalert", COLUMN_NAMES, 1);
		PreparedStatement ps = null;
		
		try {
			ps = con.prepareStatement(builder.toString());
			
			for (Map<String, Object> record : records) {
				ps.setString(1, (String)record.get(COLUMN_NAMES[1]));
				ps.setString(2, (String)record.get(COLUMN_NAMES[2]));
				ps.setString(3, (String)record.get(COLUMN_NAMES[3]));
				ps.setString(4, (String)record.get(COLUMN_NAMES[4]));
				ps.setString(5, (String)record.get(COLUMN_NAMES[5]));
				ps.setTimestamp(6, Timestamp.valueOf((String)record.get(COLUMN_NAMES[6])));
				ps.setString(7, (String)record.get(COLUMN_NAMES[7]));
				ps.setString(8, (String)record.get(COLUMN_NAMES[8]));
				ps.setString(9, (String)record.get(COLUMN_NAMES[9]));
				ps.setTimestamp(10, Timestamp.valueOf((String)record.get(COLUMN_NAMES[10])));
				ps.setInt(11, (Integer)record.get(COLUMN_NAMES[0]));
				ps.addBatch();
			}
			
			return ps.executeBatch().length;
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int delete(Connection con, Integer logid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.jobalert");
		builder.append(" WHERE logid = ? ");
		
		PreparedStatement ps = null;

		try {
			ps = con.prepareStatement(builder.toString());
			ps.setInt(1, logid);

			return ps.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	@Override
	public int deleteByJob(Connection con, String jobuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.jobalert");
		builder.append(" WHERE jobuid = ? ");
		
		PreparedStatement ps = null;

		try {
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, jobuid);

			return ps.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	@Override
	public int deleteByBroker(Connection con, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.jobalert");
		builder.append(" WHERE brokeruid = ? ");
		
		PreparedStatement ps = null;

		try {
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, brokeruid);

			return ps.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	@Override
	public int deleteByJobAndBroker(Connection con, String jobuid, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.jobalert");
		builder.append(" WHERE jobuid = ? AND brokeruid = ? ");
		
		PreparedStatement ps = null;

		try {
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, jobuid);
			ps.setString(2, brokeruid);

			return ps.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	@Override
	public int deleteByTime(Connection con, String start, String end) throws SQLException {
		List<Timestamp> validConditions = new ArrayList<>();
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.jobalert");
		PreparedStatement ps = null;
		
		builder.append(" WHERE ");
		// Each bound adds its placeholder plus a trailing " AND ". For example, with only end set,
		// the SQL ends as " WHERE alerttime < ?" after the trim.
		if (start != null && start.length() > 0) {
			// The parse happens before the try, so a malformed bound escapes as
			// IllegalArgumentException rather than SQLException.
			validConditions.add(Timestamp.valueOf(start));
			builder.append("alerttime > ?");
			builder.append(" AND ");
		}
		if (end != null && end.length() > 0) {
			validConditions.add(Timestamp.valueOf(end));
			builder.append("alerttime < ?");
			builder.append(" AND ");
		}
		
		// The check must come before the trim, because cutting five characters from a bare " WHERE
		// " would leave malformed SQL instead of a clear error.
		if (validConditions.size() < 1) {
			throw new SQLException("There should be at least one conditon.");
		}

		// Cuts the final " AND ", which is exactly five characters long.
		builder.setLength(builder.length() - 5);
		try {
			ps = con.prepareStatement(builder.toString());
			
			for (int i = 0; i < validConditions.size(); i++) {
				ps.setTimestamp(i + 1, validConditions.get(i));
			}
			
			return ps.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		}  finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	@Override
	public int deleteByConditions(Connection con, String jobuid, String brokeruid, String alerttype, String dismiss, String start, String end) throws SQLException {
		List<Object> validConditions = new ArrayList<>();
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.jobalert");
		builder.append(generateConditions(validConditions, jobuid, brokeruid, alerttype, dismiss, start, end,null ,null ,null,null));

		if (validConditions.size() < 1) {
			throw new SQLException("There should be at least one conditon.");
		}
		
		try {
			return StreamDBUtil.executeUPDATE(con, builder.toString(), validConditions.toArray());
		} catch (Exception e) {
			throw new SQLException(e);
		} 
	}
	
	/**
	 * Appends a condition for each non-empty filter, then an optional ORDER BY, LIMIT and OFFSET.
	 * Each bound value is added to validConditions in the exact order its ? appears. Example:
	 * jobuid "j1", dismiss "0" and limit 10 give " WHERE jobuid = ? AND dismiss = ? LIMIT ?" with
	 * the values [j1, 0, 10].
	 */
	private StringBuilder generateConditions(List<Object> validConditions, String jobuid, String brokeruid, String alerttype, String dismiss, String start, String end, List<OrderInfo> orderList,Integer limit ,Integer offset,String tableAlias) {
		StringBuilder builder = new StringBuilder(" WHERE ");
		if (jobuid != null && jobuid.length() > 0) {
			validConditions.add(jobuid);
			// Only jobuid and brokeruid take the alias; alerttype, dismiss and alerttime are
			// written without a prefix.
			if (tableAlias != null) {
				builder.append(tableAlias).append(".");
			}
			builder.append("jobuid = ?");
			builder.append(" AND ");
		}
		if (brokeruid != null && brokeruid.length() > 0) {
			validConditions.add(brokeruid);
			if (tableAlias != null) {
				builder.append(tableAlias).append(".");
			}
			builder.append("brokeruid = ?");
			builder.append(" AND ");
		}
		if (alerttype != null && alerttype.length() > 0) {
			validConditions.add(alerttype);
			builder.append("alerttype = ?");
			builder.append(" AND ");
		}
		if (dismiss != null && dismiss.length() > 0) {
			validConditions.add(dismiss);
			builder.append("dismiss = ?");
			builder.append(" AND ");
		}
		// Time bounds are exclusive and parsed by Timestamp.valueOf, which throws
		// IllegalArgumentException for a string not in the yyyy-mm-dd hh:mm:ss form.
		if (start != null && start.length() > 0) {
			validConditions.add(Timestamp.valueOf(start));
			builder.append("alerttime > ?");
			builder.append(" AND ");
		}
		if (end != null && end.length() > 0) {
			validConditions.add(Timestamp.valueOf(end));
			builder.append("alerttime < ?");
			builder.append(" AND ");
		}
		// drop the trailing " AND ", or the whole " WHERE " when there is no condition
		if (validConditions.size()>0){
			builder.setLength(builder.length() - 5);
		}else{
			builder.setLength(builder.length() - 7);
		}
		
		// orderStart marks where " ORDER BY " begins, so the clause can be cut away whole if every
		// entry is skipped. orderPrefixEnd shows whether anything was written after it.
		if (orderList != null && orderList.size() > 0) {
			int orderStart = builder.length();
			builder.append(" ORDER BY ");
			int orderPrefixEnd = builder.length();
			for (OrderInfo info : orderList) {
				if(StrUtil.isBlank(info.getOrderBy())) continue;
				String order = info.getOrderBy();
				// only plain column names may be written into the SQL
				if (!order.matches("[A-Za-z0-9_.]+")) continue;
				// Sorting by categorypath substitutes 'STREAMJOB' for null values, so those rows
				// sort as that text rather than wherever the database places nulls.
				order = order.equalsIgnoreCase("categorypath") ? "COALESCE(categorypath, 'STREAMJOB')" : order;
				builder.append(order).append(" ");
				// Any direction other than DESC, including null, sorts ascending.
				if ("DESC".equalsIgnoreCase(info.getOrderDir())) {
					builder.append("DESC");
				} else {
					builder.append("ASC");
				}
	
				builder.append(", ");
			}
			// Example: the entries [categorypath DESC, "a;b"] give " ORDER BY
			// COALESCE(categorypath, 'STREAMJOB') DESC" once the trailing ", " is cut. If both
			// entries were skipped, the builder would return to orderStart.
			if (builder.length() == orderPrefixEnd) {
				builder.setLength(orderStart);
			} else {
				builder.setLength(builder.length() - 2);
			}
		}

		// LIMIT and OFFSET are bound after the filter values and written after ORDER BY, which
		// matches SQL clause order. Either one may be used alone.
		if(limit != null){
			validConditions.add(limit);
			builder.append(" LIMIT ?");
		}

		if(offset != null){
			validConditions.add(offset);
			builder.append(" OFFSET ?");
		}
		
		return builder;
		
	}

}
