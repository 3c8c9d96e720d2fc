/*
 * Validates notification records and passes them to IDBNotification, turning database row maps
 * into NotificationDTOEx objects and DTOs back into column-keyed maps through reflection. Each
 * database method opens its own connection from ConnectionUtil in try-with-resources, so no
 * connection is shared between calls. testHttpConn is separate: checkData validates a
 * TestNotificationDTO, its fields are packed into a nested request map for IHttpNotifyManagement,
 * and the reply is reduced to a boolean result plus a message.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.http.IHttpNotifyManagement;
import com.lanmeren.trinity.lib.db.IDBNotification;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.NotificationDTOEx;
import com.lanmeren.trinity.web.model.TestNotificationDTO;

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
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationAPI {
	
	/**
	 * Every read and write of notification rows goes through this object, on a connection opened
	 * by the calling method.
	 */
	@Autowired
	private IDBNotification dbNotification;
	
	/**
	 * Used only by testHttpConn to perform the test request.
	 */
	@Autowired
	private IHttpNotifyManagement httpNotifyManagement;
	
	@Autowired
	private ObjectMapper mapper;
	
	/**
	 * The UUID check runs before any connection is opened, so a bad targetUid never reaches the
	 * database; each row map found becomes one DTO.
	 */
	public List<NotificationDTOEx> getNotificationsByTargetUid(String targetUid) throws SQLException {
		if(!StrUtil.checkUUID(targetUid)) {
			throw new JCSRuntimeException("Invalid value of targetuid : "+targetUid);
		}
		// Try-with-resources closes the connection even when the query or the conversion throws.
		try (Connection connection = ConnectionUtil.getConnection()) {
            List<Map<String, Object>> records = dbNotification.getRecordsByTargetUid(connection, targetUid);
            return records.stream().map(this::convertToDto).collect(Collectors.toList());
        }
	}
	
	/**
	 * The whole DTO is converted with convertToMap, so every column that has a matching getter is
	 * sent, null values included; the uid returned is the caller's own value.
	 */
	public String updateNotification(NotificationDTOEx notificationDto) throws SQLException {
		if(!StrUtil.checkUUID(notificationDto.getNotificationuid())) {
			throw new JCSRuntimeException("Invalid value of notificationuid : "+notificationDto.getNotificationuid());
		}
		if(notificationDto.getNotificationtype() == null) {
			throw new JCSRuntimeException("Empty notificationtype.");
		}
		try (Connection connection = ConnectionUtil.getConnection()) {
			dbNotification.updateByUidAndType(connection, convertToMap(notificationDto));
			return notificationDto.getNotificationuid();
		}
	}
	
	/**
	 * A blank uid is replaced by a random UUID written back into the DTO, so both the caller's
	 * object and the return value carry it; a non-blank uid must already pass checkUUID or the
	 * call fails before any insert.
	 */
	public String createNotification(NotificationDTOEx notificationDto) throws SQLException {
		if(StringUtils.isBlank(notificationDto.getNotificationuid())) {
			notificationDto.setNotificationuid(UUID.randomUUID().toString());
		} else if(!StrUtil.checkUUID(notificationDto.getNotificationuid())){
			throw new JCSRuntimeException("Invalid value of notificationuid : "+notificationDto.getNotificationuid());
		}
		if(notificationDto.getNotificationtype() == null) {
			throw new JCSRuntimeException("Empty notificationtype.");
		}
		try (Connection connection = ConnectionUtil.getConnection()) {
			dbNotification.insert(connection, convertToMap(notificationDto));
			return notificationDto.getNotificationuid();
		}
	}
	
	/**
	 * Validation comes first, so an invalid uid throws JCSRuntimeException without opening a
	 * connection.
	 */
	public void deleteNotificationsByNotificationUid(String notificationUid) throws SQLException {
		if(!StrUtil.checkUUID(notificationUid)) {
			throw new JCSRuntimeException("Invalid value of notificationuid : "+notificationUid);
		}
		try (Connection connection = ConnectionUtil.getConnection()) {  
            dbNotification.delete(connection,notificationUid);
        }
	}
	
    /**
     * Jackson matches map keys to DTO properties; how key case is handled depends on the mapper's
     * configuration.
     */
    private NotificationDTOEx convertToDto(Map<String, Object> record) {
        return mapper.convertValue(record, NotificationDTOEx.class);
    }
    
    /**
     * Built once when the class loads from all public methods, inherited ones too, whose names
     * start with "get", so getClass from Object is in the set as well.
     */
    private final static Set<Method> NOTIFICATION_GETTERS = Collections.unmodifiableSet(
    		Arrays.stream(NotificationDTOEx.class.getMethods())
    		.filter(m->m.getName().startsWith("get"))
    		.collect(Collectors.toSet())
    		);
    /**
     * For each name in IDBNotification.COLUMN_NAMES, the getter whose name after "get" equals the
     * column ignoring case supplies the value, e.g. a column "NotificationUID" is read through
     * getNotificationuid. Columns with no such getter are left out of the map, and reflection
     * failures are rethrown as JCSRuntimeException.
     */
    private Map<String, Object> convertToMap(NotificationDTOEx record) {
        Map<String, Object> map = new HashMap<>();
        Arrays.stream(IDBNotification.COLUMN_NAMES).forEach(col->{
        	Method getter = NOTIFICATION_GETTERS.stream()
        			.filter(m-> m.getName().substring(3).equalsIgnoreCase(col))
        			.findAny().orElse(null);
        	if(getter == null) return;
        	try {
				Object o = getter.invoke(record);
				
				// Character values are stored as one-character strings, e.g. 'E' becomes "E";
				// every other value, including null, is put unchanged.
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

	/**
	 * Runs checkData first, then builds the map sendHttpNotify expects: url, method, encoding
	 * name, parameters under "body", cookies, an empty proxy map, a fixed "3000" timeOut, and the
	 * raw body nested in its own map under "httpBody".
	 */
	public Map<String, Object> testHttpConn(TestNotificationDTO dto) {
		
		checkData(dto);
		
		Map<String, Object> retMap = new HashMap<String, Object>();
		Map<String, Object> httpData = new HashMap<String, Object>();
		Map<String, Object> httpBody = new HashMap<String, Object>();
		
		httpBody.put("httpBody", dto.getBody());
		
		httpData.put("url", dto.getUrl());
		httpData.put("httpMethod", dto.getHttpMethod());
		httpData.put("encode", dto.getEncoding().toString());
		httpData.put("body", dto.getParameters());
		httpData.put("cookie", dto.getCookies());
		httpData.put("proxy", new HashMap<String,String>());
		httpData.put("timeOut", "3000");
		httpData.put("httpBody", httpBody);
		String contentTypeStr = dto.getContentType();
		Map<String, String> headMap = dto.getHeaders();
		// The content type goes into the header map returned by the DTO, with the encoding
		// appended; e.g. "application/json" with UTF-8 gives "application/json;charset=UTF-8".
		// checkHeader has already rejected a header named content-type in this case.
		if (contentTypeStr != null && contentTypeStr.trim().length() != 0) {
			headMap.put("Content-Type", contentTypeStr+";charset="+dto.getEncoding().toString());
		}
		httpData.put("head", headMap);
		
		Map<String, String> resultMap = httpNotifyManagement.sendHttpNotify(httpData);
		
		// A result of "0" means the request was sent; only HTTP code "200" then counts as success,
		// and any other result is reported with the errMes text.
		String result = resultMap.get("result").toString();
		if("0".equals(result)) {
			String httpCode =  resultMap.get("httpCode").toString();
			if("200".equals(httpCode)) {
				retMap.put("result", true);
				retMap.put("msg", "Test Success \n http response code:"+httpCode+" \n response message:"+resultMap.get("httpMes").toString());
			}else {	
				retMap.put("result", false);
				retMap.put("msg", "Test fail \n http response code:"+httpCode);
			}
		} else {
			retMap.put("result", false);
			retMap.put("msg", "Test fail \n error: "+resultMap.get("errMes").toString());
		}
		
		return retMap;
	}

	/**
	 * All four checks run before any exception, and failures are then reported in a fixed order:
	 * URL, parameters, headers, cookies, content-type conflict. For POST with parameters, the body
	 * must be blank and the content type blank or exactly application/x-www-form-urlencoded, e.g.
	 * parameter a=1 with "application/json" is rejected.
	 */
	public void checkData(TestNotificationDTO dto) throws JCSRuntimeException {
		String urlStr = dto.getUrl().trim();
		boolean bodyFlag = checkData(dto.getParameters());
		boolean headFlag = checkData(dto.getHeaders());
		boolean cookieFlag = checkData(dto.getCookies());
		boolean headerCheck = checkHeader(dto);
		if(urlStr==null || urlStr.length()==0) {
			throw new JCSRuntimeException("Http Action Base URL is empty");
		} else if(!bodyFlag) {
			throw new JCSRuntimeException("Http Action tab Parameters column Key is empty");
		} else if(!headFlag) {
			throw new JCSRuntimeException("Http Action tab Headers column Key is empty");
		} else if(!cookieFlag) {
			throw new JCSRuntimeException("Http Action tab Cookies column Key is empty");
		} else if(!headerCheck) {
			throw new JCSRuntimeException("Content-Type and Headers can not have 'Content-Type' at the same time");
		}
		if("post".equalsIgnoreCase(dto.getHttpMethod())) {
			if(dto.getParameters().size() != 0) {
				String httpBody = dto.getBody().trim();
				if(httpBody != null && httpBody.length() != 0) {
					throw new JCSRuntimeException("Http PARAMS and BODY can not have value at the same time");
				}
				String contentTypeTemp = dto.getContentType();
				if(!(contentTypeTemp==null || contentTypeTemp.trim().length() == 0)) {
					// The comparison is exact and case-sensitive against the untrimmed value.
					if(!"application/x-www-form-urlencoded".equals(dto.getContentType())) {
						throw new JCSRuntimeException("If use POST and Http PARAMS have value,Content-Type must be space or application/x-www-form-urlencoded");
					}
				}
			}
		} 
	}

	/**
	 * Returns false as soon as an entry has a non-blank value with a blank key after trimming;
	 * entries with blank values are ignored, and an empty map gives true. E.g. {" ":"x"} gives
	 * false, {" ":""} gives true.
	 */
	private boolean checkData(Map<String, String> data) {
		for(Map.Entry<String, String> entry : data.entrySet()) {
			String vauleStr = entry.getValue().trim();
			String keyStr = entry.getKey().trim();
			if(vauleStr != null && vauleStr.length() != 0) {
				if(keyStr==null || keyStr.length() == 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Gives false only when a non-blank content type is set and a header key equals "content-type"
	 * ignoring case; header keys are not trimmed before the comparison.
	 */
	private boolean checkHeader(TestNotificationDTO dto) {
		boolean flag = true;
		String contentTypeTemp = dto.getContentType();
		if(!(contentTypeTemp==null || contentTypeTemp.trim().length() == 0)) {
			Map<String, String> headMap = dto.getHeaders();
			for(Map.Entry<String, String> entry : headMap.entrySet()) {
				if("content-type".equalsIgnoreCase(entry.getKey())) {
					flag = false;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * Hands both values straight to the database layer on a fresh connection and returns its
	 * answer.
	 */
	public boolean isNameExisting(String targetuid, String notificationname) throws SQLException {
		try (Connection connection = ConnectionUtil.getConnection()) {  
            return dbNotification.isNameExisting(connection, targetuid, notificationname);
        }
	}
}
