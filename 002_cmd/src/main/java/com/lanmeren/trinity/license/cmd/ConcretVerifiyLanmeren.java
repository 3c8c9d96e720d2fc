package com.lanmeren.trinity.license.cmd;

import io.jsonwebtoken.SignatureException;

/**
 * Verifies the LicenseCmd password, a token signed with the maker's key. That key is not in this tree
 * and none is made for it, so no password is accepted: every token fails as a bad signature.
 */
public class ConcretVerifiyLanmeren implements Verifiy {

	@SuppressWarnings("deprecation")
	public boolean verification(String token) throws SignatureException {
		throw new SignatureException("JWT signature cannot be verified: the LicenseCmd key is not installed.");
	}
}
