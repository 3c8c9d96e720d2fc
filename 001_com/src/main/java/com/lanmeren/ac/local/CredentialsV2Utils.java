/*
 * Static helpers around the V2 type: hash returns the string form of a V2 built from the secret,
 * and isEquals checks a secret against a stored string and then destroys the V2.
 */
package com.lanmeren.ac.local;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.util.Log;

import javax.security.auth.DestroyFailedException;

public final class CredentialsV2Utils {

  private static Log log = Log.getLogger();

  public static boolean isEquals(String hashed, char[] secret)  throws ACException {
    final V2 obj = new V2(hashed);
    final boolean valid = obj.isEquals(secret);
    try {
      obj.destroy();
    } catch (DestroyFailedException ex) {
      log.error(ex);
    }
    return valid;
  } //isEquals

  public static String hash(char[] secret)  throws ACException {
    return new V2(secret).toString();
  } //hash

} //class CredentialsV2Utils
