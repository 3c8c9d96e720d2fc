/*
 * Lists one HDFS directory for a stored connection. The connection's XML comes through the help
 * DAO and gives the url and userid that build a WebHDFS LISTSTATUS request. The name node answers
 * with JSON whose entries become the returned names. No state is kept between calls, and each call
 * opens and closes its own HTTP connection.
 */
package com.lanmeren.trinity.hadoop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.dao.impl.HelpDAOImpl;
import com.lanmeren.trinity.lib.util.XMLDataUtility;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists HDFS through the WebHDFS REST interface of the name node. The connection's url gives the
 * name node as http(s)://host:port (an hdfs:// or webhdfs:// url is read as http://host:port), and
 * userid is sent as user.name.
 */
public class HdfsServiceImpl implements IHdfsService {

	@Override
	public String[] list(String connectionUid, String rootPath) throws Exception {
		IHelpDAO helpDao = new HelpDAOImpl();
		Map<String, String> map = new XMLDataUtility().parseXMLDataToHashMap(helpDao.getDBConnectionXmlData(connectionUid));
		if (map == null || map.get("url") == null || map.get("url").isEmpty()) {
			throw new IllegalArgumentException("Connection " + connectionUid + " has no url");
		}
		URI nameNode = URI.create(map.get("url"));
		String scheme = "https".equals(nameNode.getScheme()) || "swebhdfs".equals(nameNode.getScheme()) ? "https" : "http";
		// A null or empty rootPath lists "/", and a relative path gets a leading slash, so "data"
		// becomes "/data".
		String path = rootPath == null || rootPath.isEmpty() ? "/" : (rootPath.startsWith("/") ? rootPath : "/" + rootPath);
		// The multi-argument URI constructor percent-encodes characters a path may not hold before
		// the path goes into the url, e.g. a space becomes %20.
		StringBuilder url = new StringBuilder(scheme + "://" + nameNode.getHost() + ":" + nameNode.getPort()
				+ "/webhdfs/v1" + new URI(null, null, path, null).toASCIIString() + "?op=LISTSTATUS");
		String user = map.get("userid");
		if (user != null && !user.isEmpty()) {
			url.append("&user.name=").append(URLEncoder.encode(user, StandardCharsets.UTF_8.name()));
		}
		HttpURLConnection http = (HttpURLConnection) URI.create(url.toString()).toURL().openConnection();
		try {
			// Any status other than 200 fails the call with the code and message, and the finally
			// block still disconnects.
			if (http.getResponseCode() != 200) {
				throw new IllegalStateException("WebHDFS " + http.getResponseCode() + ": " + http.getResponseMessage());
			}
			JsonNode statuses;
			try (InputStream in = http.getInputStream()) {
				statuses = new ObjectMapper().readTree(in).path("FileStatuses").path("FileStatus");
			}
			List<String> names = new ArrayList<String>();
			// When the JSON has no FileStatuses.FileStatus array, path() yields a missing node
			// that iterates as empty, so an empty array is returned. Entries of type DIRECTORY get
			// a trailing "/".
			for (JsonNode status : statuses) {
				String name = status.path("pathSuffix").asText();
				names.add("DIRECTORY".equals(status.path("type").asText()) ? name + "/" : name);
			}
			return names.toArray(new String[0]);
		} finally {
			http.disconnect();
		}
	}
}
