/*
 * Represents an authenticated user by a fixed name. The session's tokens, JWT id, access
 * timestamps, role and login flags, and warning flags are mutable state set after construction. It
 * can also hold a non-fatal ACException: the first one added is kept as the primary, and later
 * ones are attached to it as suppressed exceptions. A principal can therefore be returned even
 * when a step reported a problem.
 */
package com.lanmeren.ac;

import java.io.Serializable;
import java.security.Principal;

public class TrinityPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = -944825401148955203L;

	private final String name;

	private String refreshToken;

	private String accessToken;

	private boolean powerUser;

	private boolean ldapLogin;

	private boolean roleAdministrator;
	
	/**
	 * Boxed, so null means the time was never set, and the getters return that null as is.
	 */
	private Long accessTimeInMillis;

	private Long lastAccessTimeInMillis;

	/**
	 * Null means no problem was recorded; hasSuppressedError tests exactly this.
	 */
	private ACException suppressedError;
	
	private boolean resetCredential;
	
	private boolean credentialsExpirationWarning;
	
	private boolean credentialsExpiredWarning;
	
	private String jwtId;

	public TrinityPrincipal(final String name) {
		this(name, null);
	}

	/**
	 * Passing null here gives a principal with no recorded problem, which is what the one-argument
	 * constructor does.
	 */
	public TrinityPrincipal(final String name, final ACException suppressedError) {
		this.name = name;
		this.suppressedError = suppressedError;
	}

	@Override
	public String getName() {
		return name;
	}

	public boolean hasSuppressedError() {
		return null != suppressedError;
	}

	public ACException getSuppressedError() {
		return suppressedError;
	}

	/**
	 * Returns the primary exception after the merge. With none held, stack becomes the primary,
	 * and if stack is null there is still none. Otherwise a non-null stack is attached through
	 * addSuppressed, and a null stack is ignored.
	 */
	public ACException addSuppressedError(final ACException stack) {
		if (null == suppressedError) {
			suppressedError = stack;
		} else if (null != stack){
			suppressedError.addSuppressed(stack);
		}
		return suppressedError;
	}

	public boolean isPowerUser() {
		return powerUser;
	}

	public void setPowerUser(final boolean powerUser) {
		this.powerUser = powerUser;
	}

	public boolean isRoleAdministrator() {
		return roleAdministrator;
	}

	public void setRoleAdministrator(boolean roleAdministrator) {
		this.roleAdministrator = roleAdministrator;
	}

	public boolean isLdapLogin() {
		return ldapLogin;
	}

	public void setLdapLogin(final boolean ldapLogin) {
		this.ldapLogin = ldapLogin;
	}

	/**
	 * The token getters return an empty string instead of null when no token was set, so callers
	 * need no null check.
	 */
	public String getRefreshToken() {
		return null == refreshToken ? "" : refreshToken;
	}

	public void setRefreshToken(final String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getAccessToken() {
		return null == accessToken ? "" : accessToken;
	}

	public void setAccessToken(final String accessToken) {
		this.accessToken = accessToken;
	}

	public Long getAccessTimeInMillis() {
		return accessTimeInMillis;
	}

	public void setAccessTimeInMillis(final Long accessTimeInMillis) {
		this.accessTimeInMillis = accessTimeInMillis;
	}

	public Long getLastAccessTimeInMillis() {
		return lastAccessTimeInMillis;
	}

	public void setLastAccessTimeInMillis(Long lastAccessTimeInMillis) {
		this.lastAccessTimeInMillis = lastAccessTimeInMillis;
	}

	public void setCredentialsExpirationWarning(final boolean credentialsExpirationWarning) {
		this.credentialsExpirationWarning = credentialsExpirationWarning;
	}

	public boolean isCredentialsExpirationWarning() {
		return credentialsExpirationWarning;
	}

	public boolean isResetCredential() {
		return resetCredential;
	}

	public void setResetCredential(boolean resetCredential) {
		this.resetCredential = resetCredential;
	}

	public boolean isCredentialsExpiredWarning() {
		return credentialsExpiredWarning;
	}

	public void setCredentialsExpiredWarning(boolean credentialsExpiredWarning) {
		this.credentialsExpiredWarning = credentialsExpiredWarning;
	}

	public String getJwtId() {
		return jwtId;
	}

	public void setJwtId(String jwtId) {
		this.jwtId = jwtId;
	}


}
