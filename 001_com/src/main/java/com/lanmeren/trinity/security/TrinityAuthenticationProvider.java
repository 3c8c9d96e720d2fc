/*
 * Authenticates a login request by one of three grant types and turns the result into a Spring
 * Security token for the user. authenticate opens one connection for the whole call and picks a
 * branch from the grant type in the TrinityAuthenticationDetails. Each branch yields a
 * TrinityPrincipal through DefaultAuthenticationService; the url branch first fetches an access
 * token over HTTP and then reuses the access-token branch. The principal's name is looked up in
 * the user table, and roles are derived from the user type and role membership. The resulting User
 * becomes the token principal, with matching authorities, and failures are logged and rethrown as
 * BadCredentialsException or AuthenticationServiceException.
 */
package com.lanmeren.trinity.security;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.AuthenticatorModes;
import com.lanmeren.ac.DefaultAuthenticationService;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.UsernamePasswordCredentials;
import com.lanmeren.ac.dao.JdbcDaoFactoryImpl;
import com.lanmeren.trinity.lib.db.IDBRoleMember;
import com.lanmeren.trinity.lib.db.IDBUser;
import com.lanmeren.trinity.lib.db.impl.DBRoleMember;
import com.lanmeren.trinity.lib.db.impl.DBUser;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.RequestUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.management.ClientManager;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.DestroyFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

@Component
public class TrinityAuthenticationProvider implements AuthenticationProvider {
	
	private Logger log = LoggerFactory.getLogger(TrinityAuthenticationProvider.class);
	
	/**
	 * Read from the trinity.encrypt.key property; it is passed only to service.login in the
	 * password branch.
	 */
	@Value("${trinity.encrypt.key}")
	private String encryptKey;
	
	@Autowired
	private ClientManager clientManager;
	
	/**
	 * One DBRoleMember instance is shared by every call on this component.
	 */
	private IDBRoleMember dbRoleMember	= new DBRoleMember();
	
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		// The connection is closed when authenticate returns or throws, and it is shared by the
		// grant branches and by the user and role lookups.
		try (Connection connection = getConnection()){
		
			// The cast expects TrinityAuthenticationDetails; any other type raises
			// ClassCastException, which the last catch turns into AuthenticationServiceException.
			TrinityAuthenticationDetails details	= (TrinityAuthenticationDetails)authentication.getDetails();
			
			String clientUid 	= details.getClientUid();
			String fromIp 		= details.getFromIp();
			String grantType 	= details.getGrantType(); 
			String userid 		= details.getUsername();
			
			// The IP is checked before any grant branch, so a request without one never reaches
			// the credential checks.
			if (fromIp == null || fromIp.length() == 0) throw new BadCredentialsException("Login Fail, get ip failed!");
			
			TrinityPrincipal principal;
			
			// Grant types are compared ignoring case, so "PASSWORD" also selects this branch; null
			// or any other value falls through to the final else.
			if ("password".equalsIgnoreCase(grantType)) {
				
				principal	= processUserPasswordAuthenticate(connection, details);
				
			} else if ("ac_access_token".equalsIgnoreCase(grantType)) {
				
				principal	= processAcAccessTokenAuthenticate(connection, details);
			
			} else if ("url".equalsIgnoreCase(grantType)) {
				
				principal	= processURLAuthenticate(connection, details);
			
			} else throw new BadCredentialsException("Login Fail, check your grant_type!");
			
			// The caller's username is replaced by the principal's name, so the user lookup below
			// uses the name the authentication service returned.
			userid		= principal.getName();
			
			// An expiry warning only flags the details; the login still succeeds.
			if (principal.isCredentialsExpiredWarning()) {
				details.setCredentailsExpired(true);
			}
				
			// Client id checks run after the credentials are accepted; an empty or unknown client
			// still fails the whole login.
			if (clientUid == null || clientUid.length() == 0) throw new BadCredentialsException("Login Fail, check your client_id!");
			
			if (!clientManager.isClientValid(clientUid)) throw new BadCredentialsException("Login Fail, invalid client_id!");
			
			Map<String,Object> userRecord = getUser(connection, userid);
			
			// getUser leaves the map empty when no record is filled, which is treated as an
			// unknown user.
			if (userRecord.size() == 0) throw new BadCredentialsException("Login Fail, check your user id!");
			
			String useruid		= (String)userRecord.get("UserUID");
			String username		= (String)userRecord.get("UserName");
			String usertype		= (String)userRecord.get("UserType");
			
			Set<User.Role> roles 	= new HashSet<>();
			
			User user		= new User();
			user.setUserid(userid);
			user.setUseruid(useruid);
			user.setUsername(username);
			user.setActoken(principal.getAccessToken());
			// Defaults to "General" and is overwritten below for root, admin and operator users.
			user.setUsertype("General");
			
			// Type "R" grants ROOT and ADMIN without consulting role membership, and setRole is
			// not called for such users.
			if ("R".equals(usertype)) {
				
				roles.add(User.Role.ROOT);
				roles.add(User.Role.ADMIN);	
				
				user.setUsertype("Root");
					
			} else {
				
				setRole(connection,useruid,user);
				
				// Role1 membership wins over Role3: a user in both becomes Admin only and gets no
				// OPERATOR role.
				if (dbRoleMember.isPKsExisting(connection, "Role1", useruid)) {
					
					roles.add(User.Role.ADMIN);		
					user.setUsertype("Admin");
	
				} else if (dbRoleMember.isPKsExisting(connection, "Role3", useruid)) {
					
					roles.add(User.Role.OPERATOR);
					user.setUsertype("Operator");
	
				}
			}
			
			// USER is added on every successful login, so a root user ends with ROOT, ADMIN and
			// USER, and a plain user with USER only.
			roles.add(User.Role.USER);
			user.setRoles(roles);
			
			List<GrantedAuthority> authorities = new ArrayList<>();
			
			for (User.Role role: roles) {
				// Authorities mirror the role set one to one, named by each role's toString.
				authorities.add(new SimpleGrantedAuthority(role.toString()));
			}
			
			// The token carries the User as principal and no credentials.
			UsernamePasswordAuthenticationToken authResult = new UsernamePasswordAuthenticationToken(user, null, authorities);
	
			// The details go with the token, so the credentials-expired flag set above reaches
			// later code.
			authResult.setDetails(details);
			
			return authResult;
			
		}catch (BadCredentialsException e) {
			
			// The message is logged and a new BadCredentialsException with the same message is
			// thrown.
			log.error(e.getMessage());
			
			throw new BadCredentialsException(e.getMessage());
			
		}catch (SQLException e) {
			
			// SQL errors, like any other exception below, become AuthenticationServiceException
			// with a "Login Fail : " prefix.
			log.error("Login Fail : "+e);
			
			throw new AuthenticationServiceException("Login Fail : "+e.getMessage());
			
		} catch (Exception e) {
			
			log.error("Login Fail : "+e);
			
			throw new AuthenticationServiceException("Login Fail : "+e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private TrinityPrincipal processAcAccessTokenAuthenticate(Connection connection, TrinityAuthenticationDetails details) {
		String acAccessToken = details.getAcAccessToken();
		
		// A null or empty token skips straight to the final throw.
		if (acAccessToken !=null && acAccessToken.length() != 0){
			
			try {
				
				// The service works over the connection opened in authenticate.
				DefaultAuthenticationService service = new DefaultAuthenticationService(new JdbcDaoFactoryImpl(connection));
				
				return (TrinityPrincipal) service.validateAccessTokenAndReturnPrincipal(acAccessToken, AuthenticatorModes.NORMAL);

			} catch (ACException e) {
				
				// The ACException's error code message becomes the BadCredentialsException
				// message.
				throw new BadCredentialsException(processACException(e));
			}
		}
		
		throw new BadCredentialsException("Login Fail, check your ac_access_token!");
	}

	@SuppressWarnings("unchecked")
	private TrinityPrincipal processUserPasswordAuthenticate(Connection connection, TrinityAuthenticationDetails details) {
		String username = details.getUsername();
		// The password arrives Base64-encoded and is decoded before the emptiness check.
		String password	= StrUtil.decodeBase64(details.getPassword());
		String fromIp	= details.getFromIp();
		
		if (username !=null && username.length() != 0 
				&& password !=null && password.length() != 0){
			
			UsernamePasswordCredentials cred = new UsernamePasswordCredentials(username,password.toCharArray());
			
			try {
				
				DefaultAuthenticationService service = new DefaultAuthenticationService(new JdbcDaoFactoryImpl(connection));
				
				// The caller's IP, the current time and the encryption key go to login along with
				// the credentials, in NORMAL mode.
				return (TrinityPrincipal) service.login("WebAPI", fromIp, username, cred, System.currentTimeMillis(), encryptKey, AuthenticatorModes.NORMAL);
				
			} catch (ACException e) {
				
				throw new BadCredentialsException(processACException(e));
				
			}finally {
				// The credentials are destroyed whether login succeeded or threw; a destroy
				// failure is only logged.
				try {
					cred.destroy();
				} catch (DestroyFailedException e) {
					log.error(e.getMessage());
				}
			}
		}
		
		// Reached when the username or the decoded password is null or empty.
		throw new BadCredentialsException("Login Fail, check your username and password!");
	}
	
	private TrinityPrincipal processURLAuthenticate(Connection connection, TrinityAuthenticationDetails details) {
		
		String url		= details.getUrl();
		String acToken;
		
		if (url == null || url.length() == 0) {
			
			throw new BadCredentialsException("Empty url.");
			
		}
		
		try {
			
			// A POST with no body to the caller-supplied URL, asking for JSON.
			RequestEntity<Void> request = RequestEntity
					.post(URI.create(url))
					.accept(MediaType.APPLICATION_JSON).build();

			ResponseEntity<Map<String,String>>	response	= RequestUtil.REST_TEMPLATE
					.exchange(request,new ParameterizedTypeReference<Map<String, String>>() {});
			
			// A null body makes body.get throw, which the catch below turns into
			// BadCredentialsException.
			Map<String,String> body = response.getBody();
			
			acToken	= body.get("ac_access_token");
			
			// This exception is caught below too, so its message becomes "Url authenticate failed
			// : Get ac_access_token failed.".
			if (acToken == null || acToken.length() == 0) {
				
				throw new BadCredentialsException("Get ac_access_token failed.");
			}
			
		}catch(Exception e) {
			
			throw new BadCredentialsException("Url authenticate failed : "+e.getMessage());

		}
		
		// The fetched token is stored in the details and validated exactly as if the caller had
		// sent it.
		details.setAcAccessToken(acToken);
		
		return processAcAccessTokenAuthenticate(connection, details);
	}
	
	private String processACException(ACException e) {
		
		return e.getErrorCode().getMessage();
	}

	public boolean supports(Class<?> authentication) {
		// Accepts UsernamePasswordAuthenticationToken and any subclass of it.
		return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);	
	}
	
	private Connection getConnection()throws Exception {
		return ConnectionUtil.getConnection();
	}
	
	private Map<String,Object> getUser(Connection con,String username) throws SQLException {
		Map<String, Object> userRecord	= new HashMap<>();
		IDBUser dbUser	= new DBUser();
		// The record is filled into the map passed in rather than returned.
		dbUser.getRecordByUserId(con, username, userRecord);
		return userRecord;
	}
	
	private void setRole(Connection conn,String useruid,User user)throws SQLException {
		Vector<Map<String, Object>> roleMemberRecords = new Vector<>();		
		List<String> belongRole = new ArrayList<>();
		
		dbRoleMember.getRecordsByUserUid(conn, useruid, roleMemberRecords);
	    for (Map<String, Object> roleMemberRecord : roleMemberRecords){
	    	 String roleuid = (String)roleMemberRecord.get("RoleUID");
	    	 // Role ids are trimmed before storing, so padding from the column is dropped.
	    	 belongRole.add(roleuid.trim());
	    }
	 
	    user.setBelognRole(belongRole);
	}
}
