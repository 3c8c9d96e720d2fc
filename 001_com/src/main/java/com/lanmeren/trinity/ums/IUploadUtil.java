/*
 * Defines one upload operation: a prefix, a runtime id and bytes go in, a string comes out.
 */
package com.lanmeren.trinity.ums;

public interface IUploadUtil {
	/**
	 * Declared to throw Exception, so callers must catch or declare it.
	 */
	String upload(String prefix, String runtimeId, byte[] content) throws Exception;
}
