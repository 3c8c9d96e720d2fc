/*
 * Holds one user row as strings plus a raw List of groups, set and read one at a time with no
 * checks; unset fields read null.
 */
package com.lanmeren.jcs.server.repository;

import java.util.List;

/**
 * A User row of the repository as the JCS server's data store holds it.
 */
public class VOUser {

	private String userUid;
	private String loginName;
	private String displayName;
	private String email;
	private String phone;
	private String department;
	private String passwordHash;
	private String status;
	private String lastLogin;
	/**
	 * groups is a raw List, so its element type is not checked. setGroups keeps the caller's list
	 * object and getGroups returns that same object, so a change made through either reference
	 * shows in both.
	 */
	private List groups;

	public void setDepartment(String department) {
		this.department = department;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public List getGroups() {
		return groups;
	}

	public void setGroups(List groups) {
		this.groups = groups;
	}

	public void setLastLogin(String lastLogin) {
		this.lastLogin = lastLogin;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUserUid() {
		return userUid;
	}

	public void setUserUid(String userUid) {
		this.userUid = userUid;
	}
}
