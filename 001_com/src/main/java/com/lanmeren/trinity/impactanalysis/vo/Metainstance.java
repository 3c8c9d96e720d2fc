/*
 * Serializable record for one meta instance: uuid, collection uuid, names, physical name, type,
 * status, a field named audocompare, extended attributes, and the last-update user and time. parse
 * copies the current JDBC row into it by column name, and the other methods are plain accessors.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class Metainstance implements Serializable
{

	private static final long serialVersionUID = 1L;

	public Metainstance()
	{
	}

	public String getInstanceuuid()
	{
		return this.instanceuuid;
	}

	public void setInstanceuuid(String instanceuuid)
	{
		this.instanceuuid = instanceuuid;
	}

	public String getAudocompare()
	{
		return this.audocompare;
	}

	public void setAudocompare(String audocompare)
	{
		this.audocompare = audocompare;
	}

	public String getCollectionuuid()
	{
		return this.collectionuuid;
	}

	public void setCollectionuuid(String collectionuuid)
	{
		this.collectionuuid = collectionuuid;
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getExtendattribute()
	{
		return this.extendattribute;
	}

	public void setExtendattribute(String extendattribute)
	{
		this.extendattribute = extendattribute;
	}

	public String getInstancename()
	{
		return this.instancename;
	}

	public void setInstancename(String instancename)
	{
		this.instancename = instancename;
	}

	public String getInstancetype()
	{
		return this.instancetype;
	}

	public void setInstancetype(String instancetype)
	{
		this.instancetype = instancetype;
	}

	public String getPhysicalname()
	{
		return this.physicalname;
	}

	public void setPhysicalname(String physicalname)
	{
		this.physicalname = physicalname;
	}

	public String getSecondname()
	{
		return this.secondname;
	}

	public void setSecondname(String secondname)
	{
		this.secondname = secondname;
	}

	public String getStatus()
	{
		return this.status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public Timestamp getLastupdated()
	{
		return lastupdated;
	}

	public void setLastupdated(Timestamp lastupdated)
	{
		this.lastupdated = lastupdated;
	}

	public String getLastupdateduseruid()
	{
		return lastupdateduseruid;
	}

	public void setLastupdateduseruid(String lastupdateduseruid)
	{
		this.lastupdateduseruid = lastupdateduseruid;
	}

	/**
	 * Reads twelve columns by name from the row rs currently points at, without moving the cursor,
	 * and SQL NULL gives null fields. If the query lacks any of these column names, getString or
	 * getTimestamp throws SQLException, so the SELECT must return all of them.
	 */
	public static Metainstance parse(ResultSet rs) throws SQLException
	{
		Metainstance metainstance = new Metainstance();
		metainstance.setInstanceuuid(rs.getString("instanceuuid"));
		// The field, its accessors and the column all use the spelling audocompare, so renaming
		// only one of them breaks the mapping.
		metainstance.setAudocompare(rs.getString("audocompare"));
		// collectionuuid is stored as read, and nothing here checks what it refers to.
		metainstance.setCollectionuuid(rs.getString("collectionuuid"));
		metainstance.setDescription(rs.getString("description"));
		metainstance.setExtendattribute(rs.getString("extendattribute"));
		metainstance.setInstancename(rs.getString("instancename"));
		metainstance.setInstancetype(rs.getString("instancetype"));
		metainstance.setPhysicalname(rs.getString("physicalname"));
		metainstance.setSecondname(rs.getString("secondname"));
		metainstance.setStatus(rs.getString("status"));
		metainstance.setLastupdated(rs.getTimestamp("lastupdated"));
		metainstance.setLastupdateduseruid(rs.getString("lastupdateduseruid"));
		return metainstance;
	}

	/**
	 * Identifier read from the instanceuuid column; nothing here checks that it is set.
	 */
	private String instanceuuid;

	private String audocompare;

	private String collectionuuid;

	private String description;

	private String extendattribute;

	private String instancename;

	private String instancetype;

	private String physicalname;

	private String secondname;

	/**
	 * Free-form status string with no checked values.
	 */
	private String status;

	/**
	 * The getter returns this same mutable Timestamp, so a caller that changes it changes this
	 * record.
	 */
	private Timestamp lastupdated;
	private String lastupdateduseruid;
}
