/*
 * Holds one named configuration value and its description, for the Ignite store and a "ws.config"
 * table. configName is the indexed field and the primary key. The class does not override the
 * temp-data methods, so calling isTempData or setTempData on it throws.
 */
package com.lanmeren.trinity.web.management.model.impl;

import com.lanmeren.trinity.web.management.model.WebServiceDTO;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ignite.cache.query.annotations.QuerySqlField;

public class WSConfigDTO implements WebServiceDTO<WSConfigDTO>, Serializable {

	private static final long serialVersionUID = -2202757240365833233L;

	@QuerySqlField(index=true)
	private String configName;

	@QuerySqlField
    private String value;

	@QuerySqlField
    private String description;

	public String getConfigName() {
		return configName;
	}

	public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public void setConfigName(String configName) {
		this.configName = configName;
	}

	public void setValue(String value) {
        this.value = value;
    }

    public void setDescription(String description) {
        this.description = description;
    }

	/**
	 * The config name doubles as the Ignite cache key.
	 */
	@Override
	public String getPrimaryKey() {
		return this.configName;
	}

	@Override
	public String toString() {
		return "WSConfigDTO [configName=" + configName + ", value=" + value + ", description=" + description + "]";
	}

	@Override
	public String getTableName() {
		return "ws.config";
	}

	/**
	 * Three columns, in the order parseFields binds them as parameters 1 to 3.
	 */
	@Override
	public String[] getColumnNames() {
		return new String[] {"configName","value","description"};
	}

	@Override
	public String getPrimaryKeyColumnName() {
		return "configName";
	}

	/**
	 * All three fields are strings passed through unchanged, so unlike the dated DTOs neither
	 * mapping method dereferences a field.
	 */
	@Override
	public WSConfigDTO getDTO(ResultSet rs) throws SQLException {
		WSConfigDTO result = new WSConfigDTO();
		result.setConfigName(rs.getString("configName"));
		result.setValue(rs.getString("value"));
		result.setDescription(rs.getString("description"));
		return result;
	}

	@Override
	public void parseFields(PreparedStatement ps, WSConfigDTO webServiceDTO) throws SQLException {
		WSConfigDTO dto = webServiceDTO;
		ps.setString(1, dto.getConfigName());
		ps.setString(2, dto.getValue());
		ps.setString(3, dto.getDescription());
	}
}
