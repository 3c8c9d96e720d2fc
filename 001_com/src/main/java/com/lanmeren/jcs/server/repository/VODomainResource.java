/*
 * Holds one domain resource record as plain fields; every field stays null until a setter assigns
 * it, and the UID and resource name go in and out through accessors.
 */
package com.lanmeren.jcs.server.repository;

/**
 * A DomainResource row of the repository as the JCS server's data store holds it.
 */
public class VODomainResource {

	private String domainUID;
	private String resourceName;
	private String resourceValue;
	private String name;
	private String path;
	private String type;

	/**
	 * Reads the same domainUID field that setDomainUID writes, though the two names differ in
	 * letter case.
	 */
	public String getDomainUid() {
		return domainUID;
	}

	public void setDomainUID(String domainUID) {
		this.domainUID = domainUID;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public void setResourceValue(String resourceValue) {
		this.resourceValue = resourceValue;
	}

	public String getType() {
		return type;
	}
}
