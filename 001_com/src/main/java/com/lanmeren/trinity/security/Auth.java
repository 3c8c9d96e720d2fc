/*
 * Role name constants for admin, root and user access.
 */
package com.lanmeren.trinity.security;

public final class Auth {
	public static final String ADMIN = "ROLE_ADMIN";
	public static final String ROOT = "ROLE_ROOT";
	public static final String USER = "ROLE_USER";

}
