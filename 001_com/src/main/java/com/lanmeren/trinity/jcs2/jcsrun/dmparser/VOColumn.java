/*
 * Holds the attributes of one column element as plain strings, set and read through bean
 * accessors. Nothing is parsed or checked here, so settings such as min, max, trim or nullif stay
 * text until a caller converts them. Every field is null until its setter runs, and a getter
 * returns exactly what was set.
 */
package com.lanmeren.trinity.jcs2.jcsrun.dmparser;

/**
 * A column element of a DM plugin.
 */
public class VOColumn {

	private String id;
	private String type;
	private String name;
	private String dbtype;
	/**
	 * Kept as text, so a caller comparing min and max must parse them first: as strings, "10"
	 * sorts before "9".
	 */
	private String min;
	private String max;
	private String encoding;
	private String key;
	private String out;
	private String trim;
	private String filternewline;
	private String nullif;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDbtype() {
		return dbtype;
	}

	public void setDbtype(String dbtype) {
		this.dbtype = dbtype;
	}

	public String getMin() {
		return min;
	}

	public void setMin(String min) {
		this.min = min;
	}

	public String getMax() {
		return max;
	}

	public void setMax(String max) {
		this.max = max;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getOut() {
		return out;
	}

	public void setOut(String out) {
		this.out = out;
	}

	public String getTrim() {
		return trim;
	}

	public void setTrim(String trim) {
		this.trim = trim;
	}

	public String getFilternewline() {
		return filternewline;
	}

	public void setFilternewline(String filternewline) {
		this.filternewline = filternewline;
	}

	public String getNullif() {
		return nullif;
	}

	public void setNullif(String nullif) {
		this.nullif = nullif;
	}

}
