/*
 * Manages publish-api rows, each linking an api to a target that is either a cluster or a broker,
 * with both kinds stored under brokeruid. get, getByApi and the single-id getByBroker check their
 * ids with StrUtil.checkUUID. addOrEdit and batchAdd check through IDBApi, and through
 * IDBStreamCluster or IDBStreamBroker chosen by the DTO type, that the api and the target exist.
 * All four write methods stamp the current time when publishtime is null. addOrEdit picks insert
 * or update by whether the pair already has a row, the batch methods prune the caller's list
 * before one batch write, and the remove methods forward to the gateway without checks.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBApi;
import com.lanmeren.trinity.streamjob.db.IDBPublishApi;
import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamCluster;
import com.lanmeren.trinity.streamjob.db.model.PublishApiDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PublishApiService extends AbstractService<PublishApiDTO> {

	/**
	 * The four gateways are set once by the constructor; dbApi, dbBroker and dbCluster are only
	 * read, for existence checks, while dbPublishApi holds the rows this class writes.
	 */
	private IDBApi dbApi;
	private IDBPublishApi dbPublishApi;
	private IDBStreamBroker dbBroker;
	private IDBStreamCluster dbCluster;
	
	public PublishApiService(IDBApi dbApi,
							IDBPublishApi dbPublishApi,
							IDBStreamBroker dbBroker,
							IDBStreamCluster dbCluster) {
		this.dbApi = dbApi;
		this.dbPublishApi = dbPublishApi;
		this.dbBroker = dbBroker;
		this.dbCluster = dbCluster;
	}

	public PublishApiDTO get(Connection con, String apiuid, String brokeruid) throws SQLException {
		if(!StrUtil.checkUUID(apiuid))
			throw new RuntimeException("Invalid apiuid: " + apiuid);
		// The brokeruid argument may hold a cluster uid as well, which is why the message names
		// both.
		if(!StrUtil.checkUUID(brokeruid))
			throw new RuntimeException("Invalid brokeruid or clusteruid: " + brokeruid);
		Map<String, Object> row = this.dbPublishApi.get(con, apiuid, brokeruid);
		if(row.size()==0)
			throw new RuntimeException("Publish api does not exist.");
		return convertToDTO(row);
	}
	
	public List<PublishApiDTO> getAll(Connection con) throws SQLException {
		return convertToDTOs(this.dbPublishApi.getAll(con));
	}

	public List<PublishApiDTO> getByApi(Connection con, String apiuid) throws SQLException {
		if(!StrUtil.checkUUID(apiuid))
			throw new RuntimeException("Invalid apiuid: " + apiuid);
		// An api with no row fails here, so an unknown api throws instead of returning an empty
		// list.
		if(this.dbApi.get(con, apiuid).size()==0)
			throw new RuntimeException("Api does not exist.");
		return convertToDTOs(this.dbPublishApi.getByApi(con, apiuid));
	}
	
	public List<PublishApiDTO> getByBroker(Connection con, String brokeruid) throws SQLException {
		if(!StrUtil.checkUUID(brokeruid))
			throw new RuntimeException("Invalid brokeruid or clusteruid: " + brokeruid);
		return convertToDTOs(this.dbPublishApi.getByBroker(con, brokeruid));
	}
	
	public List<PublishApiDTO> getByBroker(Connection con, Set<String> brokeruids) throws SQLException {
		// An empty set returns a fresh empty list without querying.
		if(brokeruids.size()==0) return new ArrayList<PublishApiDTO>();
		return convertToDTOs(this.dbPublishApi.getByBroker(con, brokeruids));
	}
	
	public int addOrEdit(Connection con, PublishApiDTO publishApi) throws SQLException {
		String apiuid = publishApi.getApiuid();
		String brokeruid = publishApi.getBrokeruid();
		
		if(this.dbApi.get(con, apiuid).size()==0)
			throw new RuntimeException("Api does not exist.");

		// Type "C", in any letter case, selects the cluster table; any other type, null included,
		// checks the broker table. Example: type "c" with a cluster uid passes, while type "B"
		// with the same uid throws "Target broker does not exist."
		if("C".equalsIgnoreCase(publishApi.getType())) {
			if(this.dbCluster.getRecordByUid(con, brokeruid).size()==0)
				throw new RuntimeException("Target cluster does not exist.");
		}else {
			if(this.dbBroker.getRecord(con, brokeruid).size()==0)
				throw new RuntimeException("Target broker does not exist.");
		}

		// The DTO is changed in place, so the caller sees the stamped time after the call.
		if(publishApi.getPublishtime()==null) {
			publishApi.setPublishtime(new Date());
		}
		
		// Example: a pair with no row is inserted and the insert count is returned; calling again
		// with the same pair updates that row instead.
		if(this.dbPublishApi.get(con, apiuid, brokeruid).size()==0)
			return this.dbPublishApi.insert(con, convertToRecord(publishApi, IDBPublishApi.COLUMN_NAMES));
		return this.dbPublishApi.update(con, convertToRecord(publishApi, IDBPublishApi.COLUMN_NAMES));
	}
	
	public int batchAdd(Connection con, List<PublishApiDTO> publishApis) throws SQLException {
		// removeIf changes the caller's list. It drops entries already published, entries whose
		// api is missing, and entries whose target is missing. An SQLException during the check
		// is rethrown wrapped and fails the batch. The return value counts only what
		// batchInsert wrote.
		publishApis.removeIf(publishApi -> {
			try {
				String apiuid = publishApi.getApiuid();
				String brokeruid = publishApi.getBrokeruid();
				if("C".equalsIgnoreCase(publishApi.getType())) {
					// Evaluation stops at the first true test, so an already-published entry is
					// dropped without the api or target lookups.
					return this.dbPublishApi.get(con, apiuid, brokeruid).size()!=0 ||
						   this.dbApi.get(con, apiuid).size()==0 ||
						   this.dbCluster.getRecordByUid(con, brokeruid).size()==0;
				}else {
					return this.dbPublishApi.get(con, apiuid, brokeruid).size()!=0 ||
						   this.dbApi.get(con, apiuid).size()==0 ||
						   this.dbBroker.getRecord(con, brokeruid).size()==0;
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		});
		
		publishApis.forEach(publishApi -> {
			if(publishApi.getPublishtime()==null) {
				publishApi.setPublishtime(new Date());
			}
		});
		
		return this.dbPublishApi.batchInsert(con, convertToRecords(publishApis, IDBPublishApi.COLUMN_NAMES));
	}
	
	public int edit(Connection con, PublishApiDTO publishApi) throws SQLException {
		// Unlike addOrEdit, edit checks neither that the api nor that the target exists, and it
		// never inserts; a pair with no row throws.
		if(this.dbPublishApi.get(con, publishApi.getApiuid(), publishApi.getBrokeruid()).size()==0)
			throw new RuntimeException("Publish api does not exist.");
		if(publishApi.getPublishtime()==null) {
			publishApi.setPublishtime(new Date());
		}
		return this.dbPublishApi.update(con, convertToRecord(publishApi, IDBPublishApi.COLUMN_NAMES));
	}
	
	public int batchEdit(Connection con, List<PublishApiDTO> publishApis) throws SQLException {
		// Entries with no existing row are removed from the caller's list and silently skipped; a
		// lookup that throws is rethrown wrapped.
		publishApis.removeIf(publishApi -> {
			try {
				return this.dbPublishApi.get(con, publishApi.getApiuid(), publishApi.getBrokeruid()).size()==0;
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		});
		
		publishApis.forEach(publishApi -> {
			if(publishApi.getPublishtime()==null) {
				publishApi.setPublishtime(new Date());
			}
		});
		return this.dbPublishApi.batchUpdate(con, convertToRecords(publishApis, IDBPublishApi.COLUMN_NAMES));
	}
	
	/**
	 * The remove methods pass ids straight to the gateway with no StrUtil.checkUUID check and
	 * return its row count.
	 */
	public int reomve(Connection con, String apiuid, String brokeruid) throws SQLException {
		return this.dbPublishApi.delete(con, apiuid, brokeruid);
	}
	
	public int removeByApi(Connection con, String apiuid) throws SQLException {
		return this.dbPublishApi.deleteByApi(con, apiuid);
	}
	
	public int removeByBroker(Connection con, String brokeruid) throws SQLException {
		return this.dbPublishApi.deleteByBroker(con, brokeruid);
	}
	
	public boolean isRecordExisting(Connection con, String apiuid, String brokeruid) throws SQLException {
		return this.dbPublishApi.get(con, apiuid, brokeruid).size()>0;
	}
	
}
