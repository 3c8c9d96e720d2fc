/*
 * Computes MD5 checksums of files under a directory tree, reads and writes rule entries in an
 * extrule.xml file, and removes empty sub-directories. checksumDirectoryExcluding walks the tree
 * through listFilePaths, which builds '/'-joined paths relative to the root, and hashes each
 * regular file with md5HexOfFile. The loaders read the rule file line by line, parse it with
 * parseXml and read attributes through getAttributeValue, which gives an empty string for a
 * missing attribute. One MessageDigest is created on the first md5Hex or md5HexOfFile call and
 * reused by later hashing calls. saveRules writes rule maps back through buildRulesXml.
 */
package com.lanmeren.jcs.server.utility;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Scanner;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FileDetailUtil {
	
	/**
	 * Joins relative path segments. It is fixed to '/' whatever the platform, so checksum map keys
	 * use forward slashes, and createParentDirs splits on the same character.
	 */
	private static String pathSeparator = "/";

	public static final String RULE_FILE_NAME = "extrule.xml";
	public static final String AGENT_TAG = "agent";
	public static final String RULE_TAG = "rule";
	public static final String UUID_ATTR = "uuid";
	public static final String FILENAME_ATTR = "filename";
	public static final String MD5_ATTR = "md5";
	public static final String ACTIVE_ATTR = "active";
	public static final String NAME_ATTR = "name";
	public static final String CLASSPATH_ATTR = "classpath";

	/**
	 * Null until initDigest runs, so both hashing entry points check it before computing.
	 */
	private static MessageDigest digest = null;

	/**
	 * Every Java platform must support MD5, so the catch is not expected to run.
	 */
	private static void initDigest() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException nsaex) {
			// This will never occur
			throw new RuntimeException(nsaex);
		}
	}

	/**
	 * Same as checksumDirectoryExcluding with no directory excluded.
	 */
	public static Map checksumDirectory(String path) {
		return checksumDirectoryExcluding(path, null);
	}

	/*
	 * Return the checksum of files under directory; excluding sub-directories
	 * which were specified in excludedDirs
	 */
	public static Map checksumDirectoryExcluding(String path, Set excludedDirs) {

		Map toReturn = new HashMap();

		// A missing root is created with mkdir, which makes only one level, so a first call on a
		// new path yields an empty map rather than failing.
		File root = new File(path);
		if(!root.exists()) {
			root.mkdir();
		}

		File[] contents = root.listFiles();

		// listFiles gives null when the path is not a readable directory, for example a plain file
		// or a root that mkdir could not create.
		if (contents == null)
			return toReturn;

		List filePaths = new LinkedList();

		for (int index = 0; index < contents.length; ++index) {
			if (contents[index].isDirectory()) {
				// Excluded names are matched only against direct children of the root; a directory
				// with the same name deeper down is still walked.
				if (excludedDirs == null
						|| !excludedDirs.contains(contents[index].getName()))
					filePaths.addAll(FileDetailUtil.listFilePaths("",
							contents[index]));
			} else {
				// files
				filePaths.add(contents[index].getName());

			}
		}

		for (Iterator itr = filePaths.iterator(); itr.hasNext();) {
			String nextPath = (String) itr.next();
			File nextFile = new File(path, nextPath);
			// listFilePaths also reports empty directories by their own path, so these are skipped
			// and never get a checksum. For example, a root holding a/b.txt and an empty dir c
			// yields only the key "a/b.txt".
			if(nextFile.isDirectory())
				continue;
			// Keys are paths relative to the root, and values are lowercase hex digests.
			toReturn.put(nextPath, FileDetailUtil.md5HexOfFile(nextFile));
		}

		return toReturn;
	}

	/*
	 * Return the checksum of files from <agent></agent> section which enclosed
	 * in extrule.xml and its uuid is specified in uuids
	 */
	public static Map loadAgentChecksums(String rulePath, List uuids) {
		// An absent rule file yields an empty map, and so does a parse failure, because
		// collectAgentChecksums turns a null document into an empty map.
		File ruleFile = new File(rulePath, FileDetailUtil.RULE_FILE_NAME);

		Map toReturn = new HashMap();
		if (!ruleFile.exists())
			return toReturn;
		try {
			StringBuffer contents = new StringBuffer();

			// Lines are joined with a newline between them before parsing.
			Scanner s = new Scanner(ruleFile);
			while (s.hasNextLine())
				contents.append(s.nextLine()).append('\n');
			s.close();

			Document document = parseXml(contents.toString());

			toReturn = collectAgentChecksums(document, uuids);
		} catch (FileNotFoundException e) {
			// Reached if the file disappears between the exists check and opening; the empty map
			// is then returned.
			e.printStackTrace();
		}
		return toReturn;
	}

	/*
	 * Return the list of rules; each rules is a map with KEY = active, name,
	 * classpath
	 */
	public static List loadAgentRules(String rulePath, List uuids) {
		// Filters agents by uuid like loadAgentChecksums, but collects active, name and classpath
		// from each child element of a matching agent. Missing attributes become "".
		File ruleFile = new File(rulePath, FileDetailUtil.RULE_FILE_NAME);

		List toReturn = new ArrayList();
		if (!ruleFile.exists())
			return toReturn;
		try {
			StringBuffer contents = new StringBuffer();

			Scanner s = new Scanner(ruleFile);
			while (s.hasNextLine())
				contents.append(s.nextLine()).append('\n');
			s.close();

			Document document = parseXml(contents.toString());
			if (document == null)
				return toReturn;

			NodeList agentList = document
					.getElementsByTagName(AGENT_TAG);
			for (int temp = 0; temp < agentList.getLength(); ++temp) {
				Node root = agentList.item(temp);
				// uuids must be non-null. An agent without a uuid attribute matches only if uuids
				// contains the empty string, since getAttributeValue returns "" for it.
				if (uuids.contains(getAttributeValue(root,
						UUID_ATTR))) {

					NodeList filelist = root.getChildNodes();
					for (int fileIndex = 0; fileIndex < filelist.getLength(); ++fileIndex) {

						Node file = filelist.item(fileIndex);
						// Only element children count; the whitespace text nodes left by the
						// joined newlines are skipped.
						if (file.getNodeType() == Node.ELEMENT_NODE) {
							Map rule = new HashMap();
							rule.put(ACTIVE_ATTR, getAttributeValue(file, ACTIVE_ATTR));
							rule.put(NAME_ATTR, getAttributeValue(file, NAME_ATTR));
							rule.put(CLASSPATH_ATTR, getAttributeValue(file,
									CLASSPATH_ATTR));
							
							toReturn.add(rule);
						}
					}
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return toReturn;
	}

	/*
	 * List the files of the directory and its subdirectories
	 */
	private static List listFilePaths(String rootPath, File parentDir) {
		// Returns paths that start with parentDir's own name, joined onto rootPath. For example,
		// rootPath "" and dir a holding x.txt and sub-dir b with y.txt gives "a/x.txt" and
		// "a/b/y.txt".
		List filePaths = new LinkedList();

		String nextPath = null;

		// A blank or whitespace-only rootPath marks the top call, so no leading separator is
		// added.
		if (rootPath.trim().length() != 0)
			nextPath = rootPath + pathSeparator+ parentDir.getName();

		else
			nextPath = parentDir.getName();

		File[] contents = parentDir.listFiles();
		// An empty or unreadable directory is reported by its own path, and
		// checksumDirectoryExcluding filters such entries out again.
		if (contents == null || contents.length == 0) {
			filePaths.add(nextPath);
			return filePaths;
		}
		
		for (int index = 0; index < contents.length; ++index) {
			if (contents[index].isDirectory()) {
				filePaths.addAll(listFilePaths(nextPath, contents[index]));

			} else
				filePaths.add(nextPath + pathSeparator + contents[index].getName());
		}
		return filePaths;
	}

	/*
	 * Automatically create any parent directories of filePath
	 */
	public static void createParentDirs(String rootPath, String filePath) {
		// Splits on '/'. For example, "a/b/c.txt" gives three parts and parentPath "a/b/", which
		// mkdirs creates under rootPath. A name with no separator has one part and needs no
		// parent.
		String[] parts = filePath.split(pathSeparator);
		int count = parts.length;
		if (count == 1)
			return;

		String parentPath = filePath.substring(0, filePath
				.lastIndexOf(parts[count - 1]));

		File parentDirs = new File(rootPath, parentPath);

		if (!parentDirs.exists())
			parentDirs.mkdirs();
	}

	/*
	 * Delete the empty sub-directories of the root path
	 */
	public static void deleteContents(String path) {
		// Collects every directory whose subtree holds no files, then deletes each one except the
		// root itself.
		List emptyDirs = new ArrayList();
		FileDetailUtil.collectEmptyDirs(new File(path), emptyDirs);
		List emptyDirPaths = new ArrayList();

		for (Iterator itr = emptyDirs.iterator(); itr.hasNext();) {
			emptyDirPaths.add(((File) itr.next()).getAbsolutePath());
		}

		// collectEmptyDirs adds children before their parent, and File.delete removes only empty
		// directories. So a chain such as root/a/b with no files is removed as b then a, and each
		// delete finds its target already empty.
		for (Iterator itr = emptyDirs.iterator(); itr.hasNext();) {
			File dir = (File) itr.next();
			// skip the rootPath
			if (new File(path).getAbsolutePath().equals(dir.getAbsolutePath()))
				continue;

			dir.delete();
		}
	}

	/*
	 * Collect all the empty directories and add to param emptyDirs
	 */
	public static boolean collectEmptyDirs(File dir, List emptyDirs) {
		// Returns true when dir holds no regular file at any depth, and adds dir and every such
		// sub-directory to emptyDirs, deepest first.
		boolean isEmptyDir = false;

		File[] files = dir.listFiles();

		List children = new ArrayList();
		// A null from listFiles (not a directory, or unreadable) is treated like having no
		// children, so such a path counts as empty.
		if (files != null)
			children = Arrays.asList(files);

		if (children.size() == 0)
			isEmptyDir = true;
		if (children.size() > 0) {
			boolean allEmpty = true;
			// containFile stays true only while no child is a regular file; together with allEmpty
			// it marks a directory whose whole subtree is free of files.
			boolean containFile = true;
			for (Iterator itr = children.iterator(); itr.hasNext();) {
				File next = (File) itr.next();
				// Recursion runs for every sub-directory even after allEmpty turns false, so empty
				// branches under a non-empty parent are still collected.
				if (!next.isFile() && !collectEmptyDirs(next, emptyDirs))
					allEmpty = false;
				if (next.isFile())
					containFile = false;
			}
			if (containFile && allEmpty)
				isEmptyDir = true;

		}
		if (isEmptyDir) {
			emptyDirs.add(dir);
		}
		return isEmptyDir;
	}

	/**
	 * digest() also resets the MessageDigest, so each call hashes only its own input.
	 */
	private static byte[] computeDigest(byte[] target) {

		try {
			return digest.digest(target);
		} catch (RuntimeException ex) {

			return null;
		}
	}

	/**
	 * Lowercase digits indexed by nibble value 0 to 15.
	 */
	public final static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Each byte gives two characters, high nibble first. For example, byte 0xA5 (-91) masks to
	 * 0xA0, shifts to 10 and gives 'a'; 0x05 gives '5'; the result is "a5". Masking before the
	 * shift keeps the sign bits of negative bytes out of the index.
	 */
	private static String toHex(byte[] ba) {
		StringBuffer buffer = new StringBuffer(ba.length * 2);
		for (int index = 0; index < ba.length; ++index) {
			buffer.append(HEX_DIGITS[(ba[index] & 0xf0) >> 4]);
			buffer.append(HEX_DIGITS[ba[index] & 0x0f]);
		}
		return buffer.toString();
	}

	/**
	 * Yields 32 lowercase hex characters, two for each of MD5's 16 digest bytes.
	 */
	public static String md5Hex(byte[] target) {

		if (digest == null) {
			initDigest();
		}

		return toHex(computeDigest(target));
	}

	public static String md5HexOfFile(File f) {
		if (digest == null) {
			initDigest();
		}

		// The buffer is sized from f.length(), so the whole file is held in memory at once. If
		// opening fails, the stack trace is printed and the zero-filled buffer is still hashed.
		byte[] b = new byte[(int) f.length()];
		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(
					new FileInputStream(f));
			input.read(b);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return toHex(computeDigest(b));
	}

	/**
	 * Returns null for empty input or any parse error, and every caller checks for that.
	 */
	private static Document parseXml(String xml) {

		if (xml.isEmpty()) {
			return null;
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		try {
			// A document containing a DOCTYPE declaration fails to parse and yields null. If the
			// parser does not support this feature, setFeature throws inside the try and the
			// result is also null.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * A later entry with the same filename overwrites an earlier one, across agents too. An
	 * element without a filename attribute is stored under the empty-string key.
	 */
	private static Map collectAgentChecksums(Document doc, List uuids) {
		Map toReturn = new HashMap();
		if (doc == null)
			return toReturn;


		NodeList agentList = doc.getElementsByTagName(AGENT_TAG);

		for (int temp = 0; temp < agentList.getLength(); temp++) {

			Node root = agentList.item(temp);
			if (uuids.contains(getAttributeValue(root,
					UUID_ATTR))) {

				NodeList filelist = root.getChildNodes();
				for (int fileIndex = 0; fileIndex < filelist.getLength(); ++fileIndex) {
					Node file = filelist.item(fileIndex);
					if (file.getNodeType() == Node.ELEMENT_NODE) {
						toReturn.put(getAttributeValue(file,
								FILENAME_ATTR), getAttributeValue(
								file, MD5_ATTR));

					}
				}
			}
		}
		return toReturn;
	}

	/**
	 * Scans for an exact name match. Returns "" rather than null when the attribute is absent, so
	 * values built from it are never null. The node must be an element, since only elements carry
	 * an attribute map.
	 */
	private static String getAttributeValue(Node node, String attrName) {
		NamedNodeMap attrs = node.getAttributes();

		for (int i = 0; i < attrs.getLength(); ++i) {

			Node tag = attrs.item(i);
			if (tag.getNodeName().equals(attrName))
				return tag.getNodeValue();
		}
		return "";

	}

	/**
	 * Unlike loadAgentRules, gathers every rule element anywhere in the document, whatever agent
	 * it sits under.
	 */
	public static List loadRules(String rulePath) {
		List toReturn = new ArrayList();
		File ruleFile = new File(rulePath, RULE_FILE_NAME);

		if (!ruleFile.exists())
			return toReturn;
		try {
			StringBuffer contents = new StringBuffer();

			Scanner s = new Scanner(ruleFile);
			while (s.hasNextLine())
				contents.append(s.nextLine()).append('\n');
			s.close();

			parseRules(contents.toString(), toReturn);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return toReturn;
	}

	private static void parseRules(String xml, List rules) {
		Document document = parseXml(xml);
		if (document == null)
			return;

		NodeList rulelist = document
				.getElementsByTagName(RULE_TAG);
		for (int ruleIndex = 0; ruleIndex < rulelist
				.getLength(); ++ruleIndex) {
			Node rule = rulelist.item(ruleIndex);
			if (rule.getNodeType() == Node.ELEMENT_NODE) {
				Map rulenode = new HashMap();
				rulenode.put(ACTIVE_ATTR, getAttributeValue(rule,
						ACTIVE_ATTR));
				rulenode.put(NAME_ATTR, getAttributeValue(rule,
						NAME_ATTR));
				rulenode.put(CLASSPATH_ATTR, getAttributeValue(
						rule, CLASSPATH_ATTR));

				rules.add(rulenode);
			}
		}

	}

	public static void saveRules(List rules, String rulePath) {
		 BufferedWriter writer=null;
		// The XML is built before the file is opened. If building fails, the empty string it
		// returns still replaces the existing file's contents.
		String s = buildRulesXml(rules);
		try {
			writer = new BufferedWriter(new FileWriter(new File(rulePath, RULE_FILE_NAME)));
			writer.write(s, 0, s.length());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(writer!=null)
					writer.close();
			} catch (IOException e) {}
		}
	}

	private static String buildRulesXml(List rules){
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder documentBuilder;
		try {
			documentBuilder = documentFactory.newDocumentBuilder();
			Document document = documentBuilder.newDocument();

			// The root element is named "xml". Each map becomes one rule element, with each entry
			// set as an attribute; keys and values must be Strings, or the cast fails and "" is
			// returned.
			Element xml = document.createElement("xml");
			document.appendChild(xml);

			for (Iterator itr = rules.iterator(); itr.hasNext();) {
				Map rule = (Map)itr.next();
				Element ruleEle=document.createElement(RULE_TAG);
				for(Iterator itn=rule.entrySet().iterator();itn.hasNext();){
					Entry entry=(Entry) itn.next();
					ruleEle.setAttribute((String)entry.getKey(), (String)entry.getValue());
				}
				xml.appendChild(ruleEle);
			}

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// An empty value for this property forbids fetching external DTDs during the
			// transform.
			transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD","");
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	        StringWriter writer = new StringWriter();
	        StreamResult result=new StreamResult(writer);
			DOMSource source = new DOMSource(document);
			document.setXmlVersion("1.1");
			transformer.transform(source, result);
			return writer.toString();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return "";
	}
	public static void main(String[] args) {
	}

}
