/*
 * Fills the plugins of one VODataManagement with properties read from XML connection definitions.
 * loadPluginProperties walks the plugins and gets each plugin's XML from resolveXml, which uses
 * the inherited getConnectionInfo. When the url holds joined specs, resolveXml first lets
 * applyPluginSpecs append index-suffixed properties and choose the plugin's own url. Each parsed
 * XML entry then either overwrites same-named properties or is appended under a key built by
 * formatKey, and addLibVersions finally appends LIB_VER entries. setUuid separately overwrites
 * UUID properties. All methods change the shared plugin objects in place, and each plugin they
 * reach needs a non-null property list.
 */
package com.lanmeren.jcs.server.xml.dm;

import com.lanmeren.jcs.server.dispatcher.JobDispatcherShareFunction;
import com.lanmeren.jcs.server.utility.XMLDataUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DMAttributeUtility extends JobDispatcherShareFunction {
	/**
	 * The only state; the constructor keeps the caller's object itself, so the caller sees every
	 * change the methods below make to its plugins.
	 */
	private VODataManagement dataManagement;
	public DMAttributeUtility(VODataManagement vo) {
		this.dataManagement = vo;
	}
	
	@SuppressWarnings("unchecked")
	public VODataManagement getDataManagement() {
		return this.dataManagement;
	}
	
	/**
	 * Only null and zero length count as blank; a string of spaces is treated as real text.
	 */
	private boolean isBlank(String text) {
		return text == null || text.length() == 0;
	}
	
	/**
	 * Returns the text under the key "xml" of the connection info for the url, or null for a blank
	 * url or an unknown connection. Any '|' in the url sends it through applyPluginSpecs first,
	 * which rewrites the plugin's url and appends properties, so this call changes the plugin: for
	 * "1|/a.xml||2|/b.xml" the lookup then uses "/a.xml".
	 */
	@SuppressWarnings("unchecked")
	public String resolveXml(String url, VOPlugin plugin) {
		String xml = null;
		if (isBlank(url)) {
			return xml;
		}
		
		if (url.indexOf('|') > -1) {
			String[] connURL = url.split("\\|\\|");
			this.applyPluginSpecs(plugin, connURL);
			// If no spec had prefix 1, this is the "" that applyPluginSpecs set.
			url = plugin.getUrl();
		}
		
		HashMap infoInHashMap = this.getConnectionInfo(url);
		if (infoInHashMap == null) {
			return xml;
		}
		xml = (String) infoInHashMap.get("xml");
		return xml;
	}
	
	/**
	 * Sets the value on every property whose name matches ignoring case, not only the first, and
	 * reports whether any matched so the caller knows to append instead.
	 */
	@SuppressWarnings("unchecked")
	private boolean updateProperty(String propertyName, String propertyValue, VOPlugin plugin) {
		boolean hasUpdated = false;
		
		List<VOProperty> properties = plugin.getProperties();
		for (VOProperty property : properties) {
			if (property.getName().equalsIgnoreCase(propertyName)) {
				property.setValue(propertyValue);
				hasUpdated = true;
			}
		}
		return hasUpdated;
	}
	
	/**
	 * Only for the key hadoopType (any case) with one of five known values does this append a
	 * LIB_TYPE of BIGDATA and a matching LIB_NAME; it never checks for existing entries.
	 * addLibVersions later reads the LIB_NAME set here.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	private void addHadoopProperties(String xmlPropertyName, String xmlPropertyValue, VOPlugin plugin) {
		VOProperty p0 = null;
		VOProperty p1 = null;
		if ("hadoopType".equalsIgnoreCase(xmlPropertyName)) {
			if ("HDFS".equalsIgnoreCase(xmlPropertyValue)) {
				p0 = new VOProperty("LIB_TYPE", "BIGDATA");
				p1 = new VOProperty("LIB_NAME", "HDFS(hadoop1)");
			} else if ("HBase".equalsIgnoreCase(xmlPropertyValue)){
				p0 = new VOProperty("LIB_TYPE", "BIGDATA");
				p1 = new VOProperty("LIB_NAME", "HBase0.92.1");
			} else if ("Hive".equalsIgnoreCase(xmlPropertyValue)) {
				p0 = new VOProperty("LIB_TYPE", "BIGDATA");
				p1 = new VOProperty("LIB_NAME", "Hive0.8.1");
			} else if ("Hive2".equalsIgnoreCase(xmlPropertyValue)) {
				p0 = new VOProperty("LIB_TYPE", "BIGDATA");
				p1 = new VOProperty("LIB_NAME", "Hive0.11.0");
			} else if ("MapReduce".equalsIgnoreCase(xmlPropertyValue)) {
				p0 = new VOProperty("LIB_TYPE", "BIGDATA");
				p1 = new VOProperty("LIB_NAME", "MapReduce");
			}
			
			if (p0 != null) {
				plugin.getProperties().add(p0);
				plugin.getProperties().add(p1);
			}
		}
	}
	
	/**
	 * Appends one LIB_VER property per library path. LIB_NAME, HADOOPTYPE and VERSION are read
	 * from the properties, the last match winning and "" when absent; a MapReduce or YARN type
	 * lists paths by plugin name and version, any other type lists paths by library name.
	 */
	@SuppressWarnings("unchecked")
	private void addLibVersions(VOPlugin plugin) {
		String libName = "";
		String type = "";
		String version = "";
		List<String> versions = null;
		for (VOProperty p : (List<VOProperty>) plugin.getProperties()) {
			if ("LIB_NAME".equalsIgnoreCase(p.getName())) {
				libName = p.getValue();
			}
			if ("HADOOPTYPE".equalsIgnoreCase(p.getName())) {
				type = p.getValue();
			}
			if ("VERSION".equalsIgnoreCase(p.getName())) {
				version = p.getValue();
			}
		}
		
		if ("MapReduce".equalsIgnoreCase(type) || "YARN".equalsIgnoreCase(type)) {
			String pluginName = plugin.getName();
			List<String> typedLibPaths = this.getLibPathsForPlugin(pluginName, version);
			List<String> cleanLibPaths = new ArrayList<String>();
			String compareString = "lib/bigdata/";
			String libPath = null;
			for (String libPa : typedLibPaths) {
				libPath = libPa;
				// Strips the leading folder, so "lib/bigdata/x/y.jar" becomes "x/y.jar"; other
				// paths are kept whole.
				if (libPa.startsWith(compareString)) {
					libPath = libPath.substring(compareString.length());
				}
				cleanLibPaths.add(libPath);
			}
			
			versions = cleanLibPaths;
		} else {
			versions = this.getConnectionLibPaths(libName);
		}
		
		// Earlier LIB_VER entries are not removed, so each run of loadPluginProperties appends
		// another set.
		for (String v : versions) {
			VOProperty pv = new VOProperty("LIB_VER", v);
			plugin.getProperties().add(pv);
		}
	}
	
	/**
	 * Plugins whose XML resolves blank are skipped entirely, including the LIB_VER step.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public void loadPluginProperties() {
		String url = "";
		String xmlText = "";
		HashMap<String, String> infoInHashMap = null;
		List<VOPlugin> plugins = this.dataManagement.getPlugins();
		for (VOPlugin plugin : plugins) {
			url = plugin.getUrl();
			xmlText = this.resolveXml(url, plugin);
			if (this.isBlank(xmlText)) {
				continue;
			}
			
			infoInHashMap = (HashMap<String, String>) new XMLDataUtility().parseXmlToMap(xmlText);
			String xmlPropertyName = "";
			String xmlPropertyValue = "";
			// The parsed map is a HashMap, so its entries, and the properties appended from them,
			// come in no fixed order.
			for (Iterator<String> it = infoInHashMap.keySet().iterator(); it.hasNext();) {
				xmlPropertyName = it.next();
				xmlPropertyValue = infoInHashMap.get(xmlPropertyName);
				
				// The check is case-sensitive: only a key spelled lib_name suppresses the derived
				// pair. Because the pair is added before the update below, a lib_type key handled
				// after it overwrites the added LIB_TYPE too.
				if (!infoInHashMap.containsKey("lib_name")) {
					this.addHadoopProperties(xmlPropertyName, xmlPropertyValue, plugin);
				}
				
				if (!this.updateProperty(xmlPropertyName, xmlPropertyValue, plugin)) {
					// Index 0 adds no suffix, so hadoopType is stored as HADOOPTYPE, the name
					// addLibVersions looks for.
					plugin.getProperties().add(new VOProperty(formatKey(xmlPropertyName, 0), xmlPropertyValue));
				}
			}
			this.addLibVersions(plugin);
		}
	}
	
	/**
	 * Overwrites every property named UUID, in any case, across all plugins; plugins without one
	 * get none added.
	 */
	@SuppressWarnings("unchecked")
	public void setUuid(String uuid) {
		List<VOPlugin> plugins = this.dataManagement.getPlugins();
		for (VOPlugin plugin : plugins) {
			List<VOProperty> properties = plugin.getProperties();
			for (VOProperty property : properties) {
				if (property.getName().equalsIgnoreCase("UUID")) {
					property.setValue(uuid);
				}
			}
		}
	}

	/**
	 * Each spec is "prefix|value". Prefix 1 names the plugin's own url, the last such spec winning
	 * and the url staying "" without one. Any other prefix has its connection XML parsed and each
	 * entry appended, never merged, under formatKey(name, prefix - 1), so prefix 3 with key host
	 * gives HOST:TRCN2.
	 */
	@SuppressWarnings("unchecked")
	private void applyPluginSpecs(VOPlugin plugin, String[] pluginSpecs) {
		HashMap infoInHashMap = null;
		String urlValue = null;
		String prefix = null;
		String xmlPropertyName = null;
		String xmlPropertyValue = null;
		VOProperty property = null;
		XMLDataUtility xmlDataUtility = new XMLDataUtility();
		plugin.setUrl("");
		for (int i = 0; i < pluginSpecs.length; i++) {
			//0|/abcd.xml, prefix is 0, urlValue is /abcd.xml
			prefix = pluginSpecs[i].split("\\|")[0];
			// A spec with no '|' has no second part and throws ArrayIndexOutOfBoundsException.
			urlValue = pluginSpecs[i].split("\\|")[1];
			
			if ("1".equals(prefix)) {
				plugin.setUrl(urlValue);
				continue;
			}
			
			// Unknown connections are skipped; a non-numeric prefix only fails at parseInt, once a
			// connection is found.
			infoInHashMap = this.getConnectionInfo(urlValue);
			if (infoInHashMap == null) {
				continue;
			}
			String xml = (String) infoInHashMap.get("xml");
			infoInHashMap = (HashMap<String, String>) xmlDataUtility.parseXmlToMap(xml);
			for (Iterator<String> it = infoInHashMap.keySet().iterator(); it.hasNext();) {
				xmlPropertyName = it.next();
				xmlPropertyValue = (String) infoInHashMap.get(xmlPropertyName);
				property = new VOProperty(formatKey(xmlPropertyName, Integer.parseInt(prefix) - 1), xmlPropertyValue);
				plugin.getProperties().add(property);
			}
		}
	}
	
	/**
	 * Keys starting with prefix keep their case; suffix joins a key to its connection index.
	 */
	private final String prefix = "TREXT:";
	private final String suffix = ":TRCN";
	
	// Upper-cases keys that are not extension keys and appends the connection index when it is positive.
	private String formatKey(String key, int i) {
		if (key == null) {
			return key;
		}
		
		if (!key.startsWith(prefix)) {
			key = key.toUpperCase();
		}
		
		// Zero and negative indexes add nothing: formatKey("host", 0) gives HOST, while
		// formatKey("TREXT:a", 2) gives TREXT:a:TRCN2.
		if (i > 0) {
			key = key.concat(suffix).concat(String.valueOf(i));
		}
		return key;
	}
}
