/*
 * Declares one rollback by UUID and job version, returning an int.
 */
package com.lanmeren.trinity.dao;

public interface IMetaVersionService {
	public int
			rollback(
					String UUID,
					String jobVersion) throws Exception;
}
