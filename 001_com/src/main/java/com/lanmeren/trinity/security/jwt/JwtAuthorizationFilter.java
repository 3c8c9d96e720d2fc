/*
 * Authenticates each request from the JWT in the Authorization header. doFilterInternal asks
 * getAuthentication for a token, stores it in the security context and continues the chain; on an
 * AuthenticationException it writes a 401 JSON body and stops. getAuthentication parses the token
 * through SecurityUtil and rebuilds authorities and the User from its claims. For non-root users
 * it loads access rights from the database. It also requires the session named in the token to
 * exist and be unexpired, and refreshes its last access time.
 */
package com.lanmeren.trinity.security.jwt;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.SpringContextUtil;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.security.AccessRightFactory;
import com.lanmeren.trinity.security.util.SecurityUtil;
import com.lanmeren.trinity.web.management.SessionManager;
import com.lanmeren.trinity.web.management.model.impl.WSSessionDTO;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

public class JwtAuthorizationFilter extends BasicAuthenticationFilter {
	
	private Logger log = LoggerFactory.getLogger(JwtAuthorizationFilter.class);
	private SessionManager sessionManager;
	private SecurityUtil securityUtils;

	public JwtAuthorizationFilter(AuthenticationManager authenticationManager) {
		super(authenticationManager);
		this.sessionManager = SpringContextUtil.getContext().getBean(SessionManager.class);
		this.securityUtils = SpringContextUtil.getContext().getBean(SecurityUtil.class);
	}
	
	/**
	 * A null result (no header, wrong prefix, unparsed token or empty userid) is still stored and
	 * the chain continues, leaving the request unauthenticated for later rules to judge. Only a
	 * thrown AuthenticationException ends the request here.
	 */
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		
		UsernamePasswordAuthenticationToken authentication;

		try {
			authentication = getAuthentication(request);
		} catch ( AuthenticationException e ) {
			onUnsuccessfulAuthentication(request, response, e);
			return;
		}

		SecurityContextHolder.getContext().setAuthentication(authentication);

		filterChain.doFilter(request, response);
	}
	
	/**
	 * Uses the same JSON shape as the login failure handler, so clients get one 401 format for
	 * both login and per-request failures.
	 */
	protected void onUnsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception)
			throws IOException {

		Map<String, Object> body = new LinkedHashMap<>();

		body.put("timestamp", new Date());
		body.put("status", HttpStatus.UNAUTHORIZED.value());
		body.put("error", HttpStatus.UNAUTHORIZED);
		body.put("message", exception.getMessage());
		body.put("path", request.getRequestURI());

		getSecurityUtils().writeResponse(request, response, body);

		response.setStatus(HttpStatus.UNAUTHORIZED.value());
	}
	
	private UsernamePasswordAuthenticationToken getAuthentication(HttpServletRequest request) {
		String token = request.getHeader(JwtConstants.TOKEN_HEADER);

		
		if (StringUtils.isNotEmpty(token) && token.startsWith(JwtConstants.TOKEN_PREFIX)) {
			token = token.replace(JwtConstants.TOKEN_PREFIX, "");
			// If parseJws gives null, every check below is skipped and the method returns null
			// instead of raising a 401.
			Jws<Claims> parsedToken = getSecurityUtils().parseJws(token);
			if (parsedToken != null) {
				String username = (String) parsedToken.getBody().get("userid");
				String sessionUid = (String) parsedToken.getBody().get("session");
				List<?> roles = (List<?>) parsedToken.getBody().get("roles");
				
				List<SimpleGrantedAuthority> authorities = new ArrayList<>();
				
				boolean isRoot = false;
				
				// Each role gets the ROLE_ prefix if it lacks one, so ADMIN becomes ROLE_ADMIN,
				// and either ROOT or ROLE_ROOT marks the user as root. A missing roles claim
				// leaves the authority list empty.
				if ( roles != null ) {
					for ( Object role : roles) {
						String authority = (String) role;
						if ( !authority.startsWith("ROLE_") ) {
							authority = "ROLE_".concat(authority);
						}
						
						if ( "ROLE_ROOT".equals(authority) ) {
							isRoot = true;
						}
						
						authorities.add(new SimpleGrantedAuthority(authority));
					}
				}
				
				if (StringUtils.isNotEmpty(username)) {
					ObjectMapper mapper = new ObjectMapper();
					
					// Ignoring unknown properties lets the user claim carry fields that User does
					// not declare without failing the conversion.
					mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);
					User user = mapper
							.convertValue(parsedToken.getBody().get("user"),User.class);
					
					// Root users keep whatever access rights the user claim held. Others get
					// rights from the database on every request, through a connection closed by
					// try-with-resources. An SQLException becomes an
					// AuthenticationServiceException, which doFilterInternal answers with a 401.
					if ( isRoot == false ) {
						
						try(Connection connection = ConnectionUtil.getConnection()){
							AccessRightFactory arf = SpringContextUtil.getContext().getBean(AccessRightFactory.class);
							Map<String, String> aMap = arf.getAccessRight(connection, username);
							user.setAccessright(aMap);
						} catch (SQLException e) {
							e.printStackTrace();
							throw new AuthenticationServiceException("Unable to load access rights.", e);
						}
						
					}
					
					// The access-right load above runs before this lookup. A missing or expired
					// session throws BadCredentialsException, so a token is usable only while its
					// stored session is alive.
					WSSessionDTO session = sessionManager.getSessionByUid(sessionUid);
					if ( session != null ) {
						if ( sessionManager.isSessionExpired(session) ) {
							log.debug("Session expired : " + session.getSessionUid());
							throw new BadCredentialsException("Session expired.");
						}
						
						log.debug("Update session last access time as temp data.");
						session.setLastAccess(new Date());
						sessionManager.updateSessionAsTempData(session);

						// Credentials are left null, and the session is attached as details for
						// later handlers.
						UsernamePasswordAuthenticationToken authResult = new UsernamePasswordAuthenticationToken(user, null, authorities);
						authResult.setDetails(session);
						return authResult;
					}else {
						log.debug("資料庫中不存在此session，不予授權");
						throw new BadCredentialsException("Invalid session.");
					}
					
				}
			}
		}
		
		return null;
	}

	private SecurityUtil getSecurityUtils() {
		return securityUtils;
	}

}
