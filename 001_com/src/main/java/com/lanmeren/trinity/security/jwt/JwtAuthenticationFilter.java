/*
 * Handles POST requests to the login URL. The inherited username/password attempt runs through the
 * supplied AuthenticationManager. On success, a session record is found or created, and a signed
 * JWT carrying user, role and session claims is issued. The token is returned both in the
 * Authorization header and in a JSON body that lists this instance's URL and the others. Failures
 * go to an inner handler that writes a 401 JSON body. The session uid put into the token is what
 * JwtAuthorizationFilter later looks up.
 */
package com.lanmeren.trinity.security.jwt;

import com.lanmeren.trinity.SpringContextUtil;
import com.lanmeren.trinity.WebServiceApiApplication;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.security.TrinityAuthenticationDetails;
import com.lanmeren.trinity.security.TrinityAuthenticationDetailsSource;
import com.lanmeren.trinity.security.util.SecurityUtil;
import com.lanmeren.trinity.web.management.InstanceManager;
import com.lanmeren.trinity.web.management.SessionManager;
import com.lanmeren.trinity.web.management.model.impl.WSSessionDTO;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

public class JwtAuthenticationFilter extends UsernamePasswordAuthenticationFilter {

	private Logger log = LoggerFactory.getLogger(JwtAuthenticationFilter.class);
	
	private final AuthenticationManager authenticationManager;
	private InstanceManager instanceManager;
	private SessionManager sessionManager;
	private SecurityUtil securityUtils;
	private String instanceUid;

	/**
	 * Collaborators are pulled from the static Spring context rather than injected, so the filter
	 * can only be built once that context exists. The details source set here is what makes the
	 * later casts to TrinityAuthenticationDetails hold.
	 */
	public JwtAuthenticationFilter(AuthenticationManager authenticationManager) {
		this.authenticationManager = authenticationManager;
		this.instanceUid = SpringContextUtil.getContext().getBean(Environment.class).getProperty("trinity.webservice.http.uuid");
		this.instanceManager = SpringContextUtil.getContext().getBean(InstanceManager.class);
		this.securityUtils = SpringContextUtil.getContext().getBean(SecurityUtil.class);
		this.sessionManager = SpringContextUtil.getContext().getBean(SessionManager.class);

		setRequiresAuthenticationRequestMatcher(new AntPathRequestMatcher(JwtConstants.AUTH_LOGIN_URL, HttpMethod.POST.toString()));
		setPostOnly(true);
		setAuthenticationDetailsSource(new TrinityAuthenticationDetailsSource());
		setAuthenticationFailureHandler(new FailureHandler());
	}

	/**
	 * The superclass calls this during its authentication attempt, so returning the constructor
	 * argument routes credential checks to the supplied manager.
	 */
	@Override
	protected AuthenticationManager getAuthenticationManager() {
		return authenticationManager;
	}

	/**
	 * Runs only after the manager accepted the credentials, and the casts below need the principal
	 * to be a User and the details to be TrinityAuthenticationDetails.
	 */
	@Override
	protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, FilterChain chain,
			Authentication authResult) throws IOException, ServletException {
		User user = (User) authResult.getPrincipal();
		TrinityAuthenticationDetails details = (TrinityAuthenticationDetails) authResult.getDetails();

		final List<String> roles = authResult.getAuthorities().stream().map(GrantedAuthority::getAuthority).collect(Collectors.toList());
		Map<String, Object> claims = new LinkedHashMap<>();

		// The session has to exist first because its uid becomes the session claim that
		// JwtAuthorizationFilter validates on later requests.
		WSSessionDTO session = getSession(request, authResult);
		claims.put("issue", JwtConstants.TOKEN_ISSUER);
		claims.put("userid", user.getUserid());
		claims.put("usertype", user.getUsertype());
		claims.put("session", session.getSessionUid());
		// This claim is in seconds, while the body's issued_at below is in milliseconds: for
		// example, 1700000000 here versus 1700000000123 there for the same moment.
		claims.put("issued_at", System.currentTimeMillis()/1000);
		claims.put("roles", roles);
		claims.put("user", user);

		String token = securityUtils.generateJwt(user.getName(), claims);
		// The header value is "Bearer " followed by the token, which is the form
		// JwtAuthorizationFilter checks for.
		response.addHeader(JwtConstants.TOKEN_HEADER, JwtConstants.TOKEN_PREFIX + token);
		
		
		String url = WebServiceApiApplication.getHttpUrl();
		List<String> urls = instanceManager.getAllInstanceUrls();
		// Dropping this instance's own URL leaves instance_url_other listing only other instances;
		// List.remove deletes just the first equal entry.
		urls.remove(url);
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("access_token", token);
		// Trimming TOKEN_PREFIX yields "Bearer" without the trailing space.
		body.put("token_type", JwtConstants.TOKEN_PREFIX.trim());
		body.put("issued_at", System.currentTimeMillis());
		body.put("instance_url", url);
		body.put("instance_url_other", urls);
		body.put("api_current_version", "4100");
		body.put("api_support_versions", WebServiceApiApplication.API_SUPPORT_VERSIONS);
		body.put("is_credentials_expired", details.isCredentailsExpired());

		securityUtils.writeResponse(request, response, body);
	}
	
	/**
	 * Reuses a stored session only when user id, source IP, client uid, application and user agent
	 * all match and it has not expired, and refreshes its last access time. Otherwise it inserts a
	 * new session and keeps the object returned by insertSession, whose uid goes into the token.
	 * An expired match is not touched here; a new session is created alongside it.
	 */
	private WSSessionDTO getSession(HttpServletRequest request, Authentication authResult) {
		WSSessionDTO session = null;
		User user = (User) authResult.getPrincipal();
		TrinityAuthenticationDetails details = (TrinityAuthenticationDetails) authResult.getDetails();
		
		String fromIp = details.getFromIp();
		String clientUid = details.getClientUid();
		String application = details.getAppliacation();
		String userAgent = details.getUserAgent();
		
		session = sessionManager.getSessionByUFCAU(user.getUserid(), fromIp, clientUid, application, userAgent);
		if ( session != null && sessionManager.isSessionExpired(session) == false ) {
			log.debug("Found session, update session last access time as temp data.");
			session.setLastAccess(new Date());
			sessionManager.updateSessionAsTempData(session);
		} else {
			session = new WSSessionDTO();
			session.setUserId(user.getUserid());
			session.setFromIp(fromIp);
			session.setClientUid(clientUid);
			session.setApplication(application);
			session.setUserAgent(userAgent);
			session.setIssueDate(new Date());
			session.setLastAccess(new Date());
			session = sessionManager.insertSession(session);
			log.debug("No session found or session expired, generate new session : " + session);
		}

		return session;
	}
	

	/**
	 * Writes a 401 JSON body with timestamp, status, error, exception message and request path.
	 * Its own SecurityUtil is fetched from the Spring context on first use and then cached.
	 */
	private class FailureHandler implements AuthenticationFailureHandler {
		
		private SecurityUtil securityUtils;

		@Override
		public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
				AuthenticationException exception) throws IOException, ServletException {

			Map<String, Object> body = new LinkedHashMap<>();

			body.put("timestamp", new Date());
			body.put("status", HttpStatus.UNAUTHORIZED.value());
			body.put("error", HttpStatus.UNAUTHORIZED);
			body.put("message", exception.getMessage());
			body.put("path", request.getRequestURI());

			getSecurityUtils().writeResponse(request, response, body);

			response.setStatus(HttpStatus.UNAUTHORIZED.value());
		}

		private SecurityUtil getSecurityUtils() {
			if (securityUtils == null) {
				this.securityUtils = SpringContextUtil.getContext().getBean(SecurityUtil.class);
			}
			return securityUtils;
		}

	}

}
