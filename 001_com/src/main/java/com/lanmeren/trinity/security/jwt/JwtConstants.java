/*
 * Holds fixed values for the login URL, header and token, plus a secret and an expiry. Those two
 * are read from ConfigManager on first use and then cached in static fields.
 */
package com.lanmeren.trinity.security.jwt;

import com.lanmeren.trinity.SpringContextUtil;
import com.lanmeren.trinity.web.management.ConfigManager;

public final class JwtConstants {

	public static final String AUTH_LOGIN_URL = "/login";
	public static final String AUTH_LOGOUT_URL = "/logout";
	// Loaded lazily from the configuration
	private static String JWT_SECRET = null;

	// JWT token defaults
	public static final String TOKEN_HEADER = "Authorization";
	public static final String TOKEN_PREFIX = "Bearer ";
	public static final String TOKEN_TYPE = "JWT";
	public static final String TOKEN_ISSUER = "Trinity-API";
	public static final String TOKEN_AUDIENCE = "Trinity";
	private static final long DEFAULT_TOKEN_EXPIRE = 2592000000L;
	private static long TOKEN_EXPIRE = 0;

	private JwtConstants() {}
	
	/**
	 * A null secret from the configuration is not cached, so the lookup repeats on the next call.
	 */
	public static String getJwtSecret() {
		if ( JWT_SECRET == null ) {
			ConfigManager configManager = SpringContextUtil.getContext().getBean(ConfigManager.class);
			JWT_SECRET = configManager.getJwtTokenSecret();
		}
		return JWT_SECRET;
	}
	
	/**
	 * Zero marks a value not yet loaded. A configured expiry of 0 falls back to
	 * DEFAULT_TOKEN_EXPIRE, which is 30 days in milliseconds. Any other value is taken as seconds
	 * and converted, so 1800 becomes 1,800,000.
	 */
	public static long getTokenExpire() {
		if ( TOKEN_EXPIRE == 0 ) {
			ConfigManager configManager = SpringContextUtil.getContext().getBean(ConfigManager.class);
			int sessionExpire = configManager.getSessionExpireTime();
			
			if ( sessionExpire == 0 ) {
				TOKEN_EXPIRE = DEFAULT_TOKEN_EXPIRE;
			} else {
				TOKEN_EXPIRE = (long)sessionExpire * 1000;
			}
		}
		return TOKEN_EXPIRE;
	}

}
