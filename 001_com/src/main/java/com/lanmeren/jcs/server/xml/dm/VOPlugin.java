/*
 * Holds one plugin's configuration: its fixed type, naming and url strings, raw lists of
 * properties, filters, mappings, params and columns, header, settings and options maps, and XML
 * metadata. Instances come only from create, which accepts exactly the four type constants and
 * returns null for anything else, so callers must check the result; type has no setter and cannot
 * change afterwards. Every other field starts null, and DMAttributeUtility appends VOProperty
 * entries to the properties list in place, so that list must be set first.
 */
package com.lanmeren.jcs.server.xml.dm;

import java.util.HashMap;
import java.util.List;

public class VOPlugin {
	public static final String TYPE_WRITER = "writer";
	public static final String TYPE_READER = "reader";
	public static final String TYPE_TRANSFORMER = "transformer";
	public static final String TYPE_CDC = "cdc";
	
	private String type;
	private String path;
	private String name;
	private String description;
	private String alias;
	private String url;
	private HashMap headers;
	/**
	 * A raw list; DMAttributeUtility treats its entries as VOProperty and adds to it directly.
	 */
	private List properties;
	private List filters;
	private List mappings;
	private List params;
	private List columns;
	private String encoding;
	private VOXMLMeta meta;
	private HashMap settings;
	private HashMap options;
	
	/**
	 * Matching is exact and case-sensitive: "writer" gives a plugin, while "Writer" or null gives
	 * null.
	 */
	public static VOPlugin create(String type) {
		if (TYPE_WRITER.equals(type)||TYPE_READER.equals(type)||TYPE_TRANSFORMER.equals(type)||TYPE_CDC.equals(type)) {
			return new VOPlugin(type);
		} else {
			return null;
		}
	}
	
	/**
	 * Being private, it is reached only through create, so every instance carries one of the four
	 * types.
	 */
	private VOPlugin(String type) {
        this.type = type;
    }
	
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public HashMap getSettings() {
		return settings;
	}

	public void setSettings(HashMap settings) {
		this.settings = settings;
	}

	public HashMap getOptions() {
		return options;
	}

	public void setOptions(HashMap options) {
		this.options = options;
	}

	public List getColumns() {
		return columns;
	}
	
	public void setColumns(List columns) {
		this.columns = columns;
	}
	
	public String getEncoding() {
		return encoding;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public List getParams() {
		return params;
	}
	
	public void setParams(List params) {
		this.params = params;
	}
	
	public String getType() {
		return type;
	}

	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * DMAttributeUtility reads this url and, when it holds '|'-joined specs, rewrites it to one
	 * connection path or to "".
	 */
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public HashMap getHeaders() {
		return headers;
	}
	
	public void setHeaders(HashMap headers) {
		this.headers = headers;
	}
	
	public List getProperties() {
		return properties;
	}
	
	public void setProperties(List properties) {
		this.properties = properties;
	}
	
	public List getFilters() {
		return filters;
	}
	
	public void setFilters(List filters) {
		this.filters = filters;
	}
	
	public List getMappings() {
		return mappings;
	}
	
	public void setMappings(List mappings) {
		this.mappings = mappings;
	}
	
	public VOXMLMeta getMeta() {
		return meta;
	}
	
	public void setMeta(VOXMLMeta meta) {
		this.meta = meta;
	}

}
