/*
 * Declares one lookup resolving a library key to a path.
 */
package com.lanmeren.trinity.dao;

public interface IConnectionLibRefDAO {
	
	public String getLibPathByKey(String libKey) throws Exception;
}
