package com.lanmeren.dis.scl.handler;

import com.lanmeren.db.util.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings of the service modules in disconfig: the server address (server/serverIP) and, per
 * module, its RPC port (serverPort), whether DISServer starts it (status "start"), its extra java
 * options (parameter) and whether it listens on every address (allIP "true").
 */
public class ModuleConfigService {

	private static final Logger log = LoggerFactory.getLogger(ModuleConfigService.class);

	private String value(String module, String configname) {
		try (Connection c = ConnectionUtil.getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT value FROM disconfig WHERE module = ? AND configname = ?")) {
			ps.setString(1, module);
			ps.setString(2, configname);
			ResultSet rs = ps.executeQuery();
			String v = rs.next() ? rs.getString(1) : null;
			return v == null ? "" : v.trim();
		} catch (SQLException e) {
			log.error("Cannot read disconfig " + module + "/" + configname, e);
			return "";
		}
	}

	public String getServerIP() {
		return value("server", "serverIP");
	}

	public String getServicePort(String module) {
		return value(module, "serverPort");
	}

	public String getModuleStatus(String module) {
		return value(module, "status");
	}

	public String getServiceStartParameter(String module) {
		return value(module, "parameter");
	}

	public boolean isAllIP(String module) {
		return "true".equalsIgnoreCase(value(module, "allIP"));
	}
}
