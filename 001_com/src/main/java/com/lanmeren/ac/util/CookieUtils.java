/*
 * Builds Set-Cookie header values by hand and adds them to a servlet response, in plain, HttpOnly,
 * and HttpOnly with SameSite=strict forms, plus revoking forms that send max-age=0. It can also
 * read a named cookie's value from a request. All issuing methods share one content builder, and a
 * null response makes every writing method do nothing.
 */
package com.lanmeren.ac.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class CookieUtils
{
	private static final String SET_COOKIE="Set-Cookie";
	
	private CookieUtils(){}
	
	private static String constructStandardCookieContent(String cookieName, 
			String cookieValue, 
			String cookiePath,
			long maxAgeInSeconds)
	{
		StringBuilder builder=new StringBuilder(cookieName);
		builder.append('=').append(cookieValue);

		// Only a positive max age adds expiry attributes; zero or a negative value leaves a
		// session cookie with neither expires nor max-age.
		if(maxAgeInSeconds > 0)
		{
			Date expireDate = new Date();
			// For example, a max age of 3600 gives an expiry 3,600,000 ms after now.
			expireDate.setTime(expireDate.getTime() + TimeUnit.SECONDS.toMillis(maxAgeInSeconds));
			
			// A US locale and GMT zone keep day and month names in English and the zone printed as
			// GMT, whatever the server's defaults.
			SimpleDateFormat formatter=new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			String cookieExpire = formatter.format(expireDate);
			
			builder.append(";expires=").append(cookieExpire)
				.append(";max-age=").append(maxAgeInSeconds);
		}
	
		builder.append(";path=").append(cookiePath);
		return builder.toString();
	}
	
	public static void issueCookieHttpOnly(HttpServletResponse response, 
			String cookieName, 
			String cookieValue, 
			String cookiePath,
			long maxAgeInSeconds)
	{
		if(null==response)
		{
			return;
		}
		
		String content=constructStandardCookieContent(cookieName, cookieValue, cookiePath, maxAgeInSeconds);
		response.addHeader(SET_COOKIE, content+";HttpOnly");
	}
	
	public static void issueSameSiteCookieHttpOnly(HttpServletResponse response, 
			String cookieName, 
			String cookieValue, 
			String cookiePath,
			long maxAgeInSeconds)
	{
		if(null==response)
		{
			return;
		}
		
		String content=constructStandardCookieContent(cookieName, cookieValue, cookiePath, maxAgeInSeconds);
		response.addHeader(SET_COOKIE, content+";HttpOnly;SameSite=strict");
	}
	
	public static void issueCookie(HttpServletResponse response, 
			String cookieName, 
			String cookieValue, 
			String cookiePath,
			long maxAgeInSeconds)
	{
		if(null==response)
		{
			return;
		}
		
		String content=constructStandardCookieContent(cookieName, cookieValue, cookiePath, maxAgeInSeconds);
		response.addHeader(SET_COOKIE, content);
	}

	public static void revokeCookieHttpOnly(HttpServletResponse response, String cookieName, String cookiePath)
	{
		if(null==response)
		{
			return;
		}
		
		StringBuilder builder=new StringBuilder(cookieName);
		// An empty value with max-age=0 makes the browser drop the cookie; the path must match the
		// one it was issued with.
		builder.append("=;max-age=0;path=").append(cookiePath).append(";HttpOnly");

		response.addHeader(SET_COOKIE, builder.toString());
	}
	
	public static void revokeCookie(HttpServletResponse response, String cookieName, String cookiePath)
	{
		if(null==response)
		{
			return;
		}
		
		StringBuilder builder=new StringBuilder(cookieName);
		builder.append("=;max-age=0;path=").append(cookiePath);

		response.addHeader(SET_COOKIE, builder.toString());
	}

	public static String getCookieValue(HttpServletRequest request, String cookieName)
	{
		// Missing input, no cookies, or no match all give an empty string, never null; the first
		// cookie with the name wins.
		if(null==request || null==cookieName || "".equals(cookieName))
		{
			return "";
		}
		
		Cookie[] cookies=request.getCookies();
		if(null!=cookies)
		{
			for(int idx=0; idx<cookies.length; idx++)
			{
				if(cookieName.equals(cookies[idx].getName()))
				{
					return cookies[idx].getValue();
				}
			}
		}
		
		return "";
	}
}
