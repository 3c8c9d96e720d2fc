package net.sf.zalbetec;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * JdbcUrlShortener removes the jdbc prefix, separators and other unuseful strings to get a short url.
 * 
 * For example: transform jdbc:postgresql://localhost:5432/test 
 *              to       postgresqllocalhost5432test
 */
public abstract class JdbcUrlShortener {

	/**
	 * Builds a short URL (it will remove everything that is unuseful for show),
	 * using the driver name and database product name of the connection as extra stopwords.
	 * 
	 * @param conn	connection used to extract base information.
	 * @return		Shorten url.
	 */
	public static String shorten(Connection conn) {
		try {
			DatabaseMetaData meta = conn.getMetaData();
			// The list is split on single spaces, so each word of the driver and product names
			// becomes its own stopword.
			String stopwords = meta.getDriverName() + " " + meta.getDatabaseProductName();
			return shorten(conn.getMetaData().getURL(), stopwords);
		} catch (SQLException e) {
			e.printStackTrace();
			// PersistException is thrown with no throws clause, so it is unchecked. Callers never
			// see the SQLException directly.
			throw new PersistException(e);
		} 
	}
	
	/**
	 * Removes the unuseful values of the given parameter url using only the default stopwords.
	 * 
	 * @param url			URL to shorten.
	 * @return	Shorten URL.
	 */
	public static String shorten(String url) {
		return shorten(url, "");
	}
	
	/**
	 * Removes the unuseful values of the given parameter URL reading a list of stopwords.
	 * Each stopword is used as a regular expression.
	 * 
	 * @param url			URL to shorten.
	 * @param stopwords		List of words (separated by space) to remove of the url.
	 * @return	Shorten URL.
	 */
	public static String shorten(String url, String stopwords) {
		// Each token is a regular expression removed wherever it matches, not only as a whole
		// word. "com" also vanishes from inside a host name, and a dot in a driver name matches
		// any character.
		stopwords = "jdbc com : \\/ \\. database= " + stopwords;
		String[] stopTokens = stopwords.toLowerCase().split(" ");
		
		// A null url throws NullPointerException here.
		url = url.toLowerCase();
		for (String stopToken : stopTokens)
			url = url.replaceAll(stopToken, "");
		
		// Remove additional properties
		url = url.split("[\\?\\;]")[0];
		
		return url;
	} 
	
	/**
	 * Tests the shortener;
	 */
	public static void main(String argv[]) {
		System.out.println(shorten("jdbc:postgresql://localhost:5432/test", "PostgreSQL Native Driver"));
		System.out.println(shorten("jdbc:db2://192.168.1.11:50000/TRINITY", "db2"));
		System.out.println(shorten("jdbc:jtds:sqlserver://server/db;user=userName;password=password", "sql server"));
		System.out.println(shorten("jdbc:postgresql://host:port/database?charSet=LATIN1&compatible=7.2", "PostgreSQL Native Driver"));
	}
	
}
