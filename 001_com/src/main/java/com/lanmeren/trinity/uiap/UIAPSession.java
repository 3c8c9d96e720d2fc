package com.lanmeren.trinity.uiap;

import com.lanmeren.tcprpc.RpcSession;
import com.lanmeren.trinity.SpringContextUtil;
import com.lanmeren.trinity.db.dis.IDBDisConfig;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The web service's RPC session to the UIAP server (JFDServerMain): its host is disconfig
 * server/serverIP and its port uiap/serverPort.
 */
public class UIAPSession extends RpcSession implements AutoCloseable {

	public static final String MODULE = "uiap";

	public static UIAPSession createSession() throws IOException, SQLException {
		IDBDisConfig dbDisConfig = SpringContextUtil.getContext().getBean(IDBDisConfig.class);
		try (Connection connection = ConnectionUtil.getConnection()) {
			Map<String, Object> record = new HashMap<>();
			dbDisConfig.getRecordsByPK(connection, "server", "serverIP", record);
			String ip = (String) record.get("Value");
			record.clear();
			dbDisConfig.getRecordsByPK(connection, MODULE, "serverPort", record);
			String port = (String) record.get("Value");
			if (StringUtils.isAnyBlank(ip, port) || !NumberUtils.isDigits(port)) {
				throw new JCSRuntimeException("Can not find '" + MODULE + "' ip or port.");
			}
			return new UIAPSession(ip, Integer.parseInt(port));
		}
	}

	private UIAPSession(String ip, int port) throws UnknownHostException, IOException {
		super(ip, port);
	}

	@Override
	public void close() throws IOException {
		super.close();
	}
}
