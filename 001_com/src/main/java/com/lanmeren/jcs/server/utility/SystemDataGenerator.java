/*
 * Converts between Calendar objects, packed yyyyMMdd or HHmmss integers and "yyyy-MM-dd" strings,
 * and turns numeric date-rule codes into transaction dates. resolveDateRule is the hub. Its
 * calendar-arithmetic rules work on a clone of the run date. Its working-calendar rules call
 * findWorkingDays, which picks a date list from a job's or job flow's settings and loads it
 * through JDBCAccess. That sorted list then goes to offsetWorkingDay, firstWorkingDayOfMonth or
 * lastWorkingDayOfMonth, and a list holding only the SYSTEMDAY marker makes those helpers count
 * plain calendar days. The short-named public methods at the end only delegate to the helpers
 * above.
 */
package com.lanmeren.jcs.server.utility;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.VOJob;
import com.lanmeren.jcs.server.repository.VOJobExecution;
import com.lanmeren.jcs.server.repository.VOJobFlow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class SystemDataGenerator {
	
	/**
	 * Sentinel calendar uid. loadCalendarDates returns it as a one-element list, and the
	 * working-day helpers test for that list so they count every calendar day instead of a stored
	 * list.
	 */
	private static String systemDayMarker = "SYSTEMDAY";
	/**
	 * Key looked up in the map parsed from a job's node data, or a flow's service name, to find an
	 * explicitly chosen working calendar.
	 */
	private static String workingCalendarKey = "txdateruleworkingcalendar";

	public static Calendar currentCalendar() {
		return new GregorianCalendar();
	}

	/**
	 * Packs today's date as yyyyMMdd. MONTH is zero-based, hence the +1, so 7 March 2024 gives
	 * 2024*10000 + 3*100 + 7 = 20240307.
	 */
	public static int todayDate() {
		final Calendar calendar = new GregorianCalendar();
		final int date = (calendar.get(Calendar.YEAR) * 10000)
				+ ((calendar.get(Calendar.MONTH) + 1) * 100) + calendar.get(Calendar.DAY_OF_MONTH);		
		return date;
	}

	public static int calendarToDateNumber(final Calendar c) {

		final int date = (c.get(Calendar.YEAR) * 10000) + ((c.get(Calendar.MONTH) + 1) * 100)
				+ c.get(Calendar.DAY_OF_MONTH);
		return date;
	}

	/**
	 * Packs the current time as HHmmss in an int, so leading zeros vanish: 09:05:03 gives 90503.
	 * parseDateTime pads such values back to six digits.
	 */
	public static int currentTime() {
		final Calendar calendar = new GregorianCalendar();
		final int time = (calendar.get(Calendar.HOUR_OF_DAY) * 10000) + (calendar.get(Calendar.MINUTE) * 100)
				+ calendar.get(Calendar.SECOND);
		return time;
	}

	public static int calendarToTimeNumber(final Calendar c) {

		
		final int time = (c.get(Calendar.HOUR_OF_DAY) * 10000) + (c.get(Calendar.MINUTE) * 100)
				+ c.get(Calendar.SECOND);
		return time;
	}

	/**
	 * Resolves a date rule code to a "yyyy-MM-dd" date relative to the given run date.
	 */
	public static String resolveDateRule(final Calendar runDate, Calendar effectiveDate, final String dateRule, final int offset, final String calendarUid, JDBCAccess access) {
		// The run date is cloned so the caller's Calendar is never changed. Only rule 5 reads
		// effectiveDate, and only rules 6 to 8 use calendarUid and the database.
		Calendar calendar = (Calendar)runDate.clone();
		String retVal = null;
		// A null rule yields null, whereas an unrecognised code falls through to the final branch
		// and yields an empty string.
		if(dateRule == null) {
			retVal = null;
		} else if(dateRule.equalsIgnoreCase("0")) { // Actual Date
			retVal = formatCalendar(calendar);
		} else if(dateRule.equalsIgnoreCase("1")) { // Schedule Date
			// Schedule date counts backward: run date 2024-03-07 with offset 2 gives 2024-03-05.
			calendar.add(Calendar.DAY_OF_MONTH, -1 * offset);
			retVal = formatCalendar(calendar);
		} else if(dateRule.equalsIgnoreCase("2")) { // Month Start
			if(offset != 0) // Offset is the same as offset for Month End, but then by 1st day.
				calendar.add(Calendar.MONTH, offset);
			// The day is set after the month shift, so the result is always a 1st: run 2024-03-20
			// with offset -1 gives 2024-02-01.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			retVal = formatCalendar(calendar);
		} else if(dateRule.equalsIgnoreCase("3")) { // Month End
			if(offset != 0) // Offset is the same as offset for Month Start, but then by last day.
				calendar.add(Calendar.MONTH, offset);
			// Calendar.add clamps the day when the target month is shorter, and then the day is
			// set to that month's length. Run 2024-01-31 with offset 1 lands on 2024-02-29 and
			// stays there.
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			retVal = formatCalendar(calendar);
		} else if(dateRule.equalsIgnoreCase("4")) { // Week
			// For non-negative offsets, offset/7 gives whole weeks and the remainder picks the
			// weekday in Calendar's SUNDAY=1 numbering: offset 9 moves one week ahead and sets day
			// 3, the Tuesday of that week. Negative offsets count back that many days from the
			// Sunday of the current week.
			if(offset >= 0) {
				calendar.add(Calendar.DAY_OF_MONTH, 7 * (offset / 7));
				calendar.set(Calendar.DAY_OF_WEEK, ((offset % 7) + 1));
			} else {
				calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				calendar.add(Calendar.DAY_OF_MONTH, offset);
			}
			retVal = formatCalendar(calendar);
		} else if(dateRule.equalsIgnoreCase("5")) { // EOD Date
			// Unlike rule 1, the offset is added here, to a clone of effectiveDate, so positive
			// values move forward.
			final Calendar eodCal = (Calendar) effectiveDate.clone();
			eodCal.add(Calendar.DAY_OF_MONTH, offset);
			retVal = formatCalendar(eodCal);
		} else if(dateRule.equalsIgnoreCase("6")) { // Working Calendar
			// calendarUid is passed on as the uid of a job or job flow, and findWorkingDays
			// decides from that entry which date list applies; rules 7 and 8 do the same.
			retVal = offsetWorkingDay(calendar, offset, findWorkingDays(calendarUid, access));
		} else if(dateRule.equalsIgnoreCase("7")) { // First working date of month
			retVal = firstWorkingDayOfMonth(calendar, offset, findWorkingDays(calendarUid, access));
		} else if(dateRule.equalsIgnoreCase("8")) { // Last working date of month
			retVal = lastWorkingDayOfMonth(calendar, offset, findWorkingDays(calendarUid, access));
		} else {
			retVal = "";			
		}
		return retVal;
	}
	
	public static int calendarToTimeNumberAlt(final Calendar c) {

		final int time = (c.get(Calendar.HOUR_OF_DAY) * 10000) + (c.get(Calendar.MINUTE) * 100)
				+ c.get(Calendar.SECOND);
		return time;
	}

	public static int calendarToDateNumberAlt(Calendar c) {

		final int date = (c.get(Calendar.YEAR) * 10000) + ((c.get(Calendar.MONTH) + 1) * 100)
				+ c.get(Calendar.DAY_OF_MONTH);
		return date;
	}


	private static String formatCalendar(Calendar calendar) {
		return formatDate(calendar.getTime());
	}
	
	private static String formatDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}
	
	/**
	 * Only the length is checked, so any 10-character string is split on '-' and read as year,
	 * month and day: "2024-03-07" becomes 7 March 2024 at midnight. A null or differently sized
	 * string yields today's date at midnight instead of null.
	 */
	public static Calendar parseDateString(String calendarStr) {
		Calendar systemCalendar = Calendar.getInstance(); 
        Calendar calendar = null;
        if(calendarStr != null && calendarStr.length() == 10) {
        	final String[] tmp = calendarStr.split("-");
			calendar = new GregorianCalendar(Integer.parseInt(tmp[0]), Integer.parseInt(tmp[1]) - 1, Integer.parseInt(tmp[2]));
	    } else {
	    	calendar = new GregorianCalendar(systemCalendar.get(Calendar.YEAR), systemCalendar.get(Calendar.MONTH), systemCalendar.get(Calendar.DAY_OF_MONTH));
		}
		return calendar;
	}
	
	/**
	 * Returns null for a null or empty string, and also when parsing fails after logging the
	 * exception, so callers must handle null.
	 */
	public static Calendar parseDateWithFormat(String dateString, String format) {
		Calendar calendar = null;
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date date;
		try {
			if(dateString != null && dateString.length() > 0) {
				date = sdf.parse(dateString);
				calendar = Calendar.getInstance();
				calendar.setTime(date);
			}
		} catch (ParseException ex) {
			JCSLog.logException(SystemDataGenerator.class, ex);
		}
		return calendar;
	}


	/**
	 * dateString "CCYYMMDD"
	 * timeString "HHMMSS" (remove :)
	 * @param dateString
	 * @param timeString
	 * @return
	 */
	public static Calendar parseDateTime(String dateString, String timeString) {
		
		// A null argument, or a date that is not exactly eight characters, returns null.
		if(dateString != null && timeString != null) {

			if (dateString.length() == 8) {

				// Restores the leading zeros that packed integer times drop: "90503" becomes
				// "090503".
				while (timeString.length() != 6) {
					timeString = "0" + timeString;
				}

				String yearString = dateString.substring(0, 4);

				String monthString = dateString.substring(4, 6);

				String dateString2 = dateString.substring(6, 8);

				String hourString = timeString.substring(0, 2);

				String minuteString = timeString.substring(2, 4);

				String secondString = timeString.substring(4, 6);

				return new GregorianCalendar(Integer.valueOf(yearString), Integer.valueOf(monthString) - 1
						, Integer.valueOf(dateString2), Integer.valueOf(hourString), Integer.valueOf(minuteString)
						, Integer.valueOf(secondString));

			}
			else {
				return null;
			}
		}
		else {
			return null;
		}	
	}
	
	/**
	 * Unpacks the integers by division and remainder: 20240307 and 90503 give 2024, 3, 7 and 9, 5,
	 * 3. The month is then made zero-based for GregorianCalendar.
	 */
	public static Calendar dateTimeToCalendar(int date, int time) {

		int dYear = date / 10000;
		int dMonth = (date % 10000) / 100;
		int dDay = date % 100;
		int tHour = time / 10000;
		int tMinute = (time % 10000) / 100;
		int tSecond = time % 100;
		Calendar calendar = new GregorianCalendar(dYear, dMonth - 1, dDay, tHour, tMinute, tSecond);

		return calendar;
	}
	
	public static Calendar dateNumberToCalendar(int date) {
		int dYear = date / 10000;
		int dMonth = (date % 10000) / 100;
		int dDay = date % 100;
		Calendar calendar = new GregorianCalendar(dYear, dMonth - 1, dDay, 0, 0, 0);

		return calendar;
	}
	
	public static String formatDateTime(int date, int time) {

		int dYear = date / 10000;
		int dMonth = (date % 10000) / 100;
		int dDay = date % 100;
		int tHour = time / 10000;
		int tMinute = (time % 10000) / 100;
		int tSecond = time % 100;
		Calendar calendar = new GregorianCalendar(dYear, dMonth - 1, dDay, tHour, tMinute, tSecond);
		// Seconds are dropped from the output: 20240307 and 90503 format as "2024-03-07 09:05".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return sdf.format(calendar.getTime());
	}
	
	/**
	 * The uid is first tried as a job and, when no job is found, as a job flow. Either way the
	 * working days come from, in order of preference, the calendar named under workingCalendarKey,
	 * a frequency's calendar, or the execution record's calendar. A failed calendar query gives an
	 * empty list rather than an exception.
	 */
	private static List findWorkingDays(String jobFlowUid, JDBCAccess access){
		
		DataStoreSingleton dss = DataStoreSingleton.getInstance();
		List workingCalendars = null;

		VOJob vj = dss.getJob(jobFlowUid);
		if(vj != null){
			AliasUtility au = new AliasUtility();
			vj = au.resolveJobAliases(vj, vj.getAliasScope());
		
			String nodeData = vj.getNodeData();
			XMLDataUtility xdu = new XMLDataUtility();
			Map nodeHM = xdu.parseToMap(nodeData);
			String key = (String)nodeHM.get(workingCalendarKey);

			if(key != null && !key.isEmpty()) {
				try {
					workingCalendars = loadCalendarDates(key, access);
				} catch (SQLException ex) {
					workingCalendars = new ArrayList();
				}
			} else {
				key = vj.getFrequencyUid();
				if(key != null && !key.trim().isEmpty()) {
					workingCalendars = queryFrequencyDates(key, access);
				} else {
					// Use the execution calendar id instead.
					try {
						workingCalendars = getExecutionDates(vj.getJobUid(), access);
					} catch (SQLException ex) {
						workingCalendars = new ArrayList();
					}				
				}
			}
		}else{
			// For a job flow the XML comes from getServiceName, the frequency key from getSequence
			// and the execution uid from getSourceUid, in the same slots the job branch fills from
			// node data, frequency uid and job uid.
			VOJobFlow vjf = dss.getJobFlow(jobFlowUid);
				
			AliasUtility au = new AliasUtility();
			vjf = au.resolveFlowAliases(vjf);
		
			String nodeData = vjf.getServiceName();
			XMLDataUtility xdu = new XMLDataUtility();
			Map nodeHM = xdu.parseToMap(nodeData);
			String key = (String)nodeHM.get(workingCalendarKey);

			if(key != null && !key.isEmpty()) {
				try {
					workingCalendars = loadCalendarDates(key, access);
				} catch (SQLException ex) {
					workingCalendars = new ArrayList();
				}
			} else {
				key = vjf.getSequence();
				if(key != null && !key.trim().isEmpty()) {
					workingCalendars = queryFrequencyDates(key, access);
				} else {
					// Use the execution calendar id instead.
					try {
						workingCalendars = getExecutionDates(vjf.getSourceUid(), access);
					} catch (SQLException ex) {
						workingCalendars = new ArrayList();
					}				
				}
			}
		}
		return workingCalendars;
	}
	
	
	/**
	 * Reads the dates of the working calendar linked to a frequency, and only when that frequency
	 * has bywcalendar = '1'. The ORDER BY plus zero-padding makes string order equal date order,
	 * which offsetWorkingDay relies on for its compareTo search.
	 */
	private static List queryFrequencyDates(String frequenceUid, JDBCAccess access) {
		List<String> dates = new ArrayList<String>();
		Connection conn = access.getConnection();
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		
		try {
			preparedStatement = conn.prepareStatement("SELECT wcl.yearnum AS wcyearnum,wcl.monthnum AS wcmonthnum, wcl.daynum AS wcdaynum FROM Frequency f LEFT JOIN WorkingCalendarList wcl ON f.wcalendaruid = wcl.wcalendaruid where bywcalendar = '1' and f.frequencyuid = ? order by wcyearnum, wcmonthnum, wcdaynum");
			preparedStatement.setString(1, frequenceUid);
			rs = preparedStatement.executeQuery();
			while (rs.next()) {
				int year = rs.getInt(1);
				int month = rs.getInt(2);
				int day = rs.getInt(3);
				// Builds "yyyy-MM-dd" by hand: year 2024, month 3 and day 7 give "2024-03-07".
				String date = "" + year + "-";
				if (month < 10) {
					date = date + "0" + month + "-";
				} else {
					date = date + month + "-";
				}
				if (day < 10) {
					date = date + "0" + day;
				} else {
					date = date + day;
				}
				dates.add(date);
			}
		} catch (SQLException ex) {
			// A query failure is only printed, and the dates gathered so far, possibly none, are
			// still returned.
			ex.printStackTrace();		
		} finally {
			// Only the result set and statement are closed here; the connection obtained from
			// access is left open.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
				
			try {
				if (preparedStatement != null) {
					preparedStatement.close();
				}
			} catch (SQLException ex) {
				ex.printStackTrace();
			}				
		}
		return dates;
	}

	/**
	 * Falls back to the execution record's calendar. It returns an empty list when there is no
	 * record or when the record's agent uid or status is "0".
	 */
	private static List getExecutionDates(String scheduleId, JDBCAccess access) throws SQLException {
		VOJobExecution exec = queryJobExecution(scheduleId, access);
		
		if (exec == null) {
			return new ArrayList();
		}
		
		if ("0".equals(exec.getAgentUid()) || "0".equals(exec.getStatus())) {
			return new ArrayList();
		}
		
		return loadCalendarDates(exec.getWCalendarUID(), access);
	}
	
	/**
	 * The WHERE clause keeps only rows whose job or job flow has a blank frequency uid. SQL errors
	 * are printed and give null.
	 */
	private static VOJobExecution queryJobExecution(String scheduleUid, JDBCAccess access) {
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try {
			String sql = "SELECT je.JobUID, je.WCalendarUID, je.Activate, je.ApplyDateRule, je.ExecutionType, je.ApplyTimeRule,";
			sql += " js.LastCheckDateTime, je.LastDoneDateTime, w.activate as WActivate";
			// The HolidayUID and ConflictRule columns are selected only after startup completes,
			// and mapJobExecution reads them under the same flag, so both checks must change
			// together or getString will ask for a missing column.
			if (SystemContext.startupComplete) {
				sql += ", je.HolidayUID, je.ConflictRule";
			}

			sql += " FROM jobexecution je LEFT JOIN job j ON j.jobuid = je.jobuid";
			sql += " LEFT JOIN jobexecutionschedule js ON je.jobuid = js.jobuid";
			sql += " LEFT JOIN jobflow jf ON jf.jobflowuid = je.jobuid";
			sql += " LEFT JOIN workingcalendar w ON je.wcalendaruid = w.wcalendaruid";
			sql += " WHERE (SELECT CASE WHEN LENGTH(TRIM(j.frequencyuid)) > 0 THEN j.frequencyuid::text WHEN LENGTH(TRIM(jf.frequencyuid)) > 0 THEN jf.frequencyuid::text ELSE ''::text END AS \"case\") = ''";
			sql += " AND je.jobuid = ?";
			
			statement = access.getConnection().prepareStatement(sql);
			statement.setString(1, scheduleUid);
			rs = statement.executeQuery();
			return mapJobExecution(rs);
		} catch (SQLException ex) {
			ex.printStackTrace();	
			return (null);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException ex) {
				;
			}
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException ex) {
				;
			}
		}
	}
	
	/**
	 * A blank uid gives an empty list, and the SYSTEMDAY marker gives a one-element list holding
	 * the marker. Any other uid is queried and returned as zero-padded "yyyy-MM-dd" strings in
	 * date order.
	 */
	private static List loadCalendarDates(String wcalendarUid, JDBCAccess access) throws SQLException {
		Calendar c = Calendar.getInstance();
		boolean is_This_Year = false;
		
		List dates = null;
		
		if(wcalendarUid == null || wcalendarUid.trim().equals("")) {
			return new ArrayList();
		}
		
		boolean isSystemDay = systemDayMarker.equals(wcalendarUid.trim());

		if(wcalendarUid != null && !isSystemDay) {
			dates = new ArrayList();
			

			// The statement is prepared before the try, so a failure here propagates as
			// SQLException to the caller. Once it is prepared, the finally block closes it.
			PreparedStatement statement = access.getConnection().prepareStatement("SELECT * FROM workingcalendarlist  WHERE wcalendaruid = ? ORDER BY yearnum, monthnum, daynum");
			try {
			statement.setString(1, wcalendarUid);
			ResultSet rs = statement.executeQuery();
				
			while (rs.next()) {
				String yearNum = rs.getInt("YearNum") + "";
				String monthNum = rs.getInt("MonthNum") + "";
				String dayNum = rs.getInt("DayNum") + "";
				
				if (is_This_Year == false && yearNum.equals(c.get(Calendar.YEAR) + ""))
					is_This_Year = true;


				// if number is 0~9, need to add 0 in front, ex, 06, 08.
				if (monthNum.length() == 1 )
					monthNum = "0" + monthNum;

				if (dayNum.length() == 1 )
					dayNum = "0" + dayNum;

				String dateStr = yearNum + "-" + monthNum + "-" + dayNum;
				dates.add(dateStr);
			}
			} finally {
				statement.close();
			}

		} else if(wcalendarUid != null && isSystemDay) {
			dates = new ArrayList();
			dates.add(systemDayMarker);
		} else {
			return new ArrayList();
		}
		return dates;
	}
	
	/**
	 * Maps only the first row. With no row it returns null, which getExecutionDates treats as
	 * having no calendar.
	 */
	private static VOJobExecution mapJobExecution(ResultSet rs) throws SQLException {
		if (rs.next()) {
			VOJobExecution exec = new VOJobExecution();
			exec.setJobUid(rs.getString("JobUID"));
			exec.setWCalendarUid(rs.getString("WCalendarUID"));
			exec.setActivate(rs.getString("Activate"));
			exec.setWActivate(rs.getString("WActivate"));
			exec.setApplyDateRule(rs.getString("ApplyDateRule"));
			exec.setExecutionType(rs.getString("ExecutionType"));
			exec.setApplyTimeRule(rs.getString("ApplyTimeRule"));
			exec.setLastCheckDateTime(rs.getString("LastCheckDateTime"));
			exec.setLastDoneDateTime(rs.getString("LastDoneDateTime"));
			if (SystemContext.startupComplete) {
				exec.setHolidayUid(rs.getString("HolidayUID"));
				exec.setConflictRule(rs.getString("ConflictRule"));
			}
			return exec;
		} else {
			return null;
		}
	}
	
	
	/**
	 * Finds where the run date sits in the sorted working-day list and moves offset entries back
	 * from it; the sign is flipped so that a positive offset means earlier days. In read-only mode
	 * the date is first pulled back skipCount days, read from EOD_BATCH_SYSDATE_MODE and 0 if that
	 * value is not an integer, and skipCount is added back to the target index.
	 */
	protected static String offsetWorkingDay(Calendar calendar, int offset, List workingDays) {
		int skipCount = 0;
		if(SystemContext.readOnlyMode) {
			try {
				skipCount = Integer.parseInt(PropertyReader.getProperty("EOD_BATCH_SYSDATE_MODE"));
			} catch(NumberFormatException ex) {
				skipCount = 0;
			}
			calendar.add(Calendar.DAY_OF_MONTH, -1 * skipCount);
		}		
		String date = formatCalendar(calendar);
		offset = -1 * offset;
		
		// With the SYSTEMDAY marker the skip is undone and the offset is applied in plain calendar
		// days.
		if(workingDays != null && workingDays.size() == 1 && SystemDataGenerator.systemDayMarker.equals(workingDays.get(0))) {
			calendar.add(Calendar.DAY_OF_MONTH, skipCount);
			calendar.add(Calendar.DAY_OF_MONTH, offset);
			return formatCalendar(calendar);
		}
				
		// A date that is itself a working day takes its own index. Otherwise it takes the index of
		// the next working day after it, or size() when it is past the last one. Example: with
		// list 2024-03-04, 2024-03-05, 2024-03-07 and date 2024-03-06 the index is 2; offset 1
		// becomes -1, and target index 1 returns 2024-03-05.
		int actualIdx = -1;
		for(int idx = 0; idx < workingDays.size(); idx++) {
			String iItem = (String) workingDays.get(idx);
			String iPlusItem = null;
			if((idx + 1) < workingDays.size())
				iPlusItem = (String) workingDays.get(idx + 1);
			
			if(date.equals(iItem)){
				actualIdx = idx;
				break;
			} else if((date.compareTo(iItem) >= 1) && (iPlusItem != null && date.compareTo(iPlusItem)<= -1)) {
				actualIdx = idx + 1;
				break;
			} else if(date.compareTo(iItem) >= 1 && iPlusItem == null) {
				actualIdx = idx + 1;
				break;
			}
		}
		// Found the actual date, try to get the target date.
		int targetIdx = actualIdx + (offset) + skipCount;
		// A target outside the list returns the date string computed above instead of a list
		// entry. This also covers a date earlier than the whole list, where actualIdx stays -1.
		if(targetIdx >= 0 && (targetIdx + 1) <= workingDays.size())
			date = (String) workingDays.get(targetIdx);
		return date;
	}
	
	/**
	 * Snaps the run date to a working day, moves to the 1st of the month -offset months away, and
	 * returns the earliest listed date in that month.
	 */
	protected static String firstWorkingDayOfMonth(Calendar calendar, int offset, List workingDays) {		
		
		int skipCount = 0;
		if(SystemContext.readOnlyMode) {
			try {
				skipCount = Integer.parseInt(PropertyReader.getProperty("EOD_BATCH_SYSDATE_MODE"));
			} catch(NumberFormatException ex) {
				skipCount = 0;
			}
		}
		offset = -1 * offset;		
		
		// With SYSTEMDAY the answer is simply the 1st of the shifted month: run 2024-03-20 with
		// offset 1 gives 2024-02-01.
		if(workingDays != null && workingDays.size() == 1 && SystemDataGenerator.systemDayMarker.equals(workingDays.get(0))) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, offset);
			return formatCalendar(calendar);
		}
		
		// offsetWorkingDay with offset 0 yields the run date's position in the list, which anchors
		// the month. In read-only mode it also shifts the passed calendar back.
		Calendar wCal = parseDateString(offsetWorkingDay(calendar, 0, workingDays));
		
		int actualIdx = -1;
		
		wCal.set(Calendar.DAY_OF_MONTH, 1);
		
		wCal.add(Calendar.MONTH, offset);
		int month = wCal.get(Calendar.MONTH);
		
		String targetDate = null;
		while(wCal.get(Calendar.MONTH) == month) {
			String currDate = formatCalendar(wCal);
			if(workingDays.contains(currDate)) {
				targetDate = currDate;
				break;
			} 
			wCal.add(Calendar.DAY_OF_MONTH, 1);
		}
		// If the month has no listed date, the loop has stepped into the next month, so the 1st of
		// that month minus one month is the 1st of the target month: an empty April ends at
		// 2024-05-01 and returns 2024-04-01.
		if (targetDate == null) {
			wCal.set(Calendar.DAY_OF_MONTH, 1);
			wCal.add(Calendar.MONTH, -1);
			targetDate = formatCalendar(wCal);
		}
		
		return targetDate;
	}
	
	/**
	 * Works like firstWorkingDayOfMonth but scans backward from the last day of the shifted month.
	 */
	protected static String lastWorkingDayOfMonth(Calendar calendar, int offset, List workingDays) {
		int skipCount = 0;
		if(SystemContext.readOnlyMode) {
			try {
				skipCount = Integer.parseInt(PropertyReader.getProperty("EOD_BATCH_SYSDATE_MODE"));
			} catch(NumberFormatException ex) {
				skipCount = 0;
			}
		}
		offset = -1 * offset;		
		
		// The last day is reached as the 1st of the following month minus one day: run 2024-02-15
		// with offset 0 goes to 2024-03-01, then 2024-02-29.
		if(workingDays != null && workingDays.size() == 1 && SystemDataGenerator.systemDayMarker.equals(workingDays.get(0))) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			offset = offset + 1;
			calendar.add(Calendar.MONTH, offset);
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			return formatCalendar(calendar);
		}
		
		Calendar wCal = parseDateString(offsetWorkingDay(calendar, 0, workingDays));
		
		int actualIdx = -1;
		
		wCal.set(Calendar.DAY_OF_MONTH, 1);
		offset = offset + 1;
		wCal.add(Calendar.MONTH, offset);
		
		wCal.add(Calendar.DAY_OF_MONTH, -1);
		
		int month = wCal.get(Calendar.MONTH);
		
		String targetDate = null;
		
		while(wCal.get(Calendar.MONTH) == month) {
			String currDate = formatCalendar(wCal);
			if(workingDays.contains(currDate)) {
				targetDate = currDate;
				break;
			} 
			
			wCal.add(Calendar.DAY_OF_MONTH, -1);
		}
		// A month with no listed date leaves the loop at the end of the previous month. The 1st of
		// that month plus two months minus a day is then the target month's last day: an empty
		// April ends at 2024-03-31 and returns 2024-04-30.
		if (targetDate == null) {
			wCal.set(Calendar.DAY_OF_MONTH, 1);
			wCal.add(Calendar.MONTH, 2);
			wCal.add(Calendar.DAY_OF_MONTH, -1);
			targetDate = formatCalendar(wCal);
		}
		
		return targetDate;
	}

	// The names the scheduler, the workers and the command handler use for the helpers above.
	public static int getCurrentDate() {
		return todayDate();
	}

	public static int getCurrentTime() {
		return currentTime();
	}

	public static Calendar now() {
		return currentCalendar();
	}

	public static int getDate(Calendar c) {
		return calendarToDateNumber(c);
	}

	public static int getTime(Calendar c) {
		return calendarToTimeNumber(c);
	}

	public static int toDateInt(Calendar c) {
		return calendarToDateNumber(c);
	}

	public static int toTimeInt(Calendar c) {
		return calendarToTimeNumber(c);
	}

	public static int toDateNumber(Calendar c) {
		return calendarToDateNumber(c);
	}

	public static int toTimeNumber(Calendar c) {
		return calendarToTimeNumber(c);
	}

	public static Calendar parseDate(String date) {
		return parseDateString(date);
	}

	public static Calendar toCalendar(String date) {
		return parseDateString(date);
	}

	public static Calendar parseDate(String date, String format) {
		return parseDateWithFormat(date, format);
	}

	public static Calendar parseCalendar(String date, String format) {
		return parseDateWithFormat(date, format);
	}

	public static Calendar toDateTimeCalendar(String date, String time) {
		return parseDateTime(date, time);
	}

	/**
	 * A stored transaction date ("yyyy-MM-dd") as a calendar.
	 */
	public static Calendar parseTxDate(String txDate) {
		return parseDateWithFormat(txDate, "yyyy-MM-dd");
	}

	public static String computeTxDate(Calendar runDate, Calendar effectiveDate, String dateRule, int offset, String calendarUid, JDBCAccess access) {
		return resolveDateRule(runDate, effectiveDate, dateRule, offset, calendarUid, access);
	}

	/**
	 * resolveDateRule with the offset as the job stores it; an empty or non-numeric offset is 0.
	 */
	public static String generateTxDate(Calendar runDate, Calendar effectiveDate, String dateRule, String offset, String calendarUid, JDBCAccess access) {
		// A null offset also throws inside the try and so becomes 0, and "3 " parses as 3 after
		// trimming.
		int days = 0;
		try {
			days = Integer.parseInt(offset.trim());
		} catch (Exception e) {
			days = 0;
		}
		return resolveDateRule(runDate, effectiveDate, dateRule, days, calendarUid, access);
	}
}
