/*
 * Serializable value object describing one token class row, with five string fields. The static
 * parse method builds an instance from the ResultSet's current row by column name. All getters and
 * setters pass values through as they are, with no checks.
 */
package com.lanmeren.dis.datasafety.vo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Tokenclass implements Serializable {
	
	
  private static final long serialVersionUID = -3851534377326335642L;
	private String name;
	private String pattern;
	private String checksumrule;
    private String tokenmethod;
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
	public String getChecksumrule() {
		return checksumrule;
	}
	public void setChecksumrule(String checksumrule) {
		this.checksumrule = checksumrule;
	}
	public String getTokenmethod() {
		return tokenmethod;
	}
	public void setTokenmethod(String tokenmethod) {
		this.tokenmethod = tokenmethod;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * The cursor must already be on a row. A SQL NULL in any of the five columns becomes a null
	 * field, because getString returns null for it. A missing column raises SQLException, and no
	 * partly filled object is returned.
	 */
	public static Tokenclass parse(ResultSet rs) throws SQLException{
		Tokenclass tokenclass=new Tokenclass();
		tokenclass.setName(rs.getString("name"));
		tokenclass.setPattern(rs.getString("pattern"));
		tokenclass.setChecksumrule(rs.getString("checksumrule"));
		tokenclass.setTokenmethod(rs.getString("tokenmethod"));
		tokenclass.setDescription(rs.getString("description"));
		return tokenclass;
	}
	
	

}
