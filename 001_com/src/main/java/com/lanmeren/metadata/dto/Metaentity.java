/*
 * Carries one entity record as plain values: a static string names the thirteen instance fields in
 * declaration order, and each field has a getter and a setter that pass the value through
 * unchanged, so calls can come in any order.
 */
package com.lanmeren.metadata.dto;

public class Metaentity {
	/**
	 * Static and not final, so every instance and caller sees one shared value; the names are
	 * joined by a comma and a space, and the string ends without a trailing comma.
	 */
	public static String getAllColumnString="entityuuid, instanceuuid, entityname, "
		+ "secondname, publicstatus, checkstatus, "
		+ "status, description, "
		+ "entitytype, ddl, lastupdated, lastupdateduseruid, extendattribute";
	String entityuuid;
	/**
	 * Same name as the instanceuuid field of Metainstance.
	 */
	String instanceuuid;
	String entityname;
	String secondname;
	char   publicstatus;
	char   checkstatus;
	char   status;
	String description;
	String entitytype;
	String ddl;
	/**
	 * Kept as a String, not a timestamp, so whatever text the caller supplies is stored as is.
	 */
	String lastupdated;
	String lastupdateduseruid;
	String extendattribute;
	public String getEntityuuid() {
		return entityuuid;
	}
	public void setEntityuuid(String entityuuid) {
		this.entityuuid = entityuuid;
	}
	public String getInstanceuuid() {
		return instanceuuid;
	}
	public void setInstanceuuid(String instanceuuid) {
		this.instanceuuid = instanceuuid;
	}
	public String getEntityname() {
		return entityname;
	}
	public void setEntityname(String entityname) {
		this.entityname = entityname;
	}
	public String getSecondname() {
		return secondname;
	}
	public void setSecondname(String secondname) {
		this.secondname = secondname;
	}
	public char getPublicstatus() {
		return publicstatus;
	}
	public void setPublicstatus(char publicstatus) {
		this.publicstatus = publicstatus;
	}
	public char getCheckstatus() {
		return checkstatus;
	}
	public void setCheckstatus(char checkstatus) {
		this.checkstatus = checkstatus;
	}
	public char getStatus() {
		return status;
	}
	public void setStatus(char status) {
		this.status = status;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getEntitytype() {
		return entitytype;
	}
	public void setEntitytype(String entitytype) {
		this.entitytype = entitytype;
	}
	public String getDdl() {
		return ddl;
	}
	public void setDdl(String ddl) {
		this.ddl = ddl;
	}
	public String getLastupdated() {
		return lastupdated;
	}
	public void setLastupdated(String lastupdated) {
		this.lastupdated = lastupdated;
	}
	public String getLastupdateduseruid() {
		return lastupdateduseruid;
	}
	public void setLastupdateduseruid(String lastupdateduseruid) {
		this.lastupdateduseruid = lastupdateduseruid;
	}
	public String getExtendattribute() {
		return extendattribute;
	}
	public void setExtendattribute(String extendattribute) {
		this.extendattribute = extendattribute;
	}
	
	
	
}
