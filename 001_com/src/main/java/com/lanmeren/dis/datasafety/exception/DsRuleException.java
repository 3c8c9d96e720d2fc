/*
 * Checked exception that carries a message and, optionally, the exception that caused it.
 */
package com.lanmeren.dis.datasafety.exception;

public class DsRuleException extends Exception {
	private static final long serialVersionUID = -2657186936860389984L;

	public DsRuleException(String msg) {
		super(msg);
	}
	
	public DsRuleException(String msg, Exception e) {
		super(msg, e);
	}
	
}
