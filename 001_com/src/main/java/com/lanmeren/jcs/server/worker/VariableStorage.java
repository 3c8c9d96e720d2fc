/*
 * Holds one named, typed set of string key/value pairs, which VariableReplacer reads through get.
 * Access to the values is serialized on the instance.
 */
package com.lanmeren.jcs.server.worker;

import java.util.HashMap;
import java.util.Map;

public class VariableStorage {

	private String name = "";
	private String type = "";

	private Map values = new HashMap();

	public VariableStorage() {

	}

	public void setEntry(String name, String type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * The type letter is compared case-sensitively, so "d" is not type D.
	 */
	public boolean isTypeD() {
		if (this.type.equals("D")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isTypeE() {
		if (this.type.equals("E")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isTypeC() {
		if (this.type.equals("C")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clear and copy run under the same monitor as get, so a reader never sees a half-replaced
	 * map.
	 */
	public synchronized void replaceAll(Map items) {

		this.values.clear();
		this.values.putAll(items);
	}

	public synchronized String get(String key) {

		return (String) this.values.get(key);
	}

	public synchronized void put(String key, String value) {

		this.values.put(key, value);
	}
}
