/*
 * Declares parsing of the API named by an apiUid, either to a String or to a PublishApiInfo, with
 * a JDBC Connection supplied through setConnection.
 */
package com.lanmeren.trinity.streamjob.lib;

import com.lanmeren.trinity.streamjob.lib.model.PublishApiInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public interface StreamApiInfoParser {

    void setConnection(Connection connection);

    String parse(String apiUid) throws IOException, SQLException;

    PublishApiInfo parseToObject(String apiUid) throws IOException, SQLException;

}
