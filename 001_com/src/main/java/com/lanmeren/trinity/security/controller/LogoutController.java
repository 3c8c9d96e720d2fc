/*
 * Ends the caller's session. logout reads the session uid from the authentication details and asks
 * SessionManager to delete it. On success it returns a timestamp, the session uid and a message;
 * when deletion reports false it throws an exception instead.
 */
package com.lanmeren.trinity.security.controller;

import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.management.SessionManager;
import com.lanmeren.trinity.web.management.model.impl.WSSessionDTO;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/logout", produces = { "application/json", "application/xml" })
public class LogoutController {
	@Autowired
	private SessionManager sessionManager;

	@PostMapping
	public Map<String, Object> logout(Authentication authentication, User user, HttpServletResponse response) throws Exception {

		// The cast expects the authentication details to be a WSSessionDTO.
		WSSessionDTO session = (WSSessionDTO)authentication.getDetails();
		String sessionUid = session.getSessionUid();
		
		if(sessionManager.deleteSession(sessionUid)) {
			// A LinkedHashMap keeps the response keys in insertion order.
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("timestamp", new Date());
			result.put("session", sessionUid);
			result.put("message", "Logout success.");
			
			return result;
		}
		
		throw new Exception("Delete session failed.");
	}
}
