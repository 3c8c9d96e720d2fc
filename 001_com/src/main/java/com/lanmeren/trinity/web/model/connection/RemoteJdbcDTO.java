/*
 * Plain bean with no logic: each field has a getter and setter, and every value is exactly what
 * the caller last set, with quote starting at false and limit at 100.
 */
package com.lanmeren.trinity.web.model.connection;

/**
 * A JDBC target given in full by the caller (no stored connection): driver, URL and account, plus
 * the schema/table patterns and the column list, filter and row limit of a data preview.
 */
public class RemoteJdbcDTO {
	private String type;
	private String driver;
	private String url;
	private String user;
	private String password;
	private String schemaPattern;
	private String tablePattern;
	/**
	 * Kept as an array, so null and an empty array are both possible and are passed on unchanged.
	 */
	private String[] tableType;
	private String[] columns;
	/**
	 * A primitive, so it reads false until setQuote is called.
	 */
	private boolean quote;
	private String where;
	/**
	 * 100 holds only until setLimit is called; any int, zero or negative included, is stored
	 * without a check.
	 */
	private int limit = 100;
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDriver() {
		return driver;
	}
	public void setDriver(String driver) {
		this.driver = driver;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getSchemaPattern() {
		return schemaPattern;
	}
	public void setSchemaPattern(String schemaPattern) {
		this.schemaPattern = schemaPattern;
	}
	public String getTablePattern() {
		return tablePattern;
	}
	public void setTablePattern(String tablePattern) {
		this.tablePattern = tablePattern;
	}
	public String[] getTableType() {
		return tableType;
	}
	/**
	 * Stores the caller's array itself, so later changes the caller makes to that array show
	 * through getTableType.
	 */
	public void setTableType(String[] tableType) {
		this.tableType = tableType;
	}
	public String[] getColumns() {
		return columns;
	}
	/**
	 * Stores the caller's array itself, as setTableType does.
	 */
	public void setColumns(String[] columns) {
		this.columns = columns;
	}
	public boolean isQuote() {
		return quote;
	}
	public void setQuote(boolean quote) {
		this.quote = quote;
	}
	public String getWhere() {
		return where;
	}
	public void setWhere(String where) {
		this.where = where;
	}
	public int getLimit() {
		return limit;
	}
	public void setLimit(int limit) {
		this.limit = limit;
	}
}
