package com.lanmeren.dm.core;

import com.lanmeren.util.Crypto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one plugin: its named properties (the prop elements of the job's DM XML) and
 * the columns it reads and writes.
 */
public class DMProperty {

	private final Map<String, String> properties = new HashMap<String, String>();
	private ArrayList<DMMetaColumn> columnMeta;
	private ArrayList<DMMetaColumn> columnMetaOutput;

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/** The property opened with the given key (a password stored encrypted), or null. */
	public String getPropertyDecrypt(String name, String key) {
		String value = properties.get(name);
		return value == null ? null : Crypto.decrypt(value, key);
	}

	public int getPropertyInt(String name) {
		return Integer.parseInt(properties.get(name).trim());
	}

	public ArrayList<DMMetaColumn> getColumnMeta() {
		return columnMeta;
	}

	public void setColumnMeta(ArrayList<DMMetaColumn> columnMeta) {
		this.columnMeta = columnMeta;
	}

	public ArrayList<DMMetaColumn> getColumnMetaOutput() {
		return columnMetaOutput;
	}

	public void setColumnMetaOutput(ArrayList<DMMetaColumn> columnMetaOutput) {
		this.columnMetaOutput = columnMetaOutput;
	}
}
