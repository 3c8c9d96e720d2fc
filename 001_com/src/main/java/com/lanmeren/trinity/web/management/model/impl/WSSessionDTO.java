/*
 * Records one session, linking a user to the client, IP, application and user agent it came from,
 * for the Ignite store and a "ws.session" table. It is the only DTO shown that overrides the
 * temp-data methods. It keeps a flag that Ignite SQL can filter on but that is not among the
 * table's columns. getColumnNames, parseFields and getDTO share eight columns, with sessionUid
 * first and lastAccess last.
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

public class WSSessionDTO implements WebServiceDTO<WSSessionDTO>, Serializable {

	private static final long serialVersionUID = -4230256697805592930L;

	@QuerySqlField(index=true)
    private String sessionUid;

	@QuerySqlField
    private String userId;

	@QuerySqlField
    private String fromIp;

	@QuerySqlField
    private String clientUid;

	@QuerySqlField
    private String application;

	@QuerySqlField
    private String userAgent;

	@QuerySqlField
    private Date issueDate;

	@QuerySqlField
    private Date lastAccess;

    /**
     * Queryable in Ignite and printed by toString, but absent from getColumnNames, getDTO and
     * parseFields. It is therefore never written to or read from the table, and a row loaded by
     * getDTO starts as false.
     */
    @QuerySqlField
	private Boolean isTempData = false;

    /**
     * Overrides the interface default, which would throw.
     */
    @Override
    public boolean isTempData() {
        return isTempData;
    }

    @Override
    public void setTempData(boolean isTempData) {
        this.isTempData = isTempData;
    }

    public String getSessionUid() {
        return sessionUid;
    }

    public void setSessionUid(String sessionUid) {
        this.sessionUid = sessionUid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFromIp() {
        return fromIp;
    }

    public void setFromIp(String fromIp) {
        this.fromIp = fromIp;
    }

    public String getClientUid() {
        return clientUid;
    }

    public void setClientUid(String clientUid) {
        this.clientUid = clientUid;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public Date getIssueDate() {
        return issueDate;
    }

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public Date getLastAccess() {
        return lastAccess;
    }

	public void setLastAccess(Date lastAccess) {
        this.lastAccess = lastAccess;
    }



	/**
	 * Returns the serialization version constant, which plays no part in the table mapping.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}


	@Override
	public String getPrimaryKey() {
		return getSessionUid();
	}


	@Override
	public String getTableName() {
		return "ws.session";
	}


	/**
	 * The lowercase "useragent" and "issuedate" are the same names getDTO reads. The order matches
	 * parseFields parameters 1 to 8.
	 */
	@Override
	public String[] getColumnNames() {
		return new String[] {"sessionUid","userId","fromIp","clientUid","application","useragent","issuedate","lastAccess"};
	}

	@Override
	public String getPrimaryKeyColumnName() {
		return "sessionUid";
	}

	/**
	 * JDBC matches column names without regard to case, so "useragent" also finds a userAgent
	 * column.
	 */
	@Override
	public WSSessionDTO getDTO(ResultSet rs) throws SQLException {
		WSSessionDTO result = new WSSessionDTO();
		result.setSessionUid(rs.getString("sessionUid"));
		result.setUserId(rs.getString("userId"));
		result.setFromIp(rs.getString("fromIp"));
		result.setClientUid(rs.getString("clientUid"));
		result.setApplication(rs.getString("application"));
		result.setUserAgent(rs.getString("useragent"));
		result.setIssueDate(rs.getTimestamp("issuedate"));
		result.setLastAccess(rs.getTimestamp("lastAccess"));
		return result;
	}

	/**
	 * issueDate and lastAccess must be non-null, because getTime is called on each to build its
	 * Timestamp.
	 */
	@Override
	public void parseFields(PreparedStatement ps, WSSessionDTO webServiceDTO) throws SQLException {
		WSSessionDTO dto = webServiceDTO;
		ps.setString(1, dto.getSessionUid());
		ps.setString(2, dto.getUserId());
		ps.setString(3, dto.getFromIp());
		ps.setString(4, dto.getClientUid());
		ps.setString(5, dto.getApplication());
		ps.setString(6, dto.getUserAgent());
		ps.setTimestamp(7, new Timestamp(dto.getIssueDate().getTime()));
		ps.setTimestamp(8, new Timestamp(dto.getLastAccess().getTime()));
	}

	@Override
	public String toString() {
		return "WSSessionDTO [sessionUid=" + sessionUid + ", userId=" + userId + ", fromIp=" + fromIp + ", clientUid="
				+ clientUid + ", application=" + application + ", userAgent=" + userAgent + ", issueDate=" + issueDate
				+ ", lastAccess=" + lastAccess + ", isTempData=" + isTempData + "]";
	}
}
