/*
 * Issues a new bearer JWT for the logged-in user at POST /reset-accessright-token. The handler
 * takes the User from the authentication principal, the session uid from the WSSessionDTO details
 * and the authority names, puts them into an ordered claims map and has SecurityUtil sign it under
 * the user's name.
 */
package com.lanmeren.trinity.security.controller;

import com.lanmeren.trinity.SpringContextUtil;
import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBMetamanAccessRight;
import com.lanmeren.trinity.lib.db.IDBRoleMember;
import com.lanmeren.trinity.lib.db.impl.DBRoleMember;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.security.util.SecurityUtil;
import com.lanmeren.trinity.web.management.model.impl.WSSessionDTO;

import jakarta.servlet.http.HttpServletResponse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/reset-accessright-token", produces = { "application/json", "application/xml" })
public class ResetController {
	
	@Autowired
	private IDBAccessRight dbAccessRight;
	
	@Autowired
	private IDBMetamanAccessRight dbMetamanAccessRight;

	private IDBRoleMember dbRoleMember	= new DBRoleMember();

	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// The "*" pattern blocks binding of every request parameter, so the User argument cannot
		// be filled from the request.
		binder.setDisallowedFields(new String[] {"*"});
	}

	@PostMapping
	public String resetAccressRightToken(Authentication authentication, User user, HttpServletResponse response) throws Exception {
		
		// SecurityUtil is looked up in the Spring context on each call rather than injected.
		SecurityUtil securityUtils = SpringContextUtil.getContext().getBean(SecurityUtil.class);

		// When the principal is a User it replaces the bound argument; otherwise the unbound User
		// argument is used as is.
		if (authentication.getPrincipal() instanceof User) {
			user = (User) authentication.getPrincipal();
		}

		WSSessionDTO session	= (WSSessionDTO)authentication.getDetails();
		String sessionUid 		= session.getSessionUid();

		List<String> roles		= authentication.getAuthorities().stream()
				.map(GrantedAuthority::getAuthority)
				.collect(Collectors.toList());
				
		Map<String, Object> claims = new LinkedHashMap<>();
		claims.put("issue", "Trinity-API");
		claims.put("userid", user.getUserid());
		claims.put("usertype", user.getUsertype());
		claims.put("session", sessionUid);
		// Seconds, not milliseconds: 1234567 ms gives 1234.
		claims.put("issued_at", System.currentTimeMillis() / 1000);
		claims.put("roles", roles);	
		// The whole User object is added as a claim, alongside the selected fields above.
		claims.put("user", user);

		String token = securityUtils.generateJwt(user.getName(), claims);
		
		// The "Bearer " prefix lets the result be used directly as an Authorization header value.
		return "Bearer " + token;
	}
	
}
