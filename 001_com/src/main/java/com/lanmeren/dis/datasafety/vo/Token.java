/*
 * Serializable value object that holds one row of token data. The static parse method copies the
 * current row of a JDBC ResultSet into a new Token by column name, and the accessors expose each
 * column unchanged.
 */
package com.lanmeren.dis.datasafety.vo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class Token implements Serializable{
	
    private static final long serialVersionUID = -7194306011943544857L;
	private String id;
	private String tokenclassname;
	private String tokenbefore;
	private String tokenafter;
	/**
	 * This is a primitive, so it can never be null; a SQL NULL in the mapid column arrives as 0.
	 */
	private int mapid;
	private Timestamp stamp;
	public String getTokenclassname() {
		return tokenclassname;
	}
	public void setTokenclassname(String tokenclassname) {
		this.tokenclassname = tokenclassname;
	}
	public String getTokenbefore() {
		return tokenbefore;
	}
	public void setTokenbefore(String tokenbefore) {
		this.tokenbefore = tokenbefore;
	}
	public String getTokenafter() {
		return tokenafter;
	}
	public void setTokenafter(String tokenafter) {
		this.tokenafter = tokenafter;
	}
	public int getMapid() {
		return mapid;
	}
	public void setMapid(int mapid) {
		this.mapid = mapid;
	}
	public Timestamp getStamp() {
		return stamp;
	}
	public void setStamp(Timestamp stamp) {
		this.stamp = stamp;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * The caller must have positioned the cursor on a row first. Each of the six columns must
	 * exist by name or an SQLException is thrown.
	 */
	public static Token parse(ResultSet rs) throws SQLException{
		Token token=new Token();
		token.setId(rs.getString("id"));
		token.setTokenclassname(rs.getString("tokenclassname"));
		token.setTokenbefore(rs.getString("tokenbefore"));
		token.setTokenafter(rs.getString("tokenafter"));
		// ResultSet.getInt maps SQL NULL to 0, so a missing map id cannot be told apart from a
		// real 0.
		token.setMapid(rs.getInt("mapid"));
		token.setStamp(rs.getTimestamp("stamp"));
		return token;
	}

}
