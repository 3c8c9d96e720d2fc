package com.lanmeren.dis.datasafety.vo;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A row of maskclass: the pattern of a masking class and the symbol that it masks with.
 */
public class Maskclass {

	private String name;
	private String pattern;
	private String symbol;
	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The current row of rs, by column name.
	 */
	public static Maskclass parse(ResultSet rs) throws SQLException {
		Maskclass c = new Maskclass();
		c.name = rs.getString("name");
		c.pattern = rs.getString("pattern");
		c.symbol = rs.getString("symbol");
		c.description = rs.getString("description");
		return c;
	}
}
