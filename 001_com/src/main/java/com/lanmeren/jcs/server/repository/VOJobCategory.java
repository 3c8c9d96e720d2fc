/*
 * Holds one job category record: UID, name, activate flag, XML text and business entity links.
 * copy returns a field-by-field clone for a caller that needs its own instance.
 */
package com.lanmeren.jcs.server.repository;

/**
 * A JobCategory row of the repository as the JCS server's data store holds it.
 */
public class VOJobCategory implements Cloneable {

	/**
	 * categoryUID is read by both getCategoryUID and getCategoryUid and written only by
	 * setCategoryUID.
	 */
	private String categoryUID;
	private String categoryName;
	private String activate;
	private String xmlData;
	private String busEntityUID;
	private String busEntityName;
	/**
	 * uid is a field apart from categoryUID, so getUid does not return the value that
	 * setCategoryUID stored.
	 */
	private String uid;
	private String owner;
	private String remark;
	private String description;

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public void setBusEntityName(String busEntityName) {
		this.busEntityName = busEntityName;
	}

	public void setBusEntityUID(String busEntityUID) {
		this.busEntityUID = busEntityUID;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCategoryUID() {
		return categoryUID;
	}

	public String getCategoryUid() {
		return categoryUID;
	}

	public void setCategoryUID(String categoryUID) {
		this.categoryUID = categoryUID;
	}

	public String getDescription() {
		return description;
	}

	public String getOwner() {
		return owner;
	}

	public String getRemark() {
		return remark;
	}

	public String getUid() {
		return uid;
	}

	public void setXmlData(String xmlData) {
		this.xmlData = xmlData;
	}

	/** A copy that the caller may change without touching the data store's object. */
	public VOJobCategory copy() throws CloneNotSupportedException {
		// All fields are Strings, so the clone holds only immutable values, and changing a field
		// on either object leaves the other unchanged.
		return (VOJobCategory) clone();
	}
}
