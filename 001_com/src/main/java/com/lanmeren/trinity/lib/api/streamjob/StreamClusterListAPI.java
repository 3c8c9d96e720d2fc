/*
 * Reads and changes broker-to-cluster rows through the IDBStreamClusterList data layer, opening
 * one connection per call. Only the read validates its uid and converts results through the
 * inherited convertToDTOs; the two write methods pass their arguments straight through and let any
 * SQLException reach the caller unwrapped.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.db.IDBStreamClusterList;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.streamjob.StreamClusterListDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The StreamClusterListAPI class provides functionalities for managing the
 * mapping of brokers to clusters. It supports operations such as creating,
 * retrieving, and deleting entries in the cluster list, allowing streamlined
 * management of broker-cluster relationships.
 */

@Service
@Deprecated
public class StreamClusterListAPI extends AbstractAPI<StreamClusterListDTO> {

	@Autowired
	private IDBStreamClusterList dbClusterList;

	public List<StreamClusterListDTO> getByClusterUid(String clusterUid) throws SQLException {
		// The check runs before a connection is opened, so an invalid value costs no database
		// work.
		if (!StrUtil.checkUUID(clusterUid)) {
			throw new JCSRuntimeException("Invalid value of clusteruid : " + clusterUid);
		}

		try (Connection connection = getConnection()) {
			return convertToDTOs(dbClusterList.getBrokersByCluster(connection, clusterUid));
		}
	}

	/**
	 * Neither clusteruid nor the list is checked here, unlike getByClusterUid; an empty or null
	 * list is left to insertByBrokerUidList.
	 */
	public void createClusterListByBrokerUid(String clusteruid, List<String> brokerUidList) throws SQLException {
		try (Connection connection = getConnection()) {
			dbClusterList.insertByBrokerUidList(connection, clusteruid, brokerUidList);
		}
	}

	/**
	 * As with creation, no argument is checked and errors are not translated, so an SQLException
	 * reaches the caller directly.
	 */
	public void deleteClusterListByBrokerUid(String clusteruid, List<String> brokerUidList) throws SQLException {
		try (Connection connection = getConnection()) {
			dbClusterList.deleteByBrokerUidList(connection, clusteruid, brokerUidList);
		}
	}

}
