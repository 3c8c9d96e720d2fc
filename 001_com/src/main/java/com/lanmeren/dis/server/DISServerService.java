/*
 * Runs the DIS server as a network service: init takes IP and port overrides from the properties
 * source, and doStart prepares files and the database before launching the controller, registering
 * the RPC handler and starting a licence check. doStop shuts the controller down and stops that
 * same licence check, so it expects doStart to have run first. Both DTD helpers read the home and
 * config directory system properties that DISServer sets before creating this service.
 */
package com.lanmeren.dis.server;

import com.lanmeren.db.util.ConnectionUtil;
import com.lanmeren.dis.common.util.PropertiesUtil;
import com.lanmeren.dis.scl.LicenceCheckService;
import com.lanmeren.dis.scl.ServiceController;
import com.lanmeren.dis.scl.handler.ServiceManager;
import com.lanmeren.dis.scl.handler.ServiceManagerImpl;
import com.lanmeren.netservice.INetService;
import com.lanmeren.netservice.NetServerService;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DISServerService extends NetServerService {

	private final Logger log = LoggerFactory.getLogger(ServiceController.class);
	/**
	 * Static and assigned only in doStart; doStop relies on that assignment having happened.
	 */
	private static LicenceCheckService licCheck;

	// Print the class loader that loaded this class
	static {
		System.out.println("DISServerService: " + DISServerService.class.getClassLoader());
	}

	public void init() {
		String ip = PropertiesUtil.getSource("DIS_SERVER_IP");
		String port = PropertiesUtil.getSource("DIS_SERVER_PORT_TCP");
		// An empty value keeps the IP or port the base class already holds.
		if (ip.length() > 0) {
			this.setIp(ip);
		}
		if (port.length() > 0) {
			this.setPort(port);
		}

	}

	@Override
	public INetService.ServerStatus doStart() {
		// Move DTD files into work/_service
		copyInformaticDTD();
		copyCognosDTD();
		checkTrinityUserTable();
		// 启动Controller
		ServiceController.launch(ip);
		// set handler
		setRpcHandler(ServiceManager.class, ServiceManagerImpl.class);
		licCheck = new LicenceCheckService();
		licCheck.start();
		super.serviceName = "DISSERVER";
		// RUNNING is returned whenever the steps above finish without throwing; an exception from
		// any of them propagates to the caller instead.
		return INetService.ServerStatus.RUNNING;
	}

	@Override
	public void doStop() {
		// 停止Controller
		ServiceController.shutdown();
		licCheck.stop();
	}

	@Override
	public void doReload() {
	}

	private void copyInformaticDTD() {
		String cfgDir = System.getProperty("com.lanmeren.dis.server.config.dir");
		File dtdFile = new File(cfgDir, "powrmart.dtd");

		String serverHome = System.getProperty("com.lanmeren.dis.server.home");
		File workServiceDir = new File(serverHome, "work/_service");
		if (!workServiceDir.exists()) {
			workServiceDir.mkdirs();
		}

		if (dtdFile.exists()) {
			// renameTo moves rather than copies, so after a successful move the file is gone from
			// cfg and later starts skip this step; a failed move, such as across file systems,
			// only logs a warning.
			if (dtdFile.renameTo(new File(workServiceDir, "powrmart.dtd"))) {
				log.info("Copy Informatic DTD File to " + workServiceDir.getAbsolutePath());
			} else {
				log.warn("Failed to move Informatic DTD File to " + workServiceDir.getAbsolutePath());
			}
		}
	}

	private void copyCognosDTD() {
		String cfgDir = System.getProperty("com.lanmeren.dis.server.config.dir");
		File dtdFile = new File(cfgDir, "cwm.dtd");

		String serverHome = System.getProperty("com.lanmeren.dis.server.home");
		File workServiceDir = new File(serverHome, "work/_service");
		if (!workServiceDir.exists()) {
			workServiceDir.mkdirs();
		}

		if (dtdFile.exists()) {
			if (dtdFile.renameTo(new File(workServiceDir, "cwm.dtd"))) {
				log.info("Copy Cognos DTD File to " + workServiceDir.getAbsolutePath());
			} else {
				log.warn("Failed to move Cognos DTD File to " + workServiceDir.getAbsolutePath());
			}
		}
	}

	// Adds the localaccount and onlyforexecution columns when the select fails
	private void checkTrinityUserTable() {
		Connection con = null;
		PreparedStatement ps = null;
		String sql = "select localaccount from trinityuser";
		try {
			con = ConnectionUtil.getConnection();
			ps = con.prepareStatement(sql);
			// Any SQLException from this query, not only a missing column, leads to the alter
			// statements below.
			ps.executeQuery();
		} catch (SQLException e) {
			// A null connection means getConnection itself failed, so no schema change is tried;
			// the finally block still runs after this return.
			if (con == null) {
				log.error("Failed to obtain database connection to check trinityuser table", e);
				return;
			}
			try {
				sql = "alter table trinityuser add column localaccount character(1);";
				PreparedStatement ps_1 = con.prepareStatement(sql);
				ps_1.execute();
				ps_1.close();
				// Runs only if the first alter succeeded, since both share one try block.
				sql = "alter table trinityuser add column onlyforexecution character(1);";
				PreparedStatement ps_2 = con.prepareStatement(sql);
				ps_2.execute();
				ps_2.close();
			} catch (SQLException e1) {
				log.error("Failed to add columns to trinityuser table", e1);
			}
		} finally
		{
			// Closes statement and connection on every path, including the early return above.
			try
			{
				if(ps != null) ps.close();
				if(con != null) con.close();
			}
			catch(SQLException se)
			{
				se.printStackTrace();
			}
		}
	}
}
