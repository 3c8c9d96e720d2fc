/*
 * Command-line entry and lifecycle for the data protection network service: main passes the first
 * argument to executeCommand, and doStart and doStop start and stop a DataProtectionServer. The
 * constructor reads the SSL flag from dis.server.properties under the dis.home directory and gets
 * host and broker port from DataSafeDao; these values are only logged here. The server instance is
 * held in a static field, so doStop works on whatever doStart last created.
 */
package com.lanmeren.dis.datasafety.server;

import com.lanmeren.dis.datasafety.dao.DataSafeDao;
import com.lanmeren.dis.datasafety.dao.DataSafeDaoImpl;
import com.lanmeren.dis.datasafety.msgserver.DataProtectionServer;
import com.lanmeren.license.function.StartupInterface;
import com.lanmeren.netservice.INetService;
import com.lanmeren.netservice.NetServerService;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSafetyServer extends NetServerService implements StartupInterface {
    private static final Logger log = LoggerFactory.getLogger(DataSafetyServer.class);
    /**
     * Resolved from the dis.home system property when each instance is created.
     */
    private String serverConfig = System.getProperty("dis.home") + File.separator + "cfg/dis.server.properties";
    private String host;
    private String port;
    private boolean enableSSL = false;

    /**
     * Always true here, so the constructor and doStart take their main branch; when false, doStart
     * reports LICENSE_DI_ERROR without starting anything.
     */
    boolean licenseCheck = true;

    /**
     * doStop calls it directly, so it assumes doStart has already assigned it.
     */
    private static DataProtectionServer workServer;

    public static void main(String[] args) {
        if (args.length == 0) {
            log.warn("Please assign operation. -start or -stop");
            return;
        }
        try {
            DataSafetyServer server = new DataSafetyServer();
            // Only args[0] is used; any exception from construction or the command is logged, not
            // rethrown.
            server.executeCommand(args[0]);
        } catch (Exception e) {
            log.error("Error in Data Safety Server: ", e);
        }
    }

    public DataSafetyServer() {
        if (licenseCheck) {
            Properties prop = new Properties();
            File f = new File(serverConfig);
            try {
                try (FileInputStream in = new FileInputStream(f)) {
                    prop.load(in);
                }
                enableSSL = Boolean.valueOf(prop.getProperty("DS_SSL_ENABLE"));
                DataSafeDao dao = new DataSafeDaoImpl();
                this.host = dao.queryServerIp();
                this.port = dao.queryBorkerPort();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void doReload() {
    }

    @Override
    public INetService.ServerStatus doStart() {
        if (licenseCheck) {
            try {
                workServer = new DataProtectionServer();
                workServer.start();
                log.info("DataProtection service start ip: " + this.host + ", port: " + this.port);
                log.info("DataPprotection service SSL enable: "+this.enableSSL);
            } catch (Exception e) {
                log.error("Unable to start Data Protection Server", e);
                // A start failure is reported as STOP instead of being thrown.
                return INetService.ServerStatus.STOP;
            }
            return INetService.ServerStatus.RUNNING;
        } else {
            return INetService.ServerStatus.LICENSE_DI_ERROR;
        }
    }

    @Override
    public void doStop() {
        workServer.stopServer();
        log.info("Data Protection service stop");
    }

    @Override
    public void di(String conf) throws Exception {

    }

}
