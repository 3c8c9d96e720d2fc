/*
 * Builds JDBCAccess instances from the POSTGRESQL_* properties, loads a JDBC driver class from a
 * jar under the server library path, and decrypts configured passwords that look encrypted.
 */
package com.lanmeren.jcs.server.repository;

import com.lanmeren.jcs.server.cryptogram.Crypto;
import com.lanmeren.jcs.server.utility.PropertyReader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.util.HashMap;

public class JDBCConnectionFactory
{
  /**
   * Read once, when the class is initialized.
   */
  static String dbType = PropertyReader.getProperty("DB_TYPE");
  private static Driver driver = null;

  /**
   * Returns a PostgreSQL access object whatever DB_TYPE holds, including when it is unset.
   */
  public JDBCAccess getDataAccess() {
    if ((dbType != null) && dbType.equalsIgnoreCase("postgresql")) {
      return createPostgreSqlAccess();
    }
    return createPostgreSqlAccess();
  }

  private JDBCPostgreSQL createPostgreSqlAccess() {
    JDBCPostgreSQL access = new JDBCPostgreSQL();
    HashMap dbParams = new HashMap();
    dbParams.put("DRIVERNAME", PropertyReader.getProperty("POSTGRESQL_DRIVERNAME"));
    dbParams.put("DBURL", PropertyReader.getProperty("POSTGRESQL_DBURL"));
    String username = PropertyReader.getProperty("POSTGRESQL_USERNAME");
    dbParams.put("USERNAME", username);
    String password = PropertyReader.getProperty("POSTGRESQL_PASSWORD");
    password = decryptPassword(password, username);
    dbParams.put("PASSWORD", password);
    access.setConnectionParams(dbParams);
    return access;
  }

  public static Driver loadDriver()
    throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, MalformedURLException
  {
    // The driver is cached in a static field, so the jar is opened only until one call succeeds.
    if (driver != null)
      return driver;
    String dbDriverName = PropertyReader.getProperty("POSTGRESQL_SOURCE_DRIVERNAME");

    // The jar path is JCS_SERVER_LIB_PATH, the platform file separator and POSTGRESQL_JARNAME
    // joined together.
    String jarFullPathName = PropertyReader.getProperty("JCS_SERVER_LIB_PATH") + 
      System.getProperty("file.separator") + 
      PropertyReader.getProperty("POSTGRESQL_JARNAME");
    ClassLoader loader = new URLClassLoader(new URL[] { new File(jarFullPathName).toURI().toURL() });
    // A dedicated URLClassLoader lets the driver come from a jar outside the application class
    // path; the driver is created through its no-argument constructor.
    Class clazz = loader.loadClass(dbDriverName);
    Constructor constructor = clazz.getDeclaredConstructor(new Class[0]);
    driver = (Driver)constructor.newInstance(new Object[0]);
    return driver;
  }

  public static String decryptPassword(String password, String username)
  {
    // Values of at least 16 characters made only of 0-9 and A-F, in either case, go to
    // Crypto.decrypt with the username as second argument; null, shorter or non-hex values are
    // returned unchanged.
    if ((password != null) && (password.length() >= 16) && (isHexString(password))) {
      password = Crypto.decrypt(password, username);
    }
    return password;
  }

  /**
   * Case-insensitive check that every character is a hex digit; false for null.
   */
  private static boolean isHexString(String plain)
  {
    if (plain == null)
      return false;
    String test = plain.toUpperCase();
    for (int i = 0; i < test.length(); i++) {
      char c = test.charAt(i);
      if (((c < '0') || (c > '9')) && ((c < 'A') || (c > 'F')))
        return false;
    }
    return true;
  }
}
