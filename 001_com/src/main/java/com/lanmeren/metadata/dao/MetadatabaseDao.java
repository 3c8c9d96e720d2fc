/*
 * Turns a database uid into an open JDBC connection. It first reads the metadatabase row and, when
 * that is missing, the metaman.metainstance row. Either row's XML attributes are parsed into a
 * map, which supplies the catalog, driver class, URL, user and encrypted password. The driver
 * class is loaded through PathClassLoader from a per-type directory under the server home, then
 * connected with user and password properties. insert and update hand the row straight to Persist.
 */
package com.lanmeren.metadata.dao;

import com.lanmeren.common.Ref;
import com.lanmeren.db.util.Crypto;
import com.lanmeren.db.util.XMLDataUtility;
import com.lanmeren.metadata.dto.Metadatabase;
import com.lanmeren.metadata.dto.Metainstance;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import net.sf.zalbetec.Persist;

public class MetadatabaseDao {
    Persist persist;

    public MetadatabaseDao(Persist persist) {
	this.persist = persist;
    }

    /**
     * Returns null when neither table has the uid or the XML map is empty. On success it sets
     * schema.value to the catalog as a side result, and the caller owns and must close the
     * returned connection.
     */
    public Connection getConnection(String metadatabaseuid, Ref<String> schema) throws Exception {
	String sql = "SELECT " + Metadatabase.getAllColumnString + " FROM metadatabase WHERE metadatabaseuid = ? ";
	Metadatabase metadatabase = persist.read(Metadatabase.class, sql, metadatabaseuid);
	HashMap<String, String> map = null;
	String dbType = "";
	if (metadatabase != null) {
	    map = XMLDataUtility.parseXMLDataToHashMap(metadatabase.getXmldata());
	    // Returns before writing schema, so schema.value is left untouched on this null path.
	    if (map == null || map.isEmpty()) return null;
	    schema.value = map.get("catalog");
	    // The primary path takes the database type from the row's column.
	    dbType = metadatabase.getDatabasetype();
	} else {
	    // Fall back to the metaman instance registry
	    sql = "SELECT " + Metainstance.getAllColumnString + " FROM metaman.metainstance WHERE instanceuuid = ? ";
	    Metainstance metainstance = persist.read(Metainstance.class, sql, metadatabaseuid);
	    if (metainstance == null) return null;
	    map = XMLDataUtility.parseXMLDataToHashMap(metainstance.getExtendattribute());
	    if (map == null || map.isEmpty()) return null;
	    schema.value = map.get("catalog");
	    // The fallback path takes the database type from the jdbctype entry in the XML instead.
	    dbType = map.get("jdbctype");
	}
	String driverClass = map.get("driverclass");
	String url = map.get("url");
	String username = map.get("username");
	String password = map.get("password");
	// Stored passwords are encrypted, and only the decrypted value is passed to the driver.
	password = Crypto.getDecryptString(password);
	Driver driver = getDriver(driverClass, dbType);
	return connect(driver, url, username, password);
    }

    // Loads the JDBC driver from the server's data/jdbc/<dbType> directory
    public static Driver getDriver(String className, String jdbcDbType)
	    throws MalformedURLException, ClassNotFoundException, InstantiationException, IllegalAccessException {
	// With the property set to /opt/dis and type oracle, the loader searches
	// /opt/dis/data/jdbc/oracle. If the property is unset, the prefix becomes the string null.
	String driverPath = System.getProperty("com.lanmeren.dis.server.home") + "/data/jdbc/";
	PathClassLoader classLoader = new PathClassLoader(driverPath + jdbcDbType);
	Class<?> cls = classLoader.getClass(className);
	return (Driver) cls.newInstance();
    }

    public static Connection connect(Driver driver, String jdbcURL, String jdbcUser, String jdbcPassword)
	    throws SQLException {
	Properties info = new Properties();
	info.put("user", jdbcUser);
	info.put("password", jdbcPassword);
	// Under JDBC, Driver.connect returns null when the driver does not accept the URL, so a null
	// result can also come from here.
	return driver.connect(jdbcURL, info);
    }

    public void insert(Metadatabase metadatabase) {
	persist.insert(metadatabase);
    }

    public void update(Metadatabase metadatabase) {
	persist.update(metadatabase);
    }
}
