/*
 * Provides remote-database and Hadoop connection operations: testing a JDBC connection by listing
 * its schemas, reading table, primary-key and column metadata, sampling rows with a generated
 * SELECT, and producing an execution plan for a SQL text. Each metadata and sampling method opens
 * its own connection through getConnection, copies the ResultSet into plain lists or maps, and
 * closes the connection with try-with-resources. SQLExceptions are rethrown as JCSRuntimeException
 * carrying only their message. Hadoop testing builds a command line for a helper jar and returns
 * the String produced by DriverFileUtil.sendCommandLine, while getExplain resolves connection
 * details through ConnectionAPI and ObjectAliasAPI.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.drivermanager.MetadataDriverMaintain;
import com.lanmeren.trinity.lib.drivermanager.MetadataDriverManager;
import com.lanmeren.trinity.lib.util.DriverFileUtil;
import com.lanmeren.trinity.lib.util.tool.JFDesignerTool;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JDBCExplainDTO;
import com.lanmeren.trinity.web.model.ObjectAliasDTO;
import com.lanmeren.trinity.web.model.connection.JDBCConnectionDTO;
import com.lanmeren.trinity.web.model.connection.RemoteJdbcDTO;
import com.lanmeren.trinity.web.model.connection.TestHadoopDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RemoteDatabaseAPI {

	@Autowired
	private ConnectionAPI connectionAPI;

	@Autowired
	private ObjectAliasAPI aliasAPI;


	public List<String> testJDBCConnection(RemoteJdbcDTO dto) throws SQLException {
		List<String> schemaList = new ArrayList<String>();
		try {
			try (Connection connection = getConnection(dto)) {
				if (connection == null) {
					throw new JCSRuntimeException("Connection fail.");
				}
				// Column 1 of getSchemas is the schema name in JDBC, so an empty list means the
				// connection opened but reported no schemas.
				ResultSet rs = connection.getMetaData().getSchemas();
				while (rs.next()) {
					schemaList.add(rs.getString(1));
				}
			}
		} catch (SQLException e) {
			throw new JCSRuntimeException(e.getMessage());
		}

		return schemaList;
	}

	public String testHadoopConnection(TestHadoopDTO dto) {
		String jarPath = DriverFileUtil.getDISDir() + "data/util/";

        // "Hive" in any letter case selects testHadoop1.jar; every other type value selects
        // testHadoop2.jar.
        if ("Hive".equalsIgnoreCase(dto.type)){
            jarPath = jarPath + "testHadoop1.jar";
        } else {
            jarPath = jarPath + "testHadoop2.jar";
        }

		List<String> cmdList = new ArrayList<>();
		// The first element is the java executable from DriverFileUtil.JAVA_HOME, and the chosen
		// jar is passed twice: once to -jar and once as the helper's own -jarpath argument.
		cmdList.add(DriverFileUtil.JAVA_HOME);

		cmdList.add("-jar");
		cmdList.add(jarPath);

		cmdList.add("-jarpath");
		cmdList.add(jarPath);

		cmdList.add("-type");
		cmdList.add(dto.type);

		cmdList.add("-url");
		cmdList.add(dto.url);

		cmdList.add("-classloaderpath");
		cmdList.add(getFullClassLoaderPath(dto.classloaderpath));

		// The userid and pwd options are added only when their values are non-empty, so the helper
		// sees them as absent rather than blank.
		if (dto.userid != null && dto.userid.length() > 0) {
			cmdList.add("-userid");
			cmdList.add(dto.userid);
		}

		if (dto.pwd != null && dto.pwd.length() > 0) {
			cmdList.add("-pwd");
			cmdList.add(dto.pwd);
		}

		// All Kerberos name=value pairs travel as one argument, joined by ";;" in
		// propertyToString.
		if (dto.properties != null && dto.properties.size() > 0) {
			cmdList.add("-kerberosprop");
			cmdList.add(propertyToString(dto.properties));
		}

		cmdList.add("-verbose");

		return DriverFileUtil.sendCommandLine(cmdList);
	}

	public List<Map<String, Object>> getTables(RemoteJdbcDTO dto) throws SQLException {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Map<String, Object> r;

		try {
			try (Connection connection = getConnection(dto)) {
				if (connection == null) {
					throw new JCSRuntimeException("Connection fail.");
				}
				// A null catalog means JDBC does not use the catalog to narrow the search, while
				// the schema and table values act as LIKE patterns where '%' and '_' are
				// wildcards.
				ResultSet rs = connection.getMetaData().getTables(null, dto.getSchemaPattern(), dto.getTablePattern(),
						dto.getTableType());
				ResultSetMetaData rsMetaData = rs.getMetaData();
				while (rs.next()) {
					r = new HashMap<String, Object>();
					// Each row becomes a fresh HashMap keyed by metadata column name, for example
					// TABLE_NAME, so callers get names but not column order.
					for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
						r.put(rsMetaData.getColumnName(i), rs.getObject(i));
					}
					result.add(r);
				}
			}
		} catch (SQLException e) {
			throw new JCSRuntimeException(e.getMessage());
		}

		return result;
	}

	public List<Map<String, Object>> getPrimaryKeys(RemoteJdbcDTO dto) throws SQLException {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Map<String, Object> r;

		try {
			try (Connection connection = getConnection(dto)) {
				if (connection == null) {
					throw new JCSRuntimeException("Connection fail.");
				}
				// JDBC treats the schema and table arguments of getPrimaryKeys as exact names
				// rather than patterns.
				ResultSet rs = connection.getMetaData().getPrimaryKeys(null, dto.getSchemaPattern(),
						dto.getTablePattern());
				ResultSetMetaData rsMetaData = rs.getMetaData();
				while (rs.next()) {
					r = new HashMap<String, Object>();
					for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
						r.put(rsMetaData.getColumnName(i), rs.getObject(i));
					}
					result.add(r);
				}
			}
		} catch (SQLException e) {
			throw new JCSRuntimeException(e.getMessage());
		}

		return result;
	}

	public List<Map<String, Object>> getColumns(RemoteJdbcDTO dto) throws SQLException {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Map<String, Object> r;

		try {
			try (Connection connection = getConnection(dto)) {
				if (connection == null) {
					throw new JCSRuntimeException("Connection fail.");
				}
				// The "%" column pattern matches every column of the matched tables.
				ResultSet rs = connection.getMetaData().getColumns(null, dto.getSchemaPattern(), dto.getTablePattern(),
						"%");
				ResultSetMetaData rsMetaData = rs.getMetaData();
				while (rs.next()) {
					r = new HashMap<String, Object>();
					for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
						r.put(rsMetaData.getColumnName(i), rs.getObject(i));
					}
					result.add(r);
				}
			}
		} catch (SQLException e) {
			throw new JCSRuntimeException(e.getMessage());
		}

		return result;
	}

	public List<Map<String, Object>> getData(RemoteJdbcDTO dto) throws SQLException {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Map<String, Object> r;

		// For example, columns {ID, NAME} with quoting on, table T, where "WHERE ID > 5" and limit
		// 10 yield SELECT "ID","NAME" FROM T WHERE ID > 5 LIMIT 10. The where text must carry its
		// own keyword because only a space is put before it.
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		for (int i = 0; i < dto.getColumns().length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			if (dto.isQuote()) {
				sb.append("\"" + dto.getColumns()[i] + "\"");
			} else {
				sb.append(dto.getColumns()[i]);
			}
		}
		sb.append(" FROM " + dto.getTablePattern());
		if (dto.getWhere() != null && !dto.getWhere().isEmpty()) {
			sb.append(" " + dto.getWhere());
		}
		sb.append(" LIMIT " + dto.getLimit());

		try {
			try (Connection connection = getConnection(dto)) {
				if (connection == null) {
					throw new JCSRuntimeException("Connection fail.");
				}
				PreparedStatement pst = connection.prepareStatement(sb.toString());
				ResultSet rs = pst.executeQuery();
				while (rs.next()) {
					r = new HashMap<String, Object>();
					// Values are read by position i + 1 because the SELECT list follows the order
					// of getColumns, and each map key is the requested name without quotes.
					for (int i = 0; i < dto.getColumns().length; i++) {
						r.put(dto.getColumns()[i], rs.getObject(i + 1));
					}
					result.add(r);
				}
			}
		} catch (SQLException e) {
			throw new JCSRuntimeException(e.getMessage());
		}

		return result;
	}

	public String getExplain(JDBCExplainDTO dto) {
		String sql = dto.getSql();
		String connectionUID = dto.getConnectionuid();
		String entityUID = dto.getEntityuid();
		String jobUID = dto.getJobuid();
		// Empty SQL or connection UID is thrown as an exception. After that, every failure is
		// returned as its message text instead of being thrown.
		if (sql != null && !sql.isEmpty()) {
			if ((connectionUID != null && !connectionUID.isEmpty())) {
				try {
					// A UID starting with "$" is an alias. It becomes the targetuid of the first
					// alias of entityUID with the same name, or stays unchanged if none matches.
					if (connectionUID.startsWith("$") && (entityUID != null)) {
						// get alias
						List<ObjectAliasDTO> aliasDTOList = aliasAPI.getObjectAliasByConnection(entityUID);
						for (int i=0; i<aliasDTOList.size(); i++) {
							ObjectAliasDTO alias = aliasDTOList.get(i);
							if (alias.aliasname.equals(connectionUID)) {
								connectionUID = alias.targetuid;
								break;
							}
						}
					}
					// A stored connection of another type fails this cast, and the resulting
					// exception is returned as its message by the catch below.
					JDBCConnectionDTO connDTO = (JDBCConnectionDTO) connectionAPI.getConnectionByConnectionUid(connectionUID);
					MetadataDriverManager.forName(connDTO.jdbc_driver);
					try (Connection connection = MetadataDriverManager.getConnection(connDTO.jdbc_url, connDTO.jdbc_userid,
							connDTO.jdbc_password)) {

						// Substitution runs only when both entity and job UIDs are given. Domain
						// variables are replaced first, then the transaction date, using variables
						// read over the same connection.
						if ((entityUID != null) && (jobUID != null) ) {
							sql = JFDesignerTool.replaceTxDate(
									JFDesignerTool.replaceDomainVariables(sql,
											JFDesignerTool.getVariableMapByEnityAndJob(connection, entityUID, jobUID)));
						}

						// Database types are compared case-sensitively. For example, "MySQL" turns
						// "SELECT 1" into "EXPLAIN SELECT 1", and an unlisted type returns "<type>
						// unsupported" without running anything.
						if ("DB2".equals(connDTO.jdbc_dbType)) {
							sql = "EXPLAIN PLAN SET QUERYNO = 1 FOR " + sql;
						} else if ("MySQL".equals(connDTO.jdbc_dbType) || "PostgreSQL".equals(connDTO.jdbc_dbType) || "Teradata".equals(connDTO.jdbc_dbType)) {
							sql = "EXPLAIN " + sql;
						} else if ("ORACLE".equals(connDTO.jdbc_dbType) || "ORACLE8i".equals(connDTO.jdbc_dbType)) {
							sql = "EXPLAIN PLAN FOR " + sql;
						} else {
							return connDTO.jdbc_dbType + " unsupported";
						}
						ResultSet rs = connection.createStatement().executeQuery(sql);
						StringBuilder sb = new StringBuilder();
						// Only column 1 of each plan row is collected, one line per row.
						while (rs.next()) {
							sb.append(rs.getString(1) + "\n");
						}
						return sb.toString();
					}
				} catch (Exception e) {
					return e.getMessage();
				}
			} else {
				throw new JCSRuntimeException("Connection UID can not be empty!");
			}
		} else {
			throw new JCSRuntimeException("SQL can not be empty!");
		}
	}

	/**
	 * Driver, URL, user and password must be non-null, though empty strings pass. Any exception,
	 * including the JCSRuntimeException for a missing value, is rethrown as a new
	 * JCSRuntimeException with the same message.
	 */
	private Connection getConnection(RemoteJdbcDTO dto) {
		Connection conn = null;

		try {
			String type = dto.getType();
			String driver = dto.getDriver();
			if (null == driver) {
				throw new JCSRuntimeException("JDBC Driver can not be empty!");
			}
			String url = dto.getUrl();
			if (null == url) {
				throw new JCSRuntimeException("JDBC URL can not be empty!");
			}
			String user = dto.getUser();
			if (null == user) {
				throw new JCSRuntimeException("User ID can not be empty!");
			}
			String pwd = dto.getPassword();
			if (null == pwd) {
				throw new JCSRuntimeException("Password can not be empty!");
			}

			// The driver files for a type are loaded through MetadataDriverMaintain only when
			// MetadataDriverManager reports them as not yet loaded, and the driver class is
			// registered before any connection is opened.
			if (!MetadataDriverManager.hasLoad(type)) {
				MetadataDriverMaintain.load(type);
			}
			MetadataDriverManager.forName(driver);
			// There are three connection paths. A null type uses url, user and password;
			// "MSAccess" passes a Properties with charSet big5; every other type uses the
			// type-specific overload.
			if (type == null) {
				conn = MetadataDriverManager.getConnection(url, user, pwd);
			} else if ("MSAccess".equals(type)) {
				Properties prop = new Properties();
				prop.put("charSet", "big5");
				prop.put("user", user);
				prop.put("password", pwd);
				conn = MetadataDriverManager.getConnection(url, prop);
			} else {
				conn = MetadataDriverManager.getConnection(type, url, user, pwd);
			}
			return conn;
		} catch (Exception e) {
			throw new JCSRuntimeException(e.getMessage());
		}
	}

	/**
	 * classloaderpath must be non-null for split. For example, "a.jar,,lib/bigdata/b.jar" becomes
	 * "<DIS>lib/bigdata/a.jar,<DIS>lib/bigdata/b.jar", because empty chunks are skipped so no
	 * doubled commas appear.
	 */
	private String getFullClassLoaderPath(String classloaderpath) {

		StringBuilder sb = new StringBuilder();

		String[] pathChunks = classloaderpath.split(",");



		for (int i=0; i<pathChunks.length; i++) {
			String path = pathChunks[i];
			if ((path == null) || (path.length() <= 0)) {
				continue;
			}
			if (sb.length() == 0) {
				sb.append(getBigDataLibPath(path));
			} else {
				sb.append(",");
				sb.append(getBigDataLibPath(path));
			}
		}

		return sb.toString();
	}

	private String getBigDataLibPath(String path) {
		// Paths that already start with lib/bigdata receive only the DIS directory prefix, so the
		// folder is not repeated.
		if (path.startsWith("lib/bigdata")) {
			return DriverFileUtil.getDISDir() + path;
		}
		return DriverFileUtil.getDISDir() + "lib/bigdata/" + path;
	}

	/**
	 * For example, entries a=1, b="" and c=3 give "a=1;;c=3". Entries with a null name or a null
	 * or empty value are dropped, and the separator goes only between kept pairs.
	 */
	private String propertyToString(List<Map<String, String>> properties) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<properties.size(); i++) {
			String name = properties.get(i).get("name");
			String value = properties.get(i).get("value");
			if ((name == null) || (value == null) || value.isEmpty()) {
				continue;
			}
			if (sb.length() == 0) {
				sb.append(name + "=" + value);
			} else {
				sb.append(";;");
				sb.append(name + "=" + value);
			}
		}
		return sb.toString();
	}
}
