/*
 * Reads rows of the Task table for a caller-supplied connection. Most methods start from the
 * SELECT text that StreamDBUtil builds for the inherited COLUMN_NAMES, append a WHERE clause with
 * one "?" per value, and pass the values in that same order to executeSELECT, which returns the
 * rows as maps. The Vector-filling methods use the static DBUtility helpers instead, and
 * getTaskStatusByJobFlowUid runs its own PreparedStatement. The connection and any transaction
 * belong to the caller.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.api.TaskAPI;
import com.lanmeren.trinity.lib.db.IDBTask;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <p>Title: DBTask</p>
 *
 * <p>Description: DB Data Access Object for Task</p>
 *
 */
@Repository
public class DBTask extends com.lanmeren.trinity.db.impl.DBTask implements IDBTask
{
	/**
	 * Injected helper that builds the SQL text and executes the statements for every
	 * List-returning query here.
	 */
	@Autowired
	private StreamDBUtil dbUtil;
	/**
	 * Used only to probe, once, whether the Task table has a ProcessAddress column.
	 */
	@Autowired
	private TaskAPI taskAPI;

	public DBTask()
	{
	}

	@Override
	public List<Map<String, Object>> getRecordsByUpstreamUid(Connection connection, String upstreamUid) throws SQLException
	{
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Task", COLUMN_NAMES);
		builder.append(" WHERE UpstreamUID=? ;");

		return dbUtil.executeSELECT(connection,builder.toString(),upstreamUid);
	}

	/**
	 * Placeholders are written job/flow uids first, then task types, so args is filled in that
	 * same order. Each set writes "?," per element and then drops the trailing comma.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByJobAndFlowUidsAndTaskTypes(Connection connection,
																			Set<String> jobAndFlowUids, Set<String> taskTypes) throws SQLException
	{
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Task", COLUMN_NAMES);
		builder.append(" WHERE JobAndFlowUID IN (");
		jobAndFlowUids.stream().forEach(uid -> builder.append("?,"));
		builder.setLength(builder.length()-1);
		builder.append(") AND TaskType IN (");
		taskTypes.stream().forEach(type -> builder.append("?,"));
		builder.setLength(builder.length()-1);
		builder.append(");");

        List<String> args = new ArrayList<>(jobAndFlowUids);
        args.addAll(taskTypes);

        return dbUtil.executeSELECT(connection,builder.toString(),args.toArray());
	}

	/**
	 * Each non-null or non-empty filter adds a clause, joined by " AND" unless the text still ends
	 * with "WHERE". With only a begin or only an end date, Txdate must equal that value. With
	 * both, it must fall between them inclusive.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByFilter(Connection connection, String txdateBegin, String txdateEnd,
														Long taskdatetimeBegin, Long taskdatetimeEnd, Set<String> jcsStatuses, Set<String> taskStatuses,
														Set<String> jobAndFlowUids) throws SQLException
	{
        List<Object> args = new ArrayList<>();

        StringBuilder builder = dbUtil.getSelectSQLBuilder("Task", COLUMN_NAMES);
        builder.append(" WHERE");

		if(txdateBegin != null && txdateEnd == null) {
            builder.append(" Txdate = ?");
            args.add(txdateBegin);
		}
		else
		if(txdateBegin == null && txdateEnd != null) {
            builder.append(" Txdate = ?");
            args.add(txdateEnd);
		}
		else
		if(txdateBegin != null && txdateEnd != null) {
            builder.append(" Txdate BETWEEN ? AND ?");
            args.add(txdateBegin);
            args.add(txdateEnd);
		}

		// Task date-times are packed as yyyyMMddHHmmss-style longs. For example, 12345678093045
		// splits into TaskDate 12345678 and hour-minute (093045)/100 = 930. A lone begin value
		// keeps that day at or after TaskTime 93000, ignoring the seconds.
		if(taskdatetimeBegin != null && taskdatetimeEnd == null) {
			if(!(builder.toString().endsWith("WHERE"))) builder.append(" AND");
			Long taskdateBegin = taskdatetimeBegin/1000000;
			Long tasktimeHMBegin = (taskdatetimeBegin%1000000)/100;
			builder.append(" TaskDate = ? AND TaskTime >= ?");
            args.add(taskdateBegin);
            args.add(tasktimeHMBegin*100);
		}
		else
		if(taskdatetimeBegin == null && taskdatetimeEnd != null) {
			if(!(builder.toString().endsWith("WHERE"))) builder.append(" AND");
			Long taskdateEnd = taskdatetimeEnd/1000000;
			Long tasktimeHMEnd = (taskdatetimeEnd%1000000)/100;
			builder.append(" TaskDate = ? AND TaskTime <= ?");
            args.add(taskdateEnd);
            args.add(tasktimeHMEnd*100+59);
		}
		else
		if(taskdatetimeBegin != null && taskdatetimeEnd != null) {
			if(!(builder.toString().endsWith("WHERE"))) builder.append(" AND");
			Long taskdateBegin = taskdatetimeBegin/1000000;
			Long tasktimeHMBegin = (taskdatetimeBegin%1000000)/100;
			Long taskdateEnd = taskdatetimeEnd/1000000;
			Long tasktimeHMEnd = (taskdatetimeEnd%1000000)/100;
			builder.append(" (");
			builder.append("   TaskDate < ? OR ");
			builder.append("  (TaskDate = ? AND TaskTime <= ?) ");
			builder.append(")");
			builder.append(" AND (");
			builder.append("   TaskDate > ? OR ");
			builder.append("  (TaskDate = ? AND TaskTime >= ?) ");
			builder.append(")");
            args.add(taskdateEnd);
            args.add(taskdateEnd);
            args.add(tasktimeHMEnd*100+59);
            args.add(taskdateBegin);
            args.add(taskdateBegin);
            args.add(tasktimeHMBegin*100);
		}

		if(!jcsStatuses.isEmpty()) {
			if (!(builder.toString().endsWith("WHERE"))) builder.append(" AND");
			builder.append(" JCSStatus IN (");
			jcsStatuses.forEach(item -> builder.append("?,"));
			builder.setLength(builder.length()-1);
			builder.append(")");
		}

        if(!taskStatuses.isEmpty()) {
			if (!(builder.toString().endsWith("WHERE"))) builder.append(" AND");
			builder.append(" TaskStatus IN (");
			taskStatuses.forEach(item -> builder.append("?,"));
			builder.setLength(builder.length()-1);
			builder.append(")");
		}

        if(!jobAndFlowUids.isEmpty()) {
			if (!(builder.toString().endsWith("WHERE"))) builder.append(" AND");
			builder.append(" JobAndFlowUID IN (");
			jobAndFlowUids.forEach(item -> builder.append("?,"));
			builder.setLength(builder.length()-1);
			builder.append(")");
		}

        // The set values are appended after all the date and time args, in the same order as their
        // clauses above, so the binding matches the placeholder order.
        args.addAll(jcsStatuses);
        args.addAll(taskStatuses);
        args.addAll(jobAndFlowUids);

		// When no filter applied, the dangling " WHERE" (6 characters) is cut, and the query
		// returns the whole table.
		if (builder.toString().endsWith(" WHERE")) builder.setLength(builder.length()-6);

		return dbUtil.executeSELECT(connection,builder.toString(),args.toArray());
	}

	/**
	 * With excludeFutureTask set, the database function f_convertdate combines TaskDate and
	 * TaskTime, and only rows due by now() are kept.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByJobAndFlowUids(Connection connection, Set<String> jobAndFlowUids, boolean excludeFutureTask) throws SQLException
	{
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Task", COLUMN_NAMES);
		builder.append(" WHERE JobAndFlowUID IN (");
		jobAndFlowUids.forEach(jobAndFlowUid -> builder.append("?,"));
		builder.setLength(builder.length()-1);
		if(excludeFutureTask)
			builder.append(") AND f_convertdate(TaskDate,TaskTime) <= now();");
		else
			builder.append(");");

		return dbUtil.executeSELECT(connection,builder.toString(),jobAndFlowUids.toArray());
	}

	/**
	 * TaskAPI.hasProcessAddress is a shared static: null means not yet probed, so the first call
	 * runs the probe and later calls reuse the result. ProcessAddress is selected only when the
	 * probe found it.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByFlowTaskUid(Connection connection, String flowTaskUid) throws SQLException{
		List<String> columnNames = new ArrayList<>(Arrays.asList(COLUMN_NAMES));
		if(TaskAPI.hasProcessAddress==null)  // 如果未进行过测试，则进行测试
			taskAPI.testHasProcessAddress();
		if(Boolean.TRUE.equals(TaskAPI.hasProcessAddress))  // 存在ProcessAddress字段，则加入进查询语句
			columnNames.add("ProcessAddress");

		StringBuilder builder = dbUtil.getSelectSQLBuilder("Task",columnNames.toArray(new String[0]));
		builder.append(" WHERE FlowTaskUID=?;");
		return dbUtil.executeSELECT(connection,builder.toString(),flowTaskUid);
	}

	@Override
	public List<Map<String, Object>> getRecordsByUids(Connection connection, Set<String> taskUids) throws SQLException
	{
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Task", COLUMN_NAMES);
		builder.append(" WHERE TaskUID IN (");
		taskUids.forEach(taskUid -> builder.append("?,"));
		builder.setLength(builder.length()-1);
		builder.append(");");

		return dbUtil.executeSELECT(connection,builder.toString(),taskUids.toArray());
	}

	/**
	 *  根据TaskUID查找各个任务的："JobAndFlowUID","TaskType"
	 */
	@Override
	public Map<String,String> getJobAndFlowUidsAndTaskTypesByTaskUids(Connection connection, Set<String> taskUids) throws SQLException
	{
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Task",new String[]{"JobAndFlowUID","TaskType"});
		builder.append(" WHERE TaskUID IN (");
		taskUids.forEach(taskUid -> builder.append("?,"));
		builder.setLength(builder.length()-1);
		builder.append(");");

		Map<String,String> ret = new HashMap<>();
		dbUtil.executeSELECT(connection,builder.toString(),taskUids.toArray()).forEach(row -> ret.put((String) row.get("jobandflowuid"), (String) row.get("tasktype")));
		return ret;
	}

	/**
	 *  根据任务执行状态查找任务记录。
	 */
	@Override
	public List<Map<String, Object>> getRecordsByTaskStatuses(Connection connection, Set<String> taskStatuses) throws SQLException
	{
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Task", COLUMN_NAMES);
		builder.append(" WHERE TaskStatus IN (");
		taskStatuses.forEach(taskUid -> builder.append("?,"));
		builder.setLength(builder.length()-1);
		builder.append(");");

		return dbUtil.executeSELECT(connection,builder.toString(),taskStatuses.toArray());
	}

	/**
	 * Each status's placeholder and parameter are added in the same loop, so they stay aligned.
	 * The rows kept are those due at or before the given taskDate and taskTime.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByTaskStatusesAndTaskDateTime(Connection connection, Set<String> taskStatuses, Integer taskDate, Integer taskTime) throws SQLException
	{
		List<Object> params = new ArrayList<>();
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Task", COLUMN_NAMES);
		builder.append(" WHERE TaskStatus IN (");
		taskStatuses.forEach(taskStatus -> {builder.append("?,");params.add(taskStatus);});
		builder.setLength(builder.length()-1);
		builder.append(") ");
		builder.append("AND (taskdate < ? OR (taskdate = ? AND tasktime <= ?));");
		params.add(taskDate);
		params.add(taskDate);
		params.add(taskTime);

		return dbUtil.executeSELECT(connection,builder.toString(),params.toArray());
	}

	@Override
	public List<Map<String, Object>> getNeedConfirmationRecords(Connection connection) throws SQLException
	{
		StringBuilder builder = dbUtil.getSelectSQLBuilder("Task", COLUMN_NAMES);
		builder.append(" WHERE ConfirmJob IN ('11', '21');");

		return dbUtil.executeSELECT(connection,builder.toString());
	}

	/**
	 * Function : getRecordsByTaskStatus
	 *
	 * Description: Select (all columns) records from Task with condition of TaskStatus
	 *
	 * @param con
	 * @param status
	 * @param records
	 * @throws SQLException
	 */
	@Override
	public void getRecordsByTaskStatus( Connection con, String status, Vector<Map<String, Object>> records) throws SQLException
	{
		String sqltext = com.lanmeren.trinity.lib.db.DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		sqltext += " WHERE taskstatus = ?";
		try
		{
			com.lanmeren.trinity.lib.db.DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,records,status);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}

	/**
	 * startDateTime and endDateTime hold {date, time}, and their ints are written into the SQL
	 * text; only status is bound. A null endDateTime leaves no upper bound. For status "R"
	 * (trimmed, any case), the upper bound is also checked on the start columns, and for other
	 * statuses on enddate/endtime.
	 */
	@Override
	public void getRecordsByTaskStatusAndExeTime(Connection con, String status, int[] startDateTime, int[] endDateTime, Vector<Map<String, Object>> records) throws SQLException
	{
		String sqltext = com.lanmeren.trinity.lib.db.DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
        sqltext += " WHERE taskstatus = ?";
        sqltext+=" AND ( (startdate = "+startDateTime[0] + " AND starttime >="+startDateTime[1] +") OR (startdate > "+startDateTime[0] +") )" ;
        if (endDateTime != null) {
            if(status.trim().equalsIgnoreCase("R"))
                sqltext+=" AND ( (startdate = "+endDateTime[0] + " AND starttime <="+endDateTime[1] +") OR (startdate < "+endDateTime[0] +") )" ;
            else
                sqltext+=" AND ( (enddate = "+endDateTime[0] + " AND endtime <="+endDateTime[1] +") OR (enddate < "+endDateTime[0] +") )" ;
        }
		try
		{
			com.lanmeren.trinity.lib.db.DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,records,status);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}

	/**
	 * Same bounding as above, but on taskdate and tasktime for every status.
	 */
	@Override
	public void getRecordsByTaskStatusAndTaskTime(Connection con, String status, int[] startDateTime, int[] endDateTime, Vector<Map<String, Object>> records) throws SQLException
	{
		String sqltext = com.lanmeren.trinity.lib.db.DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		sqltext += " WHERE taskstatus = ?";
		sqltext+=" AND ( (taskdate = "+startDateTime[0] + " AND tasktime >="+startDateTime[1] +") OR (taskdate > "+startDateTime[0] +") )" ;
		if (endDateTime != null) {
			sqltext+=" AND ( (taskdate = "+endDateTime[0] + " AND tasktime <="+endDateTime[1] +") OR (taskdate < "+endDateTime[0] +") )" ;
		}
		try
		{
			com.lanmeren.trinity.lib.db.DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,records,status);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}

	/**
	 * Maps the type name to its one-letter code: "Flow"→F, "FlowJob"→X, "JobDAG"→D, "DAGJob"→Y.
	 * Any other name, including "Job", becomes J. Returns the status of the first matching row, or
	 * null when none matches.
	 */
	@Override
	public String getTaskStatusByJobFlowUid(Connection con, String uid, String tasktype) throws SQLException {
		String taskType = "J";
		if(tasktype.equals("Flow")){
			taskType = "F";
		}else if(tasktype.equals("FlowJob")){
			taskType = "X";
		}else if(tasktype.equals("JobDAG")){
			taskType = "D";
		}else if(tasktype.equals("DAGJob")){
			taskType = "Y";
		}
		String sqltext = "SELECT taskstatus from task where jobandflowuid = ? And TaskType = ?;";
		String taskstatus = null;
		PreparedStatement s = null;
		ResultSet r = null;
		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			s.setString(2, taskType);
			r = s.executeQuery( );
			if ( r.next( ) )
				taskstatus = r.getString(1);
			s.close();
			return taskstatus;
		}
		catch(SQLException e){
			throw e;
		}
		finally {
			if (r != null) r.close();
			if (s != null) s.close();
		}
	}

	/**
	 * Selects only the columns named in list, for one JobAndFlowUID, across the five task type
	 * codes, ordered by task date then time. A LIMIT is appended only when limit is positive.
	 */
	@Override
	public void getRecordsByUuidEx(Connection con, String uuid, Integer limit, Vector<Map<String, Object>> records, List<String> list) throws SQLException {
		String[] colNames = list.toArray(new String[0]);
		String sqltext = com.lanmeren.trinity.lib.db.DBUtility.getSELECTStatement("Task", colNames);
		sqltext += " WHERE JobAndFlowUID = ? AND TaskType IN ('J','X','F','Y','D') ORDER BY TaskDate,TaskTime";
		if(null != limit && limit>0){
			sqltext += " limit " + limit;
		}
		try
		{
			com.lanmeren.trinity.lib.db.DBUtility.executeSELECT(con,sqltext,colNames,records,uuid);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}
}
