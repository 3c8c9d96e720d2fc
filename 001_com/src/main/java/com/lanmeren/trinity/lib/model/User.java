package com.lanmeren.trinity.lib.model;

import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple JavaBean domain object representing a user.
 */
public class User implements Principal{

	private String userid;

	private String useruid;
	private String username;

	private String actoken;
	/**
	 * Null until setRoles is called. The getter returns the held set itself, so changes made
	 * through it apply to this user.
	 */
	private Set<Role> roles;

	private Map<String, String> accessright;
	private String usertype;
	private List<String> belognRole;

	/**
	 * Constant order fixes ordinal() and compareTo, so reordering changes any ordering or stored
	 * ordinal built on them.
	 */
	public enum Role {
		ROOT, ADMIN, USER, OPERATOR
	};

	/**
	 * @return the userid
	 */
	public String getUserid() {
		return userid;
	}

	/**
	 * @param userid the userid to set
	 */
	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * @return the useruid
	 */
	public String getUseruid() {
		return useruid;
	}

	/**
	 * @param useruid the useruid to set
	 */
	public void setUseruid(String useruid) {
		this.useruid = useruid;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the actoken
	 */
	public String getActoken() {
		return actoken;
	}

	/**
	 * @param actoken the actoken to set
	 */
	public void setActoken(String actoken) {
		this.actoken = actoken;
	}

	/**
	 * @return the roles
	 */
	public Set<Role> getRoles() {
		return roles;
	}

	/**
	 * @param roles the roles to set
	 */
	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}

	/**
	 * The principal name is the userid, not the username. Code that keys on Principal.getName()
	 * gets the userid, or null if it is unset.
	 */
	@Override
	public String getName() {
		return this.getUserid();

	}

	public Map<String, String> getAccessright() {
		return accessright;
	}

	public void setAccessright(Map<String, String> accessright) {
		this.accessright = accessright;
	}

	public String getUsertype() {
		return usertype;
	}

	public void setUsertype(String usertype) {
		this.usertype = usertype;
	}

	public List<String> getBelognRole() {
		return belognRole;
	}

	public void setBelognRole(List<String> belognRole) {
		this.belognRole = belognRole;
	}

	@Override
	public String toString() {
		return "User [userid=" + userid + ", useruid=" + useruid + ", username=" + username + ", actoken=" + actoken
				+ ", roles=" + roles + ", accessright=" + accessright + ", usertype=" + usertype + ", belognRole="
				+ belognRole + "]";
	}



}
