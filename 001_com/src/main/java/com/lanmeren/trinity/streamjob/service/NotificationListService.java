/*
 * Validates and forwards operations on notification-list rows to IDBNotificationList; each row is
 * keyed by a notification uid and a destination uid. The single-row lookup turns an empty result
 * map into an exception. The by-uid list lookups drop empty maps before converting the rest to
 * NotificationListDTO. Insert needs the parent notification to exist in IDBNotification and the
 * key pair to be absent, update needs the pair to be present, and removals only check uid format.
 * Every uid argument is checked with StrUtil.checkUUID first, except in getAllNotificationList and
 * isNotificationListExisting, which take no checks.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBNotification;
import com.lanmeren.trinity.streamjob.db.IDBNotificationList;
import com.lanmeren.trinity.streamjob.db.model.NotificationListDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationListService extends AbstractService<NotificationListDTO> {

	/**
	 * Read only by insertNotificationList, to confirm that the parent notification exists.
	 */
	private IDBNotification dbNotification;
	private IDBNotificationList dbNotificationList;

	public NotificationListService(IDBNotification dbNotification, IDBNotificationList dbNotificationList) {
		this.dbNotification = dbNotification;
		this.dbNotificationList = dbNotificationList;
	}

	public NotificationListDTO getNotificationListByUid(Connection con, String notificationuid, String destinationuid) throws Exception {
		if(!StrUtil.checkUUID(notificationuid)) {
			throw new RuntimeException("Notificationuid is invalid: "+notificationuid);
		}
		if(!StrUtil.checkUUID(destinationuid)) {
			throw new RuntimeException("Destinationuid is invalid: "+destinationuid);
		}
		// The two uids together pick one row; an empty map means no such pair.
		Map<String, Object> record = this.dbNotificationList.getRecord(con, notificationuid, destinationuid);
		if(record.size() < 1) {
			throw new RuntimeException("NotificationList not exist!");
		}
		return convertToDTO(record);
	}
	
	public List<NotificationListDTO> getAllNotificationList(Connection con) throws Exception{
		// Every record goes straight to convertToDTOs, with no empty-map filtering here.
		List<Map<String, Object>> records = this.dbNotificationList.getAllRecords(con);
		return convertToDTOs(records);
	}
	
	public List<NotificationListDTO> getNotificationListByNotificationUid(Connection con, String notificationuid) throws Exception{
		if(!StrUtil.checkUUID(notificationuid)) {
			throw new RuntimeException("Notificationuid is invalid: "+notificationuid);
		}
		List<NotificationListDTO> dtoList = new ArrayList<>();
		List<Map<String, Object>> records = this.dbNotificationList.getRecordsByNotification(con, notificationuid);
		// Empty maps are skipped so they never become blank DTOs. A notification with no rows
		// yields an empty list rather than an exception.
		for(Map<String, Object> record : records) {
			if(record.size() > 0) {
				dtoList.add(convertToDTO(record));
			}
		}
		return dtoList;
	}
	
	public List<NotificationListDTO> getNotificationListByDestinationUid(Connection con, String destinationuid) throws Exception{
		if(!StrUtil.checkUUID(destinationuid)) {
			throw new RuntimeException("Destinationuid is invalid: "+destinationuid);
		}
		List<NotificationListDTO> dtoList = new ArrayList<>();
		List<Map<String, Object>> records = this.dbNotificationList.getRecordsByDestination(con, destinationuid);
		// Same empty-map filtering as the by-notification lookup, keyed on the destination
		// instead.
		for(Map<String, Object> record : records) {
			if(record.size() > 0) {
				dtoList.add(convertToDTO(record));
			}
		}
		return dtoList;
	}
	
	public List<NotificationListDTO> getNotificationListActivatedByNotificationUid(Connection con, String notificationuid) throws Exception{
		if(!StrUtil.checkUUID(notificationuid)) {
			throw new RuntimeException("Notificationuid is invalid: "+notificationuid);
		}
		List<NotificationListDTO> dtoList = new ArrayList<>();
		// Which rows count as activated is decided by getRecordsActivatedByNotification; this
		// method only filters out empty maps.
		List<Map<String, Object>> records = this.dbNotificationList.getRecordsActivatedByNotification(con, notificationuid);
		for(Map<String, Object> record : records) {
			if(record.size() > 0) {
				dtoList.add(convertToDTO(record));
			}
		}
		return dtoList;
	}
	
	public List<NotificationListDTO> getNotificationListActivatedByDestinationUid(Connection con, String destinationuid) throws Exception{
		if(!StrUtil.checkUUID(destinationuid)) {
			throw new RuntimeException("Destinationuid is invalid: "+destinationuid);
		}
		List<NotificationListDTO> dtoList = new ArrayList<>();
		// Same pattern as the activated-by-notification lookup, keyed on the destination.
		List<Map<String, Object>> records = this.dbNotificationList.getRecordsActivatedByDestination(con, destinationuid);
		for(Map<String, Object> record : records) {
			if(record.size() > 0) {
				dtoList.add(convertToDTO(record));
			}
		}
		return dtoList;
	}
	
	public String insertNotificationList(Connection con, NotificationListDTO notificationList) throws Exception {
		String notificationuid = notificationList.getNotificationuid();
		if(!StrUtil.checkUUID(notificationuid)) {
			throw new RuntimeException("Notificationuid is invalid: "+notificationuid);
		}
		
		String destinationuid = notificationList.getDestinationuid();
		if(!StrUtil.checkUUID(destinationuid)) {
			throw new RuntimeException("Destinationuid is invalid: "+destinationuid);
		}

		// The parent check runs before the duplicate check, so a missing notification is reported
		// first.
		if(!this.dbNotification.isRecordExisting(con, notificationuid)) {
			throw new RuntimeException("Notification not exist, insert failed.");
		}
		
		if(isNotificationListExisting(con, notificationuid, destinationuid)) {
			throw new RuntimeException("NotificationList already exist, insert failed.");
		}
		
		// The int from insert is discarded. The method returns the notification uid taken from the
		// DTO, so callers get back the key they passed, not a row count.
		this.dbNotificationList.insert(con, convertToRecord(notificationList, IDBNotificationList.COLUMN_NAMES));
		return notificationList.getNotificationuid();
	}
	
	public int updateNotificationList(Connection con, NotificationListDTO notificationList) throws Exception {
		String destinationuid = notificationList.getDestinationuid();
		if(!StrUtil.checkUUID(destinationuid)) {
			throw new RuntimeException("Destinationuid is invalid: "+destinationuid);
		}
		
		String notificationuid = notificationList.getNotificationuid();
		if(!StrUtil.checkUUID(notificationuid)) {
			throw new RuntimeException("Notificationuid is invalid: "+notificationuid);
		}
		
		// Update requires the pair to exist; edit then receives the full record mapped over
		// IDBNotificationList.COLUMN_NAMES.
		if(!isNotificationListExisting(con, notificationuid, destinationuid)) {
			throw new RuntimeException("NotificationList not exist, update failed.");
		}
		Map<String,Object> record = convertToRecord(notificationList, IDBNotificationList.COLUMN_NAMES);
		return this.dbNotificationList.edit(con, record);
	}
	
	public int removeNotificationList(Connection con, String notificationuid, String destinationuid) throws Exception {
		// Destination is validated before notification. No existence check is made, and the int
		// from delete is returned as is.
		if(!StrUtil.checkUUID(destinationuid)) {
			throw new RuntimeException("Destinationuid is invalid: "+destinationuid);
		}
		if(!StrUtil.checkUUID(notificationuid)) {
			throw new RuntimeException("Notificationuid is invalid: "+notificationuid);
		}
		return this.dbNotificationList.delete(con, notificationuid, destinationuid);
	}
	
	public int removeNotificationListByNotificationUid(Connection con, String notificationuid) throws Exception {
		if(!StrUtil.checkUUID(notificationuid)) {
			throw new RuntimeException("Notificationuid is invalid: "+ notificationuid);
		}
		// Removes every destination row under one notification; the notification itself in
		// IDBNotification is not touched here.
		return this.dbNotificationList.deleteByNotification(con, notificationuid);
	}

	public boolean isNotificationListExisting(Connection con, String notificationuid, String destinationuid) throws Exception {
		// No uid validation here; insert and update call it only after their own format checks.
		return this.dbNotificationList.isRecordExisting(con, notificationuid, destinationuid);
	}
}
