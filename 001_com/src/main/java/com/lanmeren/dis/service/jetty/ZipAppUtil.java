/*
 * Prepares bundled web apps at startup. It first loads the service records from the database.
 * Then, for each archive in server_home/webappzip, it extracts the archive into
 * server_home/webapp/<app> and rewrites that app's server.js so each "${name}" placeholder for a
 * known service name becomes the bare name. processStartUp fixes this order because the
 * placeholder pass reads serviceList, which only initServiceInstance fills. If the database gives
 * no connection or throws, serviceList stays null, no placeholders are replaced, and server.js is
 * still written back. A failure on one archive or entry is logged or printed, and processing moves
 * on.
 */
package com.lanmeren.dis.service.jetty;

import com.lanmeren.db.util.ConnectionUtil;
import com.lanmeren.dis.service.jetty.dao.WsServiceDAO;
import com.lanmeren.dis.service.jetty.proxy.WsServiceDTO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipAppUtil {
	private Logger log = LoggerFactory.getLogger(ZipAppUtil.class);

	private final String server_home;
	private final String httpURL;
	private final String httpsURL;
	/**
	 * Null until initServiceInstance succeeds; getServiceList returns this same field, so callers
	 * see null if loading failed.
	 */
	private List<WsServiceDTO> serviceList = null;
	
	public List<WsServiceDTO> getServiceList(){
		return serviceList;
	}
	
	public ZipAppUtil(String server_home, String httpURL, String httpsURL) {
		this.server_home = server_home;
		this.httpURL = httpURL;
		this.httpsURL = httpsURL;
	}
	
	public void processStartUp() {
		initServiceInstance();
		overwriteServerJS();
	}
	
	private void initServiceInstance() {
		// try-with-resources closes the connection; a null connection returns early and leaves
		// serviceList unchanged.
		try (Connection connection = ConnectionUtil.getConnection()){
			if (connection == null) {
				return;
			}
			WsServiceDAO dao = new WsServiceDAO();
			serviceList = dao.getAll(connection);
		} catch(SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void overwriteServerJS() {
		File zipAppFolder = new File(server_home, "/webappzip");
		// listFiles returns null when the folder is missing or is not a directory, which ends the
		// pass with a warning.
		File[] zipFiles = zipAppFolder.listFiles();
		if (zipFiles == null) {
			log.warn("Folder not found or not readable: " + zipAppFolder.getPath());
			return;
		}
		for (File zipFile : zipFiles) {
			String fileName = zipFile.getName();
			if (fileName.endsWith("zip")) {
				// Strips the last four characters, so "shop.zip" gives "shop"; unZipFile rebuilds
				// the ".zip" path and returns false if that file does not exist.
				String appName = fileName.substring(0, fileName.length() - 4);
				// Placeholders are replaced only after a successful extraction, so the server.js
				// being edited comes from the freshly extracted archive.
				if (unZipFile(appName)) {
					replaceVar(appName);
				}
			}
		}
	}

	private void replaceVar(String app) {
		File serverJSFile = new File(server_home, "/webapp/" + app + "/server.js");
		if (!serverJSFile.exists()) {
			return;
		}
		String js = readFile(serverJSFile);
		if (js == null) {
			return;
		}
		Set<String> serviceNames = getServiceNameSet();

		Iterator<String> serviceNameIterator = serviceNames.iterator();
		while (serviceNameIterator.hasNext()) {
			String serviceName = serviceNameIterator.next();
			// For service "orders" the placeholder "${orders}" becomes "orders"; placeholders
			// naming services not in the set stay as they are.
			String parameterString = "${" + serviceName + "}";
			if (js.contains(parameterString)) {
				js = js.replace(parameterString, serviceName);
			}
		}
		// The file is removed and recreated with the substituted text, which readFile has
		// normalised to "\n" line endings with a trailing newline.
		serverJSFile.delete();
		writeFile(serverJSFile, js);
	}

	private Set<String> getServiceNameSet() {
		Set<String> set = new HashSet<String>();
		// Duplicate service names collapse in the set; a null list yields an empty set.
		if (serviceList != null) {
			serviceList.forEach(service -> set.add(service.getSerivcename()));
		}
		return set;
	}

	private String readFile(File file) {
		// Returns "" for an empty file and null on any read error, which replaceVar treats as a
		// reason to skip the app.
		String ret = "";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String temp = "";
			while ((temp = br.readLine()) != null) {
				ret += temp + "\n";
			}
		} catch (Exception e) {
			log.error("Failed to read " + file.getPath(), e);
			return null;
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	private void writeFile(File file, String value) {
		BufferedWriter bw = null;

		try {
			bw = new BufferedWriter(new FileWriter(file));
			bw.write(value);
			bw.flush();
		} catch (Exception e) {
			log.error("Failed to write " + file.getPath(), e);
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only when the archive exists and unzip finished without an IOException. An
	 * existing target folder first has its files deleted (subfolders are kept) so old files do not
	 * linger beside the new ones.
	 */
	private boolean unZipFile(String appName) {
		File srcoperFolder = new File(server_home, "/webappzip/" + appName + ".zip");
		if (!srcoperFolder.exists()) {
			return false;
		}
		
		File operFolder = new File(server_home, "/webapp/" + appName);
		if (operFolder.exists()) {
			cleanFolder(operFolder);
		}
		try {
			unzip(srcoperFolder, operFolder);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private void unzip(File sourceFile, File targetFile) throws IOException {
		// A 64 KiB copy buffer is reused for every entry; read returns -1 at the end of the
		// current entry, which ends the inner copy loop.
		byte[] buffer = new byte[1024 * 64];

		ZipInputStream zis = new ZipInputStream(new FileInputStream(sourceFile));
		try {
			ZipEntry zipEntry = zis.getNextEntry();

			while (zipEntry != null) {
				File newFile = newFile(targetFile, zipEntry);
				// Null means newFile rejected the entry; directory entries come back as their
				// folder and are skipped here.
				if (newFile != null && !newFile.isDirectory()) {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(newFile);
						int len;
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
						fos.flush();
					} catch (Exception e) {
						// A failed entry is reported, and extraction continues with the next one.
						e.printStackTrace();
					} finally {
						if (fos != null) {
							fos.close();
						}
					}
				}

				zipEntry = zis.getNextEntry();
			}

			zis.closeEntry();
		} finally {
			zis.close();
		}
	}

	/**
	 * Resolves an entry under destinationDir and creates the folders it needs. The canonical-path
	 * check rejects names that resolve outside the target, such as "../x". Names ending in "/" or
	 * "\" are directories and are created in full, while file entries only get their parent
	 * folders.
	 */
	public File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
		File destFile = new File(destinationDir, zipEntry.getName());
		File dirFile = destFile.getParentFile();

		String destDirPath = destinationDir.getCanonicalPath();
		if (!destFile.getCanonicalPath().startsWith(destDirPath + File.separator)) {
			log.warn("Skipping entry outside of target folder: " + zipEntry.getName());
			return null;
		}

		if (zipEntry.getName().endsWith("/") || zipEntry.getName().endsWith("\\")) {
			destFile.mkdirs();
		} else {
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
		}

		return destFile;
	}

	private void cleanFolder(File folder) {
		// Deletes files depth-first and leaves the directory tree itself in place.
		for (File f : folder.listFiles()) {
			if (f.isDirectory()) {
				cleanFolder(f);
			} else if (f.isFile()) {
				f.delete();
			}
		}
	}
}
