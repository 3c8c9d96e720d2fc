package com.lanmeren.trinity.web.model.connection;

import java.util.List;
import java.util.Map;

/**
 * A Hadoop target to try: type (Hive, or another kind that the second test tool serves), URL,
 * class-loader paths (comma separated, under lib/bigdata), account, and the Kerberos properties as
 * name/value maps.
 */
public class TestHadoopDTO {
	public String type;
	public String url;
	public String classloaderpath;
	public String userid;
	public String pwd;
	public List<Map<String, String>> properties;
}
