/*
 * Implements client login, logout and credential changes on the ac authentication library. Each
 * database step gets its own connection from ConnectionUtil, which is closed before the method
 * returns. Every login path ends in internalLogin. Password login passes the credentials straight
 * through. Token login first validates the token to learn the user name. Encrypted login first
 * decodes the JWE into a username and password. An ACException is logged and rethrown as a plain
 * Exception whose message joins the messages of all collected error codes, one per line.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.AuthenticatorModes;
import com.lanmeren.ac.ClientAuthenticationServiceV2;
import com.lanmeren.ac.Credentials;
import com.lanmeren.ac.DefaultAuthenticationService;
import com.lanmeren.ac.DefaultCredentialsService;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.JwtCredentials;
import com.lanmeren.ac.RpcServers;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.UsernamePasswordCredentials;
import com.lanmeren.ac.dao.JdbcDaoFactoryImpl;
import com.lanmeren.ac.token.JwtRpcServerUtils;
import com.lanmeren.ac.util.CommonUtils;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.common.util.LanguageUtil;

import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;

import javax.security.auth.login.CredentialExpiredException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthcServiceV2Impl implements ClientAuthenticationServiceV2 {
	
	private static final Logger log = LoggerFactory.getLogger(AuthcServiceV2Impl.class);
	
	/**
	 * Reads the key from the trinity.encrypt.key property on every call and logs in under
	 * AuthenticatorModes.NORMAL, using the current time as the timestamp.
	 */
	private Principal internalLogin(String module, String ip, String userid, Credentials credentials) throws CredentialExpiredException, Exception {
		long timestamp = System.currentTimeMillis();
		Connection connection = ConnectionUtil.getConnection();
		DefaultAuthenticationService service = new DefaultAuthenticationService(
				new JdbcDaoFactoryImpl(connection));
		try {
			String key = LanguageUtil.getProperty("trinity.encrypt.key");
			return service.login(module, ip, userid, credentials, timestamp, key, AuthenticatorModes.NORMAL);
		} catch (ACException e) {
			// This check runs before the joined message is built, so any exception it throws
			// leaves in place of the generic one.
			CommonUtils.checkResetCredentialsErrorCodeAndThrowsException(e);
			StringBuilder msg = new StringBuilder();
			for (ErrorCodes error : CommonUtils.collectErrorCodes(e)) {
				msg.append(error.getMessage()).append('\n');
			}
			// trim drops the newline after the last message; two codes with messages A and B give
			// "A\nB".
			String errMsg = msg.toString().trim();
			log.warn(errMsg, e);
			throw new Exception(errMsg);
		} catch (Exception e) {
			log.warn("unexpected error", e);
			throw e;
		} finally {
			if (null != connection) {
				try {
					connection.close();
				} catch (SQLException e) {
					log.trace("close connection failed");
				}
			}
		}
	}
	
	@Override
	public Principal login(String module, String ip, String userid, char[] password) throws Exception {
		return internalLogin(module, ip, userid, new UsernamePasswordCredentials(userid, password));
	}
	
	/**
	 * Never throws: any failure, including failing to get a connection, is only logged, so callers
	 * cannot tell whether the logout was recorded.
	 */
	@Override
	public void logout(String module, String ip, String userid) {
		Connection connection = null;
		try {
			connection = ConnectionUtil.getConnection();
			DefaultAuthenticationService service = new DefaultAuthenticationService(new JdbcDaoFactoryImpl(connection));
			service.logout(module, ip, System.currentTimeMillis(), userid);
		} catch (ACException e) {
			StringBuilder msg = new StringBuilder();
			for (ErrorCodes error: CommonUtils.collectErrorCodes(e)) {
				msg.append(error.getMessage()).append('\n');
			}
			String errMsg = msg.toString().trim();
			log.warn(errMsg, e);
		} catch (Exception e) {
			log.warn("unexpected error", e);
		} finally {
			if (null != connection) {
				try {
					connection.close();
				} catch (SQLException e) {
					log.trace("close connection failed");
				}
			}
			
		}
	}
	
	/**
	 * Uses two connections in turn. The try-with-resources one only validates the token and is
	 * closed before internalLogin opens its own. The principal's name then becomes the user id,
	 * and the token itself becomes the credential.
	 */
	@Override
	public Principal loginWithAccessToken(String module, String ip, String accessToken) throws Exception {
		Principal principal;
		try (Connection connection = ConnectionUtil.getConnection()) {
			DefaultAuthenticationService service = new DefaultAuthenticationService(
					new JdbcDaoFactoryImpl(connection));
			principal = service.validateAccessTokenAndReturnPrincipal(accessToken, AuthenticatorModes.NORMAL);
		} catch (ACException e) {
			StringBuilder msg = new StringBuilder();
			for (ErrorCodes error : CommonUtils.collectErrorCodes(e)) {
				msg.append(error.getMessage()).append('\n');
			}
			String errMsg = msg.toString().trim();
			log.warn(errMsg, e);
			throw new Exception(errMsg);
		} catch (Exception e) {
			log.warn("unexpected error", e);
			throw e;
		}
		// principal is always set here, because both catch blocks throw.
		return internalLogin(module, ip, principal.getName(), new JwtCredentials(accessToken));
	}
	
	/**
	 * Decodes the JWE for the UIAP RPC server with no database access, so internalLogin opens the
	 * only connection.
	 */
	@Override
	public Principal loginWithEncryptedCredentials(String module, String ip, String jwe) throws CredentialExpiredException, Exception {
		UsernamePasswordCredentials credentials;
		try {
			credentials = JwtRpcServerUtils.getCredentials(jwe, RpcServers.UIAP.name());
		} catch (ACException e) {
			StringBuilder msg = new StringBuilder();
			for (ErrorCodes error : CommonUtils.collectErrorCodes(e)) {
				msg.append(error.getMessage()).append('\n');
			}
			String errMsg = msg.toString().trim();
			log.warn(errMsg, e);
			throw new Exception(errMsg);
		} catch (Exception e) {
			log.warn("unexpected error", e);
			throw e;
		}
		return internalLogin(module, ip, credentials.getUsername(), credentials);
	}
	
	/**
	 * Decodes the JWE and passes its username field to validateAccessTokenAndReturnPrincipal as
	 * the access token. The resulting principal then chooses between resetting and changing the
	 * secret carried in the JWE.
	 */
	@Override
	public void changeCredentials(String module, String ip, String jwe) throws Exception {
		UsernamePasswordCredentials credentials;
		Principal principal;
		try (Connection connection = ConnectionUtil.getConnection()) {
			DefaultAuthenticationService service = new DefaultAuthenticationService(
					new JdbcDaoFactoryImpl(connection));
			credentials = JwtRpcServerUtils.getCredentials(jwe, RpcServers.UIAP.name());
			principal = service.validateAccessTokenAndReturnPrincipal(credentials.getUsername(), AuthenticatorModes.NORMAL);
		} catch (ACException e) {
			StringBuilder msg = new StringBuilder();
			for (ErrorCodes error : CommonUtils.collectErrorCodes(e)) {
				msg.append(error.getMessage()).append('\n');
			}
			String errMsg = msg.toString().trim();
			log.warn(errMsg, e);
			throw new Exception(errMsg);
		} catch (Exception e) {
			log.warn("unexpected error", e);
			throw e;
		}
		// Only a TrinityPrincipal flagged for reset takes the reset path, with the decoded
		// username passed as the reset token and the principal's name as the user id; any other
		// principal takes the change path.
		if (principal instanceof TrinityPrincipal && TrinityPrincipal.class.cast(principal).isResetCredential()) {
			internalResetCredentials(module, ip, credentials.getUsername(), principal.getName(), credentials.getSecret());
		} else {
			internalChangeCredentials(module, ip, principal.getName(), credentials.getSecret());
		}
	}
	
	/**
	 * Calls changeCredentials with an empty string as its third argument and the key from
	 * trinity.encrypt.key, timestamped with the current time; the error handling and connection
	 * closing match internalLogin.
	 */
	private void internalChangeCredentials(String module, String ip, String userid, char[] secret) throws Exception {
        long timestamp = System.currentTimeMillis();
        Connection connection = ConnectionUtil.getConnection();
        DefaultCredentialsService service = new DefaultCredentialsService(new JdbcDaoFactoryImpl(connection));
        try {
        	String key = LanguageUtil.getProperty("trinity.encrypt.key");
            service.changeCredentials(module, ip, "", userid, secret, timestamp, key);
        } catch (ACException e) {
			StringBuilder msg = new StringBuilder();
			for (ErrorCodes error : CommonUtils.collectErrorCodes(e)) {
				msg.append(error.getMessage()).append('\n');
			}
			String errMsg = msg.toString().trim();
			log.warn(errMsg, e);
			throw new Exception(errMsg);
        } catch (Exception e) {
            log.warn("unexpected error", e);
            throw e;
        } finally {
            if (null != connection) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    log.trace("close connection failed");
                }
            }
        }
    }
	
	/**
	 * Unlike the change path, no encryption key is read or passed; the reset token goes in ahead
	 * of the user id and the new secret.
	 */
	private void internalResetCredentials(String module, String ip, String resetToken, String userid, char[] secret) throws Exception {
        long timestamp = System.currentTimeMillis();
        Connection connection = ConnectionUtil.getConnection();
        DefaultCredentialsService service = new DefaultCredentialsService(new JdbcDaoFactoryImpl(connection));
        try {
            service.resetCredentials(module, ip, resetToken, userid, secret, timestamp);
        } catch (ACException e) {
        	StringBuilder msg = new StringBuilder();
			for (ErrorCodes error : CommonUtils.collectErrorCodes(e)) {
				msg.append(error.getMessage()).append('\n');
			}
			String errMsg = msg.toString().trim();
			log.warn(errMsg, e);
			throw new Exception(errMsg);
        } catch (Exception e) {
            log.warn("unexpected error", e);
            throw e;
        } finally {
            if (null != connection) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    log.trace("close connection failed");
                }
            }
        }
    }

}
