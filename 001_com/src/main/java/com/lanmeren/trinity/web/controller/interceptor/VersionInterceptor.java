/*
 * Routes versioned API paths by reading the first path segment after the context path as a
 * version. A recognised version is stripped off, and the request is forwarded to the remaining
 * path with a "version" request attribute set. A request without a recognised segment passes only
 * if that attribute is already present, as it is on the forwarded request. Any other request gets
 * a JSON 404 built by notSupportVersionResponse.
 */
package com.lanmeren.trinity.web.controller.interceptor;

import com.lanmeren.trinity.WebServiceApiApplication;
import com.lanmeren.trinity.security.util.SecurityUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class VersionInterceptor implements HandlerInterceptor {
	
	private static final String CURRENT_VERSION = "4100";
	private static final List<String> SUPPORT_VERSIONS = Arrays.asList(WebServiceApiApplication.API_SUPPORT_VERSIONS);
	private Logger log = LoggerFactory.getLogger(VersionInterceptor.class);
	
    @Autowired
    private SecurityUtil securityUtils;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (response.isCommitted()) {
            return false;
        }
		String uri = request.getRequestURI().substring(request.getContextPath().length());
		log.debug("uri : " + uri);
		
		String version = null;
		try {
			// Example: "/4100/job/list" splits to ["", "4100", "job", "list"], so version is
			// "4100", and the substring below leaves "/job/list".
			version = uri.split("/")[1];
			if ("current".equalsIgnoreCase(version) || CURRENT_VERSION.equals(version)) {
				uri = uri.substring(version.length() + 1);
				
				request.setAttribute("version", "current");
				request.getRequestDispatcher(uri).forward(request, response);
				// Returning false stops this request's own handler chain, so only the forwarded
				// request proceeds.
				return false;
			}

			if (SUPPORT_VERSIONS.contains(version)) {
				uri = uri.substring(version.length() + 1);
				
				request.setAttribute("version", version);
				request.getRequestDispatcher(uri).forward(request, response);
				return false;
			}
		} catch (IndexOutOfBoundsException | NullPointerException e) {
			// A path of "/" or an empty path splits into fewer than two parts, so the index throws
			// and the request falls through to the attribute check.
			version = null;
		}
		
		// A forwarded request that reaches this point again carries the attribute set above and
		// passes; a direct request has none and is rejected.
		version = (String) request.getAttribute("version");
		log.debug("version : " + version);
		if (version != null && version.length() > 0) {
			return true;
			
		} else {
			notSupportVersionResponse(request, response);
			return false;
			
		}
	}

	private void notSupportVersionResponse(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setStatus(HttpStatus.NOT_FOUND.value());
        response.setHeader("Content-Type", "application/json");
        
        // A LinkedHashMap keeps the body in this key order, and path is the full request URI
        // including the context path.
        Map<String, Object> errMap = new LinkedHashMap<>();
        errMap.put("timestamp", new Date());
        errMap.put("status", HttpStatus.NOT_FOUND.value());
        errMap.put("error", HttpStatus.NOT_FOUND);
        errMap.put("message", "Not support version.");
        errMap.put("path", request.getRequestURI());
        securityUtils.writeResponse(request, response, errMap);
	}
}
