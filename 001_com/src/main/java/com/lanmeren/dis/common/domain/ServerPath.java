package com.lanmeren.dis.common.domain;

import java.io.File;

/**
 * The folders of the server home (the system property com.lanmeren.dis.server.home), each ending
 * with a separator: lib/ with the service module jars in lib/service/, and work/.
 */
public final class ServerPath {

	private ServerPath() {
	}

	public static final String SERVER_HOME = System.getProperty("com.lanmeren.dis.server.home") + File.separator;
	public static final String SERVER_LIB_PATH = SERVER_HOME + "lib" + File.separator;
	public static final String SERVER_SERVICE_PATH = SERVER_LIB_PATH + "service" + File.separator;
	public static final String SERVER_WORK_PATH = SERVER_HOME + "work" + File.separator;
}
