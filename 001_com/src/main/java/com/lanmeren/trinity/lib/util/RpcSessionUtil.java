/*
 * Opens RPC sessions to a module's server, with the address looked up in configuration records
 * stored in the database. createSession asks serverAddress for the host and port, then calls one
 * of the private constructors, choosing the timeout variant only when a timeout is given. close
 * logs errors instead of throwing them, so a session can sit in try-with-resources without failing
 * the enclosing block.
 */
package com.lanmeren.trinity.lib.util;

import com.lanmeren.tcprpc.RpcSession;
import com.lanmeren.trinity.SpringContextUtil;
import com.lanmeren.trinity.db.dis.IDBDisConfig;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcSessionUtil extends RpcSession implements AutoCloseable {
    private Logger log = LoggerFactory.getLogger(RpcSessionUtil.class);

    public static RpcSessionUtil createSession(String module) throws IOException, SQLException {
        return createSession(module, null);
    }

    /**
     * A null timeout selects the superclass's two-argument constructor rather than passing any
     * default value.
     */
    public static RpcSessionUtil createSession(String module, Integer timeout) throws IOException, SQLException {
        InetSocketAddress address = serverAddress(module);
        if (timeout != null) {
            return new RpcSessionUtil(address.getHostString(), address.getPort(), timeout);
        } else {
            return new RpcSessionUtil(address.getHostString(), address.getPort());
        }
    }

    /**
     * The module's server, unresolved: the shared server IP (disconfig server/serverIP) and the
     * module's serverPort.
     */
    public static InetSocketAddress serverAddress(String module) throws SQLException {
        // The bean is fetched from the Spring context on every call, so the context must be
        // started before the first session is created.
        IDBDisConfig dbDisConfig = SpringContextUtil.getContext().getBean(IDBDisConfig.class);
        // The connection is closed when the block exits, including when the blank or non-numeric
        // check throws.
        try (final Connection connection = ConnectionUtil.getConnection();) {
            Map<String, Object> record = new HashMap<>();

            dbDisConfig.getRecordsByPK(connection, "server", "serverIP", record);
            String ip = (String) record.get("Value");
            // The same map is passed to both lookups, so ip has to be read out before this second
            // call.
            dbDisConfig.getRecordsByPK(connection, module, "serverPort", record);
            String port = (String) record.get("Value");
            // isDigits accepts only digit characters: "8080" passes, while " 8080" or "-1" fail. A
            // digit string outside 0–65535 passes here but makes createUnresolved throw
            // IllegalArgumentException.
            if (StringUtils.isAnyBlank(ip, port) || !NumberUtils.isDigits(port)) {
                throw new JCSRuntimeException("Can not find '" + module + "' ip or port.");
            }
            // Unresolved, so no DNS lookup happens here; getHostString hands the configured text
            // to the session unchanged.
            return InetSocketAddress.createUnresolved(ip, Integer.parseInt(port));
        }
    }

    @Override
    public void close() {
        try {
            super.close();
        } catch (Exception e) {
            log.error("RPC Session was failed to close ", e);
        }
    }

    /**
     * Both constructors are private, so sessions are created only through createSession.
     */
    private RpcSessionUtil(String ip, int port) throws UnknownHostException, IOException {
        super(ip, port);
    }

    private RpcSessionUtil(String ip, int port, int timeout) throws UnknownHostException, IOException {
        super(ip, port, timeout);
    }
}
