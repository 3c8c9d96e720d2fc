/*
 * Records one service instance, with its URL, since and lastUpdateTime dates, mode, cluster group
 * and status, for the Ignite store and a "ws.instance" table. instanceUid is the indexed field and
 * the primary key. getColumnNames, parseFields and getDTO all use the same seven columns:
 * parseFields binds them by index and getDTO reads them by name. The class leaves the temp-data
 * methods at their throwing defaults.
 */
package com.lanmeren.trinity.web.management.model.impl;

import com.lanmeren.trinity.web.management.model.WebServiceDTO;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.ignite.cache.query.annotations.QuerySqlField;

public class WSInstanceDTO implements WebServiceDTO<WSInstanceDTO>, Serializable {

	private static final long serialVersionUID = -3029494434228744011L;

	/**
	 * The index flag makes Ignite build an index on this field for SQL lookups.
	 */
	@QuerySqlField(index=true)
	private String instanceUid;

	@QuerySqlField
    private String instanceUrl;

	@QuerySqlField
    private Date since;

	@QuerySqlField
    private Date lastUpdateTime;

	@QuerySqlField
    private String mode;

	@QuerySqlField
    private String clusterGroup;

	@QuerySqlField
    private String status;

	public String getInstanceUid() {
        return instanceUid;
    }

    public void setInstanceUid(String instanceUid) {
        this.instanceUid = instanceUid;
    }

    public Date getSince() {
        return since;
    }

    public void setSince(Date since) {
        this.since = since;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getClusterGroup() {
		return clusterGroup;
	}

	public void setClusterGroup(String clusterGroup) {
		this.clusterGroup = clusterGroup;
	}

	public String getInstanceUrl() {
		return instanceUrl;
	}

	public void setInstanceUrl(String instanceUrl) {
		this.instanceUrl = instanceUrl;
	}

	@Override
	public String toString() {
		return "WSInstanceDTO [instanceUid=" + instanceUid + ", instanceUrl=" + instanceUrl + ", since=" + since
				+ ", lastUpdateTime=" + lastUpdateTime + ", mode=" + mode + ", clusterGroup=" + clusterGroup
				+ ", status=" + status + "]";
	}

	/**
	 * Returns instanceUid, the key used in the Ignite cache.
	 */
	@Override
	public String getPrimaryKey() {
		return getInstanceUid();
	}

	@Override
	public String getTableName() {
		return "ws.instance";
	}

	/**
	 * The order matches parseFields: instanceUid is parameter 1 and status is parameter 7.
	 */
	@Override
	public String[] getColumnNames() {
		return new String[] {"instanceUid","instanceUrl","since","lastUpdateTime","mode","clusterGroup","status"};
	}

	@Override
	public String getPrimaryKeyColumnName() {
		return "instanceUid";
	}

	/**
	 * since and lastUpdateTime are read with getTimestamp, so they hold java.sql.Timestamp values,
	 * which extend Date.
	 */
	@Override
	public WSInstanceDTO getDTO(ResultSet rs) throws SQLException {
		WSInstanceDTO result = new WSInstanceDTO();
		result.setInstanceUid(rs.getString("instanceUid"));
		result.setInstanceUrl(rs.getString("instanceUrl"));
		result.setSince(rs.getTimestamp("since"));
		result.setLastUpdateTime(rs.getTimestamp("lastUpdateTime"));
		result.setMode(rs.getString("mode"));
		result.setClusterGroup(rs.getString("clusterGroup"));
		result.setStatus(rs.getString("status"));
		return result;
	}

	/**
	 * since and lastUpdateTime must both be non-null, because getTime is called on each to build
	 * its Timestamp. Parameters 3 and 4 are the only timestamp parameters.
	 */
	@Override
	public void parseFields(PreparedStatement ps, WSInstanceDTO webServiceDTO) throws SQLException {
		WSInstanceDTO dto = webServiceDTO;
		ps.setString(1, dto.getInstanceUid());
		ps.setString(2, dto.getInstanceUrl());
		ps.setTimestamp(3, new Timestamp(dto.getSince().getTime()));
		ps.setTimestamp(4, new Timestamp(dto.getLastUpdateTime().getTime()));
		ps.setString(5, dto.getMode());
		ps.setString(6, dto.getClusterGroup());
		ps.setString(7, dto.getStatus());
	}
}
