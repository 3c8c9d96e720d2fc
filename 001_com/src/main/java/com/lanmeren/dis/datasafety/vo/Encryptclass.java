package com.lanmeren.dis.datasafety.vo;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A row of encryptclass: the algorithm (AES, DES or MD5) and key that an encryption class uses.
 */
public class Encryptclass {

	private String name;
	private String algorithm;
	private String key;
	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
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
	public static Encryptclass parse(ResultSet rs) throws SQLException {
		Encryptclass c = new Encryptclass();
		c.name = rs.getString("name");
		c.algorithm = rs.getString("algorithm");
		c.key = rs.getString("key");
		c.description = rs.getString("description");
		return c;
	}
}
