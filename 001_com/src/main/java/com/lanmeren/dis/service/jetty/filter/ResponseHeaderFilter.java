package com.lanmeren.dis.service.jetty.filter;

import com.lanmeren.dis.service.jetty.JettyStart;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Sets the security headers of the web apps: X-Frame-Options by the filter's MODE parameter, the
 * Content-Security-Policy (the Groovy variant below a groovy path) and the Permissions-Policy that
 * JettyStart holds.
 */
public class ResponseHeaderFilter implements Filter {

	private String mode;

	@Override
	public void init(FilterConfig config) {
		mode = config.getInitParameter("MODE");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		String[][] headers = headers(mode, ((HttpServletRequest) request).getRequestURI());
		for (String[] h : headers) {
			((HttpServletResponse) response).setHeader(h[0], h[1]);
		}
		chain.doFilter(request, response);
	}

	/**
	 * The headers for a request of uri under the given X-Frame-Options mode.
	 */
	public static String[][] headers(String mode, String uri) {
		boolean groovy = uri != null && uri.toLowerCase().contains("groovy");
		return new String[][] { { "X-Frame-Options", mode == null ? "DENY" : mode },
				{ "Content-Security-Policy", groovy ? JettyStart.JETTY_CSP_FOR_GROOVY : JettyStart.JETTY_CSP },
				{ "Permissions-Policy", JettyStart.JETTY_PERMPOL } };
	}
}
