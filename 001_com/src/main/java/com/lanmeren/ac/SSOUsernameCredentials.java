/*
 * Holds only a username as credentials and returns an empty string for a null name; destroy just
 * sets the flag that isDestroyed reports and leaves the username in place.
 */
package com.lanmeren.ac;

import javax.security.auth.DestroyFailedException;

public final class SSOUsernameCredentials implements Credentials {

	private static final long serialVersionUID = 3925621420270636501L;

	private String username;

	private boolean destroyed = false;

	public SSOUsernameCredentials(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username == null ? "" : username;
	}

	@Override
	public void destroy() throws DestroyFailedException {
		destroyed = true;
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

}
