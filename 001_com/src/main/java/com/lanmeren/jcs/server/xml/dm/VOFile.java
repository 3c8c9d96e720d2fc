/*
 * Describes a file by name, path, type and size, all kept as plain strings with no checks; each
 * field stays null until its setter runs.
 */
package com.lanmeren.jcs.server.xml.dm;

public class VOFile {
	private String name;
	private String path;
	private String fileType;
	private String size;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getFileType() {
		return fileType;
	}
	
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	
	public String getSize() {
		return size;
	}
	
	public void setSize(String size) {
		this.size = size;
	}
}
