/*
 * Reads and writes stream system info records through the injected IDBStreamSystemInfo and returns
 * them as DTOs through the inherited conversion helpers. Lookups by uid are checked with
 * StrUtil.checkUUID first. Edits and removals confirm that the record exists before changing it.
 * Creation assigns a random UUID when the given uid does not parse.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamSystemInfo;
import com.lanmeren.trinity.streamjob.db.model.StreamSystemInfoDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.util.List;
import java.util.UUID;

public class StreamSystemInfoService extends AbstractService<StreamSystemInfoDTO> {

	private IDBStreamSystemInfo streamSystemInfo;

	public StreamSystemInfoService(IDBStreamSystemInfo streamSystemInfo) {
		this.streamSystemInfo = streamSystemInfo;
	}

	/**
	 * An id that checkUUID refuses throws a RuntimeException before any query runs, so a malformed
	 * value never reaches getRecord.
	 */
	public StreamSystemInfoDTO getSystemInfo(Connection con, String uid) throws Exception {
		if(!StrUtil.checkUUID(uid)){
			throw new RuntimeException("Invalid uid: " + uid);
		}
		return convertToDTO(streamSystemInfo.getRecord(con, uid));
	}
	
	public List<StreamSystemInfoDTO> getAllSystemInfo(Connection con) throws Exception {
		return convertToDTOs(streamSystemInfo.getAllRecords(con));
	}
	
	public List<StreamSystemInfoDTO> getSystemInfoByType(Connection con, String type) throws Exception {
		return convertToDTOs(streamSystemInfo.getRecordsByType(con, type));
	}

	/**
	 * Takes the first type "C" record whose status is "1", in the order the records come back, and
	 * returns null when the list is empty or none match.
	 */
	public StreamSystemInfoDTO getCurrentCenterInfo(Connection con) throws Exception {
		List<StreamSystemInfoDTO> list = convertToDTOs(streamSystemInfo.getRecordsByType(con, "C"));

		// find active center
		StreamSystemInfoDTO systemInfo = null;
		for(int i = 0; i < list.size(); i++) {
			if(list.get(i).getStatus().equals("1")) {
				systemInfo = list.get(i);
				break;
			}
		}
		return systemInfo;
	}

	/**
	 * A uid that UUID.fromString cannot parse, null included, is replaced on the passed DTO
	 * itself, so the caller can read the stored uid from it afterwards.
	 */
	public int createSystemInfo(Connection con, StreamSystemInfoDTO dto) throws Exception {
		try{
			UUID.fromString(dto.getUid());
		}catch(Exception e){
			dto.setUid(UUID.randomUUID().toString());
		}
		return streamSystemInfo.insert(con, convertToRecord(dto , IDBStreamSystemInfo.COLUMN_NAMES));
	}
	
	public int editSystemInfo(Connection con, StreamSystemInfoDTO dto) throws Exception {
		// getRecord returns a collection here, and an empty one means the uid is unknown, so
		// update is reached only for a uid that was found.
		if(streamSystemInfo.getRecord(con, dto.getUid()).size() < 1) {
			throw new RuntimeException("StreamSystemInfo not exist.");
		}
		return streamSystemInfo.update(con, convertToRecord(dto , IDBStreamSystemInfo.COLUMN_NAMES));
	}
	
	public int removeSystemInfo(Connection con, String uid) throws Exception {
		// Same existence check as in editSystemInfo, so delete runs only for a uid that getRecord
		// finds.
		if(streamSystemInfo.getRecord(con, uid).size() < 1) {
			throw new RuntimeException("StreamSystemInfo not exist.");
		}
		return streamSystemInfo.delete(con, uid);
	}
	
	public int removeSystemInfoByType(Connection con, String type) throws Exception {
		return streamSystemInfo.deleteByType(con, type);
	}
}
