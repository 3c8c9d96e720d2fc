/*
 * Contract that maps a DTO to a database row. A DTO names its table, key column and columns,
 * builds itself from a ResultSet, and binds its fields to a PreparedStatement.
 */
package com.lanmeren.trinity.web.management.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface WebServiceDTO<T extends WebServiceDTO> {

	/**
	 * Both temp-data methods throw unless a DTO overrides them.
	 */
	@JsonIgnore
	default boolean isTempData() {
		throw new RuntimeException(getClass().getName() + " dosen't implement method isTempData() yet!");
	}

	@JsonIgnore
	default void setTempData(boolean isTempData) {
		throw new RuntimeException(getClass().getName() + " dosen't implement method setTempData(boolean) yet!");
	}

	@JsonIgnore
	String getPrimaryKey();

	@JsonIgnore
	String getTableName();

	@JsonIgnore
	String[] getColumnNames();

	@JsonIgnore
	String getPrimaryKeyColumnName();

	@JsonIgnore
	T getDTO(ResultSet rs) throws SQLException;

	@JsonIgnore
	void parseFields(PreparedStatement ps, T webServiceDTO) throws SQLException;
}
