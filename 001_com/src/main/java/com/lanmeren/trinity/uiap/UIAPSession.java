package com.lanmeren.trinity.uiap;

import com.lanmeren.tcprpc.RpcSession;
import com.lanmeren.trinity.lib.util.RpcSessionUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;

/**
 * The web service's RPC session to the UIAP server (JFDServerMain): its host is disconfig
 * server/serverIP and its port uiap/serverPort.
 */
public class UIAPSession extends RpcSession implements AutoCloseable {

	public static final String MODULE = "uiap";

	public static UIAPSession createSession() throws IOException, SQLException {
		InetSocketAddress address = RpcSessionUtil.serverAddress(MODULE);
		return new UIAPSession(address.getHostString(), address.getPort());
	}

	private UIAPSession(String ip, int port) throws UnknownHostException, IOException {
		super(ip, port);
	}
}
