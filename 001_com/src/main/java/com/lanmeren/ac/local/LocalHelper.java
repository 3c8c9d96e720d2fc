/*
 * Checks local credentials by encrypting the supplied secret with LocalUtils.encrypt and
 * defaultKey, then comparing the result with the stored secret's bytes through
 * CommonUtils.slowEquals. SSO credentials skip the secret check and only need stored credentials
 * to exist. Warning-level encryption errors travel on the returned principal instead of failing
 * the login. Both byte arrays are wiped whether or not the comparison passes.
 */
package com.lanmeren.ac.local;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.Credentials;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.SSOUsernameCredentials;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.UsernamePasswordCredentials;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.util.CommonUtils;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;

/**
 * Local helper for checking and validating local credentials
 *
 */
public class LocalHelper extends DefaultLocalHelper {
  
  /**
   * Passed to LocalUtils.encrypt; set it with defaultKey() before help runs, since
   * validateAuthentication reads it.
   */
  protected String defaultKey;

  public LocalHelper(final CredentialsDto userCredentials) {
    super(userCredentials);
  } //constructor(CredentialsDto userCredentials)

  public LocalHelper defaultKey(final String defaultKey) {
    this.defaultKey = defaultKey;
    return this;
  } //defaultKey(String)

  @Override
  protected TrinityPrincipal validateAuthentication(final Credentials credentials) throws ACException {
    // For SSO credentials no secret is compared; the principal is built from the stored user id
    // alone.
    if (credentials instanceof SSOUsernameCredentials) {
      if (null == this.userCredentials) {
        throw new ACException(ErrorCodes.EAC20001);
      }
      return new TrinityPrincipal(this.userCredentials.getUserid());
    }

    // Any other Credentials type must be UsernamePasswordCredentials, or the cast throws
    // ClassCastException.
    final UsernamePasswordCredentials upc = UsernamePasswordCredentials.class
        .cast(credentials);
    if (null == this.userCredentials || null == upc.getSecret() || 0 == upc.getSecret().length) {
      //dummy comparison to keep timing similar for unknown users
      final byte[] dummy = new byte[256];
      {
        final byte[] dummy2 = new byte[256];
        Arrays.fill(dummy2, (byte) 32);
        CommonUtils.slowEquals(dummy, dummy2);
      }
      throw new ACException(ErrorCodes.EAC20001);
    }

    ACException warning = null;
    Charset charset = null;
    try {
      charset = StandardCharsets.UTF_8;
    } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
      charset = Charset.defaultCharset();
      warning = new ACException(e, ErrorCodes.WAC11002);
    }
    byte[] storedSecret = this.userCredentials.getSecret().getBytes(charset);
    byte[] encryptedSecret = new byte[storedSecret.length];
    try {
      final String encrypted = LocalUtils.encrypt(upc.getSecret(), this.defaultKey);
      if (null != encrypted) {
        encryptedSecret = encrypted.getBytes(charset);
      }
    } catch (ACException e) {
      // Non-warning codes abort the login. Warnings are collected: the first becomes the
      // principal's warning and later ones are suppressed under it.
      if (!e.getErrorCode().isWarning()) {
        throw e;
      }
      if (null == warning) {
        warning = e;
      } else {
        warning.addSuppressed(e);
      }
    }
    
    // A mismatch is rethrown as EAC00001 with EAC20002 suppressed. validateRuleOnError therefore
    // adds its expiry and power-user codes to it, unlike the unwrapped EAC20001 above, which it
    // returns unchanged.
    try {
      if (!CommonUtils.slowEquals(storedSecret, encryptedSecret)) {
        throw new ACException(ErrorCodes.EAC20002);
      }
      return new TrinityPrincipal(this.userCredentials.getUserid(),
          warning);
    } catch (ACException e) {
      final ACException mainError = new ACException(ErrorCodes.EAC00001);
      mainError.addSuppressed(e);
      throw mainError;
    } finally {
      CommonUtils.wipe(storedSecret);
      CommonUtils.wipe(encryptedSecret);
    }
  } //validateAuthentication

} //class LocalHelper
