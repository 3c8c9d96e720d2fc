/*
 * Holds a raw plugin list plus settings and options maps, all null until set; DMAttributeUtility
 * reads the plugins through getPlugins and changes them in place.
 */
package com.lanmeren.jcs.server.xml.dm;

import java.util.HashMap;
import java.util.List;

public class VODataManagement {
	private List plugins;
	private HashMap settings;
	private HashMap options;
	
	public HashMap getOptions() {
		return options;
	}

	public void setOptions(HashMap options) {
		this.options = options;
	}

	public HashMap getSettings() {
		return settings;
	}

	public void setSettings(HashMap settings) {
		this.settings = settings;
	}

	public List getPlugins() {
		return plugins;
	}
	
	public void setPlugins(List plugins) {
		this.plugins = plugins;
	}
}
