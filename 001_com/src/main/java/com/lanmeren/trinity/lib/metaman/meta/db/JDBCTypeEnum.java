/*
 * Lists the recognised database kinds, each pairing a type label with the JDBC driver class names
 * that identify it. getJdbcMetadataInstance maps a label or a driver class to a matching
 * IJDBCMetadata implementation. It checks the kinds in a fixed order and falls back to
 * JDBCMetaAbstract when nothing matches.
 */
package com.lanmeren.trinity.lib.metaman.meta.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Supported database types.
 */
public enum JDBCTypeEnum {

	AS400("AS400", "com.ibm.as400.access.AS400JDBCDriver"),
	DB2("DB2", "com.ibm.db2.jcc.DB2Driver", "com.ibm.db2.jcc.uw.DB2StoredProcDriver", 
			"COM.ibm.db2os390.sqlj.jdbc.DB2SQLJDriver"),
	MySql("MySQL", "com.mysql.jdbc.Driver", "com.mysql.jdbc.NonRegisteringDriver", 
			"com.mysql.jdbc.NonRegisteringReplicationDriver", "com.mysql.jdbc.ReplicationDriver",
			"org.gjt.mm.mysql.Driver"),
	
	Oracle("ORACLE", "oracle.jdbc.driver.OracleDriver", "oracle.jdbc.OracleDriver"),
	Oracle8i("ORACLE8i", "oracle.jdbc.driver.OracleDriver", "oracle.jdbc.OracleDriver"),
	
	PostgreSQL("PostgreSQL", "org.postgresql.Driver"),
	SQLServer("SQLServer", "com.microsoft.sqlserver.jdbc.SQLServerDriver"),
	
	SybaseDB("SybaseDB", "com.sybase.jdbc4.jdbc.SybDataSource", "com.sybase.jdbc4.jdbc.SybXADataSource", 
			"com.sybase.jdbc4.jdbc.SybConnectionPoolDataSource", "com.sybase.jdbc4.jdbc.SybDriver",
			"com.sybase.jdbcx.SybDriver"),
	SybaseIQ("SybaseIQ", "com.sybase.jdbc4.jdbc.SybDataSource", "com.sybase.jdbc4.jdbc.SybXADataSource", 
				"com.sybase.jdbc4.jdbc.SybConnectionPoolDataSource", "com.sybase.jdbc4.jdbc.SybDriver",
				"com.sybase.jdbcx.SybDriver"),
	
	Teradata("Teradata", "com.ncr.teradata.TeraDriver", "com.teradata.jdbc.TeraDriver"),
	;
	
	private String type;
	private List<String> clzList;

	/**
	 * The varargs driver names are copied into a new list. A null array leaves the list empty.
	 */
	private JDBCTypeEnum(String type, String... clz) {
		this.type = type;
		clzList = new ArrayList<>();
		if (clz!=null) {
			for (String c:clz) clzList.add(c);
		}
	}

	/**
	 * The first matching branch wins; type is compared case-insensitively and clz exactly.
	 * Oracle8i and SybaseIQ match only by label, since their class lists repeat those of Oracle
	 * and SybaseDB. AS400 has no branch, so it falls back to JDBCMetaAbstract, as does a null or
	 * unknown type and class. Each result comes from a no-argument constructor, so no Connection
	 * is passed to it.
	 */
	public static IJDBCMetadata getJdbcMetadataInstance(String type, String clz) {
		IJDBCMetadata metaData = null;
		
		if (PostgreSQL.type.equalsIgnoreCase(type) || PostgreSQL.clzList.contains(clz)) {
			metaData = new JDBCMetaPostgreSQL();
		} else if (Teradata.type.equalsIgnoreCase(type) || Teradata.clzList.contains(clz)) {
			metaData = new JDBCMetaTeradata();
		} else if (SQLServer.type.equalsIgnoreCase(type) || SQLServer.clzList.contains(clz)) {
			metaData = new JDBCMetaSQLServer();
		} else if (Oracle.type.equalsIgnoreCase(type) || Oracle8i.type.equalsIgnoreCase(type) || Oracle.clzList.contains(clz)) {
			metaData = new JDBCMetaOracle();
		} else if (DB2.type.equalsIgnoreCase(type) || DB2.clzList.contains(clz)) {
			metaData = new JDBCMetaDB2();
		} else if (MySql.type.equalsIgnoreCase(type) || MySql.clzList.contains(clz)) {
			metaData = new JDBCMetaMySql();
		} else if (SybaseDB.type.equalsIgnoreCase(type) || SybaseIQ.type.equalsIgnoreCase(type) || SybaseDB.clzList.contains(clz)) {
			metaData = new JDBCMetaSybase();
		} else {
			metaData = new JDBCMetaAbstract();
		}
		
		return metaData;
	}
}
