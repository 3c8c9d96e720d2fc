/*
 * Bundles fourteen exported resource sets, each as one String, so the whole repository export
 * moves as a single object. No field carries @XmlElement, so JAXB binds the class through its
 * public getter and setter pairs, and Jackson skips unknown properties on read. Because each value
 * is already XML text, it is written as escaped character data inside its element, not as nested
 * elements.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Every shared resource of the repository, one exported XML text per kind.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "ExportAll")
public class ExportAllDTO {
	/**
	 * A field never set stays null and none is required, so an export object may carry only some
	 * kinds.
	 */
	private String agent;
	private String alias;
	private String busentityvar;
	private String categoryvar;
	private String connection;
	private String domain;
	private String excludefrequency;
	private String filesource;
	private String frequency;
	private String mutex;
	private String permission;
	private String role;
	private String user;
	private String usergroup;

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getBusentityvar() {
		return busentityvar;
	}

	public void setBusentityvar(String busentityvar) {
		this.busentityvar = busentityvar;
	}

	public String getCategoryvar() {
		return categoryvar;
	}

	public void setCategoryvar(String categoryvar) {
		this.categoryvar = categoryvar;
	}

	public String getConnection() {
		return connection;
	}

	public void setConnection(String connection) {
		this.connection = connection;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getExcludefrequency() {
		return excludefrequency;
	}

	public void setExcludefrequency(String excludefrequency) {
		this.excludefrequency = excludefrequency;
	}

	public String getFilesource() {
		return filesource;
	}

	public void setFilesource(String filesource) {
		this.filesource = filesource;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getMutex() {
		return mutex;
	}

	public void setMutex(String mutex) {
		this.mutex = mutex;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUsergroup() {
		return usergroup;
	}

	public void setUsergroup(String usergroup) {
		this.usergroup = usergroup;
	}
}
