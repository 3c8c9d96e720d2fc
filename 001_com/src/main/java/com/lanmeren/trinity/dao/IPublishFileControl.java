/*
 * Declares access to file configuration as string maps, and to a file's contents as raw bytes
 * looked up by file name.
 */
package com.lanmeren.trinity.dao;

import java.util.Map;

public interface IPublishFileControl {

	public Map<String, String> getFileConfig();	
	public Map<String, String> getFileConfig(String fileType);
	public byte[] getFile(String fileName);
	public Map<String, String> getFileConfigForAdminUI();
}
