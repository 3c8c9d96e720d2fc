/*
 * A command-line tool that manages license records kept in a PostgreSQL database, and it opens a
 * GUI instead when it is given no arguments. The server home is the directory two levels above the
 * running jar, and its cfg/jcsserver.conf supplies the database URL, the user, an encrypted
 * password and the server's TCP address. main makes two passes over the arguments: the first only
 * sets doOverWrite, and the second runs each option, most of which end the process with
 * System.exit. An import parses XML records and upserts each one through DBUtil. It then writes a
 * history row and asks a running server to reload. Static fields hold state shared across calls:
 * homePath, errMsg, doOverWrite and the cached host address.
 */
package com.lanmeren.trinity.license.cmd;

import com.lanmeren.license.IJCSServerLicense;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicenseCmd {
	
	private final static String sArgShowMachineCode = "-m";
	
	private final static String sArgImportLicense = "-i";
	
	private final static String sArgShowLicenseStatus = "-s";
	
	/**
	 * Both spellings set doOverWrite. Matching is exact and case-sensitive, as it is for every
	 * option here.
	 */
	private final static String sArgOverWrite_1 = "-ow";
	
	private final static String sArgOverWrite_2 = "-overwrite";
	
	private final static String sArgTruncateLicense = "-truncatelicense";
	
	private final static String sArgCleanLicense = "-cleanlicense";

	private final static String sArgHelp = "-?";

	private static String licenseFile = "";
	
	/**
	 * No code here assigns exitCode again, so every System.exit call exits with -1.
	 */
	private static int exitCode = -1;
	
	private static String homePath = "";
	
	/**
	 * Last error text. getProperties and verifiyPwd set it; main and getErrorMsg read it.
	 */
	private static String errMsg = "";
			
	private static boolean doOverWrite = false;

	private static String hostip;
	
	public static void main(String[] args) {
		// The loops below do nothing for an empty array, so main falls through and returns after
		// the GUI is shown.
		if(args.length == 0) {
			LicenseGUI gui = new LicenseGUI();
			gui.setVisible(true);
		}
		
		homePath = getHomePath();
		
		// This first pass makes the overwrite flag position-independent, so "-i -ow" and "-ow -i"
		// both import with overwrite.
		for(int i=0;i<args.length;i++) {
			if(args[i].equals(sArgOverWrite_1) || args[i].equals(sArgOverWrite_2)) {
				doOverWrite = true;
			}
		}
		
		for(int i=0;i<args.length;i++) {
			if(args[i].equals(sArgTruncateLicense)){
				print("Are you sure to truncate all license? (yes/no)\n");
				// Only "yes", in any case, proceeds. Any other answer skips the work, but the
				// process still exits below.
				String result = getInput();
				if ("yes".equalsIgnoreCase(result)) {
					if(truncateLicense(homePath,LicenseCmd.class.getClassLoader())){
						print("Truncate license success.");
					}else {
						print("Truncate license fail.");
					}
				}
				System.exit(exitCode);
			}else if(args[i].equals(sArgCleanLicense)){
				print("Are you sure to clean expired license? (yes/no)\n");
				String result = getInput();
				if ("yes".equalsIgnoreCase(result)) {
					if(cleanLicense(homePath,LicenseCmd.class.getClassLoader())){
						print("Clean license success.");
					}else {
						print("Clean license fail.");
					}
				}
				System.exit(exitCode);
			}else if(args[i].equals(sArgImportLicense)) {
				// The password is checked before the license file is located, so a wrong password
				// stops the run even if the file is missing.
				String pwd = processGetPassword();

				if(pwd == null || pwd.trim().isEmpty()) {
					println("Error : [Password is empty.]");
					return;
				}

				if(!verifiyPwd(pwd)) {
					println("Error : [" + errMsg + "]");
					return;
				}

				// The next argument is taken as the file path unless it starts with "-", and i++
				// consumes it. "-i a.key -s" imports a.key and then shows the status, while "-i
				// -ow" uses cfg/license.key under the home path.
				File f = null;
				if(args.length > i+1) {
					if(args[i+1].startsWith("-")) {
						f = new File(homePath, "cfg/license.key");
					}else {
						f = new File(args[i+1]);
						i++;
					}
				}else {
					f = new File(homePath, "cfg/license.key");
				}

				if(!f.exists()) {
					println("Can't found '" + f.getAbsolutePath() + "' file");
					return;
				}
				licenseFile = f.getAbsolutePath();
				try {
					// processImport reports most failures as returned text. An exception from
					// parsing the XML propagates and is caught here.
					println(processImport(licenseFile, homePath, LicenseCmd.class.getClassLoader()));
				}catch(Exception e) {
					println(e.getMessage());
				}
			}else if(args[i].equals(sArgShowLicenseStatus)) {
				printLicenseStatus();
				System.exit(exitCode);
			}else if(args[i].equals(sArgShowMachineCode)) {
				printMachineCode();
				System.exit(exitCode);
			}else if(args[i].equals(sArgHelp)) {
				printManual();
				System.exit(exitCode);
			}else if(args[i].equals(sArgOverWrite_1) || args[i].equals(sArgOverWrite_2)) {
				// already handled in the first pass
			}else {
				// Any unrecognised argument prints the usage and exits, even if earlier options
				// already ran.
				printManual();
				System.exit(exitCode);
			}
		}
	}
	
	private static String processGetPassword() {
		print("Input password :");
		return getInput();

	}

	/**
	 * Reads bytes until a newline or end of stream and casts each byte to a char, so multi-byte
	 * characters are not decoded. trim removes a trailing carriage return. Returns null on
	 * IOException.
	 */
	private static String getInput(){
		
		BufferedInputStream bf=new BufferedInputStream(System.in);
		int c;
		String pwd="";
		try {
			while((c = bf.read())!= -1) {
				if(c=='\n') {
					break;
				}else {
					pwd+=(char)c;
				}
			}
		}catch( IOException ex ) {
			ex.printStackTrace();
			return null;
		}

		return pwd.trim();
	}
	
	/**
	 * The file is parsed before any connection is made, so a malformed file throws before the
	 * database is touched. After parsing, any exception makes the method return an empty string.
	 * The connection is closed in every case.
	 */
	public static String processImport(String license, String serverHome, ClassLoader loader) throws Exception {
		List<Map<String, String>> records = parseFileToDoc(license);
		
		Connection conn = null;
		
		try {
			Properties prop = getProperties(serverHome);
			
			if(prop == null)
				return "Can't found 'jcsserver.conf' file";
			
			conn = getConnection(prop, loader);
			if(conn == null)
				return "Can't connection to database";
			
			IJCSServerLicense licenseControl = LibClassUtil.getJCSServerLicenseClass(conn, serverHome);
			DBUtil.checkTableSchema(conn);
			
			// Records whether the loaded license implementation can answer isKeyLonger; this
			// decides which branch of the loop below runs.
			boolean funcExit = testFunctionExist(licenseControl);
			// Overwrite deletes only the categories the new file contains: agent rows if any
			// record has class1 AGENT-CONTROL, and job-count rows if any record is
			// SERVER-CONTROL/NUMBER-OF-JOB.
			if(doOverWrite) {
				//delete agent_control
				if(hasAgentLicense(records)) {
					DBUtil.delete(conn, "AGENT-CONTROL");
				}
				
				//delete server_control-noj
				if(hasJobCountLicense(records)) {
					DBUtil.delete(conn, "SERVER-CONTROL", "NUMBER-OF-JOB");
				}
			}
			
			Integer iCount = 0,uCount = 0,nCount = 0;
			for(Map<String, String> record : records) {
				if(funcExit) {
					// When the check is supported, a record is written only if isKeyLonger accepts
					// it, and rejected records count as No Change. Otherwise every record is
					// upserted.
					if(licenseControl.isKeyLonger(record)) {
						// A result of 0 increments no counter, so the three totals can add up to
						// fewer than the number of records.
						int ret = upsertRecord(conn, record);
						if(ret == insertSuccess) {
							iCount++;
						}else if(ret == updateSuccess) {
							uCount++;
						}
					}else {
						nCount++;
					}
				}else {
					int ret = upsertRecord(conn, record);
					if(ret == insertSuccess) {
						iCount++;
					}else if(ret == updateSuccess) {
						uCount++;
					}
				}

			}
			
			// The history row and the reload request come only after all records are processed.
			DBUtil.insertLicenseHistory(conn,getLocalIP(),"import license.");
			// reload license (JCSServer is running)
			sendCommandToServer(prop,"reloadlicense");
			
			// With two records updated and one rejected, this gives "Completed. [Update:2]
			// [Insert:0] [No Change:1]".
			return "Completed. [Update:" + uCount + "] [Insert:" + iCount + "] [No Change:" + nCount + "]";
			
		}catch(Exception e) {
			e.printStackTrace();
			return "";
		}finally {
			try {
				if(conn!=null) {
					conn.close();
					conn=null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses the static homePath, so main must have set it first. Errors are printed as stack
	 * traces, not returned.
	 */
	public static void printLicenseStatus() {
		Connection conn = null;
		
		try {
			Properties prop = getProperties(homePath);
			
			if(prop == null)
				return;
			
			conn = getConnection(prop);
			if(conn == null) {
				println("Can't connection to database");
				return;
			}
			
			IJCSServerLicense licenseControl = LibClassUtil.getJCSServerLicenseClass(conn, homePath);
			
			print(licenseControl.getAllLicenseStatus());
			
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if(conn!=null) {
					conn.close();
					conn=null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Takes the home path and class loader from the caller. Returns an empty string when the
	 * config file is missing or any exception occurs.
	 */
	public static String getLicenseStatus(String homePath,ClassLoader loader) {
		Connection conn = null;
		
		try {
			Properties prop = getProperties(homePath);
			
			if(prop == null)
				return "";
			
			conn = getConnection(prop,loader);
			if(conn == null)
				return "Can't connection to database";
			
			IJCSServerLicense licenseControl = LibClassUtil.getJCSServerLicenseClass(conn, homePath);
			
			return licenseControl.getAllLicenseStatus();
			
		}catch(Exception e) {
			e.printStackTrace();
			return "";
		}finally {
			try {
				if(conn!=null) {
					conn.close();
					conn=null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Needs no database: the license class is loaded from the home path alone.
	 */
	public static void printMachineCode() {
		try {
			IJCSServerLicense licenseControl = LibClassUtil.getJCSServerLicenseClass(homePath);
			if(licenseControl == null)
				println("Can't load JCSServerLicenseClass");
			else
				println(licenseControl.getActualServerMid());
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void printManual() {
		println("");
		println("USAGE: java -jar licensecmd.jar [-i [file path]] [-m] [-s]");
		println("  -m    show machine code");
		println("  -i    import license file");
		println("  -s    show licese status");
		println("  -ow    remove job and agent license");
		println("  -truncatelicense    truncate all license");
		println("  -cleanlicense    clean expired license");
		println("  -?    help");
		println("");
		println("e.g.");
		println("  java -jar licensecmd.jar -i JCSServer\\cfg\\license.key");
		println("  java -jar licensecmd.jar -i");
		println("  java -jar licensecmd.jar -i -ow");
		println("  java -jar licensecmd.jar -m");
		println("  java -jar licensecmd.jar -s");
	}
	
	/**
	 * Loads the driver class by name so that DriverManager can find it. Returns null if the class
	 * is absent or the connection fails.
	 */
	private static Connection getConnection(Properties prop) {
		
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
        	e.printStackTrace();
            return null;
        }
        
        String url = prop.getProperty("POSTGRESQL_DBURL");
        String user = prop.getProperty("POSTGRESQL_USERNAME");
        // The password is stored encrypted in the config file and decrypted here before use.
        String password = Crypto.getDecryptString(prop.getProperty("POSTGRESQL_PASSWORD"));
        
        Connection conn = null;
		try {
			conn = DriverManager.getConnection(url, user, password);
		} catch (SQLException e) {
			e.printStackTrace();
		}
        
		return conn;
	}
	
	/**
	 * Instantiates the driver from the given loader and calls connect directly. DriverManager
	 * would refuse a driver whose class is not visible to the caller's loader. Per JDBC, connect
	 * returns null for a URL the driver does not accept.
	 */
	private static Connection getConnection(Properties prop,ClassLoader loader) {
		
        Driver driver = null;
		try {
            Class<?> driverCls = Class.forName("org.postgresql.Driver", false,loader);
            driver = (Driver)(driverCls.newInstance());

        } catch (Exception e) {
        	e.printStackTrace();
            return null;
        }
        
        String url = prop.getProperty("POSTGRESQL_DBURL");
        String user = prop.getProperty("POSTGRESQL_USERNAME");
        String password = Crypto.getDecryptString(prop.getProperty("POSTGRESQL_PASSWORD"));
        
        Connection conn = null;
		try {
			if(driver == null)
				return null;
			
		   	Properties info = new Properties();  
		   	info.put("user",user);  
		   	info.put("password",password);  
		   	conn = driver.connect(url,info);;  
		   	
		} catch (SQLException e) {
			e.printStackTrace();
		}
        
		return conn;
	}
	
	/**
	 * Returns null, and sets errMsg, only when the file is missing. An IOException while reading
	 * still returns the Properties object, possibly empty.
	 */
	private static Properties getProperties(String serverHome) {
		Properties prop = new Properties();
		
		try {
			File f = new File(serverHome, "cfg/jcsserver.conf");
			if(!f.exists()) {
				errMsg = "Can't found '" + f.getAbsolutePath() + "' file,\n please check 'JCSServer Home Path'";
				println("Can't found '" + f.getAbsolutePath() + "' file");
				return null;
			}
			
			InputStream is = null;
			if(f.exists()) {
				is = new FileInputStream(f);
				prop.load(is);
			}	
			is.close();
		}catch(IOException e) {
			e.getMessage();
		}
		
		return prop;
	}
	
	/**
	 * Each record element anywhere in the document becomes a map from child node name to its text
	 * content, with text nodes such as indentation skipped. For example,
	 * <record><class1>AGENT-CONTROL</class1></record> gives {class1=AGENT-CONTROL}. A repeated
	 * child name keeps the last value.
	 */
	private static List<Map<String, String>> parseFileToDoc(String filePath) throws Exception {
		List<Map<String, String> >  retList = new ArrayList<Map<String, String> >();
		
		Document doc = XMLUtil.getDocument(filePath); 
		NodeList nlRecord = doc.getElementsByTagName("record");
		for(int i=0;i<nlRecord.getLength();i++) {
			Element record = (Element)nlRecord.item(i);
			
			NodeList nlColumn = record.getChildNodes();
			Map<String, String> recordMap = new HashMap<String, String>();
			for(int j=0;j<nlColumn.getLength();j++) {
				Node column = nlColumn.item(j);
				if(column.getNodeType() == Node.TEXT_NODE)
					continue;
				
				String columnName = column.getNodeName();
				String columnValue = column.getTextContent();
				
				recordMap.put(columnName, columnValue);
			}
			retList.add(recordMap);
		}
		
		return retList;
	}

	/**
	 * Distinct non-zero codes; upsertRecord returns 0 when both the update and the insert report
	 * failure.
	 */
	private final static int updateSuccess = 1;
	private final static int insertSuccess = 2;
	/**
	 * An insert is attempted only when DBUtil.update returns false.
	 */
	private static int upsertRecord(Connection conn, Map<String, String> record) {
		if(DBUtil.update(conn, record)) {
			return updateSuccess;
		}
		
		if(DBUtil.insert(conn, record)) {
			return insertSuccess;
		}
		
		return 0;
	}
	
	private static void println(String message) {
		System.out.println(message);
	}
	
	private static void print(String message) {
		System.out.print(message);
	}
	
	
	/**
	 * Returns true only when verification succeeds. Exception messages are mapped to errMsg, with
	 * both the expiry and the not-before messages reported as expired. A message matching none of
	 * them leaves errMsg unchanged.
	 */
	public static boolean verifiyPwd(String pwd) {
		Verifiy ver=null;
		try {
			ver = new ConcretVerifiyLanmeren();
		}catch(Exception e) {
			e.printStackTrace();
		}
		try {
			boolean b = ver.verification(pwd.trim());
			if(b)
				return true;
			errMsg = "Key body error";
			return false;
		}catch(Exception e) {
			String eMsg = e.getMessage();
			
			if(eMsg.indexOf("JWT expired") != -1) {
				errMsg = "LicenseCMD was expired";
			}else if(eMsg.indexOf("JWT must not be accepted before") != -1) {
				errMsg = "LicenseCMD was expired";
			}else if(eMsg.indexOf("JWT signature") != -1) {
				errMsg = "Password error";
			}
			
			return false;
		}
	}
	
	public static String getErrorMsg() {
		return errMsg;
	}

	//if JCSServer is running, send reload license command
	public static void sendCommandToServer(Properties prop,String command){
		// The port is parsed before the try block, so a missing or non-numeric port throws a
		// NumberFormatException to the caller. Socket errors are swallowed, so a server that is
		// not running does not fail the import.
		String serverIP = prop.getProperty("JCS_SERVER_IP");
		String serverPortStr = prop.getProperty("JCS_SERVER_PORT_TCP");
		Integer serverPort = Integer.valueOf(serverPortStr);

		Socket s=null;
		String output = "";
		try {
			s=new Socket(serverIP,serverPort);
			// A linger of zero makes close reset the connection instead of waiting for unsent
			// data.
			s.setSoLinger(true,0);
			InputStream in = s.getInputStream();
			OutputStreamWriter out =new OutputStreamWriter(s.getOutputStream());
			out.write(command+"\n");
			out.flush();

			int ch = 0;
			try {
				// Reads until the server closes its side, so this returns only after the server
				// ends the reply.
				while((ch=in.read())!=-1){
					output += (char)ch;
				}
			}catch(IOException ex) {
			}

			out.close();
			in.close();
		}catch(Exception e)
		{
		}
		finally
		{
			if(s!=null)
			{
				try { 
					s.close();			
				}catch(IOException e1)
				{}
			}
		}
	}

	/**
	 * Goes two levels up from the code location: /opt/srv/lib/licensecmd.jar gives /opt/srv.
	 * Returns an empty string if the location is not a valid URI.
	 */
	private static String getHomePath() {
		String path;
		try {
			path = new File(LicenseCmd.class.getProtectionDomain().getCodeSource()
					.getLocation().toURI().getPath()).getParentFile().getParent();
			return path;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * True as soon as any record has class1 AGENT-CONTROL. False for an empty list.
	 */
	private static boolean hasAgentLicense(List<Map<String, String> > records){
		for(Map<String, String> record: records){
			String class1 = record.get("class1");
			if("AGENT-CONTROL".equals(class1))
				return true;
		}
		return false;
	}

	/**
	 * Both class1 and class2 must match in the same record.
	 */
	private static boolean hasJobCountLicense(List<Map<String, String> > records){
		for(Map<String, String> record: records){
			String class1 = record.get("class1");
			String class2 = record.get("class2");
			if("SERVER-CONTROL".equals(class1) && "NUMBER-OF-JOB".equals(class2))
				return true;
		}
		return false;
	}

	/**
	 * Empties npt001 and blanks every pluginlicense key that is neither empty nor "*". The two
	 * statements run in order, and the history row is written only after both. Any exception
	 * returns false.
	 */
	public static boolean truncateLicense(String homePath,ClassLoader classloader) {
		Connection conn = null;
		
		try {
			Properties prop = getProperties(homePath);
			
			if(prop == null)
				return false;
			
			conn = getConnection(prop,classloader);
			if(conn == null) {
				println("Can't connection to database");
				return false;
			}
			DBUtil.checkTableSchema(conn);
			String sql1="truncate table npt001;";
			String sql2="UPDATE pluginlicense SET licensekey = '' WHERE licensekey != '' and licensekey != '*'";
			DBUtil.execute(conn,sql1);
			DBUtil.execute(conn,sql2);
			DBUtil.insertLicenseHistory(conn,getLocalIP(),"truncate license.");
			return true;
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}finally {
			try {
				if(conn!=null) {
					conn.close();
					conn=null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Calls isKeyLonger(null) and catches Throwable, so any throw counts as unsupported. That
	 * includes a method the loaded implementation lacks and an exception caused by the null
	 * argument.
	 */
	private static boolean testFunctionExist(IJCSServerLicense licenseControl) {
		try {
			licenseControl.isKeyLonger(null);
			return true;
		}
		catch(Throwable e) {
			return false;
		}
	}

	/**
	 * The history row is written before cleanLicense runs, so it is recorded even if cleaning
	 * returns false.
	 */
	public static boolean cleanLicense(String homePath,ClassLoader classloader) {
		Connection conn = null;

		try {
			Properties prop = getProperties(homePath);

			if (prop == null) {
				println("Can't found 'jcsserver.conf' file");
				return false;
			}

			conn = getConnection(prop,classloader);
			if (conn == null) {
				println("Can't connection to database");
				return false;
			}
			DBUtil.checkTableSchema(conn);
			IJCSServerLicense licenseControl = LibClassUtil.getJCSServerLicenseClass(conn, homePath);
			DBUtil.insertLicenseHistory(conn,getLocalIP(),"clean license.");
			return licenseControl.cleanLicense();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (conn != null) {
					conn.close();
					conn = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Caches the first address found. If the lookup fails, hostip stays null, null is returned,
	 * and the lookup is retried on the next call.
	 */
	public static String getLocalIP(){
		if (hostip != null){
			return hostip;
		} else {
			try {
				InetAddress addr = InetAddress.getLocalHost();
				hostip = addr.getHostAddress();
			} catch (UnknownHostException ex) {
			}
			return hostip;
		}

	}

}
