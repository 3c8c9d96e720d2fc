/*
 * Reads queue rows through an IDBPrimaryCenterQueue gateway, filtered by operation type, table,
 * one to four object ids, or a time, and maps each row list to PrimaryCenterQueueDTO with the
 * inherited converter. Apart from the time filter, arguments pass to the gateway unchecked, so
 * null or empty values reach the query as given.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBPrimaryCenterQueue;
import com.lanmeren.trinity.streamjob.db.model.PrimaryCenterQueueDTO;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PrimaryCenterQueueService extends AbstractService<PrimaryCenterQueueDTO> {

	private IDBPrimaryCenterQueue dbPrimaryCenterQueue;

	
	public PrimaryCenterQueueService(IDBPrimaryCenterQueue dbPrimaryCenterQueue) {
		this.dbPrimaryCenterQueue = dbPrimaryCenterQueue;
	}

	public List<PrimaryCenterQueueDTO> getAllQueues(Connection con) throws Exception {
		return convertToDTOs(this.dbPrimaryCenterQueue.getAllRecords(con));
	}
	
	public List<PrimaryCenterQueueDTO> getQueuesByOptype(Connection con, String optype) throws Exception {
		return convertToDTOs(this.dbPrimaryCenterQueue.getRecordsByOptype(con, optype));
	}
	
	public List<PrimaryCenterQueueDTO> getQueuesByOptable(Connection con, String optable) throws Exception {
		return convertToDTOs(this.dbPrimaryCenterQueue.getRecordsByOptable(con, optable));
	}
	
	public List<PrimaryCenterQueueDTO> getQueuesByObjid(Connection con, String objid)throws Exception {
		return convertToDTOs(this.dbPrimaryCenterQueue.getRecordsByObjid(con, objid));
	}
	
	/**
	 * The objid overloads take one to four ids and only forward them to the gateway overload with
	 * the same number of ids.
	 */
	public List<PrimaryCenterQueueDTO> getQueuesByObjid(Connection con, String objid, String objid2) throws Exception {
		return convertToDTOs(this.dbPrimaryCenterQueue.getRecordsByObjid(con, objid, objid2));
	}
	
	public List<PrimaryCenterQueueDTO> getQueuesByObjid(Connection con, String objid, String objid2, String objid3) throws Exception {
		return convertToDTOs(this.dbPrimaryCenterQueue.getRecordsByObjid(con, objid, objid2, objid3));
	}
	
	public List<PrimaryCenterQueueDTO> getQueuesByObjid(Connection con, String objid, String objid2, String objid3, String objid4) throws Exception {
		return convertToDTOs(this.dbPrimaryCenterQueue.getRecordsByObjid(con, objid, objid2, objid3, objid4));
	}
	
	public List<PrimaryCenterQueueDTO> getQueuesByTime(Connection con, String time) throws Exception {
		Date stamp;
		try {
			// A new SimpleDateFormat is made on each call because the class is not thread-safe.
			// The two-digit year is placed in the window from 80 years before to 20 years after
			// now. Parsing is lenient by default and uses the default time zone, and any text
			// after the seconds is ignored.
			stamp = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(time);
		} catch (ParseException e) {
			throw new RuntimeException("Get queues failed, time format is invalid: " + time);
		}
		return convertToDTOs(this.dbPrimaryCenterQueue.getRecordsByTime(con, stamp));
	}
	
}
