/*
 * Manages working calendars: a header row holding uid, upper-cased name, description and an
 * activate flag of "1" or "0", written through a DBWorkingCalendar made in each method, and date
 * rows of year, month and day, written through the injected dbCalList and tied to the header by
 * its uid. Create and edit check the DTO, then write the header and its dates on one connection,
 * while the uid, name and frequency checks each open a connection of their own. Reads rebuild DTOs
 * by pairing each header with its date rows. Every method that opens a connection closes it in a
 * finally block and drops any close error.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBWorkingCalendar;
import com.lanmeren.trinity.lib.db.IDBWorkingCalendarList;
import com.lanmeren.trinity.lib.db.impl.DBWorkingCalendar;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.WorkingCalendarDTO;
import com.lanmeren.trinity.web.model.WorkingCalendarListDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WorkingCalendarAPI {

	@Autowired
	private IDBWorkingCalendarList dbCalList;

	/**
	 * Returns a new random UUID as the calendar uid. All input checks run before any connection is
	 * opened, and the name is upper-cased, so "main" and "Main" both become "MAIN" and clash in
	 * the duplicate check.
	 */
	public String createWorkingCalendar(WorkingCalendarDTO calDto) throws SQLException {
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		try {
			String wcalendarname = calDto.wcalendarname;
			if (null == wcalendarname || wcalendarname.length() <= 0)
				throw new JCSRuntimeException("Working Calendar Name can not be empty!");
			wcalendarname = wcalendarname.toUpperCase();

			String description = calDto.description;
			if (null == description)
				description = "";

			String activate = calDto.activate;
			// The flag must be exactly "1" or "0"; values such as "true" or " 1" are rejected.
			if (null == activate || (!activate.equals("1") && !activate.equals("0")))
				throw new JCSRuntimeException("Working Calendar activate value can only be 1 or 0!");

			List<WorkingCalendarListDTO> list = calDto.workingCalendarList;

			Map<String, Object> calRecord = new HashMap<String, Object>();
			calRecord.put("wcalendaruid", newUid);
			calRecord.put("wcalendarname", wcalendarname);
			calRecord.put("description", description);
			calRecord.put("activate", activate);

			// The caller's DTO is changed in place to carry the new uid and the upper-cased name.
			calDto.wcalendaruid = newUid;
			calDto.wcalendarname = wcalendarname;

			IDBWorkingCalendar dbCal = new DBWorkingCalendar();

			conn = ConnectionUtil.getConnection();

			// This check opens its own connection, apart from conn.
			if (isWorkingCalendarNameExisting(wcalendarname))
				throw new JCSRuntimeException("Duplicate Working Calendar Name!");

			int ret = dbCal.insert(conn, calRecord);
			// A count below one means the header was not written, and no dates are attempted.
			if (ret < 1)
				throw new JCSRuntimeException("Create Working Calendar fail!");

			if (null != list && list.size() > 0) {
				Iterator<WorkingCalendarListDTO> i = list.iterator();
				while (i.hasNext()) {
					WorkingCalendarListDTO each = i.next();
					// Checks once per date, each time on a fresh connection, that the header just
					// inserted can be found; if not, that date is skipped without error.
					if (!isWorkingCalendarUidExisting(newUid))
						continue;

					// An entry with a null year, month or day is skipped rather than rejected.
					Integer year = each.yearnum;
					if (null == year)
						continue;
					Integer month = each.monthnum;
					if (null == month)
						continue;
					Integer day = each.daynum;
					if (null == day)
						continue;

					Map<String, Object> listRecord = new HashMap<String, Object>();
					listRecord.put("wcalendaruid", newUid);
					listRecord.put("yearnum", year);
					listRecord.put("monthnum", month);
					listRecord.put("daynum", day);

					// A failed date insert ends the creation with an error instead of returning
					// the new uid.
					try {
						dbCalList.insert(conn, listRecord);
					}catch(Exception ex) {
						throw new JCSRuntimeException("Create Working Calendar date fail!");
					}
				}
			}
		}finally {
			if(conn!=null) {
				try {
					conn.close();
				}catch(SQLException ex) {}
			}
		}

		return newUid;
	}

	/**
	 * The uid must exist before the DTO is checked, so an unknown uid fails first even if the name
	 * or flag is also invalid. Returns the same uid it was given.
	 */
	public String editWorkingCalendar(String calUid, WorkingCalendarDTO calDto) throws SQLException {


		Connection conn = null;
		try {
			if (null == calUid)
				throw new JCSRuntimeException("Working Calendar Uid can not be empty!");

			if (!isWorkingCalendarUidExisting(calUid))
				throw new JCSRuntimeException("Working Calendar Uid does not exist!");

			String wcalendarname = calDto.wcalendarname;
			if (null == wcalendarname || wcalendarname.length() <= 0)
				throw new JCSRuntimeException("Working Calendar Name can not be empty!");
			wcalendarname = wcalendarname.toUpperCase();

			String description = calDto.description;
			if (null == description)
				description = "";

			String activate = calDto.activate;
			if (null == activate || (!activate.equals("1") && !activate.equals("0")))
				throw new JCSRuntimeException("Working Calendar activate value can only be 1 or 0!");

			List<WorkingCalendarListDTO> list = calDto.workingCalendarList;

			IDBWorkingCalendar dbCal = new DBWorkingCalendar();

			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> calRecord = new HashMap<String, Object>();
			// The stored row is loaded and then overwritten with the new values, so it also serves
			// as the update payload with its other columns as read.
			dbCal.getRecord(conn, calUid, calRecord);
			String oldName = (String) calRecord.get("wcalendarname");
			calRecord.put("wcalendarname", wcalendarname);
			calRecord.put("description", description);
			calRecord.put("activate", activate);

			// The stored name is compared ignoring case, so keeping the calendar's own name skips
			// the duplicate check that would otherwise find the calendar itself.
			if (!oldName.equalsIgnoreCase(wcalendarname)) {
				if (isWorkingCalendarNameExisting(wcalendarname))
					throw new JCSRuntimeException("Duplicate Working Calendar Name!");
			}

			int ret = dbCal.update(conn, calUid, calRecord);
			if (ret < 1)
				throw new JCSRuntimeException("This Working Calendar Uid does not exist!");

			// Dates are synced only for a non-empty list; a null or empty list leaves every stored
			// date as it is, so edit cannot clear all dates.
			if (null != list && list.size() > 0) {
				Vector<Map<String, Object>> dbRecords = new Vector<Map<String, Object>>();
				dbCalList.getRecordsByCalUid(conn, calUid, dbRecords);
				List<String> dbDateList = getDateList(dbRecords);
				Iterator<WorkingCalendarListDTO> i = list.iterator();
				while (i.hasNext()) {
					WorkingCalendarListDTO each = i.next();

					Integer year = each.yearnum;
					if (null == year)
						continue;
					Integer month = each.monthnum;
					if (null == month)
						continue;
					Integer day = each.daynum;
					if (null == day)
						continue;

					// Builds the same key format as getDateList so contains() can match: the year,
					// then month and day padded to two digits, so month 3 and day 7 end in
					// "-03-07".
					String d = "" + year + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day;
					if (!dbDateList.contains(d)) {
						Map<String, Object> listRecord = new HashMap<String, Object>();
						listRecord.put("wcalendaruid", calUid);
						listRecord.put("yearnum", year);
						listRecord.put("monthnum", month);
						listRecord.put("daynum", day);
						dbCalList.insert(conn, listRecord);
					}
				}

				// remove those not in 'list'
				List<String> inputDateList = getDateList(list);
				// Each stored date absent from the input is deleted; its fields are read back by
				// fixed positions 0-4, 5-7 and 8-10, which assumes a four-digit year.
				Iterator<String> iDate = dbDateList.iterator();
				while (iDate.hasNext()) {
					String date = iDate.next();
					if (!inputDateList.contains(date)) {
						Integer year = Integer.valueOf(date.substring(0, 4));
						Integer month = Integer.valueOf(date.substring(5, 7));
						Integer day = Integer.valueOf(date.substring(8, 10));
						Map<String, Object> listRecord = new HashMap<String, Object>();
						listRecord.put("wcalendaruid", calUid);
						listRecord.put("yearnum", year);
						listRecord.put("monthnum", month);
						listRecord.put("daynum", day);
						dbCalList.delete(conn, listRecord);
					}
				}
			}
		}finally {
			if(conn!=null) {
				try {
					conn.close();
				}catch(SQLException ex) {}
			}
		}

		return calUid;
	}

	/**
	 * Turns stored date rows into keys in the same padded form as the edit loop, casting each
	 * field to Integer.
	 */
	private List<String> getDateList(Vector<Map<String, Object>> records) {
		List<String> ret = new ArrayList<String>();
		Iterator<Map<String, Object>> i = records.iterator();
		while (i.hasNext()) {
			Map<String, Object> record = i.next();
			Integer yearnum = (Integer) record.get("yearnum");
			Integer monthnum = (Integer) record.get("monthnum");
			Integer daynum = (Integer) record.get("daynum");
			String date = "" + yearnum;
			date = date + "-" + (monthnum < 10 ? "0" + monthnum : monthnum);
			date = date + "-" + (daynum < 10 ? "0" + daynum : daynum);
			ret.add(date);
		}
		return ret;
	}

	/**
	 * Builds keys from the input list, skipping entries with a null field exactly as the insert
	 * loop does, so such entries neither add a date nor keep a stored one.
	 */
	private List<String> getDateList(List<WorkingCalendarListDTO> list) {
		List<String> ret = new ArrayList<String>();
		Iterator<WorkingCalendarListDTO> i = list.iterator();
		while (i.hasNext()) {
			WorkingCalendarListDTO each = i.next();
			Integer year = each.yearnum;
			if (null == year)
				continue;
			Integer month = each.monthnum;
			if (null == month)
				continue;
			Integer day = each.daynum;
			if (null == day)
				continue;
			String date = "" + year;
			date = date + "-" + (month < 10 ? "0" + month : month);
			date = date + "-" + (day < 10 ? "0" + day : day);
			ret.add(date);
		}
		return ret;
	}

	/**
	 * Refuses to delete while a frequency refers to the calendar, checked on a separate
	 * connection. The header is deleted before the dates, and a zero count throws before any date
	 * row is touched. Returns a fixed message on success.
	 */
	public String removeWorkingCalendar(String calUid) throws SQLException {
		Connection conn = null;

		try {
			if (null == calUid)
				throw new JCSRuntimeException("Working Calendar Uid can not be empty!");

			IDBWorkingCalendar dbCal = new DBWorkingCalendar();

			conn = ConnectionUtil.getConnection();

			if (isReferenceFrequency(calUid))
				throw new JCSRuntimeException("Referenceing by frequency");

			int ret = dbCal.delete(conn, calUid);
			if (ret < 1)
				throw new JCSRuntimeException("This Working Calendar Uid does not exist!");

			dbCalList.delete(conn, calUid);

		}finally {
			if(conn!=null) {
				try {
					conn.close();
				}catch(SQLException ex) {}
			}
		}

		return "Remove Working Calendar success.";
	}

	public WorkingCalendarDTO getWorkingCalendarByWorkingCalendarUid(String calUid) throws SQLException {

		WorkingCalendarDTO calDto = new WorkingCalendarDTO();
		Connection conn = null;

		try {
			IDBWorkingCalendar dbCal = new DBWorkingCalendar();

			conn = ConnectionUtil.getConnection();

			Map<String, Object> record = new HashMap<String, Object>();
			dbCal.getRecord(conn, calUid, record);
			// The record is converted before the emptiness check; an empty map means no such uid
			// and ends in an exception instead of a DTO with null fields.
			calDto = convertWorkingCalendarToDTO(record);

			if (record.size() <= 0) {
				throw new JCSRuntimeException("Working Calendar does not exist!");
			}

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			// The date rows are attached in the order dbCalList returns them.
			dbCalList.getRecordsByCalUid(conn, calUid, records);

			List<WorkingCalendarListDTO> calList = new ArrayList<WorkingCalendarListDTO>();
			Iterator<Map<String, Object>> i = records.iterator();
			while (i.hasNext()) {
				Map<String, Object> map = i.next();
				calList.add(convertWorkingCalendarListToDTO(map));
			}
			calDto.workingCalendarList = calList;
		}finally {
			if(conn!=null) {
				try {
					conn.close();
				}catch(SQLException ex) {}
			}
		}
		return calDto;
	}

	public WorkingCalendarDTO getWorkingCalendarByWorkingCalendarName(String calName) throws SQLException {

		WorkingCalendarDTO calDto = new WorkingCalendarDTO();
		Connection conn = null;

		try {
			IDBWorkingCalendar dbCal = new DBWorkingCalendar();

			conn = ConnectionUtil.getConnection();

			// Upper-cased to match the stored form, so lookups ignore case.
			calName = calName.toUpperCase();
			Map<String, Object> record = new HashMap<String, Object>();
			dbCal.getRecordByName(conn, calName, record);
			calDto = convertWorkingCalendarToDTO(record);

			if (record.size() <= 0) {
				throw new JCSRuntimeException("Working Calendar does not exist!");
			}

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			// Date rows are fetched by the uid of the found header, not by name.
			dbCalList.getRecordsByCalUid(conn, calDto.wcalendaruid, records);

			List<WorkingCalendarListDTO> calList = new ArrayList<WorkingCalendarListDTO>();
			Iterator<Map<String, Object>> i = records.iterator();
			while (i.hasNext()) {
				Map<String, Object> map = i.next();
				calList.add(convertWorkingCalendarListToDTO(map));
			}
			calDto.workingCalendarList = calList;
		}finally {
			if(conn != null) {
				try {
					conn.close();
				}catch(SQLException ex) {}
			}
		}

		return calDto;
	}

	/**
	 * Loads every header, then runs one date query per calendar on the same connection; with no
	 * calendars it returns an empty list.
	 */
	public List<WorkingCalendarDTO> getAllWorkingCalendar() throws SQLException {
		List<WorkingCalendarDTO> calsDto = new ArrayList<WorkingCalendarDTO>();
		Connection conn = null;

		try {
			IDBWorkingCalendar dbCal = new DBWorkingCalendar();

			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> calRecords = new Vector<Map<String, Object>>();
			dbCal.getRecords(conn, calRecords);

			Iterator<Map<String, Object>> iCal = calRecords.iterator();
			while (iCal.hasNext()) {
				Map<String, Object> calRecord = iCal.next();
				WorkingCalendarDTO calDto = convertWorkingCalendarToDTO(calRecord);

				Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
				dbCalList.getRecordsByCalUid(conn, calDto.wcalendaruid, records);

				List<WorkingCalendarListDTO> calList = new ArrayList<WorkingCalendarListDTO>();
				Iterator<Map<String, Object>> i = records.iterator();
				while (i.hasNext()) {
					Map<String, Object> map = i.next();
					calList.add(convertWorkingCalendarListToDTO(map));
				}
				calDto.workingCalendarList = calList;
				calsDto.add(calDto);
			}
		}finally {
			if(conn!=null) {
				try {
					conn.close();
				}catch(SQLException ex) {}
			}
		}

		return calsDto;
	}

	/**
	 * Opens and closes a connection just for this lookup, so create and edit use a second
	 * connection alongside their own when they call it.
	 */
	public boolean isWorkingCalendarUidExisting(String uid) throws SQLException {
		boolean ret = false;
		Connection conn = null;

		try {
			IDBWorkingCalendar dbWork = new DBWorkingCalendar();
			conn = ConnectionUtil.getConnection();

			ret = dbWork.isUidExisting(conn, uid);

		}finally {
			if(conn!=null) {
				try {
					conn.close();
				}catch(SQLException ex) {}
			}
		}
		return ret;
	}

	public boolean isWorkingCalendarNameExisting(String name) throws SQLException {
		boolean ret = false;
		Connection conn = null;

		try {
			IDBWorkingCalendar dbWork = new DBWorkingCalendar();
			conn = ConnectionUtil.getConnection();

			// Upper-cased here as well, so callers can pass any case.
			name = name.toUpperCase();
			ret = dbWork.isNameExisting(conn, name);

		}finally {
			if(conn!=null) {
				try {
					conn.close();
				}catch(SQLException ex) {}
			}
		}
		return ret;
	}

	/**
	 * Delegates to DBWorkingCalendar.isReferenceFrequency on a connection of its own;
	 * removeWorkingCalendar calls it before deleting.
	 */
	public boolean isReferenceFrequency(String uid) throws SQLException {
		boolean ret = false;

		Connection conn = null;

		try {
			IDBWorkingCalendar dbCal = new DBWorkingCalendar();
			conn = ConnectionUtil.getConnection();

			ret = dbCal.isReferenceFrequency(conn, uid);

		}finally {
			if(conn!=null) {
				try {
					conn.close();
				}catch(SQLException ex) {}
			}
		}

		return ret;
	}

	/**
	 * Maps a header row to a DTO by column name; a missing key leaves that field null, and
	 * workingCalendarList is left for the caller to fill.
	 */
	private WorkingCalendarDTO convertWorkingCalendarToDTO(Map<String, Object> record) {
		WorkingCalendarDTO calDto = new WorkingCalendarDTO();
		calDto.activate = (String) record.get("activate");
		calDto.description = (String) record.get("description");
		calDto.wcalendarname = (String) record.get("wcalendarname");
		calDto.wcalendaruid = (String) record.get("wcalendaruid");
		return calDto;
	}

	/**
	 * Same mapping for a date row; numeric columns must come back as Integer or the casts throw.
	 */
	private WorkingCalendarListDTO convertWorkingCalendarListToDTO(Map<String, Object> record) {
		WorkingCalendarListDTO calListDto = new WorkingCalendarListDTO();
		calListDto.daynum = (Integer) record.get("daynum");
		calListDto.monthnum = (Integer) record.get("monthnum");
		calListDto.wcalendaruid = (String) record.get("wcalendaruid");
		calListDto.yearnum = (Integer) record.get("yearnum");
		return calListDto;
	}
}
