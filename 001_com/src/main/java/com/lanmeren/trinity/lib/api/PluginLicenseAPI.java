/*
 * Fetches license rows for a set of keys in one query and converts them to PluginLicenseDTOs. The
 * connection is closed by try-with-resources.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBPluginLicense;
import com.lanmeren.trinity.web.model.PluginLicenseDTO;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class PluginLicenseAPI extends AbstractAPI<PluginLicenseDTO>{
	
	@Autowired
	private IDBPluginLicense dbPluginLicense;
	
	/**
	 * The set must be non-empty with no blank entries. PluginAPI.isPluginLicenseValid passes both
	 * plugin ids and license group names here.
	 */
	public List<PluginLicenseDTO> getPluginLicensesByPluginIds(@NotEmpty Set<@NotBlank String> pluginIds) throws SQLException {
		try (Connection connection = getConnection()) {
			return convertToDTOs(dbPluginLicense.getRecordsByPluginIds(connection, pluginIds));
		}
	}

}
