/*
 * Reads and changes rows of the Task table over JDBC, and moves rows into TaskLog, for the IDBTask
 * and IDBTask4ConsoleView interfaces. Each method takes the caller's Connection, builds SQL text,
 * binds the caller's values as parameters and closes the statements it opens. Rows come back as
 * maps from column name to value, either added to a caller-supplied Vector or put into a Map keyed
 * by TaskUID. Single-row reads and plain lists go through DBUtility.executeSELECT, while the bulk
 * and filtered reads run their own statements and share queryTaskWithGivenUuid and
 * getParameterCondition, which expand an IN list to one placeholder per id. The class keeps no
 * fields and never commits or rolls back, so transaction boundaries belong to whoever owns the
 * Connection.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBTask;
import com.lanmeren.trinity.db.IDBTask4ConsoleView;
import com.lanmeren.trinity.db.IDBTaskLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * Holds no instance state: every result is written into the map, vector or buffer the caller
 * passes in, and nothing is cleared first, so repeated calls with the same container accumulate
 * entries.
 */
public class DBTask implements IDBTask, IDBTask4ConsoleView {

	/**
	 * Reads one Task row by its TaskUID using the shared COLUMN_NAMES list; the id is bound as the
	 * single placeholder, never concatenated into the SQL text.
	 */
	@Override
	public void getRecord(Connection con, String taskuid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		sqltext += " WHERE TaskUID = ?";
		// Each catch of this shape only rethrows the SQLException unchanged, so the caller sees
		// the original error and state.
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, taskuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Same lookup as getRecord, but the caller chooses the columns; the list is turned into an
	 * array once and that one array is used both to build the SELECT and to read the row back, so
	 * the two always agree in order.
	 */
	@Override
	public void getRecordEx(Connection con, String taskuid, Map<String, Object> record, List<String> list)
			throws SQLException {

		String[] colNames = list.toArray(new String[0]);
		String sqltext = DBUtility.getSELECTStatement("Task", colNames);
		sqltext += " WHERE TaskUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, colNames, record, taskuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Finds a Task row by the pair of FlowTaskUID and JobAndFlowUID rather than by TaskUID.
	 */
	@Override
	public void getRecordExFlowJob(Connection con, String flowTaskUID, String jobUID, Map<String, Object> record,
			List<String> list) throws SQLException {
		String[] colNames = list.toArray(new String[0]);
		String sqltext = DBUtility.getSELECTStatement("Task", colNames);
		sqltext += " WHERE FlowTaskUID = ? AND JobAndFlowUID = ?";
		try {
			// The two ids are bound in the order their placeholders appear: flowTaskUID first,
			// then jobUID.
			DBUtility.executeSELECT(con, sqltext, colNames, record, flowTaskUID, jobUID);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Looks up one task together with its upstream job's names from view_jobupstream, first in the
	 * live task table and, if that yields nothing, in tasklog.
	 */
	@Override
	public void getRecordUpStream(Connection con, String taskUID, String jobAndFlowUID, Map<String, Object> record)
			throws SQLException {
		// The test on js.StreamJobUID sits in the WHERE clause, so a task with no matching row in
		// view_jobupstream produces no result even though the join is a LEFT JOIN.
		String sqltext = "SELECT js.BusentityName, js.CategoryName, js.UpstreamJobName, t.TaskType, t.TXDate, t.TaskUID, t.JobAndFlowUID, t.JCSStatus, t.TaskStatus, t.TaskDate, t.TaskTime, t.UpstreamUID, t.UpstreamStatus, t.UpstreamSync "
				+ "From task t LEFT JOIN view_jobupstream js ON t.JobAndFlowUID = js.ParentJobUID "
				+ "WHERE t.TaskUID = ? AND js.StreamJobUID = ? "
				+ "ORDER BY BusentityName, CategoryName, UpstreamJobName";
		try {
			// Each name here must match a column produced by the SELECT above; the list is reused
			// for the tasklog query after three names are removed.
			List<String> list = new ArrayList<String>();
			list.add("BusentityName");
			list.add("CategoryName");
			list.add("UpstreamJobName");
			list.add("TaskUID");
			list.add("JobAndFlowUID");
			list.add("TaskType");
			list.add("TXDate");
			list.add("JCSStatus");
			list.add("TaskStatus");
			list.add("TaskDate");
			list.add("TaskTime");
			list.add("UpstreamUID");
			list.add("UpstreamStatus");
			list.add("UpstreamSync");
			DBUtility.executeSELECT(con, sqltext, list.toArray(new String[0]), record, taskUID,
					jobAndFlowUID);
			// An empty record after the first query is the signal to fall back to tasklog; a row
			// found in task means tasklog is never queried.
			if (record.size() == 0) {
				sqltext = "SELECT js.BusentityName, js.CategoryName, js.UpstreamJobName, t.TaskType, t.TXDate, t.TaskUID, t.JobAndFlowUID, t.TaskStatus, t.TaskDate, t.TaskTime, t.UpstreamUID "
						+ "From tasklog t LEFT JOIN view_jobupstream js ON t.JobAndFlowUID = js.ParentJobUID "
						+ "WHERE t.TaskUID = ? AND js.StreamJobUID = ? "
						+ "ORDER BY BusentityName, CategoryName, UpstreamJobName";
				// The tasklog query selects neither JCSStatus, UpstreamStatus nor UpstreamSync, so
				// those names are dropped; List.remove(Object) removes the first equal entry and
				// leaves the other eleven names in order.
				list.remove("JCSStatus");
				list.remove("UpstreamStatus");
				list.remove("UpstreamSync");
				DBUtility.executeSELECT(con, sqltext, list.toArray(new String[0]), record, taskUID,
						jobAndFlowUID);
			}
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Collects every task whose UpstreamUID is the given id, from both the live task table and
	 * tasklog, into one vector.
	 */
	@Override
	public void getRecordDownStream(Connection con, String upstreamUID, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = "SELECT js.BusentityName, js.CategoryName, js.StreamJobName, t.JobAndFlowUID, t.TaskType, t.TXDate, t.TaskUID, t.JCSStatus, t.TaskStatus, t.TaskDate, t.TaskTime, t.UpstreamUID, t.UpstreamStatus, t.UpstreamSync "
				+ "From task t LEFT JOIN view_jobstream js ON t.JobAndFlowUID = js.StreamJobUID "
				+ "WHERE t.UpstreamUID = ? ORDER BY BusentityName, CategoryName, StreamJobName";
		try {
			List<String> list = new ArrayList<String>();
			list.add("BusentityName");
			list.add("CategoryName");
			list.add("StreamJobName");
			list.add("TaskUID");
			list.add("JobAndFlowUID");
			list.add("TaskType");
			list.add("TXDate");
			list.add("JCSStatus");
			list.add("TaskStatus");
			list.add("TaskDate");
			list.add("TaskTime");
			list.add("UpstreamUID");
			list.add("UpstreamStatus");
			list.add("UpstreamSync");
			// Both queries always run and append to the same vector: task rows first, tasklog rows
			// after. Each half is sorted on its own, so the combined vector is not sorted as a
			// whole; for example B from task, then A from tasklog.
			DBUtility.executeSELECT(con, sqltext, list.toArray(new String[0]), records, upstreamUID);
			// Rows added by this second query carry only eleven keys, without the three status
			// columns the task rows have.
			sqltext = "SELECT js.BusentityName, js.CategoryName, js.StreamJobName, t.JobAndFlowUID, t.TaskType, t.TXDate, t.TaskUID, t.TaskStatus, t.TaskDate, t.TaskTime, t.UpstreamUID "
					+ "From tasklog t LEFT JOIN view_jobstream js ON t.JobAndFlowUID = js.StreamJobUID "
					+ "WHERE t.UpstreamUID = ? ORDER BY BusentityName, CategoryName, StreamJobName";
			list.remove("JCSStatus");
			list.remove("UpstreamStatus");
			list.remove("UpstreamSync");
			DBUtility.executeSELECT(con, sqltext, list.toArray(new String[0]), records, upstreamUID);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Same downstream query as the first half of getRecordDownStream, but only over the live task
	 * table; tasklog rows are never added.
	 */
	@Override
	public void getRecordDownStreamTask(Connection con, String upstreamUID, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = "SELECT js.BusentityName, js.CategoryName, js.StreamJobName, t.JobAndFlowUID, t.TaskType, t.TXDate, t.TaskUID, t.JCSStatus, t.TaskStatus, t.TaskDate, t.TaskTime, t.UpstreamUID, t.UpstreamStatus, t.UpstreamSync "
				+ "From task t LEFT JOIN view_jobstream js ON t.JobAndFlowUID = js.StreamJobUID "
				+ "WHERE t.UpstreamUID = ? ORDER BY BusentityName, CategoryName, StreamJobName";
		try {
			List<String> list = new ArrayList<String>();
			list.add("BusentityName");
			list.add("CategoryName");
			list.add("StreamJobName");
			list.add("TaskUID");
			list.add("JobAndFlowUID");
			list.add("TaskType");
			list.add("TXDate");
			list.add("JCSStatus");
			list.add("TaskStatus");
			list.add("TaskDate");
			list.add("TaskTime");
			list.add("UpstreamUID");
			list.add("UpstreamStatus");
			list.add("UpstreamSync");
			DBUtility.executeSELECT(con, sqltext, list.toArray(new String[0]), records, upstreamUID);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Reads one task by TaskUID with its own fixed column array that ends in XMLData, instead of
	 * the shared COLUMN_NAMES list.
	 */
	@Override
	public void getRecordXMLData(Connection con, String taskuid, Map<String, Object> record) throws SQLException {
		String[] colnames = { "TaskUID", "RunningCount", "TaskType", "JobAndFlowUID", "FrequencyUID", "TaskDate",
				"TaskTime", "JCSStatus", "TaskStatus", "StartDate", "StartTime", "EndDate", "EndTime", "TXDate",
				"BypassError", "RerunStep", "DownStream", "Reason", "XMLData" };
		String sqltext = DBUtility.getSELECTStatement("Task", colnames);
		sqltext += " WHERE TaskUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, colnames, record, taskuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Loads every Task row, unfiltered and in no stated order, into the vector.
	 */
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Keeps one row per JobAndFlowUID: the first one in TaskDate, TaskTime order, so the earliest
	 * task of each job or flow.
	 */
	@Override
	public void getRecordsDistinct(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		// The ORDER BY groups equal JobAndFlowUID values together; the skip test below only
		// compares each row with the one before it, so without this order a job could appear more
		// than once.
		sqltext += " ORDER BY JobAndFlowUID, TaskDate, Tasktime";

		Statement s = null;
		ResultSet r = null;

		String preJobAndFlowUID = "";
		try {
			s = con.createStatement();
			// Asks the driver to fetch rows in chunks of 1000 rather than holding the whole result
			// at once.
			s.setFetchSize(1000);
			r = s.executeQuery(sqltext);
			while (r.next()) {

				Object col;
				Map<String, Object> data = new HashMap<String, Object>();
				String jfuid = r.getString("JobAndFlowUID");
				// Rows whose JobAndFlowUID equals the previous kept row are skipped. Example: rows
				// (A, date 1), (A, date 2), (B, date 1) keep (A, date 1) and (B, date 1).
				if (preJobAndFlowUID.equals(jfuid)) {
					continue;
				}
				// Copies every COLUMN_NAMES value of the current row into a fresh map, so each
				// vector entry is independent of the ResultSet.
				for (int i = 0; i < COLUMN_NAMES.length; i++) {
					col = r.getObject(COLUMN_NAMES[i]);
					data.put(COLUMN_NAMES[i], col);
				}
				records.add(data);
				preJobAndFlowUID = jfuid;
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Returns the whole Task table reduced by DISTINCT ON to one row per (JobAndFlowUID, TaskType,
	 * TaskDate, TaskTime), keyed by TaskUID in the caller's map.
	 */
	@Override
	public void getRecordsMapDistinct(Connection con, Map<String, Map<String, Object>> records) throws SQLException {

		StringBuffer sqltext = new StringBuffer();
		// DISTINCT ON keeps the first row of each key group in ORDER BY order; because the ORDER
		// BY lists only the key columns, the SQL does not determine which of several rows sharing
		// a key is kept.
		sqltext.append("SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) ");

		for (int i = 0; i < COLUMN_NAMES.length; i++) {
			sqltext.append("T.").append(COLUMN_NAMES[i]).append(", ");
		}
		// 去掉最后的", "
		sqltext.setLength(sqltext.length() - 2);
		// Every selected column was written as T.<name>, so the table must carry the alias T here.
		sqltext.append(" FROM ").append("Task").append(" T ");

		sqltext.append(" ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime ");

		Statement stmt = null;
		ResultSet results = null;
		try {
			stmt = con.createStatement();
			stmt.setFetchSize(1000);
			results = stmt.executeQuery(sqltext.toString());
			while (results.next()) {
				Object col;
				Map<String, Object> data = new HashMap<String, Object>();
				String taskuid = results.getString("TaskUID");

				for (int i = 0; i < COLUMN_NAMES.length; i++) {
					col = results.getObject(COLUMN_NAMES[i]);
					data.put(COLUMN_NAMES[i], col);
				}
				// Entries are keyed by TaskUID and put into the caller's map as they arrive; an
				// existing entry with the same TaskUID is replaced.
				records.put(taskuid, data);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (results != null) {
				try {
					results.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Selects the task rows for jobs, flows and DAGs that match LIKE patterns on domain name,
	 * business entity name and category name, where a filter equal to "%" means that filter is not
	 * applied.
	 */
	@Override
	public void getFilteredAllViewMap(Connection con, Map<String, Map<String, Object>> records,
			String filterDomainName, String filterBusinessEntityName, String filterCategoryName) throws SQLException {
		// Each filter that is not exactly "%" sets one bit: domain 4, business entity 2, category
		// 1. Example: domain "%", entity "Fin%", category "Daily%" gives 2|1 = 3, so case 3 runs.
		// A null filter is not "%", so it sets its bit and is bound to LIKE, which then matches no
		// row.
		int sqlIdx = 0;// 用于标识使用哪一个sql
		if (!"%".equals(filterDomainName)) {
			sqlIdx |= 0x4;
		}
		if (!"%".equals(filterBusinessEntityName)) {
			sqlIdx |= 0x2;
		}
		if (!"%".equals(filterCategoryName)) {
			sqlIdx |= 0x1;
		}

		String sql;
		switch (sqlIdx) {
		case 1: { // Category Name
			// cte_category holds categories whose name matches. cte_job is the UNION of jobs,
			// flows and DAGs in those categories, plus the member jobs of matching flows
			// (view_flowmapjob) and DAGs (view_dagmapjob), so a member job is included through its
			// flow's or DAG's category even if its own differs. The outer query keeps Task rows
			// whose JobAndFlowUID is in cte_job, reduced by DISTINCT ON as in
			// getRecordsMapDistinct.
			sql = "WITH cte_category AS (SELECT C.categoryuid AS categoryuid FROM jobcategory C  "
					+ "WHERE C.categoryname LIKE ? ), "
					+ "cte_flowjob AS (SELECT JFJ.jobflowuid, JFJ.jobuid FROM view_flowmapjob JFJ), "
					+ "cte_dagjob AS (SELECT JDJ.jobdaguid, JDJ.jobuid FROM view_dagmapjob JDJ), "
					+ "cte_job AS (SELECT J.jobuid AS tempuid FROM job J "
					+ " INNER JOIN cte_category C ON C.categoryuid = J.categoryuid " + " UNION "
					+ " SELECT JF.jobflowuid AS tempuid FROM jobflow JF INNER JOIN cte_category C ON C.categoryuid = JF.categoryuid "
					+ "UNION " + " SELECT JD.jobdaguid AS tempuid FROM jobdag JD INNER JOIN cte_category C ON C.categoryuid = JD.categoryuid "
					+ "UNION " + " SELECT C.jobuid AS tempuid FROM jobflow JF "
					+ " INNER JOIN cte_flowjob C ON C.jobflowuid = JF.jobflowuid "
					+ " INNER JOIN cte_category CT ON CT.categoryuid = JF.categoryuid " + " UNION "
					+ " SELECT C.jobuid AS tempuid FROM jobdag JD "
					+ " INNER JOIN cte_dagjob C ON C.jobdaguid = JD.jobdaguid"
					+ " INNER JOIN cte_category CT ON CT.categoryuid = JD.categoryuid " + ")"
					+ " SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID, T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, "
					+ " T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, "
					+ " T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, T.Priority, "
					+ " T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob FROM Task T "
					+ " INNER JOIN cte_job J ON J.tempuid = T.jobandflowuid ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime";
			break;
		}
		case 2: { // Business Entity Name
			// Here the categories are those linked through busentitycategory to business entities
			// whose name matches; a category linked to several matching entities repeats in
			// cte_category, and the UNIONs in cte_job remove the repeats.
			sql = "WITH cte_category AS (SELECT BC.categoryuid AS categoryuid FROM busentity B  "
					+ "INNER JOIN busentitycategory BC ON BC.busentityuid = B.busentityuid WHERE B.busentityname LIKE ?), "
					+ "cte_flowjob AS (SELECT JFJ.jobflowuid, JFJ.jobuid FROM view_flowmapjob JFJ), "
					+ "cte_dagjob AS (SELECT JDJ.jobdaguid, JDJ.jobuid FROM view_dagmapjob JDJ), "
					+ "cte_job AS (SELECT J.jobuid AS tempuid FROM job J "
					+ " INNER JOIN cte_category C ON C.categoryuid = J.categoryuid "
					+ " UNION " + " SELECT JF.jobflowuid AS tempuid FROM jobflow JF"
					+ " INNER JOIN cte_category C ON C.categoryuid = JF.categoryuid"
					+ " UNION " + " SELECT C.jobuid AS tempuid FROM jobflow JF "
					+ " INNER JOIN cte_flowjob C ON C.jobflowuid = JF.jobflowuid "
					+ " INNER JOIN cte_category CT ON CT.categoryuid = JF.categoryuid "
					+ " UNION " + " SELECT JD.jobdaguid AS tempuid FROM jobdag JD"
					+ " INNER JOIN cte_category C ON C.categoryuid = JD.categoryuid "
					+ " UNION " + " SELECT C.jobuid AS tempuid FROM jobdag JD "
					+ " INNER JOIN cte_dagjob C ON C.jobdaguid = JD.jobdaguid"
					+ " INNER JOIN cte_category CT ON CT.categoryuid = JD.categoryuid " + ")"
					+ " SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID, T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, "
					+ " T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, "
					+ " T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, T.Priority, "
					+ " T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob FROM Task T "
					+ " INNER JOIN cte_job J ON J.tempuid = T.jobandflowuid ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime";
			break;
		}
		case 3: { // Business Entity Name + Category Name
			// A category qualifies only if its own name matches and it is linked to a business
			// entity whose name also matches; the two LIKE placeholders appear entity first, then
			// category.
			sql = "WITH cte_category AS (SELECT C.categoryuid AS categoryuid FROM jobcategory C  "
					+ "INNER JOIN busentitycategory BC ON BC.categoryuid = C.categoryuid "
					+ "INNER JOIN busentity B ON B.busentityuid = BC.busentityuid "
					+ "WHERE B.busentityname LIKE ? AND C.categoryname LIKE ? ), "
					+ "cte_flowjob AS (SELECT JFJ.jobflowuid, JFJ.jobuid FROM view_flowmapjob JFJ), "
					+ "cte_dagjob AS (SELECT JDJ.jobdaguid, JDJ.jobuid FROM view_dagmapjob JDJ), "
					+ "cte_job AS (SELECT J.jobuid AS tempuid FROM job J "
					+ " INNER JOIN cte_category C ON C.categoryuid = J.categoryuid " + " UNION "
					+ " SELECT JF.jobflowuid AS tempuid FROM jobflow JF "
					+ "INNER JOIN cte_category C ON C.categoryuid = JF.categoryuid " + "UNION "
					+ " SELECT C.jobuid AS tempuid FROM jobflow JF "
					+ " INNER JOIN cte_flowjob C ON C.jobflowuid = JF.jobflowuid "
					+ " INNER JOIN cte_category CT ON CT.categoryuid = JF.categoryuid " + "UNION "
					+ " SELECT JD.jobdaguid AS tempuid FROM jobdag JD "
					+ "INNER JOIN cte_category C ON C.categoryuid = JD.categoryuid " + "UNION "
					+ " SELECT C.jobuid AS tempuid FROM jobdag JD "
					+ " INNER JOIN cte_dagjob C ON C.jobdaguid = JD.jobdaguid"
					+ " INNER JOIN cte_category CT ON CT.categoryuid = JD.categoryuid " + ")"
					+ " SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID, T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, "
					+ " T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, "
					+ " T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, T.Priority, "
					+ " T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob FROM Task T "
					+ " INNER JOIN cte_job J ON J.tempuid = T.jobandflowuid ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime";
			break;
		}
		case 4: { // Domain Name
			// Only the domain is filtered: jobs, flows and DAGs are picked by their domainuid, and
			// members of picked flows and DAGs are added through the two mapping views. The quoted
			// "domain" and "name" identifiers are kept quoted in the SQL text.
			sql = "WITH cte_domain AS (SELECT D.domainuid AS domainuid FROM \"domain\" D WHERE D.\"name\" LIKE ? ), "
					+ "cte_flowjob AS (SELECT JFJ.jobflowuid, JFJ.jobuid FROM view_flowmapjob JFJ), "
					+ "cte_dagjob AS (SELECT JDJ.jobdaguid, JDJ.jobuid FROM view_dagmapjob JDJ), "
					+ "cte_job AS (SELECT J.jobuid AS tempuid FROM job J " + " INNER JOIN cte_domain D ON D.domainuid = J.domainuid "
					+ "UNION "
					+ " SELECT JF.jobflowuid AS tempuid FROM jobflow JF INNER JOIN cte_domain D ON D.domainuid = JF.domainuid "
					+ " UNION " + " SELECT C.jobuid AS tempuid FROM jobflow JF "
					+ " INNER JOIN cte_flowjob C ON C.jobflowuid = JF.jobflowuid "
					+ " INNER JOIN cte_domain D ON D.domainuid = JF.domainuid " + " UNION "
					+ " SELECT JD.jobdaguid AS tempuid FROM jobdag JD INNER JOIN cte_domain D ON D.domainuid = JD.domainuid "
					+ " UNION " + " SELECT C.jobuid AS tempuid FROM jobdag JD "
					+ " INNER JOIN cte_dagjob C ON C.jobdaguid = JD.jobdaguid"
					+ " INNER JOIN cte_domain D ON D.domainuid = JD.domainuid " + ")"
					+ " SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID, T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, "
					+ " T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, "
					+ " T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, T.Priority, "
					+ " T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob FROM Task T "
					+ " INNER JOIN cte_job J ON J.tempuid = T.jobandflowuid ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime";
			break;
		}
		case 5: { // Domain Name + Category Name
			// Each job, flow or DAG must match both the category name and the domain name on the
			// same row; member jobs qualify through their flow's or DAG's category and domain.
			sql = "WITH cte_domain AS (SELECT D.domainuid AS domainuid FROM \"domain\" D WHERE D.\"name\" LIKE ? ), "
					+ "cte_category AS (SELECT C.categoryuid AS categoryuid FROM jobcategory C  "
					+ "WHERE C.categoryname LIKE ? ), "
					+ "cte_flowjob AS (SELECT JFJ.jobflowuid, JFJ.jobuid FROM view_flowmapjob JFJ), "
					+ "cte_dagjob AS (SELECT JDJ.jobdaguid, JDJ.jobuid FROM view_dagmapjob JDJ), "
					+ "cte_job AS (SELECT J.jobuid AS tempuid FROM job J "
					+ " INNER JOIN cte_category C ON C.categoryuid = J.categoryuid "
					+ " INNER JOIN cte_domain D ON D.domainuid = J.domainuid "
					+ "UNION "
					+ " SELECT JF.jobflowuid AS tempuid FROM jobflow JF "
					+ "INNER JOIN cte_category C ON C.categoryuid = JF.categoryuid "
					+ "INNER JOIN cte_domain D ON D.domainuid = JF.domainuid "
					+ "UNION " + " SELECT C.jobuid AS tempuid FROM jobflow JF "
					+ " INNER JOIN cte_flowjob C ON C.jobflowuid = JF.jobflowuid "
					+ " INNER JOIN cte_category CT ON CT.categoryuid = JF.categoryuid "
					+ " INNER JOIN cte_domain D ON D.domainuid = JF.domainuid " + " UNION "
					+ " SELECT JD.jobdaguid AS tempuid FROM jobdag JD "
					+ "INNER JOIN cte_category C ON C.categoryuid = JD.categoryuid "
					+ "INNER JOIN cte_domain D ON D.domainuid = JD.domainuid "
					+ "UNION " + " SELECT C.jobuid AS tempuid FROM jobdag JD "
					+ " INNER JOIN cte_dagjob C ON C.jobdaguid = JD.jobdaguid"
					+ " INNER JOIN cte_category CT ON CT.categoryuid = JD.categoryuid "
					+ " INNER JOIN cte_domain D ON D.domainuid = JD.domainuid " + ")"
					+ " SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID, T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, "
					+ " T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, "
					+ " T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, T.Priority, "
					+ " T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob FROM Task T "
					+ " INNER JOIN cte_job J ON J.tempuid = T.jobandflowuid ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime";
			break;
		}
		case 6: { // Domain Name + Business Entity Name
			// Combines the domain test with the business-entity category set of case 2; the domain
			// placeholder comes first, the entity placeholder second.
			sql = "WITH cte_domain AS (SELECT D.domainuid AS domainuid FROM \"domain\" D WHERE D.\"name\" LIKE ? ), "
					+ "cte_category AS (SELECT BC.categoryuid AS categoryuid FROM busentity B  "
					+ "INNER JOIN busentitycategory BC ON BC.busentityuid = B.busentityuid WHERE B.busentityname LIKE ?) "
					+ ", cte_flowjob AS (SELECT JFJ.jobflowuid, JFJ.jobuid FROM view_flowmapjob JFJ), "
					+ "cte_dagjob AS (SELECT JDJ.jobdaguid, JDJ.jobuid FROM view_dagmapjob JDJ), "
					+ "cte_job AS (SELECT J.jobuid AS tempuid FROM job J "
					+ " INNER JOIN cte_category C ON C.categoryuid = J.categoryuid "
					+ " INNER JOIN cte_domain D ON D.domainuid = J.domainuid "
					+ "UNION " + " SELECT JF.jobflowuid AS tempuid FROM jobflow JF"
					+ " INNER JOIN cte_category C ON C.categoryuid = JF.categoryuid "
					+ "INNER JOIN cte_domain D ON D.domainuid = JF.domainuid "
					+ "UNION " + " SELECT C.jobuid AS tempuid FROM jobflow JF "
					+ " INNER JOIN cte_flowjob C ON C.jobflowuid = JF.jobflowuid "
					+ " INNER JOIN cte_category CT ON CT.categoryuid = JF.categoryuid "
					+ " INNER JOIN cte_domain D ON D.domainuid = JF.domainuid " + " UNION "
					+ " SELECT JD.jobdaguid AS tempuid FROM jobdag JD"
					+ " INNER JOIN cte_category C ON C.categoryuid = JD.categoryuid "
					+ "INNER JOIN cte_domain D ON D.domainuid = JD.domainuid "
					+ "UNION " + " SELECT C.jobuid AS tempuid FROM jobdag JD "
					+ " INNER JOIN cte_dagjob C ON C.jobdaguid = JD.jobdaguid"
					+ " INNER JOIN cte_category CT ON CT.categoryuid = JD.categoryuid "
					+ " INNER JOIN cte_domain D ON D.domainuid = JD.domainuid " + ")"
					+ " SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID, T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, "
					+ " T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, "
					+ " T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, T.Priority, "
					+ " T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob FROM Task T "
					+ " INNER JOIN cte_job J ON J.tempuid = T.jobandflowuid ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime";
			break;
		}
		case 7: { // Domain Name + Business Entity Name + Category Name
			// All three filters apply: domain on the job, flow or DAG row, and the category must
			// match by name and be linked to a matching business entity; three placeholders in
			// domain, entity, category order.
			sql = "WITH cte_domain AS (SELECT D.domainuid AS domainuid FROM \"domain\" D WHERE D.\"name\" LIKE ? ), "
					+ "cte_category AS (SELECT C.categoryuid AS categoryuid FROM jobcategory C  "
					+ "INNER JOIN busentitycategory BC ON BC.categoryuid = C.categoryuid "
					+ "INNER JOIN busentity B ON B.busentityuid = BC.busentityuid "
					+ "WHERE B.busentityname LIKE ? AND C.categoryname LIKE ? ), "
					+ "cte_flowjob AS (SELECT JFJ.jobflowuid, JFJ.jobuid FROM view_flowmapjob JFJ), "
					+ "cte_dagjob AS (SELECT JDJ.jobdaguid, JDJ.jobuid FROM view_dagmapjob JDJ), "
					+ "cte_job AS (SELECT J.jobuid AS tempuid FROM job J "
					+ " INNER JOIN cte_category C ON C.categoryuid = J.categoryuid "
					+ " INNER JOIN cte_domain D ON D.domainuid = J.domainuid " + " UNION "
					+ " SELECT JF.jobflowuid AS tempuid FROM jobflow JF "
					+ "INNER JOIN cte_category C ON C.categoryuid = JF.categoryuid "
					+ "INNER JOIN cte_domain D ON D.domainuid = JF.domainuid " + "UNION "
					+ " SELECT C.jobuid AS tempuid FROM jobflow JF "
					+ " INNER JOIN cte_flowjob C ON C.jobflowuid = JF.jobflowuid"
					+ " INNER JOIN cte_category CT ON CT.categoryuid = JF.categoryuid "
					+ " INNER JOIN cte_domain D ON D.domainuid = JF.domainuid " + " UNION "
					+ " SELECT JD.jobdaguid AS tempuid FROM jobdag JD "
					+ "INNER JOIN cte_category C ON C.categoryuid = JD.categoryuid "
					+ "INNER JOIN cte_domain D ON D.domainuid = JD.domainuid " + "UNION "
					+ " SELECT C.jobuid AS tempuid FROM jobdag JD "
					+ " INNER JOIN cte_dagjob C ON C.jobdaguid = JD.jobdaguid"
					+ " INNER JOIN cte_category CT ON CT.categoryuid = JD.categoryuid "
					+ " INNER JOIN cte_domain D ON D.domainuid = JD.domainuid " + ")"
					+ " SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID, T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, "
					+ " T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, "
					+ " T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, T.Priority, "
					+ " T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob FROM Task T "
					+ " INNER JOIN cte_job J ON J.tempuid = T.jobandflowuid ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime";
			break;
		}
		// Value 0 means every filter is "%", so the unfiltered distinct query is used; returning
		// here also keeps the code below from running with sql unassigned.
		default: {
			getRecordsMapDistinct(con, records);
			return;
		}
		}

		PreparedStatement pstmt = null;
		ResultSet result = null;

		try {
			pstmt = con.prepareStatement(sql);
			pstmt.setFetchSize(1000);
			int param = 1;
			// Placeholders are bound in domain, entity, category order, which is the order in
			// which every SQL variant above writes its LIKE tests; param counts up so a skipped
			// filter leaves no gap. Example: case 5 binds domain at 1 and category at 2.
			if ((sqlIdx & 0x4) != 0) { // Domain Name
				pstmt.setString(param++, filterDomainName);
			}
			if ((sqlIdx & 0x2) != 0) { // Business Entity Name
				pstmt.setString(param++, filterBusinessEntityName);
			}
			if ((sqlIdx & 0x1) != 0) { // Category Name
				pstmt.setString(param++, filterCategoryName);
			}
			pstmt.addBatch();
			result = pstmt.executeQuery();
			while (result.next()) {
				Object col;
				Map<String, Object> data = new HashMap<String, Object>();
				String taskuid = result.getString("TaskUID");

				for (int i = 0; i < COLUMN_NAMES.length; i++) {
					col = result.getObject(COLUMN_NAMES[i]);
					data.put(COLUMN_NAMES[i], col);
				}
				// As in getRecordsMapDistinct, rows are keyed by TaskUID in the caller's map and
				// replace any earlier entry with the same key.
				records.put(taskuid, data);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Loads every Task row whose TaskStatus is 'R' or 'E', in no stated order.
	 */
	@Override
	public void getRecordsRunningError(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		sqltext += " WHERE TaskStatus ='R' OR TaskStatus = 'E' ";

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Same as getRecordsRunningError with 'X' added to the accepted TaskStatus values.
	 */
	@Override
	public void getRecordsRunningErrorRetry(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		sqltext += " WHERE TaskStatus ='R' OR TaskStatus = 'E' OR TaskStatus = 'X'";

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Loads every Task row whose TaskStatus is 'R'.
	 */
	@Override
	public void getRecordsRunning(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		sqltext += " WHERE TaskStatus ='R'";

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Loads rows with TaskStatus 'E', adding 'X' when incRetry is true. Example: incRetry false
	 * yields WHERE TaskStatus = 'E'; true yields WHERE TaskStatus = 'E' OR TaskStatus = 'X'.
	 */
	@Override
	public void getRecordsErrorRetry(Connection con, Vector<Map<String, Object>> records, boolean incRetry)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		sqltext += " WHERE TaskStatus = 'E'";
		if (incRetry) {
			sqltext += " OR TaskStatus = 'X'";
		}
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * 获取状态不是成功的job，并通过TaskDate,TaskTime降序排列
	 * 
	 * @param records
	 * @throws SQLException
	 */
	@Override
	public void getRecordsExcludSuccess(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// Only the four listed TaskStatus letters pass, so a row with any other value, or a null
		// one, is left out; newest TaskDate first, then newest TaskTime within a date.
		String sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		sqltext += " WHERE (TaskStatus ='R' OR TaskStatus = 'E' OR TaskStatus = 'X' OR TaskStatus = 'T') ORDER BY TaskDate DESC,TaskTime DESC";

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Returns the tasks of one job, flow or DAG id whose TaskType is 'J', 'F' or 'D', oldest
	 * TaskDate and TaskTime first.
	 */
	@Override
	public void getRecordsByUuid(Connection con, String uuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		sqltext += " WHERE JobAndFlowUID = ? and TaskType in ('J','F','D') order by TaskDate,TaskTime";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Matches the given id against JobAndFlowUID, not TaskUID, and applies no TaskType filter, so
	 * all task types of that job, flow or DAG are returned in date and time order.
	 */
	@Override
	public void getRecordsByTaskUID(Connection con, String uuid, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		sqltext += " WHERE JobAndFlowUID = ? ORDER BY TaskDate, TaskTime";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uuid);
		} catch (SQLException e) {
			throw e;
		}

	}

	/**
	 * Like getRecordsMapDistinct, but only over Task rows whose TaskUID is in the given set.
	 */
	@Override
	public void getRecordsMapDistinctByUuids(Connection con, Set<String> uuids,
			Map<String, Map<String, Object>> records) throws SQLException {
		// The early return is needed because getParameterCondition cannot build a placeholder list
		// for an empty set.
		if (uuids.size() == 0) {
			return;
		}
		// One "?" per id: a set of three ids gives "?,?,?", and queryTaskWithGivenUuid binds the
		// ids to these in the set's iteration order; as they all sit in one IN list, that order
		// does not change the result.
		String uuidParams = getParameterCondition(uuids);

		StringBuffer sqltext = new StringBuffer();
		sqltext.append("SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) ");

		for (int i = 0; i < COLUMN_NAMES.length; i++) {
			sqltext.append("T.").append(COLUMN_NAMES[i]).append(", ");
		}
		// 去掉最后的", "
		sqltext.setLength(sqltext.length() - 2);
		sqltext.append(" FROM ").append("Task").append(" T ");
		sqltext.append("  WHERE T.TaskUID IN (").append(uuidParams).append(") ");
		
		sqltext.append(" ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime ");

		queryTaskWithGivenUuid(con, sqltext.toString(), uuids, records);
	}

	/**
	 * Caller-chosen columns for the tasks of one JobAndFlowUID, limited to TaskType 'J', 'X', 'F',
	 * 'Y' or 'D', oldest first.
	 */
	@Override
	public void getRecordsByUuidEx(Connection con, String uuid, Vector<Map<String, Object>> records, List<String> list)
			throws SQLException {

		String[] colNames = list.toArray(new String[0]);
		String sqltext = DBUtility.getSELECTStatement("Task", colNames);
		sqltext += " WHERE JobAndFlowUID = ? AND TaskType IN ('J','X','F','Y','D') ORDER BY TaskDate,TaskTime";
		try {
			DBUtility.executeSELECT(con, sqltext, colNames, records, uuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Returns the rows of one JobAndFlowUID whose TaskType is 'X', oldest first.
	 */
	@Override
	public void getRecordsInFlow(Connection con, String uuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		sqltext += " WHERE JobAndFlowUID = ? and TaskType in ('X') order by TaskDate,TaskTime";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Returns the rows of one JobAndFlowUID whose TaskType is 'Y', oldest first.
	 */
	@Override
	public void getRecordsInDAG(Connection con, String uuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		sqltext += " WHERE JobAndFlowUID = ? and TaskType in ('Y') order by TaskDate,TaskTime";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Matches the given id against the Reason column, not a uid column, and keeps TaskType 'X'
	 * rows; StartTime breaks ties between rows with the same TaskDate and TaskTime.
	 */
	@Override
	public void getRecordsFlowJob(Connection con, String uuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		sqltext += " WHERE Reason = ? AND TaskType = 'X' ORDER BY TaskDate, TaskTime, StartTime";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Selects TaskType 'X' rows by FlowTaskUID and FlowUID together; ordering by FlowLevel first
	 * groups rows level by level before date and time.
	 */
	@Override
	public void getRecordsFlowJobEx(Connection con, String taskuid, String flowuid, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		sqltext += " WHERE FlowTaskUID = ? AND FlowUID = ? AND TaskType = 'X' ORDER BY FlowLevel, TaskDate, TaskTime, StartTime";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, taskuid, flowuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Same as getRecordsFlowJob for TaskType 'Y': the id is matched against Reason.
	 */
	@Override
	public void getRecordsDAGJob(Connection con, String uuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		sqltext += " WHERE Reason = ? AND TaskType = 'Y' ORDER BY TaskDate, TaskTime, StartTime";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Same as getRecordsFlowJobEx for TaskType 'Y' rows, ordered by FlowLevel, then date, time and
	 * StartTime.
	 */
	@Override
	public void getRecordsDAGJobEx(Connection con, String taskuid, String flowuid, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		sqltext += " WHERE FlowTaskUID = ? AND FlowUID = ? AND TaskType = 'Y' ORDER BY FlowLevel, TaskDate, TaskTime, StartTime";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, taskuid, flowuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Reads just the ExternalID column of one task into the record map.
	 */
	@Override
	public void getExternalId(Connection con, String taskuid, Map<String, Object> record) throws SQLException {
		String[] columns = { "ExternalID" };
		String sqltext = DBUtility.getSELECTStatement("Task", columns);
		sqltext += " WHERE TaskUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, columns, record, taskuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Inserts one Task row whose columns are exactly the keys present in the map, and returns the
	 * update count from DBUtility.executeUpdate.
	 */
	@Override
	public int insertRecord(Connection con, Map<String, Object> record) throws SQLException {
		// A missing TaskUID, or one mapped to null, is replaced by a random UUID written into the
		// caller's map, so the caller can read the new id back from record afterwards.
		if (record.get("TaskUID") == null) {
			record.put("TaskUID", UUID.randomUUID().toString());
		}
		// The same key array is passed to both the statement builder and the executor, so the
		// column list and the values read from the map stay in the same order.
		Set<String> set = record.keySet();
		String[] colnames = set.toArray(new String[0]);

		String sqltext = DBUtility.getINSERTStatement("Task", colnames);
		try {
			return DBUtility.executeUpdate(con, sqltext, colnames, record);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Always assigns a fresh random TaskUID, replacing any value the caller put in the map, and
	 * appends it to task.
	 */
	@Override
	public int insertRecord(Connection con, Map<String, Object> record, StringBuffer task) throws SQLException {

		String taskuid = UUID.randomUUID().toString();
		record.put("TaskUID", taskuid);

		Set<String> set = record.keySet();
		String[] colnames = set.toArray(new String[0]);

		String sqltext = DBUtility.getINSERTStatement("Task", colnames);
		// The id is appended before the insert runs, so task holds it even when the insert then
		// throws.
		task.append(taskuid);
		try {
			return DBUtility.executeUpdate(con, sqltext, colnames, record);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Resets a task for rerun by writing TaskStatus, JcsStatus, RerunStep and DownStream from the
	 * map, plus XMLData when the map carries a non-empty one.
	 */
	@Override
	public int rerunTask(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = "Update Task set TaskStatus = ?,JcsStatus=?, RerunStep = ?, DownStream = ? Where TaskUID = ?";
		String xmlData = (String) record.get("XMLData");
		// A null or empty XMLData leaves the stored XMLData untouched, because the shorter UPDATE
		// does not name that column.
		if (xmlData != null && xmlData.length() > 0) {
			sqltext = "Update Task set TaskStatus = ?,JcsStatus=?, RerunStep = ?, DownStream = ?, XMLData = ? Where TaskUID = ?";
		}

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("TaskStatus"));
			// The map key read is "JcsStatus" in this casing; Map lookups are case-sensitive, so a
			// map holding only "JCSStatus" binds null here.
			s.setString(2, (String) record.get("JcsStatus"));
			// RerunStep must be present as an Integer: a missing value throws NullPointerException
			// and another type throws ClassCastException before anything is sent.
			s.setInt(3, ((Integer) record.get("RerunStep")).intValue());
			s.setString(4, (String) record.get("DownStream"));
			// Which index TaskUID takes depends on the SQL chosen above: 6 when XMLData is
			// written, 5 otherwise; the two tests must stay identical.
			if (xmlData != null && xmlData.length() > 0) {
				s.setString(5, xmlData);
				s.setString(6, (String) record.get("TaskUID"));
			} else {
				s.setString(5, (String) record.get("TaskUID"));
			}
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Sets JCSStatus to 'C' and stores the reason only when the current status pair allows it;
	 * otherwise, or when no such TaskUID exists, it returns 0.
	 */
	@Override
	public int cancelTask(Connection con, String taskuid, String reason) throws SQLException {
		// Allowed pairs include JCSStatus 'Q' with TaskStatus 'W' or 'E', 'N' or 'L' with 'E', 'N'
		// with 'T' or 'W', 'X' with 'E', and 'S' with any TaskStatus.
		String sqltext = "Update Task set JCSStatus = 'C', Reason = ? Where TaskUID = ? And ( (JCSStatus = 'Q' And (TaskStatus = 'W' Or TaskStatus = 'E' )) Or ((JCSStatus = 'N' Or JCSStatus = 'L') And TaskStatus = 'E' ) Or JCSStatus = 'S' Or (JCSStatus = 'S' And TaskStatus = 'X') Or (JCSStatus = 'N' And TaskStatus = 'T') Or (JCSStatus = 'X' And TaskStatus = 'E') Or (JCSStatus = 'N' And TaskStatus = 'W'))";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, reason);
			s.setString(2, taskuid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Batched cancel: unlike the single-task form, this update has no status condition, so every
	 * listed task gets JCSStatus 'C' and the reason.
	 */
	@Override
	public int[] cancelTask(Connection con, List<String> taskuidList, String reason) throws SQLException {
		String sqltext = "Update Task set JCSStatus = 'C', Reason = ? Where TaskUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Parameter 1 is set once; JDBC keeps a bound value across addBatch calls, so only the
			// TaskUID at index 2 changes per entry.
			s.setString(1, reason);

			for (String taskuid : taskuidList) {
				s.setString(2, taskuid);
				s.addBatch();
			}
			// The returned array has one update count per listed id, in list order; an id that
			// matches no row gets 0.
			int[] ret = s.executeBatch();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}

	}

	/**
	 * Sets JCSStatus 'N' and TaskStatus 'E' with the reason, without checking the current status.
	 */
	@Override
	public int cancelTaskToError(Connection con, String taskuid, String reason) throws SQLException {
		String sqltext = "Update Task set JCSStatus = 'N', TaskStatus = 'E', Reason = ? Where TaskUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, reason);
			s.setString(2, taskuid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Sets the same priority on every listed task in one batch and returns the per-id update
	 * counts.
	 */
	@Override
	public int[] changePriority(Connection con, List<String> taskuidList, int priority) throws SQLException {
		String sqltext = "UPDATE task SET priority = ? WHERE taskuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setInt(1, priority);
			for (String taskuid : taskuidList) {
				s.setString(2, taskuid);
				s.addBatch();
			}
			int[] rest = s.executeBatch();
			return rest;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Sets both time-window bounds on every listed task; the values are written as given, with no
	 * check that timeBegin does not exceed timeEnd.
	 */
	@Override
	public int[] changeTimeWindow(Connection con, List<String> taskuidList, int timeBegin, int timeEnd)
			throws SQLException {
		String sqltext = "UPDATE task SET timewindowbegin = ?, timewindowend = ? WHERE taskuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setInt(1, timeBegin);
			s.setInt(2, timeEnd);
			for (String taskuid : taskuidList) {
				s.setString(3, taskuid);
				s.addBatch();
			}
			int[] rest = s.executeBatch();
			return rest;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Writes txDate as a string to every listed task, in one batch.
	 */
	@Override
	public int[] changeTXDate(Connection con, List<String> taskuidList, String txDate) throws SQLException {
		String sqltext = "UPDATE task SET txdate = ? WHERE taskuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, txDate);
			for (String taskuid : taskuidList) {
				s.setString(2, taskuid);
				s.addBatch();
			}
			int[] rest = s.executeBatch();
			return rest;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Sets TaskStatus to 'S' and the reason on every listed task; JCSStatus is not touched.
	 */
	@Override
	public int[] changeToSuccess(Connection con, List<String> taskuidList, String reason) throws SQLException {
		String sqltext = "UPDATE task SET TaskStatus = 'S', Reason = ? WHERE taskuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, reason);
			for (String taskuid : taskuidList) {
				s.setString(2, taskuid);
				s.addBatch();
			}
			int[] rest = s.executeBatch();
			return rest;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Single-task resume: JCSStatus becomes 'Q' and Reason is cleared to an empty string, while
	 * TaskStatus keeps its value.
	 */
	@Override
	public int resumeTask(Connection con, String taskuid) throws SQLException {
		String sqltext = "Update Task set JCSStatus = 'Q', Reason = '' Where TaskUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, taskuid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Batched resume also sets TaskStatus to 'W', which the single-task overload does not.
	 */
	@Override
	public int[] resumeTask(Connection con, List<String> taskuidList) throws SQLException {
		String sqltext = "Update Task set JCSStatus = 'Q', TaskStatus = 'W', Reason = '' Where TaskUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			for (String taskuid : taskuidList) {
				s.setString(1, taskuid);
				s.addBatch();
			}
			int[] ret = s.executeBatch();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Sets UpstreamStatus to '1' for one task, but only if it has an UpstreamUID.
	 */
	@Override
	public int signalStreamJob(Connection con, String taskuid) throws SQLException {
		// A NULL UpstreamUID fails the <> test as well, so a task with no upstream link is left
		// unchanged and the method returns 0.
		String sqltext = "UPDATE task SET UpstreamStatus ='1' WHERE UpstreamUID <> '' AND taskuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, taskuid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Batched form of signalStreamJob with the same UpstreamUID condition and one count per id.
	 */
	@Override
	public int[] signalStreamJob(Connection con, List<String> taskuidList) throws SQLException {
		String sqltext = "UPDATE task SET UpstreamStatus ='1' WHERE UpstreamUID <> '' AND taskuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			for (String taskuid : taskuidList) {
				s.setString(1, taskuid);
				s.addBatch();
			}
			int[] ret = s.executeBatch();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Flags the tasks downstream of the given task, that is every row whose UpstreamUID equals it,
	 * and returns how many rows changed.
	 */
	@Override
	public int signalStreamJobByUpstreamTaskUID(Connection con, String upstreamtaskuid) throws SQLException {
		String sqltext = "UPDATE task SET UpstreamStatus ='1' WHERE UpstreamUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, upstreamtaskuid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Runs the same batched update as signalStreamJob(List), setting UpstreamStatus '1'; it reads
	 * nothing back and returns the per-id update counts.
	 */
	public int[] getStreamTask(Connection con, List<String> taskuidList) throws SQLException {
		String sqltext = "UPDATE task SET UpstreamStatus ='1' WHERE UpstreamUID <> '' AND taskuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			for (String taskuid : taskuidList) {
				s.setString(1, taskuid);
				s.addBatch();
			}
			int[] ret = s.executeBatch();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Marks UpstreamSync '1' on each listed task that has an UpstreamUID.
	 */
	@Override
	public int[] syncStream(Connection con, List<String> taskuidList) throws SQLException {
		String sqltext = "UPDATE task SET UpstreamSync ='1' WHERE UpstreamUID <> '' AND taskuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			for (String taskuid : taskuidList) {
				s.setString(1, taskuid);
				s.addBatch();
			}
			int[] ret = s.executeBatch();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Marks UpstreamSync '0' on each listed task that has an UpstreamUID; the counterpart of
	 * syncStream.
	 */
	@Override
	public int[] nonSyncStream(Connection con, List<String> taskuidList) throws SQLException {
		String sqltext = "UPDATE task SET UpstreamSync ='0' WHERE UpstreamUID <> '' AND taskuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			for (String taskuid : taskuidList) {
				s.setString(1, taskuid);
				s.addBatch();
			}
			int[] ret = s.executeBatch();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Removes one task from an upstream chain: its downstream tasks are relinked to its own
	 * upstream, then its own link is cleared. Example: if C's upstream is B and B's is A,
	 * truncating B gives C upstream A with B's UpstreamStatus, and B gets a NULL UpstreamUID.
	 */
	@Override
	public void truncateStream(Connection con, String taskUID) throws SQLException {
		// Both subqueries read the given task's own row; if that TaskUID does not exist they yield
		// NULL, and the downstream rows get NULL UpstreamUID and UpstreamStatus.
		String sqlA = "UPDATE task SET UpstreamUID = (SELECT UpstreamUID FROM task WHERE TaskUID = ?), UpstreamStatus = (SELECT UpstreamStatus FROM task WHERE TaskUID = ?) WHERE UpstreamUID = ?";
		// This must run after sqlA, because sqlA reads the UpstreamUID that this statement sets to
		// NULL.
		String sqlB = "UPDATE task SET UpstreamUID = NULL WHERE TaskUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqlA);
			s.setString(1, taskUID);
			s.setString(2, taskUID);
			s.setString(3, taskUID);
			s.executeUpdate();
			// The first statement is closed before s is reused, since the finally block can only
			// close whatever s holds last.
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
			s = con.prepareStatement(sqlB);
			s.setString(1, taskUID);
			s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * 停止一个任务，将任务的JCSStatus设为'X'。
	 * 这里没有关心任务的TaskStatus。
	 */
	@Override
	public int stopTask(Connection con, String taskuid) throws SQLException {

		// The status letter is bound as a parameter instead of written into the SQL; the return is
		// the number of rows changed, 0 for an unknown TaskUID.
		String sqltext = "Update Task set JCSStatus = ? Where TaskUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, "X");
			s.setString(2, taskuid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Sets JCSStatus 'S' and the reason on one task, whatever its current status.
	 */
	@Override
	public int suspendTask(Connection con, String taskuid, String reason) throws SQLException {

		String sqltext = "Update Task set JCSStatus = 'S', Reason = ? Where TaskUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, reason);
			s.setString(2, taskuid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Batched suspend with the reason bound once at index 1 and one TaskUID per batch entry.
	 */
	@Override
	public int[] suspendTask(Connection con, List<String> taskuidList, String reason) throws SQLException {

		String sqltext = "Update Task set JCSStatus = 'S', Reason = ? Where TaskUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, reason);

			for (String taskuid : taskuidList) {
				s.setString(2, taskuid);
				s.addBatch();
			}
			int[] ret = s.executeBatch();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Asks the database for its current time and returns it as the driver's text form of the now()
	 * value, or null if no row comes back.
	 */
	@Override
	public String selectNow(Connection con) throws SQLException {
		String sqltext = "SELECT now()";
		String now = null;
		Statement s = null;
		ResultSet r = null;
		try {
			s = con.createStatement();
			r = s.executeQuery(sqltext);
			if (r.next()) {
				now = r.getString(1);
			}
			s.close();
			return now;
		} catch (SQLException e) {
			throw e;
		} finally {
			DBUtility.close(s, r);
		}
	}

	/**
	 * Deletes one task; a SQLException is reported through ErrorReport and not rethrown, so both
	 * an error and a missing row give 0.
	 */
	@Override
	public int deleteRecord(Connection con, String taskuid) throws SQLException {
		String sqltext = "delete from Task where TaskUID= ?";
		PreparedStatement ps = null;
		int ret = 0;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, taskuid);
			ret = ps.executeUpdate();
		} catch (SQLException e) {
			ErrorReport.report(e, "delete task failed.");
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return ret;
	}

	/**
	 * Batched delete that, unlike the single-id overload, rethrows SQLException to the caller.
	 */
	@Override
	public int[] deleteRecord(Connection con, List<String> taskuidList) throws SQLException {
		String sqltext = "DELETE FROM Task WHERE TaskUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			for (String taskuid : taskuidList) {
				s.setString(1, taskuid);
				s.addBatch();
			}
			int[] rest = s.executeBatch();
			return rest;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * 删除所有被取消的task
	 * 
	 * @param con
	 */
	@Override
	public int deleteCancelTask(Connection con) throws SQLException {
		// JCSStatus 'C' is the value cancelTask writes, so this removes rows left by the cancel
		// methods.
		String sqltext = "delete from Task where JCSStatus = 'C'";

		Statement s3 = null;
		int ret = 0;
		try {
			s3 = con.createStatement();
			// The count of deleted rows is returned; on failure the error is reported and 0 is
			// returned.
			ret = s3.executeUpdate(sqltext);
		} catch (SQLException e) {
			ErrorReport.report(e, "delete task data failed (delete cancel task).");
		} finally {
			if (s3 != null) {
				try {
					s3.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return ret;
	}

	/**
	 * 删除不存在的TaskDependencyRule
	 */
	@Override
	public int deleteNonExistingTaskDepRule(Connection con) throws SQLException {
		// Deletes TaskDependencyRule rows whose taskuid has no Task row, returning the number
		// removed, or 0 after a reported error.
		String sqltext = "delete from TaskDependencyRule where taskuid NOT IN (select taskuid from Task)";
		Statement s3 = null;
		int ret = 0;
		try {
			s3 = con.createStatement();
			ret = s3.executeUpdate(sqltext);
		} catch (SQLException e) {
			ErrorReport.report(e, "delete task dependency rule failed (delete non-existing task dependency rule).");
		} finally {
			if (s3 != null) {
				try {
					s3.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return ret;
	}

	/**
	 * Copies one Task row into TaskLog and then deletes it from Task, retrying once after clearing
	 * a conflicting TaskLog row.
	 */
	@Override
	public int moveRecord(Connection con, String taskuid) throws SQLException {

		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		int ret = 0;
		try {
			// The same IDBTaskLog column array drives both the INSERT column list and the SELECT
			// list, so values line up by position; each name must exist in both tables.
			String insert_sqltext = DBUtility.getINSERTStatementWithoutValues("TaskLog", IDBTaskLog.COLUMN_NAMES);
			String select_sqltext = DBUtility.getSELECTStatement("Task", IDBTaskLog.COLUMN_NAMES);

			String sqltext1 = insert_sqltext + " " + select_sqltext + " WHERE TaskUID = ?;";
			// 先尝试直接迁移，如果发生主键冲突，则先删除TaskLog表中对应的项，再尝试迁移操作
			try {
				ps1 = con.prepareStatement(sqltext1);
				ps1.setString(1, taskuid);
				ps1.executeUpdate();
			} catch (SQLException e) {
				// Only this SQL state triggers the delete-then-retry, in which the TaskLog row
				// with the same TaskUID is replaced by the current Task row; any other state is
				// rethrown to the outer catch.
				if ("23505".equals(e.getSQLState())) {
					ps1.close();
					ps1 = con.prepareStatement("delete from TaskLog where TaskUID=?;");
					ps1.setString(1, taskuid);
					ps1.executeUpdate();

					ps1.close();
					ps1 = con.prepareStatement(sqltext1);
					ps1.setString(1, taskuid);
					ps1.executeUpdate();
				} else {
					throw e;
				}
			}

			// The Task row is deleted only after the insert into TaskLog succeeded; if the copy
			// fails, control jumps to the outer catch and the row stays in Task.
			String sqltext2 = "delete from Task where TaskUID= ?";
			ps2 = con.prepareStatement(sqltext2);
			ps2.setString(1, taskuid);
			ps2.executeUpdate();
		} catch (SQLException e) {
			// Every SQLException ends here and is reported, not propagated, even though the
			// signature declares it.
			ErrorReport.report(e, "move task data failed (moveRecord).");
		} finally {
			if (ps1 != null) {
				try {
					ps1.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
			if (ps2 != null) {
				try {
					ps2.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return ret;
	}

	/**
	 * Moves a task and every row whose FlowTaskUID equals its id into TaskLog, then deletes that
	 * same set from Task.
	 */
	@Override
	public int moveFlowRecord(Connection con, String taskuid) throws SQLException {

		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		int ret = 0;
		try {
			String insert_sqltext = DBUtility.getINSERTStatementWithoutValues("TaskLog", IDBTaskLog.COLUMN_NAMES);
			String select_sqltext = DBUtility.getSELECTStatement("Task", IDBTaskLog.COLUMN_NAMES);

			// The same id fills both placeholders, so one statement copies the flow's own row and
			// the rows that reference it through FlowTaskUID.
			String sqltext1 = insert_sqltext + " " + select_sqltext + " WHERE TaskUID = ? or FlowTaskUID = ?;";
			// 先尝试直接迁移，如果发生主键冲突，则先删除TaskLog表中对应的项，再尝试迁移操作
			try {
				ps1 = con.prepareStatement(sqltext1);
				ps1.setString(1, taskuid);
				ps1.setString(2, taskuid);
				ps1.executeUpdate();
			} catch (SQLException e) {
				if ("23505".equals(e.getSQLState())) {
					ps1.close();
					// On a key conflict all TaskLog rows matching either column are removed before
					// the whole set is copied again.
					ps1 = con.prepareStatement("delete from TaskLog where TaskUID=? or FlowTaskUID = ?;");
					ps1.setString(1, taskuid);
					ps1.setString(2, taskuid);
					ps1.executeUpdate();

					ps1.close();
					ps1 = con.prepareStatement(sqltext1);
					ps1.setString(1, taskuid);
					ps1.setString(2, taskuid);
					ps1.executeUpdate();
				} else {
					throw e;
				}
			}

			// The delete uses the same two-column condition as the copy, so exactly the copied set
			// leaves Task.
			String sqltext2 = "delete from Task where TaskUID= ? or FlowTaskUID = ?";
			ps2 = con.prepareStatement(sqltext2);
			ps2.setString(1, taskuid);
			ps2.setString(2, taskuid);
			ps2.executeUpdate();
		} catch (SQLException e) {
			ErrorReport.report(e, "move task data failed (moveRecord).");
		} finally {
			if (ps1 != null) {
				try {
					ps1.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
			if (ps2 != null) {
				try {
					ps2.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return ret;
	}

	/**
	 * Follows the same steps as moveRecord: copy into TaskLog, clear and retry on a key conflict,
	 * then delete from Task, reporting rather than throwing errors.
	 */
	@Override
	public int moveRecordEx(Connection con, String taskuid) throws SQLException {

		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		int ret = 0;
		try {
			String insert_sqltext = DBUtility.getINSERTStatementWithoutValues("TaskLog", IDBTaskLog.COLUMN_NAMES);
			String select_sqltext = DBUtility.getSELECTStatement("Task", IDBTaskLog.COLUMN_NAMES);

			String sqltext1 = insert_sqltext + " " + select_sqltext + " WHERE TaskUID = ?";
			// 先尝试直接迁移，如果发生主键冲突，则先删除TaskLog表中对应的项，再尝试迁移操作
			try {
				ps1 = con.prepareStatement(sqltext1);
				ps1.setString(1, taskuid);
				ps1.executeUpdate();
			} catch (SQLException e) {
				if ("23505".equals(e.getSQLState())) {
					ps1.close();
					ps1 = con.prepareStatement("delete from TaskLog where TaskUID=?;");
					ps1.setString(1, taskuid);
					ps1.executeUpdate();

					ps1.close();
					ps1 = con.prepareStatement(sqltext1);
					ps1.setString(1, taskuid);
					ps1.executeUpdate();
				} else {
					throw e;
				}
			}

			String sqltext2 = "delete from Task where TaskUID = ?";
			ps2 = con.prepareStatement(sqltext2);
			ps2.setString(1, taskuid);
			ps2.executeUpdate();
		} catch (SQLException e) {
			ErrorReport.report(e, "move task data failed (moveRecordEx).");
		} finally {
			if (ps1 != null) {
				try {
					ps1.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
			if (ps2 != null) {
				try {
					ps2.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return ret;
	}

	/**
	 * Archives the finished predecessors of a task: earlier rows of the same JobAndFlowUID and
	 * TaskType are moved to TaskLog, while the given task stays in Task.
	 */
	@Override
	public boolean moveTaskToTaskLog(Connection con, String taskuid) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			Map<String, Object> record = new HashMap<String, Object>();
			// A TaskUID that matches no row leaves the record empty, and the method returns false
			// without querying further.
			getRecord(con, taskuid, record);
			if (record.size() == 0) {
				return false;
			}
			String jobuid = String.valueOf(record.get("JobAndFlowUID"));
			String type = String.valueOf(record.get("TaskType"));
			// TaskDate and TaskTime must hold integer-parsable values; a null becomes the text
			// "null", and the resulting NumberFormatException is not caught by the SQLException
			// handler below.
			int taskdate = Integer.valueOf(String.valueOf(record.get("TaskDate")));
			int tasktime = Integer.valueOf(String.valueOf(record.get("TaskTime")));

			// Strictly earlier means an earlier date, or the same date with an earlier time.
			// Example: for date 5 and time 30, rows at date 4 or at date 5 time 10 match, but date
			// 5 time 30 does not; only TaskStatus 'E', 'T' or 'S' rows qualify.
			String sql = "SELECT TaskUID FROM Task WHERE JobAndFlowUID = ? AND TaskType = ? AND (TaskDate < ? OR (TaskDate = ? AND TaskTime < ?)) AND TaskStatus in ('E', 'T', 'S') ORDER BY TaskDate, TaskTime";
			ps = con.prepareStatement(sql);
			ps.setString(1, jobuid);
			ps.setString(2, type);
			ps.setInt(3, taskdate);
			ps.setInt(4, taskdate);
			ps.setInt(5, tasktime);
			rs = ps.executeQuery();
			// moveRecord reports its own failures and does not throw, so the loop continues past a
			// failed move and the method still returns true.
			while (rs.next()) {
				String pretaskuid = rs.getString(1);
				moveRecord(con, pretaskuid);
			}
		} catch (SQLException e) {
			ErrorReport.report(e, "move task data failed (moveTaskToTaskLog).");
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}

		return true;
	}

	/**
	 * Returns true as soon as any Task row has TaskStatus 'E'; a query error is reported and
	 * yields false.
	 */
	@Override
	public boolean getErrorTaskExit(Connection con) throws SQLException {
		Statement s = null;
		try {
			// DISTINCT 1 reduces the result to at most one row, so the presence of a first row is
			// the whole answer.
			String sql = "SELECT DISTINCT 1 FROM TASK WHERE TASKSTATUS = 'E'";
			s = con.createStatement();
			ResultSet ret = s.executeQuery(sql);
			if (ret.next()) {
				return true;
			}
		} catch (SQLException e) {
			ErrorReport.report(e, "get task data failed (getErrorTaskExit).");
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return false;
	}

	@Override
	public void getJobElapseTime(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// Computes an elapsed time for every task with TaskStatus 'S' by calling the database
		// function f_getelapsetime and casting its result to int; a job with several such tasks
		// yields several rows.
		String sql = "SELECT jobandflowuid, f_getelapsetime(startdate, starttime, enddate, endtime)::int AS elapsetime from (SELECT * FROM task WHERE taskstatus = 'S') AS temp1";
		String[] columns = { "JobAndFlowUid", "ElapseTime" };
		DBUtility.executeSELECT(con, sql, columns, records);
	}

	/**
	 * Returns true if a 'J' or 'F' task of the given JobAndFlowUID already sits at exactly this
	 * date and time.
	 */
	@Override
	public boolean hasSameDateTime(Connection con, String uid, int date, int time) throws SQLException {
		// 排除JobType为X的job
		String sql = "SELECT t.taskuid FROM task t LEFT JOIN job j ON t.jobandflowuid = j.jobuid "
				+ "WHERE (j.jobtype != 'X' OR j.jobtype IS NULL) AND t.jobandflowuid = ? AND taskdate = ? AND tasktime = ? AND tasktype IN ('J', 'F')";
		// The LEFT JOIN with IS NULL keeps tasks that have no job row, so flows and other ids not
		// found in the job table are still counted.
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sql);
			ps.setString(1, uid);
			ps.setInt(2, date);
			ps.setInt(3, time);
			ResultSet ret = ps.executeQuery();
			if (ret.next()) {
				return true;
			}
		} catch (SQLException e) {
			ErrorReport.report(e, "get task data failed (hasSameDateTime).");
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return false;
	}

	/**
	 * For each task id, relinks its downstream tasks to its own upstream, then cancels it
	 * according to its statuses; any SQLException stops the loop and is reported, not thrown.
	 */
	@Override
	public void cancelStreamTask(Connection con, List<String> taskUids, String reason) throws SQLException {
		PreparedStatement ps = null;
		try {
			// Prepared once and reused for every id: tasks whose upstream is the current task are
			// pointed at that task's own UpstreamUID, as in truncateStream but without copying
			// UpstreamStatus.
			String sql1 = "update task set UpstreamUID = ? where upstreamUID = ?";
			ps = con.prepareStatement(sql1);

			for (String taskUid : taskUids) {
				Map<String, Object> record = new HashMap<String, Object>();
				// Reads the task first to learn its UpstreamUID; for an unknown id the record
				// stays empty and null is bound, so downstream rows get a NULL upstream.
				this.getRecord(con, taskUid, record);

				String upstreamUID = (String) record.get("UpstreamUID");
				ps.setString(1, upstreamUID);
				ps.setString(2, taskUid);
				ps.executeUpdate();

				// The task is read again after the relinking so the status test below sees its
				// current values.
				Map<String, Object> rec = new HashMap<String, Object>();
				this.getRecord(con, taskUid, rec);
				// Concatenating with "" turns a missing value into the text "null", which matches
				// no branch below instead of throwing.
				String JCSStatus = rec.get("JCSStatus") + "";
				String TaskStatus = rec.get("TaskStatus") + "";
				// This pair is tested first because any 'S' JCSStatus would also satisfy the next
				// branch; with TaskStatus 'X' the task is set to error and stays in Task.
				if (JCSStatus.equalsIgnoreCase("S") && TaskStatus.equalsIgnoreCase("X")) {
					cancelTaskToError(con, taskUid, reason);
				} else if ((JCSStatus.equalsIgnoreCase("Q") && TaskStatus.equalsIgnoreCase("W"))
						|| ((JCSStatus.equalsIgnoreCase("N") || JCSStatus.equalsIgnoreCase("L"))
								&& TaskStatus.equalsIgnoreCase("E"))
						|| (JCSStatus.equalsIgnoreCase("S"))) {
					// Only here does the task leave Task: cancelTask sets 'C' when its own status
					// condition allows, the row is written to the task log and then deleted.
					cancelTask(con, taskUid, reason);

					// rec was loaded before cancelTask ran, so the map handed to insertTaskLog
					// holds the statuses from before the cancel.
					IDBTaskLog tasklog = new DBTaskLog();
					tasklog.insertTaskLog(con, taskUid, rec);
					this.deleteRecord(con, taskUid);
				}
			}
		} catch (SQLException e) {
			ErrorReport.report(e, "update task failed (cancel stream task).");
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Counts Task rows with TaskStatus 'W'; errors are not caught here and reach the caller after
	 * the statement and result set are closed.
	 */
	@Override
	public int getWaitingTaskCount(Connection con) throws SQLException {
		String sql = "select count(*) from task where taskstatus = 'W'";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				return 0;
			}
		} finally {
			DBUtility.close(ps, rs);
		}
	}

	/**
	 * Moves every listed task to the given date and time, but only tasks still in TaskStatus 'W';
	 * others get an update count of 0.
	 */
	@Override
	public int[] changeTaskDateTime(Connection con, List<String> taskuidList, Integer taskDate, Integer taskTime)
			throws SQLException {
		String sqltext = "UPDATE task SET taskdate = ?, tasktime = ? WHERE taskuid = ? AND TaskStatus = 'W'";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// taskDate and taskTime are unboxed for setInt, so both must be non-null.
			s.setInt(1, taskDate);
			s.setInt(2, taskTime);
			for (String taskuid : taskuidList) {
				s.setString(3, taskuid);
				s.addBatch();
			}
			int[] rest = s.executeBatch();
			return rest;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Returns true if the job or flow of the given task has a 'J' or 'F' task, not in TaskStatus
	 * 'W', at or after the given date and time.
	 */
	@Override
	public boolean hasLessThenDateTime(Connection con, String uuid, int date, int time) throws SQLException {
		StringBuffer sql = new StringBuffer();
		// The subquery finds the JobAndFlowUID of the given TaskUID; the test admits later dates
		// and, on the same date, equal or later times. Example: date 5, time 30 admits date 6 at
		// any time and date 5 time 30 or later; the given task itself counts if it qualifies.
		sql.append("select taskuid,tasktype from task ")
				.append("where jobandflowuid = (select jobandflowuid from task where taskuid = ?) ")
				.append("and taskstatus != 'W' ").append("and tasktype in('J','F') ")
				.append("and (taskdate > ? or (taskdate = ? and tasktime >= ?)) ");
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, uuid);
			ps.setInt(2, date);
			ps.setInt(3, date);
			ps.setInt(4, time);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return true;
			}
		} catch (SQLException e) {
			ErrorReport.report(e, "get task data failed (hasLessThenDateTime).");
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return false;
	}

	/**
	 * Builds one "?" per set element joined by commas, e.g. three ids give "?,?,?"; the set must
	 * not be empty, because setLength(-1) would throw StringIndexOutOfBoundsException.
	 */
	private String getParameterCondition(Set<String> uuidList) {
		StringBuffer uuidParams = new StringBuffer();
		for (int i = 0; i < uuidList.size(); i++) {
			uuidParams.append("?,");
		}
		uuidParams.setLength(uuidParams.length() - 1);
		return uuidParams.toString();
	}

	/**
	 * Fetches tasks by TaskUID, reduced by DISTINCT ON; with lastTxDate the TXDate column comes
	 * from the job, flow or DAG TXDate tables instead of the Task row.
	 */
	@Override
	public void getTaskByTaskUuids(Connection con, Set<String> uuids, Map<String, Map<String, Object>> records,
			boolean lastTxDate) throws SQLException {

		// Without lastTxDate the plain distinct query by TaskUID does the whole job.
		if (!lastTxDate) {
			this.getRecordsMapDistinctByUuids(con, uuids, records);
			return;
		}

		if (uuids == null || uuids.size() == 0) {
			return;
		}

		String param = getParameterCondition(uuids);
		// cte_task is the distinct task set; cte_txdate pairs each of its JobAndFlowUIDs with a
		// TXDate from JobTxDate, jobflowtxdate or jobdagtxdate, and the LEFT JOIN leaves TXDate
		// null for an id found in none of them.
		String sql = "WITH cte_task AS (SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) "
				+ "T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID, T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, "
				+ "T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, "
				+ "T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, T.Priority, "
				+ "T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob FROM Task T "
				+ "WHERE T.TaskUID IN (%%SQL_PARAM%%) ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime), "
				+ "cte_txdate AS (SELECT T.JobAndFlowUID AS tempuid, J.TXDate FROM JobTxDate J INNER JOIN cte_task T ON T.JobAndFlowUID = J.jobuid "
				+ "UNION SELECT JF.jobflowuid AS tempuid, JF.TXDate FROM jobflowtxdate JF INNER JOIN cte_task T ON T.JobAndFlowUID = JF.jobflowuid "
				+ "UNION SELECT JD.jobdaguid AS tempuid, JD.TXDate FROM jobdagtxdate JD INNER JOIN cte_task T ON T.JobAndFlowUID = JD.jobdaguid"
				+ ")SELECT T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID, T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, "
				+ "T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, TX.TXDate, T.BypassError, T.RerunStep, T.DownStream, "
				+ "T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, T.Priority, "
				+ "T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob FROM cte_task T "
				+ "LEFT JOIN cte_txdate TX ON TX.tempuid = T.JobAndFlowUID";

		// The pattern and the placeholder text contain no regex or replacement special characters,
		// so replaceFirst inserts the list literally.
		sql = sql.replaceFirst("%%SQL_PARAM%%", param);

		this.queryTaskWithGivenUuid(con, sql, uuids, records);
	}

	/**
	 * Selects by JobAndFlowUID rather than TaskUID, so each given job or flow contributes all its
	 * tasks, one per (JobAndFlowUID, TaskType, TaskDate, TaskTime) key.
	 */
	@Override
	public void getTaskByJobAndFlowUID(Connection con, Set<String> uuids, Map<String, Map<String, Object>> records,
			boolean lastTxDate) throws SQLException {
		// A null or empty set returns at once. With lastTxDate false, the Task row's own TXDate
		// is kept.
		if (uuids == null || uuids.size() == 0) {
			return;
		}
		String param = getParameterCondition(uuids);
		
		// Unlike getTaskByTaskUuids, this joins only job and flow TXDate tables. With lastTxDate,
		// tasks whose JobAndFlowUID matches neither get a null TXDate.
		String sql = "WITH cte_task AS (SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) "
				+ "T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID, T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, "
				+ "T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, "
				+ "T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, T.Priority, "
				+ "T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob FROM Task T "
				+ "WHERE T.JobAndFlowUID IN (%%SQL_PARAM%%) ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime), "
				+ "cte_txdate AS (SELECT T.JobAndFlowUID AS tempuid, J.TXDate FROM JobTxDate J INNER JOIN cte_task T ON T.JobAndFlowUID = J.jobuid "
				+ "UNION SELECT JF.jobflowuid AS tempuid, JF.TXDate FROM jobflowtxdate JF INNER JOIN cte_task T ON T.JobAndFlowUID = JF.jobflowuid) "
				+ "SELECT T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID, T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, "
				+ "T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, " + (lastTxDate ? "TX" : "T") + ".TXDate, T.BypassError, T.RerunStep, T.DownStream, "
				+ "T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, T.Priority, "
				+ "T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob FROM cte_task T "
				+ "LEFT JOIN cte_txdate TX ON TX.tempuid = T.JobAndFlowUID";
		
		// One placeholder per id is inserted into the IN list; queryTaskWithGivenUuid then binds
		// the ids in set iteration order.
		sql = sql.replaceFirst("%%SQL_PARAM%%", param);
		
		this.queryTaskWithGivenUuid(con, sql, uuids, records);
	}

	/**
	 * Same shape as getTaskByJobAndFlowUID, but the TXDate lookup uses the job and DAG tables, and
	 * the result is keyed by TaskUID.
	 */
	@Override
	public void getTaskByJobAndDAGUID(Connection con, Set<String> uuids, Map<String, Map<String, Object>> records,
			boolean lastTxDate) throws SQLException {
		if (uuids == null || uuids.size() == 0) {
			return;
		}
		
		String param = getParameterCondition(uuids);
		// This variant joins only job and DAG TXDate tables. With lastTxDate, tasks whose
		// JobAndFlowUID matches neither get a null TXDate.
		String sql = "WITH cte_task AS (SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) "
				+ "T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID, T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, "
				+ "T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, "
				+ "T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, T.Priority, "
				+ "T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob FROM Task T "
				+ "WHERE T.JobAndFlowUID IN (%%SQL_PARAM%%) ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime), "
				+ "cte_txdate AS (SELECT T.JobAndFlowUID AS tempuid, J.TXDate FROM JobTxDate J INNER JOIN cte_task T ON T.JobAndFlowUID = J.jobuid "
				+ "UNION SELECT JD.jobdaguid AS tempuid, JD.TXDate FROM jobdagtxdate JD INNER JOIN cte_task T ON T.JobAndFlowUID = JD.jobdaguid)"
				+ "SELECT T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID, T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, "
				+ "T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, " + (lastTxDate ? "TX" : "T") + ".TXDate, T.BypassError, T.RerunStep, T.DownStream, "
				+ "T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, T.Priority, "
				+ "T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob FROM cte_task T "
				+ "LEFT JOIN cte_txdate TX ON TX.tempuid = T.JobAndFlowUID";
		
		// Only the single IN list is expanded; the rest of the SQL has no other placeholders, so
		// the bound count equals the set size.
		sql = sql.replaceFirst("%%SQL_PARAM%%", param);
		
		this.queryTaskWithGivenUuid(con, sql, uuids, records);
	}

	/**
	 * Shared executor for the IN-list queries: binds each id to the next placeholder, starting at
	 * 1, and puts each row's COLUMN_NAMES values into records under its TaskUID.
	 */
	private void queryTaskWithGivenUuid(Connection con, String sql, Set<String> uuids,
			Map<String, Map<String, Object>> records) throws SQLException {

		// Returns without touching records for an empty set, since the SQL would then have no
		// value for its IN list.
		if (uuids.size() == 0) {
			return;
		}

		PreparedStatement pstmt = null;
		ResultSet results = null;
		try {
			pstmt = con.prepareStatement(sql);
			pstmt.setFetchSize(1000);

			// j advances once per id, so the SQL must contain exactly uuids.size() placeholders;
			// for {a, b} in iteration order, a binds to 1 and b to 2.
			int j = 1;
			for (String uuid : uuids) {
				pstmt.setString(j++, uuid);
			}

			results = pstmt.executeQuery();
			while (results.next()) {
				Object col;
				Map<String, Object> data = new HashMap<String, Object>();
				String taskuid = results.getString("TaskUID");

				for (int i = 0; i < COLUMN_NAMES.length; i++) {
					col = results.getObject(COLUMN_NAMES[i]);
					data.put(COLUMN_NAMES[i], col);
				}
				// The caller's map is not cleared, and an entry with the same TaskUID is replaced
				// by the new row.
				records.put(taskuid, data);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (results != null) {
				try {
					results.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Sets TaskStatus back to 'W' only for a task currently in 'X'; any other status, or an
	 * unknown id, returns 0.
	 */
	@Override
	public int changeTaskToWaiting(Connection con, String taskuid) throws SQLException {
		
		String sqltext = "Update Task set TaskStatus = 'W' Where TaskUID = ? AND TaskStatus = 'X'";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, taskuid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}
}
