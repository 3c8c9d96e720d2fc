/*
 * initialize builds a context of type E from configuration and nested parameters; execute and
 * uninitialize take that context, and getStatus reports state.
 */
package com.lanmeren.bd.op;

import com.lanmeren.bd.BDException;
import com.lanmeren.bd.BDStatus;

import java.util.Map;

public interface BDExecutable<E> {

	public E initialize(Map<String, String> configuration, Map<String, Map<String, String>> parameters) throws BDException ;

	public void execute(E e) throws BDException ;

	public void uninitialize(E e) throws BDException ;

	public BDStatus getStatus();

}
