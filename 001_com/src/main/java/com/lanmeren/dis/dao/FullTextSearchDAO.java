/*
 * Holds one connection and three name caches. They must be set up in order: initConnection, then
 * initNameMap, before the queue and step-log calls; closeConnection ends the cycle. Each queued
 * step log id is resolved through a join of the step log, its output and its task log into a
 * TaskLogVO. The VO takes its names from the caches and has its times turned into epoch
 * milliseconds. Errors are logged and returned as empty results or null rather than thrown.
 */
package com.lanmeren.dis.dao;

import com.lanmeren.db.util.ConnectionUtil;
import com.lanmeren.dis.util.GZIPHandler;
import com.lanmeren.dis.vo.TaskLogVO;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The repository side of the full text index: the step logs queued in fulltextsearchqueue (which a
 * trigger on taskstepoutputlog fills), each read with its task, its names and its gzip output.
 */
public class FullTextSearchDAO {

	private static final Logger log = LoggerFactory.getLogger(FullTextSearchDAO.class);

	/**
	 * Null until initConnection succeeds and again after closeConnection; it stays null when
	 * ConnectionUtil.getConnection fails and returns null.
	 */
	private Connection conn;
	private final Map<String, String> jobNames = new HashMap<String, String>();
	private final Map<String, String> stepNames = new HashMap<String, String>();
	private final Map<String, String> flowNames = new HashMap<String, String>();

	public void initConnection() {
		try {
			// Keeps an open connection and reconnects only when none is held or the current one
			// was closed.
			if (conn == null || conn.isClosed()) {
				conn = ConnectionUtil.getConnection();
			}
		} catch (SQLException e) {
			log.error("Cannot connect to the repository", e);
		}
	}

	public void closeConnection() {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			log.warn(e.getMessage());
		}
		// Cleared even when close fails, so the next initConnection opens a fresh connection.
		conn = null;
	}

	/**
	 * Loads the job, step and flow names.
	 */
	public void initNameMap() {
		load("SELECT jobuid, jobname FROM job", jobNames);
		load("SELECT stepuid, stepname FROM jobstep", stepNames);
		load("SELECT jobflowuid, flowname FROM jobflow", flowNames);
	}

	private void load(String sql, Map<String, String> map) {
		// Clearing first makes a reload replace the names. A failed query leaves the map empty or
		// partly filled, and the missing names then come out empty.
		map.clear();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
		} catch (Exception e) {
			// Catching Exception rather than only SQLException also logs the NullPointerException
			// that a missing connection causes.
			log.error(sql, e);
		}
	}

	public List<String> getTriggerTableUid() {
		List<String> list = new ArrayList<String>();
		try (Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT tasksteploguid FROM fulltextsearchqueue")) {
			while (rs.next()) {
				list.add(rs.getString(1));
			}
		} catch (Exception e) {
			log.error("Cannot read fulltextsearchqueue", e);
		}
		return list;
	}

	public void deleteLog(String taskStepLogUid) {
		// Deleting an id that is not queued changes no row and is not treated as an error.
		try (PreparedStatement ps = conn.prepareStatement("DELETE FROM fulltextsearchqueue WHERE tasksteploguid = ?")) {
			ps.setString(1, taskStepLogUid);
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error("Cannot delete " + taskStepLogUid + " from fulltextsearchqueue", e);
		}
	}

	/**
	 * The step log with its output; null when either is missing.
	 */
	public TaskLogVO getVOByTaskUid(String taskStepLogUid) {
		// The inner join drops step logs that have no output, so those return null. The left join
		// keeps a step log whose task log is missing, leaving flowuid and tasktype null.
		String sql = "SELECT l.tasksteploguid, l.taskuid, l.runningcount, l.jobuid, l.stepuid, l.startdate, l.starttime,"
				+ " l.enddate, l.endtime, t.flowuid, t.tasktype, o.logcontent FROM tasksteplog l"
				+ " JOIN taskstepoutputlog o ON o.tasksteploguid = l.tasksteploguid"
				+ " LEFT JOIN tasklog t ON t.taskuid = l.taskuid AND t.runningcount = l.runningcount"
				+ " WHERE l.tasksteploguid = ?";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, taskStepLogUid);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			TaskLogVO vo = new TaskLogVO();
			vo.setTaskStepLogUid(rs.getString("tasksteploguid"));
			vo.setTaskUid(rs.getString("taskuid"));
			vo.setRunningCount(rs.getInt("runningcount"));
			vo.setJobUid(rs.getString("jobuid"));
			vo.setJobName(name(jobNames, vo.getJobUid()));
			vo.setStepUid(rs.getString("stepuid"));
			vo.setStepName(name(stepNames, vo.getStepUid()));
			vo.setFlowUid(rs.getString("flowuid"));
			vo.setFlowName(name(flowNames, vo.getFlowUid()));
			// tasktype may be padded or null; it is trimmed, and null becomes an empty string.
			vo.setType(rs.getString("tasktype") == null ? "" : rs.getString("tasktype").trim());
			// getInt reads a SQL NULL as 0, so a missing date gives a time of 0.
			vo.setStartTime(millis(rs.getInt("startdate"), rs.getInt("starttime")));
			vo.setEndTime(millis(rs.getInt("enddate"), rs.getInt("endtime")));
			byte[] content = rs.getBytes("logcontent");
			// A null logcontent gives empty text; otherwise the gzip bytes are handed to
			// GZIPHandler as a stream.
			vo.setLogContent(content == null ? "" : new GZIPHandler().decompress(new ByteArrayInputStream(content)));
			return vo;
		} catch (SQLException e) {
			log.error("Cannot read step log " + taskStepLogUid, e);
			return null;
		}
	}

	public Set<String> getAllTaskUid() {
		Set<String> set = new HashSet<String>();
		// Every task uid that has a step log, with duplicates collapsed by the set.
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT taskuid FROM tasksteplog")) {
			while (rs.next()) {
				set.add(rs.getString(1));
			}
		} catch (SQLException e) {
			log.error("Cannot read tasksteplog", e);
		}
		return set;
	}

	private static String name(Map<String, String> names, String uid) {
		// A null or unknown uid gives an empty name, so the VO's name fields are never null.
		String name = uid == null ? null : names.get(uid);
		return name == null ? "" : name;
	}

	/**
	 * yyyyMMdd and HHmmss as numbers to epoch milliseconds; 0 when there is no date.
	 */
	private static long millis(int date, int time) {
		// Zero or below, which is also what a NULL date reads as, means there is no date.
		if (date <= 0) {
			return 0L;
		}
		try {
			// %06d pads the time, so 93000 becomes 093000 and the hour reads as 09 rather than 93.
			// The formatter is made per call, parses leniently and uses the default time zone.
			return new SimpleDateFormat("yyyyMMddHHmmss").parse(String.format("%08d%06d", date, time)).getTime();
		} catch (ParseException e) {
			// A value that cannot be parsed gives 0, the same as a missing date.
			return 0L;
		}
	}
}
