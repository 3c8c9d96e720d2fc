/*
 * Holds one alias row as strings. It pairs an alias name and type with the object the alias refers
 * to, along with that object's schema, name, owner and parent. Fields are set and read one at a
 * time with no checks.
 */
package com.lanmeren.jcs.server.repository;

/**
 * A ObjectAlias row of the repository as the JCS server's data store holds it.
 */
public class VOObjectAlias {

	private String parentUID;
	private String aliasName;
	private String aliasType;
	private String objectUID;
	private String description;
	private String schemaName;
	private String objectName;
	private String ownerUid;
	private String aliasValue;

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String getAliasType() {
		return aliasType;
	}

	public void setAliasType(String aliasType) {
		this.aliasType = aliasType;
	}

	public String getAliasValue() {
		return aliasValue;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectUID(String objectUID) {
		this.objectUID = objectUID;
	}

	public String getOwnerUid() {
		return ownerUid;
	}

	public void setParentUID(String parentUID) {
		this.parentUID = parentUID;
	}

	public String getSchemaName() {
		return schemaName;
	}

	/** The object the alias stands for. */
	public String getValue() {
		// This reads objectUID, the field that setObjectUID writes, and not aliasValue, which is
		// the field getAliasValue reads.
		return objectUID;
	}
}
