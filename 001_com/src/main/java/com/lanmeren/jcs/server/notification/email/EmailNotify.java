/*
 * Builds the server's mail handler from the SMTP settings in the first TrinityConfig row. It
 * blocks until the connection pool hands out a connected connection, retrying every two seconds.
 * It then reads the user, password and server, and returns the connection to the pool. A blank or
 * missing user gives a handler without login; otherwise it gives one that authenticates with the
 * stored credentials. Only the host is set on the returned handler, and the caller fills in the
 * rest.
 */
package com.lanmeren.jcs.server.notification.email;

import com.lanmeren.jcs.server.cryptogram.Crypto;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;

public class EmailNotify
{
    public static EmailHandler getHandler() {
        String username = "";
        String password = "";
        String server = "";
        ResultSet rs = null;
        EmailHandler emailHandler = null;

        // The loop ends only by returning. An interrupt during the wait is logged and the retry
        // continues.
        while (true) {
            JDBCAccess con = ConnectionPool.getInstance().getConnection(EmailNotify.class);
            if (con.isConnected()) {
                try {
                    rs = con.executeQuery("SELECT * FROM TrinityConfig;");
                    if (rs.next()) {
                        username = rs.getString("SMTPUser");
                        password = rs.getString("SMTPPassword");
                        // The stored password is passed through Crypto.decrypt before it is handed
                        // to the handler.
                        password = Crypto.decrypt(password);
                        server = rs.getString("SMTPServer");

                        JCSLog.info(EmailNotify.class, "Sender email is " + username + " password is " + maskPassword(password) + " and server is " + server);
                    }
                }catch(SQLException ex) {
                    //do nothing
                }finally {
                    if(rs != null) {
                        try {
                            rs.close();
                        }catch(SQLException ex) {
                            //do nothing
                        }
                    }
                    ConnectionPool.getInstance().releaseConnection(EmailNotify.class, con);
                }

                // This branch is also taken when the table is empty or the query failed, since
                // username then keeps its initial "".
                if (username == null || username.length() == 0) {
                    emailHandler = new NormalEmail();
                }else{
                	emailHandler = new AuthenticationEmail(username, password);
                }

            emailHandler.setHost(server);
            return emailHandler;
        }else {
                ConnectionPool.getInstance().releaseConnection(EmailNotify.class, con);
                try {
                    Thread.sleep(2000L);
                }catch(InterruptedException ex) {
                    JCSLog.info(EmailNotify.class, "Interrupted.");
                }
            }
        }
    }

    /**
     * Returns one "*" per character, so "secret" gives "******" and only the length shows in the
     * log. A null password gives "".
     */
    private static String maskPassword(String password) {
        if(password == null) {
            return "";
        }

        String result = "";
        for(int i=0;i<password.length();i++) {
            result = result + "*";
        }

        return result;
    }
}
