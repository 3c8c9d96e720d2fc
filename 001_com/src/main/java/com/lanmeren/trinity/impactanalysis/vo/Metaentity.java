/*
 * Serializable record for one meta entity: its uuid, an instance uuid, names, type, DDL text,
 * three separate status strings, extended attributes, and who last updated it and when. parse
 * fills it from the current JDBC row, and the rest are plain accessors with no checks.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class Metaentity implements Serializable
{

	private static final long serialVersionUID = 1L;

	public Metaentity()
	{
	}

	public String getEntityuuid()
	{
		return this.entityuuid;
	}

	public void setEntityuuid(String entityuuid)
	{
		this.entityuuid = entityuuid;
	}

	public String getDdl()
	{
		return this.ddl;
	}

	public void setDdl(String ddl)
	{
		this.ddl = ddl;
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getEntityname()
	{
		return this.entityname;
	}

	public void setEntityname(String entityname)
	{
		this.entityname = entityname;
	}

	public String getEntitytype()
	{
		return this.entitytype;
	}

	public void setEntitytype(String entitytype)
	{
		this.entitytype = entitytype;
	}

	public String getExtendattribute()
	{
		return this.extendattribute;
	}

	public void setExtendattribute(String extendattribute)
	{
		this.extendattribute = extendattribute;
	}

	public String getInstanceuuid()
	{
		return this.instanceuuid;
	}

	public void setInstanceuuid(String instanceuuid)
	{
		this.instanceuuid = instanceuuid;
	}

	public String getSecondname()
	{
		return this.secondname;
	}

	public void setSecondname(String secondname)
	{
		this.secondname = secondname;
	}

	public String getCheckstatus()
	{
		return checkstatus;
	}

	public void setCheckstatus(String checkstatus)
	{
		this.checkstatus = checkstatus;
	}

	/**
	 * Omits publicstatus, status, lastupdated and lastupdateduseruid, and prints checkstatus under
	 * the label status, so the output alone cannot show the status field.
	 */
	@Override
	public String toString()
	{
		return "Metaentity [ddl=" + ddl + ", description=" + description + ", entityname="
				+ entityname + ", entitytype=" + entitytype + ", entityuuid=" + entityuuid
				+ ", extendattribute=" + extendattribute + ", instanceuuid=" + instanceuuid
				+ ", secondname=" + secondname + ", status=" + checkstatus + "]";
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

	public String getPublicstatus()
	{
		return publicstatus;
	}

	public void setPublicstatus(String publicstatus)
	{
		this.publicstatus = publicstatus;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	/**
	 * Reads thirteen columns by name from the row rs is positioned on, without calling next. SQL
	 * NULL yields null fields, and lastupdated comes from getTimestamp so its time part is kept. A
	 * column absent from the query makes rs throw SQLException.
	 */
	public static Metaentity parse(ResultSet rs) throws SQLException
	{
		Metaentity metaentity = new Metaentity();
		metaentity.setEntityuuid(rs.getString("entityuuid"));
		metaentity.setDdl(rs.getString("ddl"));
		metaentity.setPublicstatus(rs.getString("publicstatus"));
		// checkstatus and status are separate columns and fields, so keep them apart when changing
		// the mapping.
		metaentity.setCheckstatus(rs.getString("checkstatus"));
		metaentity.setStatus(rs.getString("status"));
		metaentity.setDescription(rs.getString("description"));
		metaentity.setEntityname(rs.getString("entityname"));
		metaentity.setEntitytype(rs.getString("entitytype"));
		metaentity.setExtendattribute(rs.getString("extendattribute"));
		metaentity.setInstanceuuid(rs.getString("instanceuuid"));
		metaentity.setSecondname(rs.getString("secondname"));
		metaentity.setLastupdateduseruid(rs.getString("lastupdateduseruid"));
		metaentity.setLastupdated(rs.getTimestamp("lastupdated"));
		return metaentity;
	}

	private String entityuuid;

	/**
	 * DDL text stored as read; nothing here parses it.
	 */
	private String ddl;

	/**
	 * The three status strings are independent of each other, and none of their values are checked
	 * here.
	 */
	private String publicstatus;

	private String checkstatus;
	private String status;

	private String description;

	private String entityname;

	private String entitytype;

	private String extendattribute;

	private String instanceuuid;

	private String secondname;

	/**
	 * Timestamp is mutable and the getter returns this same object, so a caller that changes it
	 * changes this record.
	 */
	private Timestamp lastupdated;

	private String lastupdateduseruid;
}
