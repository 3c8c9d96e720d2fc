/*
 * Sends agent update requests to an external update service. The service address is read once from
 * configuration records and cached. Each request then opens a fresh socket, writes one
 * pipe-separated command line, and reads the whole reply until the service closes the connection.
 * The reply is only logged; failures surface as SQLException from the configuration lookup or
 * IOException from the socket.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.dis.IDBDisConfig;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.model.JCSAgentDTO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UpdateUtil {

    private static final Logger log = LoggerFactory.getLogger(UpdateUtil.class);

    /**
     * Cached address of the update service; null means it has not been loaded yet, and it is
     * loaded lazily on first use.
     */
    private volatile String serivceIp;
    private int serivcePort;

    @Autowired
    private IDBDisConfig dbDisConfig;

    private void initIP() throws SQLException {
        try (Connection connection = ConnectionUtil.getConnection()){
            Map<String, Object> record = new HashMap<>();
            dbDisConfig.getRecordsByPK(connection, "server", "serverIP", record);
            // The ip is copied out before the second lookup, which reuses the same map and is read
            // through the same "Value" key.
            String ip = (String) record.get("Value");
            dbDisConfig.getRecordsByPK(connection, "jcsupdateservice", "port", record);
            // Concatenating with "" lets the value parse whether it is stored as a number or a
            // string; a missing value becomes "null" and throws NumberFormatException.
            serivcePort = Integer.valueOf("" + record.get("Value"));
            // The ip is assigned last: because the field is volatile, a thread that sees it
            // non-null also sees the port written before it.
            serivceIp = ip;
        }
    }

    public void updateJCSAgent(JCSAgentDTO agent, File updatePackage) throws SQLException, IOException {

        if (serivceIp == null) {
            initIP();
        }

        sendUpdateCommand(agent, updatePackage);
    }

    private void sendUpdateCommand(JCSAgentDTO agent, File updatePackage) throws SQLException, IOException {
        if (serivceIp == null) {
            initIP();
        }

        // For example, host h, port 9000, uid a1 and package /tmp/p.zip give the command
        // "update|h|9000|a1|/tmp/p.zip".
        StringBuilder builder = new StringBuilder("update");
        builder.append("|" + agent.host);
        builder.append("|" + agent.port);
        builder.append("|" + agent.agentuid);
        builder.append("|" + updatePackage.getAbsolutePath());

        String command = builder.toString();
        log.info("Send update command : {}", command);

        builder.setLength(0);
        try (
                Socket socket = new Socket(serivceIp, serivcePort);
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
        ) {
            bw.write(command);
            bw.newLine();
            bw.flush();

            // 讀取timeout 5分鐘
            socket.setSoTimeout(5 * 60 * 1000);
            int ch;
            // The loop ends only when the service closes its side; each read may wait up to the
            // socket timeout, and exceeding it throws SocketTimeoutException.
            while ((ch = br.read()) != -1) {
                builder.append((char)ch);
            }
            log.info("Update service return message : {}", builder.toString());
        }
    }
}
