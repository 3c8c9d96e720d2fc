/*
 * Declares XML building for stream jobs, either from a job uid and broker id or from a
 * StreamJobDTO. It also covers dom4j Document serialization and parsing a connection attribute
 * string into a key-value map.
 */
package com.lanmeren.trinity.streamjob.lib;

import com.lanmeren.trinity.web.model.streamjob.StreamJobDTO;

import java.sql.Connection;
import java.util.Map;

import org.dom4j.Document;

public interface StreamJobXmlParser {

    String parsePublishJobXml(String jobUid, Integer brokerId)throws Exception;

    String parsePublicJobXml(StreamJobDTO jobInfo, String brokerUid, Integer id) throws Exception;

    String parseDocumentToXml(Document document);

    Map<String, String> parseConnectionAttr(String connectionAttr) throws Exception;

    void setConnection(Connection connection);
}
