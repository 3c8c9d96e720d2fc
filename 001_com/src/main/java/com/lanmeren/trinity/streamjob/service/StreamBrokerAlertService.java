/*
 * Reads, writes and deletes broker alert records keyed by an integer logid, converting between row
 * maps and StreamBrokerAlertDTO objects with the inherited convert helpers. Single create and
 * update calls validate the broker uid format and confirm through the broker accessor that the
 * broker row exists before they touch the alert accessor; the batch calls skip both checks. The
 * condition-based count, query, paging and delete methods share one rule: a non-blank start or end
 * must pass DateUtil.isFormatValid, while blank bounds and the other filters reach the accessor
 * unchanged. Paging also removes unknown sort entries from the caller's list.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamBrokerAlert;
import com.lanmeren.trinity.streamjob.db.model.StreamBrokerAlertDTO;
import com.lanmeren.trinity.streamjob.service.model.OrderInfo;
import com.lanmeren.trinity.streamjob.util.DateUtil;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class StreamBrokerAlertService extends AbstractService<StreamBrokerAlertDTO> {

	/**
	 * The broker accessor is used only for existence checks; every alert read and write goes
	 * through streamBrokerAlert.
	 */
	private IDBStreamBroker streamBroker;
	private IDBStreamBrokerAlert streamBrokerAlert;
	
	public StreamBrokerAlertService(IDBStreamBroker streamBroker, IDBStreamBrokerAlert streamBrokerAlert) {
		this.streamBroker = streamBroker;
		this.streamBrokerAlert = streamBrokerAlert;
	}
	
	public StreamBrokerAlertDTO getAlert(Connection con, Integer logid) throws SQLException {
		Map<String, Object> record = this.streamBrokerAlert.getRecord(con, logid);
		// An empty map means no row for that logid. A missing id therefore fails here instead of
		// being passed to convertToDTO.
		if(record.size() < 1)
			throw new RuntimeException("Logid doesn't exist: " + logid);
		
		return convertToDTO(record);
	}
	
	public List<StreamBrokerAlertDTO> getAllAlerts(Connection con) throws SQLException {
		List<Map<String, Object>> records = this.streamBrokerAlert.getAllRecords(con);
		return convertToDTOs(records);
	}
	
	public List<StreamBrokerAlertDTO> getAlertsByBroker(Connection con, String brokeruid) throws SQLException {
		if(!StrUtil.checkUUID(brokeruid))
			throw new RuntimeException("BrokerUid is invalid: " + brokeruid);
		
		// Checking that the broker exists turns an unknown broker into an error, rather than an
		// empty list that would look like a broker with no alerts.
		if(this.streamBroker.getRecord(con, brokeruid).size() < 1)
			throw new RuntimeException("Broker doesn't exist.");
		
		List<Map<String, Object>> records = this.streamBrokerAlert.getRecordsByBroker(con, brokeruid);
		return convertToDTOs(records);
	}
	
	/**
	 * alerttype is passed through unchecked, so how null or blank is handled is left to the
	 * accessor.
	 */
	public List<StreamBrokerAlertDTO> getAlertsByType(Connection con, String alerttype) throws SQLException {
		List<Map<String, Object>> records = this.streamBrokerAlert.getRecordsByType(con, alerttype);
		return convertToDTOs(records);
	}
	
	public Integer getCountByConditions(Connection con, String brokeruid, String alerttype, 
			String dismiss, String start, String end) throws SQLException {

		// Only non-blank bounds are format-checked. A null or blank start or end skips the check
		// and reaches the accessor as is.
		if(!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start))
			throw new RuntimeException("Interval start time is invalid: " + start);
		
		if(!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end))
			throw new RuntimeException("Interval end time is invalid: " + end);
				
		return this.streamBrokerAlert.getCountByConditions(con, brokeruid, alerttype, dismiss, start, end);
	}
	
	public List<StreamBrokerAlertDTO> getAlertsByConditions(Connection con, String brokeruid, String alerttype, 
															String dismiss, String start, String end) throws SQLException {

		if(!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start))
			throw new RuntimeException("Interval start time is invalid: " + start);
		
		if(!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end))
			throw new RuntimeException("Interval end time is invalid: " + end);
				
		List<Map<String, Object>> records = 
				this.streamBrokerAlert.getRecordsByConditions(con, brokeruid, alerttype, dismiss, start, end);
		return convertToDTOs(records);
	}

	public List<StreamBrokerAlertDTO> getAlertsByConditionsPaging(Connection con, String brokeruid, 
			String alerttype, String dismiss, String start, String end,
			List<OrderInfo> orderList, Integer limit, Integer offset) throws SQLException {

		if(!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start))
			throw new RuntimeException("Interval start time is invalid: " + start);
		
		if(!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end))
			throw new RuntimeException("Interval end time is invalid: " + end);
		
		// remove invalid sort columns
		Set<String> columns = Arrays.stream(IDBStreamBrokerAlert.COLUMN_NAMES).collect(Collectors.toSet());
		// add special fields for order by
		columns.add("brokername");
		for(Iterator<OrderInfo> orderIt = orderList.iterator(); orderIt.hasNext();){
			OrderInfo order = orderIt.next();
			// The requested name is lowercased before the lookup. With entries "BrokerName" and
			// one that matches no column, the first is kept and the second is removed. Removal
			// goes through the iterator, which avoids ConcurrentModificationException but needs a
			// list that supports remove; an unmodifiable list throws
			// UnsupportedOperationException. A null orderList or getOrderBy() value throws
			// NullPointerException.
			if(!columns.contains(order.getOrderBy().toLowerCase())){
				orderIt.remove();
			}
		}

		// limit and offset are passed through without range checks, and the filtered orderList may
		// now be empty.
		List<Map<String, Object>> records = 
				this.streamBrokerAlert.getRecordsByConditionsPaging(con, brokeruid, alerttype, dismiss, start, end, 
						orderList, limit, offset);
		return convertToDTOs(records);
	}
	
	public int createAlert(Connection con, StreamBrokerAlertDTO dto) throws SQLException {
		
		if(!StrUtil.checkUUID(dto.getBrokeruid()))
			throw new RuntimeException("BrokerUid is invalid: " + dto.getBrokeruid());
		
		if(this.streamBroker.getRecord(con, dto.getBrokeruid()).size() < 1)
			throw new RuntimeException("Broker doesn't exist.");
		
		Map<String, Object> record = convertToRecord(dto, IDBStreamBrokerAlert.COLUMN_NAMES);
		// The accessor's int result is returned unchanged to the caller.
		return this.streamBrokerAlert.insert(con, record);
	}
	
	public int batchCreate(Connection con, List<StreamBrokerAlertDTO> dtos) throws SQLException {
		// The whole list is converted first and written in one accessor call, without the
		// per-alert uid or broker checks that createAlert makes.
		List<Map<String, Object>> records = convertToRecords(dtos, IDBStreamBrokerAlert.COLUMN_NAMES);
		return this.streamBrokerAlert.batchInsert(con, records);
	}
	
	public int updateAlert(Connection con, StreamBrokerAlertDTO dto) throws SQLException {
		// The checks here match createAlert. Whether the alert's logid exists is not checked, so a
		// missing one shows only in the accessor's return value.
		if(!StrUtil.checkUUID(dto.getBrokeruid()))
			throw new RuntimeException("BrokerUid is invalid: " + dto.getBrokeruid());
		
		if(this.streamBroker.getRecord(con, dto.getBrokeruid()).size() < 1)
			throw new RuntimeException("Broker doesn't exist.");
		
		Map<String, Object> record = convertToRecord(dto, IDBStreamBrokerAlert.COLUMN_NAMES);
		return this.streamBrokerAlert.update(con, record);
	}
	
	public int batchUpdate(Connection con, List<StreamBrokerAlertDTO> dtos) throws SQLException {
		List<Map<String, Object>> records = convertToRecords(dtos, IDBStreamBrokerAlert.COLUMN_NAMES);
		return this.streamBrokerAlert.batchUpdate(con, records);
	}
	
	public int removeAlert(Connection con, Integer logid) throws SQLException {
		// No existence check is made; the returned count is the only sign of whether a row was
		// removed.
		return this.streamBrokerAlert.delete(con, logid);
	}
	
	public int removeAlertByBroker(Connection con, String brokeruid) throws SQLException {
		if(!StrUtil.checkUUID(brokeruid))
			throw new RuntimeException("BrokerUid is invalid: " + brokeruid);
		return this.streamBrokerAlert.deleteByBroker(con, brokeruid);
	}
	
	/**
	 * Delete records within a time interval. At least one of start and end must be given;
	 * a blank bound is not validated.
	 */
	public int removeAlertByTime(Connection con, String start, String end) throws SQLException {
	
		// The emptiness test runs before the format tests, so a call with no bounds reports the
		// missing interval and never reaches format validation.
		if(StrUtil.isBlank(start) && StrUtil.isBlank(end))
			throw new RuntimeException("There should be at least one interval condition.");
		
		if(!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start))
			throw new RuntimeException("Interval start time is invalid: " + start);
		
		if(!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end))
			throw new RuntimeException("Interval end time is invalid: " + end);
		
		return this.streamBrokerAlert.deleteByTime(con, start, end);
	}
	
	/**
	 * Delete records by conditions.
	 */
	public int removeAlertByConditions(Connection con, String brokeruid, String alerttype, 
			String dismiss, String start, String end) throws SQLException {
		
		// Unlike removeAlertByTime, no filter is required here. With every argument blank, the
		// rows removed are decided entirely by deleteByConditions.
		if(!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start))
			throw new RuntimeException("Interval start time is invalid: " + start);
		
		if(!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end))
			throw new RuntimeException("Interval end time is invalid: " + end);
		
		return this.streamBrokerAlert.deleteByConditions(con, brokeruid, alerttype, dismiss, start, end);
	}
}
