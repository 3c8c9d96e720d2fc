/*
 * Declares single-row access to schedule entries keyed by ScheduleUUID: a lookup into a Map,
 * insert and update from a Map, and delete. There is no listing method.
 */
package com.lanmeren.trinity.db.dis;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IDBDisSchedule {
	public static final String TABLE_NAME = "disschedule";
	/**
	 * Twelve columns from ScheduleUUID through Joblog, so XMLData, the cron expression and the
	 * timing and status fields share one row per schedule.
	 */
	public static final String[] COLUMN_NAMES = {"ScheduleUUID", "JobName", "Description", "Activate",
		                                             "JobGroup", "CronExpression", "JobType", "XMLData",
		                                             "Starttime", "Endtime", "Status", "Joblog"};

	public void getRecord(Connection sqlcon, String scheduleUuid, Map<String,Object> m) throws SQLException;	
	public int insert(Connection sqlconn, Map<String,Object> m) throws SQLException;
	public int update(Connection sqlconn, Map<String,Object> m) throws SQLException;
	public int delete(Connection sqlconn, String scheduleUuid) throws SQLException;
}
