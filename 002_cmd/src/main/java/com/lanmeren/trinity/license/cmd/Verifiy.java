/*
 * Declares one check: verification takes a path, returns a boolean, and may throw the listed JWT
 * exceptions.
 */
package com.lanmeren.trinity.license.cmd;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.PrematureJwtException;
import io.jsonwebtoken.SignatureException;

public interface Verifiy {
	public boolean verification(String path) throws ExpiredJwtException, PrematureJwtException, SignatureException;
}
