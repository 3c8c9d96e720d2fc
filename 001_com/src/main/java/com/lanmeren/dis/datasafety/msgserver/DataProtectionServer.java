/*
 * Message server for the data-protection service. On construction it reads its bind address and
 * port from the disconfig table. For each accepted socket it hands the connection to a new
 * DataProtectionService.
 */
package com.lanmeren.dis.datasafety.msgserver;

import com.lanmeren.dis.datasafety.dao.DataSafeDao;
import com.lanmeren.dis.datasafety.dao.DataSafeDaoImpl;
import com.lanmeren.tcpmsg.MsgServer;
import com.lanmeren.tcpmsg.MsgService;

import java.io.IOException;
import java.net.Socket;

public class DataProtectionServer extends MsgServer{
	private String host;
	private String port;
	public DataProtectionServer() throws NumberFormatException, IOException {
		DataSafeDao dao = new DataSafeDaoImpl();
		this.host = dao.queryServerIp();
		this.port = dao.queryBorkerPort();
		// The port is stored as text. If the setting is missing, the DAO returns an empty string,
		// and Integer.valueOf throws NumberFormatException out of the constructor.
		bind(host, Integer.valueOf(port));	
	}

	@Override
	public MsgService getService(Socket sckt, MsgServer server) throws IOException {
		return new DataProtectionService(sckt, server);
	}

}
