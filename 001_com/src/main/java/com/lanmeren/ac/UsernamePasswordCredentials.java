/*
 * Holds a username and a password character array; destroy passes the array to CommonUtils.wipe
 * and then marks the credentials destroyed.
 */
package com.lanmeren.ac;

import com.lanmeren.ac.util.CommonUtils;

import javax.security.auth.DestroyFailedException;

public final class UsernamePasswordCredentials implements Credentials {

	private static final long serialVersionUID = 3925621420270636501L;

	private String username;

	private char[] secret;

	private boolean destroyed = false;

	public UsernamePasswordCredentials(String username, char[] secret) {
		this.username = username;
		this.secret = secret;
	}

	public String getUsername() {
		return username == null ? "" : username;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller shares it with destroy; a null
	 * secret yields a fresh empty array.
	 */
	public char[] getSecret() {
		return secret == null ? new char[0] : secret;
	}

	@Override
	public void destroy() throws DestroyFailedException {
		CommonUtils.wipe(secret);
		destroyed = true;
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

}
