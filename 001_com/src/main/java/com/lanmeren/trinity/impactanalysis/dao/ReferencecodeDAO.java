/*
 * Looks up a reference value by its object and code.
 */
package com.lanmeren.trinity.impactanalysis.dao;

public interface ReferencecodeDAO {
	public String getReferenceValue(String referenceObject, String referenceCode);
}
