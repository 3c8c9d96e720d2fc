/*
 * Reads and writes notification rows through an IDBNotification gateway, turning each row map into
 * a NotificationDTO with the inherited convert helpers and back into a column map for writes.
 * Every method that takes an id runs StrUtil.checkUUID first and throws a RuntimeException before
 * touching the database, except insert and the two existence checks. A lookup by one id throws
 * when the row map is empty, while the id-set and target lookups drop empty maps instead. Insert
 * and update call isNotificationExisting first, so insert refuses an id that is present and update
 * refuses one that is absent.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBNotification;
import com.lanmeren.trinity.streamjob.db.model.NotificationDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class NotificationService extends AbstractService<NotificationDTO> {

	/**
	 * Sole data gateway, set once by the constructor; every method runs on the caller's
	 * Connection, and no method here commits or closes it.
	 */
	private IDBNotification dbNotification;
	
	public NotificationService(IDBNotification dbNotification) {
		this.dbNotification = dbNotification;
	}
	
	public NotificationDTO getNotificationByUid(Connection con, String notificationuid) throws Exception {
		if(!StrUtil.checkUUID(notificationuid))
			throw new RuntimeException("Notificationuid is invalid: " + notificationuid);
		Map<String, Object> record = this.dbNotification.getRecord(con, notificationuid);
		// An empty map means no row matched, so the error is raised here instead of returning a
		// DTO with no fields.
		if(record.size() < 1)
			throw new RuntimeException("Notification not exist!");

		return convertToDTO(record);
	}
	
	public List<NotificationDTO> getAllNotifications(Connection con) throws Exception {
		List<Map<String, Object>> records = this.dbNotification.getAllRecords(con);
		return convertToDTOs(records);
	}

	public List<NotificationDTO> getNotificationsByUids(Connection con, Set<String> notificationuids) throws Exception {
		// All ids are checked before the single batch query, so one malformed id fails the whole
		// call and nothing is read.
		for(String notificationuid: notificationuids) {
			if(!StrUtil.checkUUID(notificationuid))
				throw new RuntimeException("Notificationuid is invalid: " + notificationuid);
		}
		List<NotificationDTO> dtoList = new ArrayList<NotificationDTO>();
		List<Map<String, Object>> records = this.dbNotification.getRecords(con, notificationuids);
		// Empty maps are skipped, so the result can be shorter than the id set, and an id with no
		// row gives no error.
		for(Map<String, Object> record : records) {
			if(record.size() > 0)
				dtoList.add(convertToDTO(record));
		}
		return dtoList;
	}
	
	public List<NotificationDTO> getNotificationsByTarget(Connection con, String targetuid) throws Exception {
		if(!StrUtil.checkUUID(targetuid))
			throw new RuntimeException("Targetuid is invalid: " + targetuid);
		List<NotificationDTO> dtoList = new ArrayList<NotificationDTO>();
		List<Map<String, Object>> records = this.dbNotification.getRecordsByTarget(con, targetuid);
		for(Map<String, Object> record : records) {
			if(record.size() > 0)
				dtoList.add(convertToDTO(record));
		}
		return dtoList;
	}
	
	public List<NotificationDTO> getNotificationsActivatedByTarget(Connection con, String targetuid) throws Exception {
		if(!StrUtil.checkUUID(targetuid))
			throw new RuntimeException("Targetuid is invalid: " + targetuid);
		List<NotificationDTO> dtoList = new ArrayList<NotificationDTO>();
		List<Map<String, Object>> records = this.dbNotification.getRecordsActivatedByTarget(con, targetuid);
		for(Map<String, Object> record : records) {
			if(record.size() > 0)
				dtoList.add(convertToDTO(record));
		}
		return dtoList;
	}
	
	public String insertNotification(Connection con, NotificationDTO notification) throws Exception {
		// UUID.fromString throws on a null or unparseable id, and the catch then gives the DTO a
		// random UUID; a well-formed id is kept as given. The caller's DTO is changed in place,
		// and the final id is the one returned.
		try {
			UUID.fromString(notification.getNotificationuid());
		} catch (Exception e) {
			notification.setNotificationuid(UUID.randomUUID().toString());
		}
		
		if(isNotificationExisting(con, notification.getNotificationuid()))
			throw new RuntimeException("Notification already exist, insert failed.");
		this.dbNotification.insert(con, convertToRecord(notification, IDBNotification.COLUMN_NAMES));
		return notification.getNotificationuid();
	}

	public int updateNotification(Connection con, NotificationDTO notification) throws Exception {
		String notificationuid = notification.getNotificationuid();
		if(!StrUtil.checkUUID(notificationuid))
			throw new RuntimeException("Notificationuid is invalid: " + notificationuid);
		// Update needs an existing row; the count returned is whatever the gateway's edit reports.
		if(!isNotificationExisting(con, notificationuid))
			throw new RuntimeException("Notification not exist, update failed.");
		Map<String, Object> record = convertToRecord(notification, IDBNotification.COLUMN_NAMES);
		return this.dbNotification.edit(con, record);
	}

	public int removeNotification(Connection con, String notificationuid) throws Exception {
		if(!StrUtil.checkUUID(notificationuid))
			throw new RuntimeException("Notificationuid is invalid: " + notificationuid);
		return this.dbNotification.delete(con, notificationuid);
	}
	
	public int removeNotificationByTarget(Connection con, String targetuid) throws Exception {
		if(!StrUtil.checkUUID(targetuid))
			throw new RuntimeException("Targetuid is invalid: " + targetuid);
		return this.dbNotification.deleteByTarget(con, targetuid);
	}
	
	public boolean isNotificationExisting(Connection con, String notificationuid) throws Exception {
		return this.dbNotification.isRecordExisting(con, notificationuid);
	}
	
	public boolean isNameExisting(Connection con, String targetuid, String nfcname) throws Exception {
		return this.dbNotification.isNameExisting(con, targetuid, nfcname);
	}
}
