/*
 * Creates, reads and deletes job notifications and their destination lists, using DB classes
 * constructed directly rather than injected. Each public method opens its own connection through
 * ConnectionUtil and closes it in finally, except removeJobNotificationByJobUid, which works on
 * the caller's connection. Both create methods fill defaults for blank fields and wrap mail
 * content and subject into an XML string stored as XmlData. They then insert the notification row
 * under a fresh random UUID and add one list row per destination that resolves to an existing
 * group or user. convertNotificationToDTO undoes the XML wrapping when a notification is read back
 * by name and target.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBNotification;
import com.lanmeren.trinity.lib.db.IDBNotificationList;
import com.lanmeren.trinity.lib.db.IDBUser;
import com.lanmeren.trinity.lib.db.IDBUserGroup;
import com.lanmeren.trinity.lib.db.impl.DBNotification;
import com.lanmeren.trinity.lib.db.impl.DBNotificationList;
import com.lanmeren.trinity.lib.db.impl.DBUser;
import com.lanmeren.trinity.lib.db.impl.DBUserGroup;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobNotificationDTO;
import com.lanmeren.trinity.web.model.NotificationListDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

@Deprecated
public class JobNotificationAPI {

	public String createJobNotification(JobNotificationDTO notiDto)
			throws SQLException {
		// The UID is generated up front because it keys both the notification row and every
		// destination row, and it is also the method's return value.
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		try {
			String notiName = notiDto.notificationname;
			// Only null is rejected here, so an empty or blank name passes, unlike the optional
			// fields below that also treat whitespace-only as missing.
			if (null == notiName) {
				throw new JCSRuntimeException(
						"Notification Name can not be empty!");
			}
			String targetUid = notiDto.targetuid;
			if (null == targetUid) {
				throw new JCSRuntimeException(
						"Notification Target Uid can not be empty!");
			}
			String description = notiDto.description;
			if (null == description) {
				description = "";
			}
			String notiTiming = notiDto.notificationtiming;
			// A null or whitespace-only value such as "  " falls back to "B"; the same
			// null-or-trim rule gives the defaults for target type, attach-log and notification
			// type below.
			if (null == notiTiming || notiTiming.trim().equals("")) {
				notiTiming = "B";
			}
			String targetType = notiDto.targettype;
			if (null == targetType || targetType.trim().equals("")) {
				targetType = "G";
			}
			String attachLog = notiDto.attachlog;
			if (null == attachLog || attachLog.trim().equals("")) {
				attachLog = "0";
			}

			String notiType = notiDto.notificationtype;
			if (null == notiType || notiType.trim().equals("")) {
				notiType = "M";
			}
			String content = notiDto.mail_content;
			if (null == content || content.trim().equals("")) {
				content = "";
			}

			String subject = notiDto.mail_subject;
			if (null == subject || subject.trim().equals("")) {
				subject = "";
			}
			// Content and subject go through StrUtil.outputXMLText and become the value attributes
			// of two prop elements named content and subject, which are the keys
			// convertNotificationToDTO reads back.
			String xmlData = "<xmldata>"
					+ "<prop name=\"content\" value=\"" + StrUtil.outputXMLText(content)
					+ "\"/><prop name=\"subject\" value=\"" + StrUtil.outputXMLText(subject)
					+ "\"/></xmldata>";
			List<NotificationListDTO> list = notiDto.list;

			Map<String, Object> notiRecord = new HashMap<String, Object>();
			notiRecord.put("NotificationUID", newUid);
			notiRecord.put("NotificationName", notiName);
			notiRecord.put("Description", description);
			notiRecord.put("TargetUID", targetUid);
			notiRecord.put("NotificationType", notiType);
			notiRecord.put("NotificationTiming", notiTiming);
			notiRecord.put("TargetType", targetType);
			notiRecord.put("AttachLog", attachLog);
			notiRecord.put("XmlData", xmlData);
			IDBNotification dbNoti = new DBNotification();
			conn = ConnectionUtil.getConnection();
			//check whether exist
			if (dbNoti.isUidExisting(conn, newUid)) {
				throw new JCSRuntimeException("Duplicate Job Notification!");
			}
			// An insert reporting fewer than one affected row counts as failure; the finally block
			// still closes the connection.
			int ret = dbNoti.insert(conn, notiRecord);
			if (ret < 1) {
				throw new JCSRuntimeException("Create Job Notification fail!");
			}

			if (null != list && list.size() > 0) {
				IDBNotificationList dbList = new DBNotificationList();
				for (NotificationListDTO each : list) {

					// A missing activate flag defaults to "1", while a missing destination uid
					// skips only that entry rather than failing the whole call.
					String activate = each.activate;
					if (null == activate) {
						activate = "1";
					}

					String destinationuid = each.destinationuid;
					if (null == destinationuid) {
						continue;
					}
					String destinationtype = "";
					IDBUserGroup dbGroup = new DBUserGroup();
					IDBUser dbUser = new DBUser();
					//check whether exist as group or user
					if (dbGroup.isUidExisting(conn, destinationuid)) {
						destinationtype = "G";
					} else if (dbUser.isUidExisting(conn, destinationuid)) {
						destinationtype = "U";
					}
					// The primary-key check means a destination listed twice in the request yields
					// one row. A JCSRuntimeException from the insert is swallowed, and the loop
					// moves on to the next destination.
					if ((!(destinationtype.equals(""))) && (!dbList.isPKsExisting(conn, newUid, destinationuid))) {
						Map<String, Object> listRecord = new HashMap<String, Object>();
						listRecord.put("NotificationUID", newUid);
						listRecord.put("DestinationUID", destinationuid);
						listRecord.put("DestinationType", destinationtype);
						listRecord.put("Activate", activate);
						try {
							dbList.insert(conn, listRecord);
						} catch (JCSRuntimeException e) {
							//do nothing
						}
					}

				}
			}

		} finally {
			// A failure while closing is ignored, so it neither replaces the returned UID nor
			// hides an exception already thrown in the try block.
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException s) {
				}
		}
		return newUid;
	}
	
	/**
	 * Follows the same flow as createJobNotification, except that each destination may be given as
	 * a user id or a group name. The value is first resolved to a UserUID or GroupUid and only
	 * then checked as a group or user UID.
	 */
	public String createJobNotificationForCTBC(JobNotificationDTO notiDto)
			throws SQLException {
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		try {
			String notiName = notiDto.notificationname;
			if (null == notiName) {
				throw new JCSRuntimeException(
						"Notification Name can not be empty!");
			}
			String targetUid = notiDto.targetuid;
			if (null == targetUid) {
				throw new JCSRuntimeException(
						"Notification Target Uid can not be empty!");
			}
			String description = notiDto.description;
			if (null == description) {
				description = "";
			}
			String notiTiming = notiDto.notificationtiming;
			if (null == notiTiming || notiTiming.trim().equals("")) {
				notiTiming = "B";
			}
			String targetType = notiDto.targettype;
			if (null == targetType || targetType.trim().equals("")) {
				targetType = "G";
			}
			String attachLog = notiDto.attachlog;
			if (null == attachLog || attachLog.trim().equals("")) {
				attachLog = "0";
			}

			String notiType = notiDto.notificationtype;
			if (null == notiType || notiType.trim().equals("")) {
				notiType = "M";
			}
			String content = notiDto.mail_content;
			if (null == content || content.trim().equals("")) {
				content = "";
			}

			String subject = notiDto.mail_subject;
			if (null == subject || subject.trim().equals("")) {
				subject = "";
			}
			String xmlData = "<xmldata>"
					+ "<prop name=\"content\" value=\"" + StrUtil.outputXMLText(content)
					+ "\"/><prop name=\"subject\" value=\"" + StrUtil.outputXMLText(subject)
					+ "\"/></xmldata>";
			List<NotificationListDTO> list = notiDto.list;

			Map<String, Object> notiRecord = new HashMap<String, Object>();
			notiRecord.put("NotificationUID", newUid);
			notiRecord.put("NotificationName", notiName);
			notiRecord.put("Description", description);
			notiRecord.put("TargetUID", targetUid);
			notiRecord.put("NotificationType", notiType);
			notiRecord.put("NotificationTiming", notiTiming);
			notiRecord.put("TargetType", targetType);
			notiRecord.put("AttachLog", attachLog);
			notiRecord.put("XmlData", xmlData);
			IDBNotification dbNoti = new DBNotification();
			conn = ConnectionUtil.getConnection();
			//check whether exist
			if (dbNoti.isUidExisting(conn, newUid)) {
				throw new JCSRuntimeException("Duplicate Job Notification!");
			}
			int ret = dbNoti.insert(conn, notiRecord);
			if (ret < 1) {
				throw new JCSRuntimeException("Create Job Notification fail!");
			}

			if (null != list && list.size() > 0) {
				IDBNotificationList dbList = new DBNotificationList();
				IDBUser dbUser = new DBUser();
				IDBUserGroup dbGroup = new DBUserGroup();
				for (NotificationListDTO each : list) {

					String activate = each.activate;
					if (null == activate) {
						activate = "1";
					}

					String destinationuid = each.destinationuid;
					if (null == destinationuid) {
						continue;
					}
					Map<String, Object> userRecord = new HashMap<String, Object>();
					// getRecordByUserId fills userRecord in place, and a non-empty map replaces
					// the value with that user's UserUID. Otherwise the value is tried as a group
					// name, and if neither matches it is kept as given. For example, a plain
					// existing group UID still reaches the isUidExisting check below and is typed
					// "G".
					dbUser.getRecordByUserId(conn, destinationuid, userRecord);
					if(userRecord.size() > 0){
						destinationuid = (String)userRecord.get("UserUID");
					}else{
						Map<String, Object> groupRecord = new HashMap<String, Object>();
						dbGroup.getRecordByName(conn, destinationuid, groupRecord);
						if(groupRecord.size() > 0){
							destinationuid = (String)groupRecord.get("GroupUid");
						}
					}
					String destinationtype = "";
					//check whether exist as group or user
					if (dbGroup.isUidExisting(conn, destinationuid)) {
						destinationtype = "G";
					} else if (dbUser.isUidExisting(conn, destinationuid)) {
						destinationtype = "U";
					}
					if ((!(destinationtype.equals(""))) && (!dbList.isPKsExisting(conn, newUid, destinationuid))) {
						Map<String, Object> listRecord = new HashMap<String, Object>();
						listRecord.put("NotificationUID", newUid);
						listRecord.put("DestinationUID", destinationuid);
						listRecord.put("DestinationType", destinationtype);
						listRecord.put("Activate", activate);
						try {
							dbList.insert(conn, listRecord);
						} catch (JCSRuntimeException e) {
							//do nothing
						}
					}

				}
			}

		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException s) {
				}
		}
		return newUid;
	}

	/**
	 * Deletes the notification row, then its destination rows. Any exception from the list delete
	 * is discarded, so the success text is returned whenever the first delete did not throw.
	 */
	public String removeJobNotificationByNotiUid(String notiUid)
			throws SQLException {
		Connection conn = null;
		try {
			IDBNotification dbNoti = new DBNotification();
			IDBNotificationList dbNotiList = new DBNotificationList();
			conn = ConnectionUtil.getConnection();

			dbNoti.delete(conn, notiUid);
			try {
				dbNotiList.delete(conn, notiUid);
			} catch (Exception e) {

			}
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException s) {
				}
		}
		return "Remove Job Notification Success.";
	}
	
	/**
	 * The caller owns the connection and must close it. Every notification whose target UID equals
	 * jobUid is deleted together with its destination rows. Unlike removeJobNotificationByNotiUid,
	 * an exception from the list delete propagates and stops the loop.
	 */
	public void removeJobNotificationByJobUid(Connection conn, String jobUid) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBNotification noti = new DBNotification();
		noti.getRecordsByTargetUid(conn, records, jobUid);
		
		IDBNotificationList notiList = new DBNotificationList();
		for (Map<String, Object> record : records) {
			String notiUid = (String)record.get("NotificationUID");
			noti.delete(conn, notiUid);
			notiList.delete(conn, notiUid);
		}
	}

	/**
	 * getRecordByNameAndTargetUid fills the map in place, and an empty map means no match and
	 * raises JCSRuntimeException. The DTO created first is only a placeholder that a successful
	 * lookup replaces.
	 */
	public JobNotificationDTO getJobNotificationByNameAndTargetUid(
			String name, String targetUid) throws SQLException {
		JobNotificationDTO notiDto = new JobNotificationDTO();
		Connection conn = null;
		try {
			IDBNotification dbNoti = new DBNotification();
			conn = ConnectionUtil.getConnection();

			Map<String, Object> record = new HashMap<String, Object>();
			dbNoti.getRecordByNameAndTargetUid(conn, name, targetUid, record);
			if (record.size() > 0) {
				notiDto = convertNotificationToDTO(record);
			} else {
				throw new JCSRuntimeException("Job Notification does not exist!");
			}
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException s) {
				}
		}
		return notiDto;
	}

	/**
	 * Copies the scalar columns directly and rebuilds mail content and subject from the XmlData
	 * string the create methods wrote. A missing or blank key becomes an empty string, so those
	 * two fields of the returned DTO are never null.
	 */
	private JobNotificationDTO convertNotificationToDTO(
			Map<String, Object> record) {
		JobNotificationDTO notiDto = new JobNotificationDTO();
		notiDto.notificationuid = (String) record.get("NotificationUID");
		notiDto.notificationtype = (String) record.get("NotificationType");
		notiDto.attachlog = (String) record.get("AttachLog");
		notiDto.description = (String) record.get("Description");
		notiDto.notificationname = (String) record.get("NotificationName");
		notiDto.notificationtiming = (String) record.get("NotificationTiming");
		notiDto.targettype = (String) record.get("TargetType");
		notiDto.targetuid = (String) record.get("TargetUID");
		String xmlData = (String) record.get("XmlData");

		Map<String, String> map = new XMLDataUtility().parseXMLDataToHashMap(xmlData);

		String content = map.get("content");
		if (null == content || content.trim().equals("")) {
			content = "";
		}
		String subject = map.get("subject");
		if (null == subject || subject.trim().equals("")) {
			subject = "";
		}
		notiDto.mail_content = content;
		notiDto.mail_subject = subject;
		return notiDto;
	}

}
