/*
 * Reads filePublishCfg.xml from the data root and parses it into an Item tree. It then walks the
 * tree, recursing through Folder items, and collects the relative path and md5 of each File whose
 * publish prop is 1 and which still exists on disk. Entries whose files are gone are removed from
 * the tree, and the tree is written back over the config file. getFile returns a file's bytes, but
 * only for paths that resolve inside the data root. dataRootPath is static and set once when the
 * class loads.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.common.xml.Item;
import com.lanmeren.trinity.dao.IPublishFileControl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to manage the publish config file. This file contains the md5 of each file
 * to be published in the trinity server data folder.
 * In the config, a published file has a prop named "publish" equal to 1,
 * and its md5 value is the file's md5.
 */
public class PublishFileControlImpl implements IPublishFileControl {
	/**
	 * Resolved once at class load from the data.dir property. Otherwise it is the server home
	 * property plus the separator plus data, so a home of /opt/app gives /opt/app/data.
	 */
	private static String dataRootPath;
	static {
		dataRootPath = System.getProperty("data.dir", System
				.getProperty("com.lanmeren.dis.server.home")
				+ File.separator + "data");
		if (dataRootPath == null) {
		}
	}
	private String cfgFileName = "filePublishCfg.xml";
	/**
	 * Item types are matched with case-sensitive equals, so an item of any other type is skipped.
	 */
	private final String TYPE_FOLDER = "Folder";
	private final String TYPE_FILE = "File";

	@Override
	public Map<String, String> getFileConfig() {
		File cfg = new File(dataRootPath, cfgFileName);
		Map<String, String> ret = new HashMap<String, String>();
		BufferedReader br = null;
		try {
			// readLine drops line breaks, so the XML is parsed as one joined string.
			br = new BufferedReader(new FileReader(cfg));
			StringBuffer sb = new StringBuffer();
			String temp = "";
			while ((temp = br.readLine()) != null) {
				sb.append(temp);
			}
			Item root = Item.valueOf(sb.toString());

			// Top-level children of root are treated as folders, and their names prefix the result
			// keys. For example, folder conf holding a File a.xml with publish 1 gives the key
			// conf/a.xml.
			for (Item folderItem : root.getItems()) {
				String folderName = folderItem.getName();
				for (Item item : folderItem.getItems()) {
					String type = item.getType();
					if (type.equals(TYPE_FOLDER)) {
						// The result of parseFolder is ignored here, so emptied sub-folders
						// directly under a top-level folder stay in the tree.
						parseFolder(folderName, item, ret);
					} else if (type.equals(TYPE_FILE)) {
						// If an item has no publish prop, the exception goes to the catch below.
						// The map collected so far is returned and the file is not rewritten.
						if (item.getProp("publish").equals("1")) {
							String md5 = item.getProp("md5");
							String filePath = folderName + "/" + item.getName();
							if (new File(dataRootPath, filePath).exists()) {
								ret.put(filePath, md5);
							} else {
								// Dropping a published item whose file is missing makes the
								// rewritten config forget it.
								folderItem.removeItem(item);
							}
						}
					}
				}
			}
			setPublishCfgItem(root);
		} catch (Exception e) {
			e.printStackTrace();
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

	@Override
	public Map<String, String> getFileConfig(String rootFolder) {
		File cfg = new File(dataRootPath, cfgFileName);
		Map<String, String> ret = new HashMap<String, String>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(cfg));
			StringBuffer sb = new StringBuffer();
			String temp = "";
			while ((temp = br.readLine()) != null) {
				sb.append(temp);
			}
			Item root = Item.valueOf(sb.toString());
			Item folderItem = root.getChild(rootFolder);
			if (folderItem == null) {
				return ret;
			}
			for (Item item : folderItem.getItems()) {
				String type = item.getType();
				if (type.equals(TYPE_FOLDER)) {
					boolean needRemove = parseFolder(rootFolder, item, ret);
					if (needRemove)
						folderItem.removeItem(item);
				} else if (type.equals(TYPE_FILE)) {
					if (item.getProp("publish").equals("1")) {
						String md5 = item.getProp("md5");
						String filePath = rootFolder + "/" + item.getName();
						if (new File(dataRootPath, filePath).exists()) {
							ret.put(filePath, md5);
						} else {
							folderItem.removeItem(item);
						}
					}
				}
			}
			setPublishCfgItem(root);
		} catch (Exception e) {
			e.printStackTrace();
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

	/**
	 * 解析文件夹 将publish的项放入result，如果处理后本文件夹下已没有任何项，返回true，否则返回false
	 * 
	 * @param folderName
	 *            上级文件夹路径
	 * @param folderItem
	 *            要解析的文件夹
	 * @param result
	 *            解析的结果
	 * @return 文件夹是否已不包含任何项
	 */
	private boolean parseFolder(String folderName, 
			Item folderItem, Map<String, String> result) {
		String rootFolder = "";
		// A blank parent path means the folder sits at the top. Parent conf and folder sub give
		// conf/sub, while parent "" gives just sub.
		if (folderName.trim().length() == 0) {
			rootFolder = folderItem.getName();
		} else {
			rootFolder = folderName + "/" + folderItem.getName();
		}
		for (Item item : folderItem.getItems()) {
			String type = item.getType();
			if (type.equals(TYPE_FOLDER)) {
				boolean needRemove = parseFolder(rootFolder, item, result);
				if (needRemove)
					folderItem.removeItem(item);
			} else if (type.equals(TYPE_FILE)) {
				if (item.getProp("publish").equals("1")) {
					String md5 = item.getProp("md5");
					String filePath = rootFolder + "/" + item.getName();
					if (new File(dataRootPath, filePath).exists()) {
						result.put(filePath, md5);
					} else {
						folderItem.removeItem(item);
					}
				}
			}
		}
		// Emptiness is checked after pruning. A folder whose only item was a published file
		// missing from disk ends up empty and returns true, so the caller removes the folder too.
		if (folderItem.getItems() == null || folderItem.getItems().size() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public byte[] getFile(String filePath) {
		File f = new File(dataRootPath, filePath);
		try {
			if (!isInsideDataRoot(f)) {
				return new byte[0];
			}
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
		// The buffer is sized from the file length and filled by repeated read calls.
		byte[] content = new byte[(int) f.length()];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			int off = 0;
			while (off < content.length) {
				int n = fis.read(content, off, content.length - off);
				// A negative read means end of stream. If the file shrank after length() was
				// taken, the rest of the buffer stays zero.
				if (n < 0) {
					break;
				}
				off += n;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return new byte[0];
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return content;
	}

	/**
	 * Canonical paths resolve .. and symbolic links. Adding the separator to the prefix stops
	 * /srv/data from matching /srv/database/x.
	 */
	private static boolean isInsideDataRoot(File f) throws IOException {
		String base = new File(dataRootPath).getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	private void setPublishCfgItem(Item item) {
		setPublishCfg(item.toString());
	}

	private void setPublishCfg(String cfg) {
		File cfgFile = new File(dataRootPath, cfgFileName);
		BufferedWriter bw = null;
		try {
			// FileWriter truncates the config before writing. Write errors are printed and not
			// rethrown.
			bw = new BufferedWriter(new FileWriter(cfgFile));
			bw.write(cfg);
			bw.flush();
		} catch (Exception e) {
			e.printStackTrace();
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

	@Override
	public Map<String, String> getFileConfigForAdminUI() {
		File cfg = new File(dataRootPath, cfgFileName);
		Map<String, String> ret = new HashMap<String, String>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(cfg));
			StringBuffer sb = new StringBuffer();
			String temp = "";
			while ((temp = br.readLine()) != null) {
				sb.append(temp);
			}
			Item root = Item.valueOf(sb.toString());
			for (Item item : root.getItems()) {
				String type = item.getType();
				if (type.equals(TYPE_FILE)) {
					if (item.getProp("publish").equals("1")) {
						String md5 = item.getProp("md5");
						if (new File(dataRootPath, item.getName()).exists()) {
							ret.put(item.getName(), md5);
						} else {
							root.removeItem(item);
						}
					}
				}
			}
			setPublishCfgItem(root);
		} catch (Exception e) {
			e.printStackTrace();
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

}
