package com.lanmeren.bd.factory;

import com.lanmeren.bd.BDException;
import com.lanmeren.license.BDLicenseCheck;

/**
 * Builds objects from a context of type C. The result type BD is inferred at the call site, so a
 * wrong actual type fails there with a ClassCastException.
 */
public interface BDObjFactory<C> {

	/**
	 * construct an object by the given input context (config)
	 * 
	 * @param context context, input information to construct an object
	 * @return the produced object
	 * @throws BDException if cannot generate an object
	 */
	<BD> BD newInstance(C context) throws BDException;
	
	/**
	 * construct an object by the given id and input context (config)
	 * 
	 * @param id id to construct a specific object from one or more possible objects
	 * @param context context, input information to construct an object
	 * @return the produced object
	 * @throws BDException if cannot generate an object
	 */
	@BDLicenseCheck(id = "")
	<BD> BD newInstance(String id, C context) throws BDException;

}
