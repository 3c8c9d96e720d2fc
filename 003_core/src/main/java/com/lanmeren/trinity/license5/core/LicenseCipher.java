/*
 * Contract for turning license strings to and from encrypted form, in primary and secondary pairs.
 */
package com.lanmeren.trinity.license5.core;

public interface LicenseCipher {
	public String encryptPrimary(String license);
	
	public String decryptPrimary(String license);
	
	public String encryptSecondary(String license);
	
	public String decryptSecondary(String license);
}
