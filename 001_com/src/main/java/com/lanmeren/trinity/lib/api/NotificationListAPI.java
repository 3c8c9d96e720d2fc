/*
 * Manages the rows that link a notification to a destination, each keyed by notification uid,
 * destination uid and notification type. Each public method first checks uids and required fields,
 * then opens its own connection and delegates to IDBNotificationList. The create variant with the
 * CTBC suffix also looks up the destination as a user id, then as a group name, to find its UID
 * before inserting. DTOs are converted to column maps through the same getter-matching reflection
 * as in NotificationAPI.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.db.IDBNotificationList;
import com.lanmeren.trinity.lib.db.IDBUser;
import com.lanmeren.trinity.lib.db.IDBUserGroup;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.NotificationListDTOEx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationListAPI {

	/**
	 * All link rows are read and written through this object.
	 */
	@Autowired
	private IDBNotificationList dbNotificationList;
	/**
	 * dbUser and dbUserGroup are used only when resolving the destination in
	 * createNotificationListForCTBC.
	 */
	@Autowired
	private IDBUser dbUser;
	@Autowired
	private IDBUserGroup dbUserGroup;
	@Autowired
	private ObjectMapper mapper;
	
	/**
	 * The database layer fills the supplied Vector in place, and each row map is then converted to
	 * a DTO with the ObjectMapper.
	 */
	public List<NotificationListDTOEx> getNotificationListsByNotificationUid(String notificationUid) throws SQLException{
		if(!StrUtil.checkUUID(notificationUid)) {
			throw new JCSRuntimeException("Invalid value of notificationuid : "+notificationUid);
		}
		try (Connection connection = ConnectionUtil.getConnection()) {  
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
            dbNotificationList.getRecords(connection,notificationUid,records);
            return records.stream().map(this::convertToDto).collect(Collectors.toList());
        }
	}
	
	/**
	 * Both uids must pass checkUUID and the three flag fields must be non-null; the value returned
	 * is the notification uid, not a generated key.
	 */
	public String createNotificationList(NotificationListDTOEx dto) throws SQLException {
		if(!StrUtil.checkUUID(dto.getNotificationuid())) {
			throw new JCSRuntimeException("Invalid value of notificationuid : "+dto.getNotificationuid());
		}
		if(!StrUtil.checkUUID(dto.getDestinationuid())) {
			throw new JCSRuntimeException("Invalid value of destinationuid : "+dto.getDestinationuid());
		}
		if(dto.getDestinationtype() == null || dto.getActivate() == null || dto.getNotificationtype() == null) {
			throw new JCSRuntimeException("Invalid value of notificationtype, destinationtype or activate.");
		}
		
		try (Connection connection = ConnectionUtil.getConnection()) {  
            dbNotificationList.insert(connection,convertToMap(dto));
            return dto.getNotificationuid();
        }
	}
	
	/**
	 * The destination may be given as a user id or a group name: a user match supplies its
	 * UserUID, otherwise a group match supplies its GroupUid, otherwise the input itself must
	 * already be a UUID. E.g. a value that matches no user but names a group "ops" is replaced by
	 * that group's GroupUid.
	 */
	public String createNotificationListForCTBC(NotificationListDTOEx dto) throws SQLException {
		if(!StrUtil.checkUUID(dto.getNotificationuid())) {
			throw new JCSRuntimeException("Invalid value of notificationuid : "+dto.getNotificationuid());
		}
		if(dto.getDestinationtype() == null || dto.getActivate() == null || dto.getNotificationtype() == null) {
			throw new JCSRuntimeException("Invalid value of notificationtype, destinationtype or activate.");
		}
		
		try (Connection connection = ConnectionUtil.getConnection()) {  
			// The map is built from the raw DTO; the resolved uid is then put under
			// DestinationUID, so the looked-up value is the one used in the insert.
			Map<String, Object> record = convertToMap(dto);
			String destinationuid = dto.getDestinationuid();
			Map<String, Object> userRecord = new HashMap<String, Object>();
			dbUser.getRecordByUserId(connection, destinationuid, userRecord );
			// A non-empty map means the lookup found a record.
			if(userRecord.size() > 0) {
				destinationuid = (String) userRecord.get("UserUID");
			} else {
				Map<String, Object> groupRecord = new HashMap<String, Object>();
				dbUserGroup.getRecordByName(connection, destinationuid, groupRecord );
				if(groupRecord.size() > 0) {
					destinationuid = (String) groupRecord.get("GroupUid");
				}
			}
			// The error message shows the caller's original value, not the resolved one.
			if(!StrUtil.checkUUID(destinationuid)) {
				throw new JCSRuntimeException("Invalid value of destinationuid : "+dto.getDestinationuid());
			}
			record.put("DestinationUID",destinationuid);
			dbNotificationList.insert(connection,record);
			return dto.getNotificationuid();
        }
	}
	
	/**
	 * Unlike create, the update passes the key fields and activate to updateByPKs one by one
	 * instead of a column map.
	 */
	public String updateNotificationList(NotificationListDTOEx dto) throws SQLException {
		if(!StrUtil.checkUUID(dto.getNotificationuid())) {
			throw new JCSRuntimeException("Invalid value of notificationuid : "+dto.getNotificationuid());
		}
		if(!StrUtil.checkUUID(dto.getDestinationuid())) {
			throw new JCSRuntimeException("Invalid value of destinationuid : "+dto.getDestinationuid());
		}
		if(dto.getDestinationtype() == null || dto.getActivate() == null || dto.getNotificationtype() == null) {
			throw new JCSRuntimeException("Invalid value of notificationtype, destinationtype or activate.");
		}
		try (Connection connection = ConnectionUtil.getConnection()) {  
            dbNotificationList.updateByPKs(connection,dto.getNotificationuid(), dto.getDestinationuid(), dto.getNotificationtype(), dto.getDestinationtype(), dto.getActivate());
            return dto.getNotificationuid();
        }
	}
	
	/**
	 * Removes the single link identified by these three values; each is validated before any
	 * connection is opened.
	 */
	public void deleteNotificationList(String notificationUid, String destinationUid, Character notificationType) throws SQLException {
		if(!StrUtil.checkUUID(notificationUid)) {
			throw new JCSRuntimeException("Invalid value of notificationuid : "+notificationUid);
		}
		if(!StrUtil.checkUUID(destinationUid)) {
			throw new JCSRuntimeException("Invalid value of destinationuid : "+destinationUid);
		}
		if(notificationType == null) {
			throw new JCSRuntimeException("Invalid value of notificationtype : "+notificationType);
		}
		try (Connection connection = ConnectionUtil.getConnection()) {  
            dbNotificationList.deleteByPKs(connection,notificationUid,destinationUid,notificationType);
        }
	}
	
	/**
	 * Removes every link of the notification through IDBNotificationList.delete.
	 */
	public void deleteNotificationLists(String notificationUid) throws SQLException {
		if(!StrUtil.checkUUID(notificationUid)) {
			throw new JCSRuntimeException("Invalid value of notificationuid : "+notificationUid);
		}
		try (Connection connection = ConnectionUtil.getConnection()) {  
            dbNotificationList.delete(connection,notificationUid);
        }
	}
	
    private NotificationListDTOEx convertToDto(Map<String, Object> record) {
        return mapper.convertValue(record, NotificationListDTOEx.class);
    }
    
    /**
     * Computed once per class load; getClass is included because getMethods returns inherited
     * public methods.
     */
    private final static Set<Method> NOTIFICATIONLIST_GETTERS = Collections.unmodifiableSet(
    		Arrays.stream(NotificationListDTOEx.class.getMethods())
    		.filter(m->m.getName().startsWith("get"))
    		.collect(Collectors.toSet())
    		);
    /**
     * Columns are taken from IDBNotificationList.COLUMN_NAMES and matched to getters ignoring
     * case; unmatched columns are skipped, Character values become one-character strings, and
     * reflection errors become JCSRuntimeException.
     */
    private Map<String, Object> convertToMap(NotificationListDTOEx record) {
        Map<String, Object> map = new HashMap<>();
        Arrays.stream(IDBNotificationList.COLUMN_NAMES).forEach(col->{
        	Method getter = NOTIFICATIONLIST_GETTERS.stream()
        			.filter(m-> m.getName().substring(3).equalsIgnoreCase(col))
        			.findAny().orElse(null);
        	if(getter == null) return;
        	try {
				Object o = getter.invoke(record);
				if(o instanceof Character) {
					map.put(col, Character.toString((Character)o));
				}else
				map.put(col, o);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new JCSRuntimeException(e);
			}
        });
        return map;
    }
}
