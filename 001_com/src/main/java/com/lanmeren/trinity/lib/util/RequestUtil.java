package com.lanmeren.trinity.lib.util;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.client.RestTemplate;

/**
 * Request helpers: the caller's address, and the REST client that calls other instances and
 * login URLs.
 */
public class RequestUtil {

	public static final RestTemplate REST_TEMPLATE = new RestTemplate();

	private RequestUtil() {
	}

	/**
	 * The first address of X-Forwarded-For when a proxy sent one, else the peer's address.
	 */
	public static String getIP(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (forwarded != null && forwarded.trim().length() > 0) {
			return forwarded.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}
}
