/*
 * Base for local helpers: help lets the subclass's validateAuthentication check the credentials,
 * then applies expiry rules to the returned principal. Any ACException raised in those steps goes
 * through validateRuleOnError, which attaches extra suppressed codes. Rules sit in an EnumMap
 * keyed by AuthenticationRules. ERROR_ON_SECRET_EXPIRED and ENABLE_RESET_EXPIRED_CREDENTIALS count
 * only by key presence, while ENFORCE_SECRET_EXPIRED and PRIOR_CREDENTIALS_EXPIRE_DAYS are
 * evaluated against the stored update timestamp. Set powerUser and the rules before help runs.
 */
package com.lanmeren.ac.local;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.AuthenticationRules;
import com.lanmeren.ac.AuthenticatorHelper;
import com.lanmeren.ac.Credentials;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.rule.AuthenticateRule;

import java.security.Principal;
import java.util.EnumMap;
import java.util.Map;

public abstract class DefaultLocalHelper implements AuthenticatorHelper {

  protected final CredentialsDto userCredentials;
  /**
   * Starts empty, so with no rules every expiry check passes and help returns the subclass's
   * principal with only the power-user flag set.
   */
  protected Map<AuthenticationRules, AuthenticateRule> authenticationRules;
  /**
   * Switches errors and warnings to the 01-series codes and adds EAC01001 to failures.
   */
  protected boolean powerUser;

  protected DefaultLocalHelper(final CredentialsDto userCredentials) {
    this.userCredentials = userCredentials;
    this.authenticationRules = new EnumMap<>(AuthenticationRules.class);
  } //constructor(CredentialsDto)

  public DefaultLocalHelper powerUser(final boolean powerUser) {
    this.powerUser = powerUser;
    return this;
  } //powerUser

  /**
   * A null map is ignored; entries merge into the existing ones, and a repeated key replaces its
   * earlier rule.
   */
  public DefaultLocalHelper authenticationRules(final Map<AuthenticationRules, AuthenticateRule> authenticationRules) {
    if (null != authenticationRules) {
      this.authenticationRules.putAll(authenticationRules);
    }
    return this;
  } //authenticationRules

  /**
   * Example: a non-power user has an expired secret, ERROR_ON_SECRET_EXPIRED is set and there is
   * no reset option. The expiry check throws EAC00005, and validateRuleOnError then adds a
   * suppressed EAC20005.
   */
  @Override
  public final Principal help(final Credentials credentials) throws ACException {
    try {
      final TrinityPrincipal principal = this.validateAuthentication(credentials);
      principal.setPowerUser(this.powerUser);
      if (!this.isValidSecretExpiredRules()) {
        principal.addSuppressedError(new ACException(this.powerUser ? ErrorCodes.WAC01005 : ErrorCodes.WAC00005));
        principal.setCredentialsExpiredWarning(true);
      }
      if (this.isValidCredentialsPriorExpireRule()) {
        principal.setCredentialsExpirationWarning(true);
      }
      return principal;
    } catch (ACException error) {
      //common rules for failed authentication
      throw this.validateRuleOnError(error);
    }
  } //help(Credentials)

  /**
   * Like isValidSecretExpiredRules, but any failed ENFORCE_SECRET_EXPIRED rule throws, with no
   * ERROR_ON_SECRET_EXPIRED gate.
   */
  @Deprecated
  protected void validateValidCredentialsExpiredRule() throws ACException {
    if (!this.isValidSecretExpiredRule()) {
      //user's credentials were expired
      final ACException validCredentialsButExpiredError =
          new ACException(this.powerUser ? ErrorCodes.EAC01005 : ErrorCodes.EAC00005);
      if (!this.powerUser && !this.authenticationRules.containsKey(
          AuthenticationRules.ENABLE_RESET_EXPIRED_CREDENTIALS)) {
        //not power user but no option to reset expired credentials
        throw validCredentialsButExpiredError;
      }

      //user's credentials were expired, but allow reset password
      final ACException resetCredentialsError = new ACException(ErrorCodes.EAC00010);
      resetCredentialsError.addSuppressed(validCredentialsButExpiredError);
      throw resetCredentialsError;
    }
  } //validateValidCredentialsExpiredRule

  /**
   * Returns true, meaning a pre-expiry warning is due, only when both keys are present and the
   * PRIOR_CREDENTIALS_EXPIRE_DAYS rule rejects the update timestamp.
   */
  protected boolean isValidCredentialsPriorExpireRule() {
    if (this.authenticationRules.containsKey(AuthenticationRules.ERROR_ON_SECRET_EXPIRED)
        && this.authenticationRules.containsKey(AuthenticationRules.PRIOR_CREDENTIALS_EXPIRE_DAYS)) {
      final AuthenticateRule rule = this.authenticationRules.get(AuthenticationRules.PRIOR_CREDENTIALS_EXPIRE_DAYS);
      return !rule.isValid(this.userCredentials.getUpdateTimestamp());
    }
    return false;
  } //isValidCredentialsPriorExpireRule

  /**
   * Checking EAC20001 first returns unknown-user errors unchanged and skips the expiry rule, which
   * reads userCredentials; both subclasses throw that code when userCredentials is null.
   */
  protected ACException validateRuleOnError(final ACException error) {
    if (ErrorCodes.EAC20001 == error.getErrorCode()) {
      //for not found username,
      //return only EAC20001
      return error;
    }
    if (!this.isValidSecretExpiredRule()) {
      //user's credentials were expired
      error.addSuppressed(new ACException(this.powerUser ? ErrorCodes.EAC21005 : ErrorCodes.EAC20005));
    }
    if (this.powerUser) {
      error.addSuppressed(new ACException(ErrorCodes.EAC01001));
    }
    return error;
  } //validateRuleOnError

  protected abstract TrinityPrincipal validateAuthentication(final Credentials credentials) throws ACException;

  protected boolean isValidSecretExpiredRule() {
    if (this.authenticationRules.containsKey(AuthenticationRules.ENFORCE_SECRET_EXPIRED)) {
      final AuthenticateRule rule = this.authenticationRules.get(AuthenticationRules.ENFORCE_SECRET_EXPIRED);
      return rule.isValid(this.userCredentials.getUpdateTimestamp());
    }
    return true;
  } //isValidSecretExpiredRule

  /**
   * Returns false only for an expired secret without ERROR_ON_SECRET_EXPIRED, which help turns
   * into a warning. With that key it throws EAC00005 for a non-power user lacking
   * ENABLE_RESET_EXPIRED_CREDENTIALS, and otherwise EAC00010 carrying the expiry error as
   * suppressed.
   */
  protected boolean isValidSecretExpiredRules() throws ACException {
    if (!this.isValidSecretExpiredRule()) {
      if (!this.authenticationRules.containsKey(AuthenticationRules.ERROR_ON_SECRET_EXPIRED)) {
        return false;
      }

      //user's credentials were expired
      final ACException validCredentialsButExpiredError =
          new ACException(this.powerUser ? ErrorCodes.EAC01005 : ErrorCodes.EAC00005);
      if (!this.powerUser && !this.authenticationRules.containsKey(
          AuthenticationRules.ENABLE_RESET_EXPIRED_CREDENTIALS)) {
        //not power user but no option to reset expired credentials
        throw validCredentialsButExpiredError;
      }

      //user's credentials were expired, but allow reset password
      final ACException resetCredentialsError = new ACException(ErrorCodes.EAC00010);
      resetCredentialsError.addSuppressed(validCredentialsButExpiredError);
      throw resetCredentialsError;
    }
    return true;
  } //isValidSecretExpiredRules

} //class DefaultLocalHelper
