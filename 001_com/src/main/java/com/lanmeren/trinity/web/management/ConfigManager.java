/*
 * Reads named configuration values through the base class's cached lookup and converts the known
 * settings to typed values, with fallbacks.
 */
package com.lanmeren.trinity.web.management;

import com.lanmeren.trinity.web.management.db.ExternalDBService;
import com.lanmeren.trinity.web.management.db.InMemoryDBService;
import com.lanmeren.trinity.web.management.model.impl.WSConfigDTO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigManager extends AbstractManager {
	@Autowired
	private ExternalDBService<WSConfigDTO> externalDBService;
	@Autowired
	private InMemoryDBService<WSConfigDTO> inMemoryDBService;
	private Logger log = LoggerFactory.getLogger(ConfigManager.class);

	public int getSessionExpireTime() {
		// A missing value arrives as null, which Integer.parseInt rejects with
		// NumberFormatException, so a setting that is missing or not a number yields 0.
		String value = getValue("session.expire.time");
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getJwtTokenSecret() {
		return getValue("jwt.token.secret");
	}

	public int getDataSynchronizeRate() {
		try {
			return Integer.parseInt(getValue("data.synchronize.rate"));
		} catch (NumberFormatException e) {
			// fall back to the default rate
		}

		// Used when the rate is missing or not a whole number.
		return 600;
	}

	private String getValue(String configName) {
		// Only the first matching row's value is used, and null means no row was found in memory
		// or in the external DB.
		String whereClause = "WHERE configname='" + configName + "';";
		List<WSConfigDTO> configs = getByWhereClause(whereClause);
		if (configs == null || configs.size() == 0) {
			return null;
		} else {
			return configs.get(0).getValue();
		}
	}

	@Override
	protected ExternalDBService<WSConfigDTO> getExternalDBService() {
		return externalDBService;
	}

	@Override
	protected InMemoryDBService<WSConfigDTO> getInMemoryDBService() {
		return inMemoryDBService;
	}

	@Override
	protected String getDTOName() {
		return "config";
	}

	@Override
	protected Logger getLog() {
		return log;
	}
}
