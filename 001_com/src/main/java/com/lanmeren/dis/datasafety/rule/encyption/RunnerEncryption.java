package com.lanmeren.dis.datasafety.rule.encyption;

/**
 * One encryption algorithm of the data protection service, with the key of its encryption class.
 */
public abstract class RunnerEncryption {

	protected String key;

	public void setKey(String key) {
		this.key = key == null ? "" : key;
	}

	public abstract String encrypt(String text) throws Exception;

	public abstract String decrypt(String text) throws Exception;
}
