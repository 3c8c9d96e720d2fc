/*
 * Builds a MetaDataInstance from a stored instance record. For the database type it parses the XML
 * extend attribute into connection settings, decrypts the password, opens a connection and
 * attaches it to a database-specific metadata object, along with the catalog and schema. Failures
 * are reported through the instance's error message rather than thrown.
 */
package com.lanmeren.trinity.lib.metaman;

import com.lanmeren.trinity.lib.drivermanager.MetadataDriverMaintain;
import com.lanmeren.trinity.lib.drivermanager.MetadataDriverManager;
import com.lanmeren.trinity.lib.metaman.meta.db.IJDBCMetadata;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCTypeEnum;
import com.lanmeren.trinity.lib.util.Crypto;
import com.lanmeren.trinity.lib.util.XMLDataUtility;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * @Description: metaman util
 * 
 *
 */
public class MetamanUtil {

	/**
	 * @Description: get meta data instance(connection) from meta data details
	 * @param instanceRecord
	 * @return a meta data instance (metadata+catalog+schema)
	 */
	public static MetaDataInstance getMetaDataInstance(Map<String, Object> instanceRecord) {
		MetaDataInstance retVO = new MetaDataInstance();

		// InstanceType holds one of the MetaInstanceType codes; ExtendAttribute holds XML whose
		// entries supply jdbctype, driverclass, url, username, password and schema.
		String type = (String) instanceRecord.get("InstanceType");
		String xmldata = (String) instanceRecord.get("ExtendAttribute");
		MetaInstanceType instanceType = MetaInstanceType.getInstanceType(type);
		XMLDataUtility xmlUtil = new XMLDataUtility();
		IMetaData metaData = null;

		try {
			String catalog = "";
			String schema = "";
			// Only the database type builds metadata; HCatalog and unknown types return an
			// instance with null metadata and an empty catalog and schema.
			if (MetaInstanceType.Database.equals(instanceType)) {
				Map<String, String> propMap = xmlUtil.parseXMLDataToHashMap(xmldata);
				String dbtype = propMap.get("jdbctype");
				String driver = propMap.get("driverclass");
				String url = propMap.get("url");
				String user = propMap.get("username");
				String pwd = Crypto.getDecryptString(propMap.get("password"));
				schema = propMap.get("schema");
				
				// This is checked before connecting, so an empty credential yields an error
				// message without any connection attempt.
				if(user.equals("") || pwd.equals("")){
					retVO.setErrorMsg("User name or password is empty.");
					return retVO;
				}
				// This connection stays open inside the returned metadata; this method closes it
				// only when setting up the metadata fails.
				Connection conn = getConnection(dbtype, driver, url, user, pwd);
				try {
					catalog = conn.getCatalog();

					IJDBCMetadata jdbcMeta = JDBCTypeEnum.getJdbcMetadataInstance(dbtype, driver);
					jdbcMeta.setConnection(conn);
					metaData = jdbcMeta;
				} catch (Exception e) {
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException ignore) {
						}
					}
					// Rethrown so that the outer catch records the message as the instance's
					// error.
					throw e;
				}

			} else if (MetaInstanceType.HCatalog.equals(instanceType)) {
			}

			retVO.setMetaData(metaData);
			retVO.setCatalog(catalog);
			retVO.setSchema(schema);

		} catch (Exception e) {
			retVO.setErrorMsg(e.getMessage());
		}
		return retVO;
	}

	/**
	 * Follows the same steps as MetamanConnectionUtil: load the dbtype's driver set if needed,
	 * register the driver class, then choose the connection overload by whether dbtype is null.
	 */
	private static Connection getConnection(String dbtype, String driver, String url, String user, String pwd) throws ClassNotFoundException, SQLException {
		Connection con = null;

		if (!MetadataDriverManager.hasLoad(dbtype)) {
			MetadataDriverMaintain.load(dbtype);
		}

		MetadataDriverManager.forName(driver);

		if (dbtype == null) {
			con = MetadataDriverManager.getConnection(url, user, pwd);
		} else {
			con = MetadataDriverManager.getConnection(dbtype, url, user, pwd);
		}
		return con;
	}
}
