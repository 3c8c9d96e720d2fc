/*
 * Sends the same security headers as ResponseHeaderFilter, for containers that use javax.servlet.
 * init keeps the MODE parameter, and each request gets its headers from
 * ResponseHeaderFilter.headers, so both filters send identical values.
 */
package com.lanmeren.dis.service.jetty.filter;

import com.lanmeren.dis.service.jetty.JettyStart;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * ResponseHeaderFilter for the javax (EE8) web apps.
 */
public class ResponseHeaderFilterEE8 implements Filter {

	/**
	 * Null when MODE is not configured; headers then uses DENY.
	 */
	private String mode;

	@Override
	public void init(FilterConfig config) {
		mode = config.getInitParameter("MODE");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// The headers are set before chain.doFilter, while the response is not yet committed.
		String[][] headers = ResponseHeaderFilter.headers(mode, ((HttpServletRequest) request).getRequestURI());
		for (String[] h : headers) {
			((HttpServletResponse) response).setHeader(h[0], h[1]);
		}
		chain.doFilter(request, response);
	}
}
