/*
 * Base for operations that act as their own executable, with a volatile status that getStatus
 * reads.
 */
package com.lanmeren.bd.op;

import com.lanmeren.bd.BDException;
import com.lanmeren.bd.BDStatus;

public abstract class DefaultBDExecOp<E> extends AbstractBDOp implements BDExecutable<E>{

	protected volatile BDStatus status = BDStatus.none;

	@Override
	public void setExecutable(BDExecutable<?> executable) {
		// do nothing
	}

	@Override
	public BDStatus getStatus() {
		return status;
	}

	/**
	 * Building the exception also sets status to error, even if it is never thrown.
	 */
	protected BDException newBDException(String msg, Throwable cause, int code){
		status = BDStatus.error;
		String message = "[error][" + getClass() + "] " + msg;
		return new BDException(message, cause, code);
	}

}
