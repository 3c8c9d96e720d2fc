/*
 * Holds one client record for the Ignite store and for a "ws.client" table. Its @QuerySqlField
 * fields can appear in Ignite SQL where clauses. clientUid, the only indexed field, serves as the
 * primary key. getColumnNames lists the six columns in the order parseFields binds them, and
 * getDTO reads them back by name.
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

public class WSClientDTO implements WebServiceDTO<WSClientDTO>, Serializable {

	private static final long serialVersionUID = -893997935442193691L;

	/**
	 * Indexed, and returned by getPrimaryKey as the cache key.
	 */
	@QuerySqlField(index=true)
	private String clientUid;

	@QuerySqlField
    private String clientName;

	@QuerySqlField
    private String clientSecret;

	@QuerySqlField
    private String activate;

	@QuerySqlField
    private String description;

	/**
	 * getDTO fills this with a java.sql.Timestamp, which is a subclass of Date.
	 */
	@QuerySqlField
    private Date lastUpdateTime;

	public String getClientUid() {
        return clientUid;
    }

    public void setClientUid(String clientUid) {
        this.clientUid = clientUid;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getActivate() {
        return activate;
    }

    public void setActivate(String activate) {
        this.activate = activate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

	// the secret is masked so that it never ends up in logs
	@Override
	public String toString() {
		return "WSClientDTO [clientUid=" + clientUid + ", clientName=" + clientName + ", clientSecret="
				+ (clientSecret == null ? null : "******")
				+ ", activate=" + activate + ", description=" + description + ", lastUpdateTime=" + lastUpdateTime
				+ "]";
	}

	/**
	 * The in-memory store uses this same value as the cache key, so clientUid must be set before
	 * insert.
	 */
	@Override
	public String getPrimaryKey() {
		return getClientUid();
	}

	@Override
	public String getTableName() {
		return "ws.client";
	}

	/**
	 * The order must match the parameter indices in parseFields: 1 for clientUid through 6 for
	 * lastUpdateTime.
	 */
	@Override
	public String[] getColumnNames() {
		return new String[] {"clientUid","clientName","clientSecret","activate","description","lastUpdateTime"};
	}

	@Override
	public String getPrimaryKeyColumnName() {
		return "clientUid";
	}

	/**
	 * Columns are read by name, so their position in the result set does not matter.
	 */
	@Override
	public WSClientDTO getDTO(ResultSet rs) throws SQLException {
		WSClientDTO result = new WSClientDTO();
		result.setClientUid(rs.getString("clientUid"));
		result.setClientName(rs.getString("clientName"));
		result.setClientSecret(rs.getString("clientSecret"));
		result.setActivate(rs.getString("activate"));
		result.setDescription(rs.getString("description"));
		result.setLastUpdateTime(rs.getTimestamp("lastUpdateTime"));
		return result;
	}

	/**
	 * lastUpdateTime must be non-null, because getTime is called on it to build the Timestamp.
	 */
	@Override
	public void parseFields(PreparedStatement ps, WSClientDTO webServiceDTO) throws SQLException {
		WSClientDTO dto = webServiceDTO;
		ps.setString(1, dto.getClientUid());
		ps.setString(2, dto.getClientName());
		ps.setString(3, dto.getClientSecret());
		ps.setString(4, dto.getActivate());
		ps.setString(5, dto.getDescription());
		ps.setTimestamp(6, new Timestamp(dto.getLastUpdateTime().getTime()));
	}
}
