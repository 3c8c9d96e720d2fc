/*
 * Carries one instance record as plain values: a static string names the twelve instance fields in
 * declaration order, and each field has a getter and a setter that return or store the value
 * unchanged, with no validation and no dependence between calls.
 */
package com.lanmeren.metadata.dto;

/**
 * metainstance database table mapping object
 */

public class Metainstance {
	/**
	 * Static and not final, so a single value is shared by every instance; the twelve names match
	 * the fields below one for one and in the same order.
	 */
	public static String getAllColumnString="instanceuuid, collectionuuid, instancetype, instancename,"
		+" secondname, description, audocompare, physicalname, status, extendattribute, lastupdated,"
		+" lastupdateduseruid";
	
	/**
	 * Same name as the instanceuuid field of Metaentity.
	 */
	String instanceuuid;
	String collectionuuid;
	char   instancetype;
	String instancename;
	String secondname;
	String description;
	char   audocompare;
	String physicalname;
	char   status;
	String extendattribute;
	/**
	 * lastupdated and lastupdateduseruid are plain Strings; the setters store whatever text they
	 * get, so any date format is kept as given.
	 */
	String lastupdated;
	String lastupdateduseruid;
	public String getInstanceuuid() {
		return instanceuuid;
	}
	public void setInstanceuuid(String instanceuuid) {
		this.instanceuuid = instanceuuid;
	}
	public String getCollectionuuid() {
		return collectionuuid;
	}
	public void setCollectionuuid(String collectionuuid) {
		this.collectionuuid = collectionuuid;
	}
	public char getInstancetype() {
		return instancetype;
	}
	public void setInstancetype(char instancetype) {
		this.instancetype = instancetype;
	}
	public String getInstancename() {
		return instancename;
	}
	public void setInstancename(String instancename) {
		this.instancename = instancename;
	}
	public String getSecondname() {
		return secondname;
	}
	public void setSecondname(String secondname) {
		this.secondname = secondname;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public char getAudocompare() {
		return audocompare;
	}
	public void setAudocompare(char audocompare) {
		this.audocompare = audocompare;
	}
	public String getPhysicalname() {
		return physicalname;
	}
	public void setPhysicalname(String physicalname) {
		this.physicalname = physicalname;
	}
	public char getStatus() {
		return status;
	}
	public void setStatus(char status) {
		this.status = status;
	}
	public String getExtendattribute() {
		return extendattribute;
	}
	public void setExtendattribute(String extendattribute) {
		this.extendattribute = extendattribute;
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
	
	
	
}
