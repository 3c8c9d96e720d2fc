/*
 * Exception for executable monitor failures; each constructor passes BDConstant.exitCode to
 * BDException together with the given message, cause or both.
 */
package com.lanmeren.bd.monitor.executor;

import com.lanmeren.bd.BDConstant;
import com.lanmeren.bd.BDException;

public class BDExecutableMonitorException extends BDException {

	private static final long serialVersionUID = 3850156751163440695L;

	public BDExecutableMonitorException(String message, Throwable cause) {
		super(message, cause, BDConstant.exitCode);
	}
	
	public BDExecutableMonitorException(String message) {
		super(message, BDConstant.exitCode);
	}

	public BDExecutableMonitorException(Throwable cause) {
		super(cause, BDConstant.exitCode);
	}

}
