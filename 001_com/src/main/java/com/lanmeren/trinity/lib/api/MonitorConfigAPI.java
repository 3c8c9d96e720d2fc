/*
 * Maps web DTOs to database records and back for per-machine monitoring settings and for a single
 * resource notification keyed "JCSServer" with its list of destinations. Public methods get a
 * connection from ConnectionUtil, work through the IDB* interfaces, and close the connection in a
 * finally block that swallows close errors. Alert thresholds are written to an XML string by
 * parseToItemXml and read back by convertMonitorConfigToDTO, so both must agree on the item names
 * "cpu", "memory", "disk" and "path". Batch methods skip unusable entries and return the uids that
 * succeeded, joined by "/". Validation failures are raised as JCSRuntimeException.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBJCSAgent;
import com.lanmeren.trinity.lib.db.IDBMonitorConfig;
import com.lanmeren.trinity.lib.db.IDBNotification;
import com.lanmeren.trinity.lib.db.IDBNotificationList;
import com.lanmeren.trinity.lib.db.IDBUser;
import com.lanmeren.trinity.lib.db.IDBUserGroup;
import com.lanmeren.trinity.lib.db.impl.DBJCSAgent;
import com.lanmeren.trinity.lib.db.impl.DBMonitorConfig;
import com.lanmeren.trinity.lib.db.impl.DBNotification;
import com.lanmeren.trinity.lib.db.impl.DBNotificationList;
import com.lanmeren.trinity.lib.db.impl.DBUser;
import com.lanmeren.trinity.lib.db.impl.DBUserGroup;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.common.xml.Item;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MonitorConfigDTO;
import com.lanmeren.trinity.web.model.MonitorDiskDTO;
import com.lanmeren.trinity.web.model.NotificationDTO;
import com.lanmeren.trinity.web.model.NotificationListDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MonitorConfigAPI {
	/**
	 * Inserts one monitor config per DTO and rejects a null or empty list up front. Entries are
	 * skipped when the uid is null, when it is neither "JCSServer" nor a known agent, or when a
	 * config for it already exists. Missing flags default to false and missing percentages to 0.
	 * The result lists inserted uids, for example "A1/B2", or is empty when nothing was inserted.
	 */
	public String createMonitorConfig(List<MonitorConfigDTO> configsDto)throws SQLException{
		if(null==configsDto || configsDto.size()<1){
			throw new JCSRuntimeException("Configuration List can not be empty!");
		}
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBMonitorConfig dbConfig = new DBMonitorConfig();
			IDBJCSAgent dbAgent = new DBJCSAgent();
			conn = ConnectionUtil.getConnection();
			for(MonitorConfigDTO configDto:configsDto){
				String machineUid = configDto.machineuid;
				// "JCSServer" bypasses the agent lookup because it has no agent row. An already
				// configured uid is skipped silently, not updated; editMonitorConfig handles
				// changes.
				if(null==machineUid || (!machineUid.equals("JCSServer") && !dbAgent.isUidExisting(conn, machineUid)) ||
						dbConfig.isUidExisting(conn, machineUid)){
					continue;
				}
				Boolean resourcemonitor = configDto.resourcemonitor;
				if(null == resourcemonitor){
					resourcemonitor = false;
				}
				Boolean processmonitor = configDto.processmonitor;
				// Process monitoring is forced off for "JCSServer" even when the DTO asks for it.
				if(null == processmonitor || machineUid.equals("JCSServer")){
					processmonitor = false;
				}
				Boolean cpu_alert = configDto.cpu_alert;
				if(null == cpu_alert){
					cpu_alert = false;
				}
				Boolean memory_alert = configDto.memory_alert;
				if(null == memory_alert){
					memory_alert = false;
				}
				Boolean disk_alert = configDto.disk_alert;
				if(null == disk_alert){
					disk_alert = false;
				}
				Integer cpu_alert_percentage = configDto.cpu_alert_percentage;
				if(null == cpu_alert_percentage){
					cpu_alert_percentage = 0;
				}
				Integer memory_alert_percentage = configDto.memory_alert_percentage;
				if(null == memory_alert_percentage){
					memory_alert_percentage = 0;
				}
				// Only the flags and percentages are encoded here. A percentage is kept only if
				// its alert flag is true and is otherwise stored as "0".
				String xml = parseToItemXml(cpu_alert,memory_alert,disk_alert,cpu_alert_percentage,memory_alert_percentage,configDto.disks);
				Map<String,Object> configRecord = new HashMap<String,Object>();
				configRecord.put("uid", machineUid);
				configRecord.put("resourcemonitor", resourcemonitor);
				configRecord.put("processmonitor", processmonitor);
				configRecord.put("xml", xml);
				// A positive row count is treated as success, and only then is the uid added to
				// the result.
				int ret = dbConfig.insert(conn, configRecord);
				if(ret>0){
					retMsg.append(machineUid+"/");
				}
			}
		} finally{
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) { ; }
			}
		}
		String retMsgStr = retMsg.toString();
		// Every appended uid ends with "/", so the last character is dropped: "A1/B2/" becomes
		// "A1/B2". An empty buffer stays empty.
		if(retMsgStr.length()>1){
			retMsgStr = retMsgStr.substring(0, retMsgStr.length()-1);
		}
		return retMsgStr;
	}
	
	/**
	 * Updates configs by uid with the same defaults and XML encoding as createMonitorConfig.
	 * Unlike create, it does not check that the agent exists, and the record holds no "uid" key
	 * because the uid is passed to update separately. Uids whose update touched no rows are left
	 * out of the result.
	 */
	public String editMonitorConfig(List<MonitorConfigDTO> configsDto)throws SQLException{
		if(null==configsDto || configsDto.size()<1){
			throw new JCSRuntimeException("Configuration List can not be empty!");
		}
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBMonitorConfig dbConfig = new DBMonitorConfig();
			conn = ConnectionUtil.getConnection();
			for(MonitorConfigDTO configDto:configsDto){
				String machineUid = configDto.machineuid;
				if(null==machineUid){
					continue;
				}
				Boolean resourcemonitor = configDto.resourcemonitor;
				if(null == resourcemonitor){
					resourcemonitor = false;
				}
				Boolean processmonitor = configDto.processmonitor;
				if(null == processmonitor || machineUid.equals("JCSServer")){
					processmonitor = false;
				}
				Boolean cpu_alert = configDto.cpu_alert;
				if(null == cpu_alert){
					cpu_alert = false;
				}
				Boolean memory_alert = configDto.memory_alert;
				if(null == memory_alert){
					memory_alert = false;
				}
				Boolean disk_alert = configDto.disk_alert;
				if(null == disk_alert){
					disk_alert = false;
				}
				Integer cpu_alert_percentage = configDto.cpu_alert_percentage;
				if(null == cpu_alert_percentage){
					cpu_alert_percentage = 0;
				}
				Integer memory_alert_percentage = configDto.memory_alert_percentage;
				if(null == memory_alert_percentage){
					memory_alert_percentage = 0;
				}
				String xml = parseToItemXml(cpu_alert,memory_alert,disk_alert,cpu_alert_percentage,memory_alert_percentage,configDto.disks);
				Map<String,Object> configRecord = new HashMap<String,Object>();
				configRecord.put("resourcemonitor", resourcemonitor);
				configRecord.put("processmonitor", processmonitor);
				configRecord.put("xml", xml);
				int ret = dbConfig.update(conn, machineUid, configRecord);
				if(ret>0){
					retMsg.append(machineUid+"/");
				}
			}
		} finally{
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) { ; }
			}
		}
		String retMsgStr = retMsg.toString();
		if(retMsgStr.length()>1){
			retMsgStr = retMsgStr.substring(0, retMsgStr.length()-1);
		}
		return retMsgStr;
	}
	
	/**
	 * getRecord fills the passed map, and an empty map means no row, which raises
	 * JCSRuntimeException. The open connection is handed to the converter because it looks up the
	 * agent name.
	 */
	public MonitorConfigDTO getMonitorConfigByMachineUid(String machineUid)throws SQLException{
		MonitorConfigDTO configDto = new MonitorConfigDTO();
		Connection conn = null;
		try {
			IDBMonitorConfig dbConfig = new DBMonitorConfig();
			conn = ConnectionUtil.getConnection();
			Map<String,Object> record = new HashMap<String,Object>();
			dbConfig.getRecord(conn, machineUid, record);
			if(record.size()<=0){
				throw new JCSRuntimeException("Monitor Configuration does not exist!");
			}
			configDto = convertMonitorConfigToDTO(conn, record);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) { ; }
			}
		}
		return configDto;
	}
	
	/**
	 * Returns every config whose resource-monitor flag matches, or an empty list when none match.
	 * Each record is converted while the connection is still open, since conversion queries agent
	 * names.
	 */
	public List<MonitorConfigDTO> getMonitorConfigByResourceMonitor(Boolean isResourceMonitorEnable)throws SQLException{
		List<MonitorConfigDTO> configs = new ArrayList<MonitorConfigDTO>();
		Connection conn = null;
		try {
			IDBMonitorConfig dbConfig = new DBMonitorConfig();
			conn = ConnectionUtil.getConnection();
			Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
			dbConfig.getRecordByResourceMonitor(conn, isResourceMonitorEnable, records);
			for(Map<String,Object> record:records){
				configs.add(convertMonitorConfigToDTO(conn, record));
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) { ; }
			}
		}
		return configs;
	}
	
	/**
	 * Creates the single resource notification with uid "JCSServer" and fixed name, timing "B",
	 * target type "G", attach-log "1" and an empty-content xmldata. The notification type defaults
	 * to "M". It then attaches destinations from the DTO and returns "JCSServer".
	 */
	public String createResourceNotification(NotificationDTO notiDto)throws SQLException{
		String newUid = "JCSServer";
		Connection conn = null;
		try{
			String notiName = "";
			String description = "";
			String targetUid = "JCSServer";
			String notiTiming = "B";
			String targetType = "G";
			String attachLog = "1";
			String xmlData = "<xmldata><prop name=\"content\" value=\"\"/><prop name=\"subject\" value=\"\"/></xmldata>";
			String notiType = notiDto.notificationtype;
			if(null == notiType){
				notiType = "M";
			}
			List<NotificationListDTO> list = notiDto.notificationList;
			Map<String,Object> notiRecord = new HashMap<String,Object>();
			notiRecord.put("NotificationUID", newUid);
			notiRecord.put("NotificationName", notiName);
			notiRecord.put("Description", description);
			notiRecord.put("TargetUID", targetUid);
			notiRecord.put("NotificationType", notiType);
			notiRecord.put("NotificationTiming",notiTiming);
			notiRecord.put("TargetType", targetType);
			notiRecord.put("AttachLog", attachLog);
			notiRecord.put("XmlData", xmlData);
			IDBNotification dbNoti = new DBNotification();
			conn = ConnectionUtil.getConnection();
			// The existence check makes a second call throw instead of overwriting the existing
			// notification.
			if(dbNoti.isUidExisting(conn, newUid)){
				throw new JCSRuntimeException("Duplicate Resource Notification!");
			}
			int ret = dbNoti.insert(conn, notiRecord);
			if(ret<1){
				throw new JCSRuntimeException("Create Resource Notification fail!");
			}
			// Destinations are optional. A null or empty list leaves the notification with no
			// recipients.
			if(null != list && list.size()>0){
				IDBNotificationList dbList = new DBNotificationList();
				for(NotificationListDTO each:list){
					String activate = each.activate;
					if(null == activate){
						activate = "1";
					}
					String destinationuid = each.destinationuid;
					if(null == destinationuid){
						continue;
					}
					String destinationtype = "";
					IDBUserGroup dbGroup = new DBUserGroup();
					IDBUser dbUser = new DBUser();
					// Groups are checked before users, so a uid present in both tables is stored
					// with type "G".
					if(dbGroup.isUidExisting(conn, destinationuid)){
						destinationtype = "G";
					} else if(dbUser.isUidExisting(conn, destinationuid)){
						destinationtype = "U";
					}
					// A uid found in neither table gets no type and is skipped.
					if(destinationtype.equals("")){
						continue;
					}
					// A destination already on the list is skipped rather than inserted twice.
					if(dbList.isPKsExisting(conn, "JCSServer", destinationuid)){
						continue;
					}
					Map<String,Object> listRecord = new HashMap<String,Object>();
					listRecord.put("NotificationUID", "JCSServer");
					listRecord.put("DestinationUID", destinationuid);
					listRecord.put("DestinationType", destinationtype);
					listRecord.put("Activate", activate);
					// Insert errors for one destination are swallowed so the rest are still
					// processed. The method still returns "JCSServer" if some of them failed.
					try{
						dbList.insert(conn, listRecord);
					}catch(Exception e){ ; }
				}
			}
		} finally{
			if(conn != null){
				try{
					conn.close();
				}catch(SQLException e){ ; }
			}
		}
		return newUid;
	}
	
	/**
	 * Accepts only "M", "S" or "B", and checks this before opening a connection. Zero updated rows
	 * means no resource notification exists, which is reported as a failure.
	 */
	public String setResourceNotificationType(String type)throws SQLException{
		Connection conn = null;
		try{
			if(null == type){
				throw new JCSRuntimeException("Notification Type can not be empty!");
			}
			if(!type.equals("M") && !type.equals("S") && !type.equals("B")){
				throw new JCSRuntimeException("Notification Type format error!");
			}
			IDBNotification dbNoti = new DBNotification();
			conn = ConnectionUtil.getConnection();
			int ret = dbNoti.updateTypeByUid(conn, "JCSServer", type);
			if(ret<1){
				throw new JCSRuntimeException("Setting Resource Notification Type Fail!");
			}
		} finally{
			if(conn != null){
				try{
					conn.close();
				}catch(SQLException e){ ; }
			}
		}
		return "Setting Resource Notification Type Success.";
	}
	
	/**
	 * Deletes the notification row, then its destination list. Errors from the list delete are
	 * ignored, and no row count is checked, so the success message is returned even when nothing
	 * existed.
	 */
	public String removeResourceNotification()throws SQLException{
		Connection conn = null;
		try{
			IDBNotification dbNoti = new DBNotification();
			IDBNotificationList dbNotiList = new DBNotificationList();
			conn = ConnectionUtil.getConnection();
			dbNoti.delete(conn, "JCSServer");
			try{
				dbNotiList.delete(conn, "JCSServer");
			} catch(Exception e){ ; }
		} finally{
			if(conn != null){
				try{
					conn.close();
				}catch(SQLException e){ ; }
			}
		}
		return "Remove Resource Notification Success.";
	}
	
	/**
	 * Returns the notification type plus its destinations, each with a display name filled in. It
	 * throws if the "JCSServer" notification is missing.
	 */
	public NotificationDTO getResourceNotification()throws SQLException{
		NotificationDTO notiDto = new NotificationDTO();
		Connection conn = null;
		try{
			IDBNotification dbNoti = new DBNotification();
			IDBNotificationList dbNotiList = new DBNotificationList();
			conn = ConnectionUtil.getConnection();
			if(!dbNoti.isUidExisting(conn, "JCSServer")){
				throw new JCSRuntimeException("Resource Notification does not exist!");
			}
			Map<String,Object> record = new HashMap<String,Object>();
			dbNoti.getRecord(conn, "JCSServer", record);
			// The DTO is built before the size check. The earlier isUidExisting check has already
			// thrown in the usual missing case.
			notiDto = convertNotificationToDTO(record);
			if(record.size()<=0){
				throw new JCSRuntimeException("Resource Notification does not exist!");
			}
			Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
			dbNotiList.getRecords(conn, "JCSServer", records);
			List<NotificationListDTO> notiList = new ArrayList<NotificationListDTO>();
			for (Map<String,Object> map : records) {
				NotificationListDTO listDto = convertNotificationListToDTO(map);
				// Entries of type "U" take their name from UserName and entries of type "G" from
				// GroupName. Entries whose user or group no longer exists, or whose type is
				// anything else, are dropped from the returned list.
				if(listDto.destinationtype.equals("U")){
					IDBUser dbUser = new DBUser();
					if(!dbUser.isUidExisting(conn, listDto.destinationuid)){
						continue;
					}
					Map<String,Object> userRecord = new HashMap<String,Object>();
					dbUser.getRecordByUserUid(conn, listDto.destinationuid, userRecord);
					listDto.destinationname = (String) userRecord.get("UserName");
				} else if(listDto.destinationtype.equals("G")){
					IDBUserGroup dbGroup = new DBUserGroup();
					if(!dbGroup.isUidExisting(conn, listDto.destinationuid)){
						continue;
					}
					Map<String,Object> groupRecord = new HashMap<String,Object>();
					dbGroup.getRecord(conn, listDto.destinationuid, groupRecord);
					listDto.destinationname = (String) groupRecord.get("GroupName");
				} else{
					continue;
				}
				notiList.add(listDto);
			}
			notiDto.notificationList = notiList;
		} finally{
			if(conn != null){
				try{
					conn.close();
				}catch(SQLException e){ ; }
			}
		}
		return notiDto;
	}
	
	/**
	 * Adds destinations to the existing resource notification and returns the added uids joined by
	 * "/". Null uids, uids that are neither a group nor a user, and destinations already listed
	 * are skipped. Activate defaults to "1".
	 */
	public String addResourceNotificationList(List<NotificationListDTO> notisDto)throws SQLException{
		if(null==notisDto || notisDto.size()<1){
			throw new JCSRuntimeException("Notification List can not be empty!");
		}
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBNotificationList dbNotiList = new DBNotificationList();
			IDBUserGroup dbGroup = new DBUserGroup();
			IDBUser dbUser = new DBUser();
			conn = ConnectionUtil.getConnection();
			for(NotificationListDTO notiDto:notisDto){
				String destinationuid = notiDto.destinationuid;
				if(null==destinationuid){
					continue;
				}
				String destinationuidtype = "";
				// Groups take precedence over users, as in createResourceNotification.
				if(dbGroup.isUidExisting(conn, destinationuid)){
					destinationuidtype = "G";
				} else if(dbUser.isUidExisting(conn, destinationuid)){
					destinationuidtype = "U";
				} else{
					continue;
				}
				if(dbNotiList.isPKsExisting(conn, "JCSServer", destinationuid)){
					continue;
				}
				String activate = notiDto.activate;
				if(null==activate){
					activate = "1";
				}
				Map<String,Object> listRecord = new HashMap<String,Object>();
				listRecord.put("NotificationUID", "JCSServer");
				listRecord.put("DestinationUID", destinationuid);
				listRecord.put("DestinationType", destinationuidtype);
				listRecord.put("Activate", activate);
				// getResourceNotification opens its own second connection on each iteration and
				// throws if the notification does not exist, so this method works only after
				// createResourceNotification. Unlike create, the list record here also carries the
				// notification type.
				listRecord.put("NotificationType", this.getResourceNotification().notificationtype);
				// Insert errors are not caught here, so one failing entry stops the whole batch.
				// Entries inserted before it stay in place.
				dbNotiList.insert(conn, listRecord);
				retMsg.append(destinationuid+"/");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) { ; }
			}
		}
		String retMsgStr = retMsg.toString();
		if(retMsgStr.length()>1){
			retMsgStr = retMsgStr.substring(0, retMsgStr.length()-1);
		}
		return retMsgStr;
	}
	
	/**
	 * Changes only the Activate value of listed destinations, with null defaulting to "1".
	 * Destinations are not validated, and uids whose update touched no rows are left out of the
	 * result.
	 */
	public String editResourceNotificationList(List<NotificationListDTO> notisDto)throws SQLException{
		if(null==notisDto || notisDto.size()<1){
			throw new JCSRuntimeException("Notification List can not be empty!");
		}
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBNotificationList dbNotiList = new DBNotificationList();
			conn = ConnectionUtil.getConnection();
			for(NotificationListDTO notiDto:notisDto){
				String destinationuid = notiDto.destinationuid;
				if(null==destinationuid){
					continue;
				}
				String activate = notiDto.activate;
				if(null==activate){
					activate = "1";
				}
				int ret = dbNotiList.changeActivate(conn, "JCSServer", destinationuid, activate);
				if(ret>0){
					retMsg.append(destinationuid+"/");
				}
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) { ; }
			}
		}
		String retMsgStr = retMsg.toString();
		if(retMsgStr.length()>1){
			retMsgStr = retMsgStr.substring(0, retMsgStr.length()-1);
		}
		return retMsgStr;
	}
	
	/**
	 * Deletes each listed destination from the "JCSServer" list. Only uids whose delete removed a
	 * row appear in the returned "/"-joined string.
	 */
	public String removeResourceNotificationList(List<NotificationListDTO> notisDto)throws SQLException{
		if(null==notisDto || notisDto.size()<1){
			throw new JCSRuntimeException("Notification List can not be empty!");
		}
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBNotificationList dbNotiList = new DBNotificationList();
			conn = ConnectionUtil.getConnection();
			for(NotificationListDTO notiDto:notisDto){
				String destinationuid = notiDto.destinationuid;
				if(null==destinationuid){
					continue;
				}
				int ret = dbNotiList.deleteByPKs(conn, "JCSServer", destinationuid);
				if(ret>0){
					retMsg.append(destinationuid+"/");
				}
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) { ; }
			}
		}
		String retMsgStr = retMsg.toString();
		if(retMsgStr.length()>1){
			retMsgStr = retMsgStr.substring(0, retMsgStr.length()-1);
		}
		return retMsgStr;
	}
	
	/**
	 * Builds a root Item with "cpu" and "memory" children, where a disabled alert has value "0". A
	 * "disk" child is added only when the disk alert is on and disks are given. Each disk becomes
	 * a "path" child that carries the path in its type and the threshold in its value. Example:
	 * cpu alert true at 80 and memory alert false at 50 give cpu "80" and memory "0".
	 */
	private String parseToItemXml(Boolean cpuAlert,Boolean memoryAlert,Boolean diskAlert,Integer cpuValue,Integer memoryValue,List<MonitorDiskDTO> disks) throws SQLException{
		Item root = new Item();
		List<Item> rootItemList = new ArrayList<Item>();
		Item cpuItem = new Item();
		cpuItem.setName("cpu");
		Item memoryItem = new Item();
		memoryItem.setName("memory");
		// The Boolean arguments are unboxed here. Both callers replace nulls with defaults first.
		if(cpuAlert){
			cpuItem.setValue(String.valueOf(cpuValue));
		} else{
			cpuItem.setValue("0");
		}
		if(memoryAlert){
			memoryItem.setValue(String.valueOf(memoryValue));
		} else{
			memoryItem.setValue("0");
		}
		rootItemList.add(cpuItem);
		rootItemList.add(memoryItem);
		// With the disk alert off, no disk item is written at all, so the reader reports the disk
		// alert as off.
		if(diskAlert && null!=disks && disks.size()>0){
			Item diskItem = new Item();
			diskItem.setName("disk");
			List<Item> pathList = new ArrayList<Item>();
			for(MonitorDiskDTO disk:disks){
				Boolean activate = disk.activate;
				if(null==activate){
					activate = false;
				}
				String path = disk.path;
				if(null==path){
					path = "";
				}
				Integer value = disk.value;
				if(null==value){
					value = 0;
				}
				Item pathItem = new Item();
				pathItem.setName("path");
				// An inactive disk keeps its path but stores "0". The reader treats any value not
				// above 0 as inactive, so a disk set active with value 0 reads back as inactive.
				if(activate){
					pathItem.setValue(String.valueOf(value));
					pathItem.setType(path);
				} else{
					pathItem.setValue("0");
					pathItem.setType(path);
				}
				pathList.add(pathItem);
			}
			diskItem.setItems(pathList);
			rootItemList.add(diskItem);
		}
		root.setItems(rootItemList);
		return root.toString();
	}
	
	/**
	 * Rebuilds a MonitorConfigDTO from a stored record, resolves the machine name, and decodes the
	 * XML thresholds. The connection must be open because non-server uids need an agent lookup.
	 */
	private MonitorConfigDTO convertMonitorConfigToDTO(Connection conn,Map<String,Object> record)throws SQLException{
		MonitorConfigDTO configDto = new MonitorConfigDTO();
		configDto.resourcemonitor = (Boolean) record.get("resourcemonitor");
		configDto.processmonitor = (Boolean) record.get("processmonitor");
		// The uid is trimmed before it is compared with "JCSServer", so stored surrounding
		// whitespace does not break the match or the agent lookup.
		configDto.machineuid = ((String) record.get("uid")).trim();
		String xmlData = (String) record.get("xml");
		// "JCSServer" has no agent row, so its name is fixed. Other machines take AgentName, which
		// is null if the agent record is empty.
		if(configDto.machineuid.equals("JCSServer")){
			configDto.machinename = "JCSServer";
		} else{
			Map<String,Object> agentRecord = new HashMap<String,Object>();
			IDBJCSAgent dbAgent = new DBJCSAgent();
			dbAgent.getRecord(conn, configDto.machineuid, agentRecord);
			String agentname = (String) agentRecord.get("AgentName");
			configDto.machinename = agentname;
		}
		// Thresholds are decoded only when resource monitoring is on. Otherwise every alert is
		// reported off, whatever the stored XML holds.
		if(configDto.resourcemonitor){
			if(xmlData == null || xmlData.trim().length() == 0){
				configDto.cpu_alert = false;
				configDto.cpu_alert_percentage = 0;
				configDto.memory_alert = false;
				configDto.memory_alert_percentage = 0;
				configDto.disk_alert = false;
				configDto.disks = new ArrayList<MonitorDiskDTO>();
			} else{
				Item root = Item.valueOf(xmlData);
				Item cpuItem = root.getChild("cpu");
				Item memoryItem = root.getChild("memory");
				Item diskItem = root.getChild("disk");
				// "0" is the disabled marker written by parseToItemXml. Any other value is parsed
				// as the percentage, so "80" gives alert true at 80.
				if("0".equals(cpuItem.getValue())){
					configDto.cpu_alert = false;
					configDto.cpu_alert_percentage = 0;
				} else{
					configDto.cpu_alert = true;
					configDto.cpu_alert_percentage = Integer.valueOf(cpuItem.getValue());
				}
				if("0".equals(memoryItem.getValue())){
					configDto.memory_alert = false;
					configDto.memory_alert_percentage = 0;
				} else{
					configDto.memory_alert = true;
					configDto.memory_alert_percentage = Integer.valueOf(memoryItem.getValue());
				}
				// A missing disk item or one without "path" children means the disk alert is off.
				// Any path child turns it on, even when every disk is inactive.
				if(diskItem != null){
					if(diskItem.getChildren("path").size()==0){
						configDto.disk_alert = false;
						configDto.disks = new ArrayList<MonitorDiskDTO>();
					} else{
						configDto.disk_alert = true;
						List<MonitorDiskDTO> disks = new ArrayList<MonitorDiskDTO>();
						List<Item> pathItemList = diskItem.getChildren("path");
						for (Item pathItem : pathItemList) {
							MonitorDiskDTO disk = new MonitorDiskDTO();
							// The stored value becomes both the threshold and the activity flag:
							// "90" gives active at 90, and "0" gives inactive at 0.
							Integer value = Integer.valueOf(pathItem.getValue());
							String path = pathItem.getType();
							if(value>0){
								disk.activate = true;
							} else{
								disk.activate = false;
							}
							disk.path = path;
							disk.value = value;
							disks.add(disk);
						}
						configDto.disks = disks;
					}
				} else{
					configDto.disk_alert = false;
					configDto.disks = new ArrayList<MonitorDiskDTO>();
				}
			}
		} else{
			configDto.cpu_alert = false;
			configDto.cpu_alert_percentage = 0;
			configDto.memory_alert = false;
			configDto.memory_alert_percentage = 0;
			configDto.disk_alert = false;
			configDto.disks = new ArrayList<MonitorDiskDTO>();
		}
		return configDto;
	}
	
	/**
	 * Only NotificationType is copied. The caller fills the destination list itself.
	 */
	private NotificationDTO convertNotificationToDTO(Map<String,Object> record){
		NotificationDTO notiDto = new NotificationDTO();
		notiDto.notificationtype = (String) record.get("NotificationType");
		return notiDto;
	}
	
	private NotificationListDTO convertNotificationListToDTO(Map<String,Object> record){
		NotificationListDTO notiListDto = new NotificationListDTO();
		notiListDto.activate = (String) record.get("Activate");
		notiListDto.destinationtype = (String) record.get("DestinationType");
		String destinationuid = (String) record.get("DestinationUID");
		// A null DestinationUID is kept as null, and other values are trimmed so they match the
		// uids used in the user and group lookups.
		if(null!=destinationuid){
			destinationuid = destinationuid.trim();
		}
		notiListDto.destinationuid = destinationuid;
		return notiListDto;
	}
}
