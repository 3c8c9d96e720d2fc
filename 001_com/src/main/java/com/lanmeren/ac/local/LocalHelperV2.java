/*
 * Checks local credentials by building a V2 from the stored secret and calling its isEquals with
 * the supplied secret; SSO credentials only need stored credentials to exist. The V2 is destroyed
 * in a finally block on every path. A failed destroy after a successful login becomes a WAC20001
 * warning on the principal.
 */
package com.lanmeren.ac.local;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.Credentials;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.SSOUsernameCredentials;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.UsernamePasswordCredentials;
import com.lanmeren.ac.dto.CredentialsDto;

import javax.security.auth.DestroyFailedException;

public class LocalHelperV2 extends DefaultLocalHelper {

  public LocalHelperV2(final CredentialsDto userCredentials) {
    super(userCredentials);
  } //constructor(CredentialsDto userCredentials)

  @Override
  protected TrinityPrincipal validateAuthentication(final Credentials credentials) throws ACException {
    if (credentials instanceof SSOUsernameCredentials) {
      if (null == this.userCredentials) {
        throw new ACException(ErrorCodes.EAC20001);
      }
      return new TrinityPrincipal(this.userCredentials.getUserid());
    }
    return this.validateUsernamePasswordCredentials(UsernamePasswordCredentials.class
        .cast(credentials));
  } //validateAuthentication

  private TrinityPrincipal validateUsernamePasswordCredentials(final UsernamePasswordCredentials credentials)
      throws ACException {
    // With no stored credentials a V2 is still built and isEquals still runs before EAC20001 is
    // thrown, so unknown users go through the same call as known ones.
    final V2 obj = this.userCredentials == null
        ? new V2()
        : new V2(this.userCredentials.getSecret());
    TrinityPrincipal principal = null;
    try {
      if (null == this.userCredentials) {
        obj.isEquals(credentials.getSecret());
        throw new ACException(ErrorCodes.EAC20001);
      } else {
        if (!obj.isEquals(credentials.getSecret())) {
          throw new ACException(ErrorCodes.EAC20002);
        }
        principal = new TrinityPrincipal(this.userCredentials.getUserid());
        return principal;
      }
    } finally { //ALWAYS
      try {
        obj.destroy();
      } catch (DestroyFailedException ex) {
        // Only a successful login has a principal to carry the warning; on failure the destroy
        // error is dropped and the original exception propagates.
        if (null != principal) {
          principal.addSuppressedError(new ACException(ex, ErrorCodes.WAC20001));
        }
      }
    }
  } //validateUsernamePasswordCredentials

} //class LocalHelperV2
