/*
 * Static helpers for a plugin host: they gather .jar files under directories into URL arrays, file
 * lists or the system class loader, build classpath strings from a lib folder, parse settings with
 * defaults, decode escaped text, shut down executors, check plugin licenses and run a remote
 * service call. All jar walkers share jarFileFilter and recurse through directories. query builds
 * its process classpath with getBDMainClasspath and its loader paths with getClassLoaderPaths,
 * claims a port in the shared bdRpcUsedPorts set, starts and polls a BDRpcServer and invokes the
 * method; releaseBDMain then closes the server and frees the port.
 */
package com.lanmeren.bd.util;

import com.lanmeren.bd.BDException;
import com.lanmeren.bd.server.BDRpcServer;
import com.lanmeren.dm.core.DMException;
import com.lanmeren.license.BDLicenseCheck;
import com.lanmeren.license.LicenseUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class BDUtil {
	private static Logger log = LogUtil.getLogger(BDUtil.class);

	/**
	 * Signature of URLClassLoader.addURL(URL), which loadJar uses to find that method by
	 * reflection.
	 */
	private static final Class<?> parameterTypes[] = new Class<?>[] {
			java.net.URL.class
	};

	public static String getCorePath() {
		// Example: with user.dir /opt/app this gives /opt/app/, so getOperationJarPath("x.jar")
		// resolves to /opt/app/lib/plugin/x.jar.
		String coreExcutePath = System.getProperty("user.dir") + File.separatorChar;
		return coreExcutePath;
	}
	
	// jar包过滤器
	private static FilenameFilter jarFileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			// Lowercasing makes the match ignore case, so A.JAR is accepted. The dir argument is
			// never read, which lets the walkers below pass null.
			name = name.toLowerCase();
			return name.endsWith(".jar");
		}
	};
	
	public static String getOperationJarPath(String jar) {
		return getCorePath() + "lib"+File.separatorChar+"plugin"+File.separatorChar + jar;
	}

	public static URL convertPath2JarUrl(String path) throws MalformedURLException {
		// The path is used as given with "!/" appended, so the URL points at the root entry of the
		// archive rather than at a file: URI.
		return new URL("jar", "", path + "!/");
	}
	
	public static URL convertPath2JarUrl(File file) throws MalformedURLException {
		// Going through the file's URI gives, for example, jar:file:/opt/a.jar!/, the root of that
		// archive.
		return new URL("jar", "", -1, file.toURI().toString()+"!/"); 
	}

	// 递归获取所有的jar包
	public static URL[] buildJarUrl(File target, URL[] urls) {
		// The urls array is never changed in place: each jar yields a new array, so callers must
		// keep the returned one, and the recursion threads it through every subdirectory.
		if (target.isDirectory()) {
			File[] list = target.listFiles();
			for (File sub : list) {
				urls = buildJarUrl(sub, urls);
			}
		} else {
			if (jarFileFilter.accept(null, target.getName())) {
				try {
					URL url = BDUtil.convertPath2JarUrl(target);
					// Grows the array by one and puts the new URL last, so URLs follow the
					// traversal order.
					URL temp[] = new URL[urls.length + 1];
					temp[urls.length] = url;
					System.arraycopy(urls, 0, temp, 0, urls.length);
					urls = temp;
					temp = null;
					log.fine("loading... "+target.getAbsolutePath());
				} catch (MalformedURLException e) {
					log.fine(e.getMessage());
				}
			}
		}
		return urls;
	}
	
	public static void addJar(String path) {
		addJar(new File(path));
	}
	
	public static List<URL> addJar(File target, List<URL> files) {
		if (target.isDirectory()) {
			// Listing with jarFileFilter also filters directories, so a subdirectory is entered
			// only if its own name ends in .jar. buildJarFile, by contrast, descends into every
			// directory.
			File[] list = target.listFiles(jarFileFilter);
			for (File sub : list) {
				addJar(sub, files);
			}
		} else {
			if (jarFileFilter.accept(null, target.getName())) {
				try {
					// Adds a plain file: URL, not a jar: URL, to the caller's list, and that same
					// list is returned.
					files.add(target.toURI().toURL());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
		return files;
	}
	
	public static void addJar(File target) {
		if (target.isDirectory()) {
			File[] list = target.listFiles(jarFileFilter);
			for (File sub : list) {
				addJar(sub);
			}
		} else {
			if (jarFileFilter.accept(null, target.getName())) {
				// Each matching file is pushed straight into the system class loader and nothing
				// is collected.
				loadJar(target);
			}
		}
	}
	
	public static URL[] convertToURL(String... paths) {
		// Starts from an empty array and lets buildJarUrl append the jars of each path in argument
		// order. No paths gives an empty array.
		URL[] url = new URL[0];
		for (String path : paths) {
			url = BDUtil.buildJarUrl(new File(path), url);
		}
		return url;
	}
	
	public static List<File> convertToFiles(String... paths) {
		List<File> files = new ArrayList<File>();
		for (String path : paths) {
			// A comma-separated entry such as "a,b" is split and handled recursively, the same as
			// passing a and b separately.
			if (path.indexOf(',') > -1) {
				files.addAll(convertToFiles(path.split(",")));
			} else {
				files = buildJarFile(new File(path), files);
			}
		}
		// Sorts by File's natural path order. Duplicates from overlapping paths are kept.
		Collections.sort(files);
		return files;
	}
	
	public static List<File> buildJarFile(File target, List<File> files) {
		// Full recursion with an unfiltered listing, so jars nested at any depth are collected
		// into the shared list.
		if (target.isDirectory()) {
			File[] list = target.listFiles();
			for (File sub : list) {
				files = buildJarFile(sub, files);
			}
		} else {
			if (jarFileFilter.accept(null, target.getName())) {
				files.add(target);
			}
		}
		return files;
	}

	@Deprecated
	public static void loadJar(File jar) {
		log.fine("loading... "+jar.getAbsolutePath());
		// The cast requires the system class loader to be a URLClassLoader. It sits outside the
		// try, so a ClassCastException reaches the caller.
		URLClassLoader loader = (URLClassLoader) ClassLoader.getSystemClassLoader();
		Class<?> clz = URLClassLoader.class;
		try {
			// addURL is protected, so it is looked up as a declared method and made accessible
			// first. Any failure here is printed and ignored.
			Method method = clz.getDeclaredMethod("addURL", parameterTypes);
			method.setAccessible(true);
			method.invoke(loader, jar.toURI().toURL());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T[] concat(T[] source, T[]... targets) {
		int sourceLength = source.length;
		int targetLength = 0;
		for (T[] target : targets) {
			targetLength += target.length;
		}
		// The result uses source's runtime component type, so String arrays give a String[].
		// Example: {a} with {b,c} and {} gives {a,b,c}.
		T[] finalArray = (T[]) Array.newInstance(source.getClass().getComponentType(), sourceLength + targetLength);
		System.arraycopy(source, 0, finalArray, 0, sourceLength);
		for (T[] target : targets) {
			System.arraycopy(target, 0, finalArray, sourceLength, target.length);
			// sourceLength becomes the write offset for the next target array.
			sourceLength += target.length;
		}
		return finalArray;
	}
	
	public static String concatString(String delimiter, String... paths) {
		StringBuilder builder = new StringBuilder();
		// The delimiter goes only between items: (",", "a", "b") gives "a,b", and no paths gives
		// "".
		if (paths.length > 0) {
			builder.append(paths[0]);
		}
		for (int pos = 1; pos < paths.length; pos++) {
			builder.append(delimiter).append(paths[pos]);
		}
		return builder.toString();
	}
	
	/**
	 * Two-phase shutdown. It stops new tasks, waits up to shutdownDuration ms, then interrupts
	 * running tasks and waits once more, so the worst case is about twice the duration.
	 */
	public static void shutdownAndAwaitTermination(String name, ExecutorService pool, long shutdownDuration) {
		if (pool == null) {
			log.warning(name + " pool is not exist!");
			return;
		}
		if (pool.isShutdown()) {
			log.warning(name + " pool is already shutdown!");
			return;
		}
		if (pool.isTerminated()) {
			log.warning(name + " pool is already terminated!");
			return;
		}
		pool.shutdown(); // Disable new tasks from being submitted
		try {
			// Wait a while for existing tasks to terminate
			if (!pool.awaitTermination(shutdownDuration, TimeUnit.MILLISECONDS)) {
				pool.shutdownNow(); // Cancel currently executing tasks
				// Wait a while for tasks to respond to being cancelled
				if (!pool.awaitTermination(shutdownDuration, TimeUnit.MILLISECONDS))
					log.warning(name + " pool did not terminate");
			}
		} catch (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			pool.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}  finally {
			// isShutdown is already true once shutdown() has been called, so this reports
			// completion even if tasks are still running after the timeouts.
			if (pool.isShutdown()) {
				log.info(name + " pool shutdown completed!");
			} else {
				log.warning(name + " pool is not shutdown!");
			}
		}
	}

	// as Executors
	public static NamedThreadFactory newNamedThreadFactory(String name) {
		return new NamedThreadFactory(name, false);
	}

	public static NamedThreadFactory newNamedThreadFactory(Class<?>clz, String name) {
		// Prefixes the class's fully qualified name and a hyphen, for example com.x.Foo-worker.
		return newNamedThreadFactory(clz.getName() + "-" + name);
	}

	public static NamedThreadFactory newNamedDaemonThreadFactory(String name) {
		return new NamedThreadFactory(name, true);
	}

	public static NamedThreadFactory newNamedDaemonThreadFactory(Class<?> clz, String name) {
		return newNamedDaemonThreadFactory(clz.getName() + "-" + name);
	}
	
	/**
	 * Validate plugin license.
	 * 
	 * @param clazz plugin class instance to be verified
	 * @param key plugin license key
	 * @param serverMid server node id
	 * @throws BDException Verification failed throws exception.
	 */
	public static void validateLicense(Class<?> clazz, String key, String serverMid) throws BDException {
		BDLicenseCheck licenseCheck = clazz.getAnnotation(BDLicenseCheck.class);
		// Classes without the BDLicenseCheck annotation skip validation entirely.
		if (licenseCheck == null) {
			return;//Jar does not active license.
		}
		if (key == null || key.trim().length() == 0) {
			String message = "Plugin " + clazz.getName() + " has no license registed.";
			log.severe(message);
			throw new BDException(message, 12);
		}
		String msg;
		try {
			LicenseUtil lr = new LicenseUtil();
			// The license library answers with a message string. Only the exact text "OK" counts
			// as success, and any other text is thrown together with the log message.
			msg = lr.validateLicense(licenseCheck.id(), key, serverMid);
		} catch (DMException e) {
			throw new BDException(e.getMessage(), e, 12);
		}
		if (!"OK".equals(msg)) {
			String message = "Plugin license validation failed: " + msg;
			log.severe(message);
			throw new BDException(message, 12);
		}
	}
	
	public static Integer parse(String target, Integer defaultValue) {
		// Null, "", text that is not a number such as "12a", and values outside int range such as
		// "3000000000" all return defaultValue.
		if (target == null || "".equals(target)) {
			return defaultValue;
		}
		try {
			Integer targetValue = Integer.parseInt(target);
			return targetValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	public static String parse(String target, String defaultValue) {
		if (target == null || "".equals(target)) {
			return defaultValue;
		}
		return target;
	}
	
	public static Boolean parse(String target, Boolean defaultValue) {
		if (target == null || "".equals(target)) {
			return defaultValue;
		}
		try {
			// parseBoolean does not throw, so any non-empty text other than true, ignoring case,
			// gives false rather than the default. Example: "yes" gives false.
			return Boolean.parseBoolean(target);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	public static String getDelimiterString(String source) {
		StringBuilder builder = new StringBuilder();
		char[] charArray = source.toCharArray();
		int currentPosition = 0;
		// Reads from the start of source up to the first unescaped double quote or the end of
		// input, decoding JSON-style backslash escapes. Example: a\"b"c gives a"b.
		while (currentPosition < charArray.length && charArray[currentPosition] != '"') {
			if (charArray[currentPosition] == '\\') {
				currentPosition += 1;
				switch (charArray[currentPosition]) {
				case '"':
				case '/':
				case '\\':
					builder.append(charArray[currentPosition]);
					break;
				case 'b':
					builder.append('\b');
					break;
				case 'f':
					builder.append('\f');
					break;
				case 'n':
					builder.append('\n');
					break;
				case 'r':
					builder.append('\r');
					break;
				case 't':
					builder.append('\t');
					break;
				case 'u':
					char[] hexChars = new char[4];
					for (int hexPosition = 0; hexPosition < 4; hexPosition++) {
						currentPosition += 1;
						if (!isHexDigit(charArray[currentPosition])) {
							throw new IllegalArgumentException("invalid hexadecimal digit '" + charArray[currentPosition] + "'");
						}
						hexChars[hexPosition] = charArray[currentPosition];
					}
					builder.append((char) Integer.parseInt(new String(hexChars), 16));
					break;
				default:
					throw new IllegalArgumentException("invalid ecscape character '" + charArray[currentPosition] + "'");
				}
			} else if (charArray[currentPosition] >= 32) {// not 'C0' unicode control charaters
				builder.append(charArray[currentPosition]);
			}
			currentPosition += 1;
		}
		return builder.toString();
	}
	
	static boolean isHexDigit(char hex) {
		return hex >= '0' && hex <= '9' || hex >= 'a' && hex <= 'f' || hex >= 'A' && hex <= 'F';
	}
	
	public static String getBDMainClasspath(String userDir, String... jars) {
		File lib = new File(userDir + File.separator + "lib");
		StringBuilder classpath = new StringBuilder();
		// Each named jar is looked up anywhere under userDir/lib, and names not found are skipped.
		// Example: a.jar and b.jar found gives /u/lib/a.jar:/u/lib/b.jar on Unix, because
		// substring(1) drops the leading separator.
		for (String jar : jars) {
			jar = findJar(lib, jar);
			if (!jar.isEmpty()) {
				classpath.append(File.pathSeparator);
				classpath.append(jar);
			}
		}
		return classpath.length() > 0? classpath.substring(1): "";
	}
	
	public static String findJar(File target, String name) {
		// Depth-first search where the first match wins. The name must match exactly, including
		// case, and "" means not found.
		if (target.isDirectory()) {
			File[] list = target.listFiles();
			for (File sub : list) {
				String result = findJar(sub, name);
				if (!result.isEmpty()) {
					return result;
				}
			}
		} else if (jarFileFilter.accept(null, target.getName()) && target.getName().equals(name)) {
			return target.getAbsolutePath();
		}
		return "";
	}
	
	public static String getClassLoaderPaths(String userDir, String... paths) {
		String libPath = userDir + File.separator + "lib" + File.separator;
		StringBuilder classpath = new StringBuilder();
		// Example: userDir /u with paths {"h"} gives
		// /u/lib/core,/u/lib/common,/u/lib/service,/u/lib/bigdata/h. The result is
		// comma-separated, the same form convertToFiles splits.
		classpath.append(libPath).append("core,")
				 .append(libPath).append("common,")
				 .append(libPath).append("service");
		for (String path : paths) {
			classpath.append(",").append(libPath).append("bigdata").append(File.separator).append(path);
		}
		return classpath.toString();
	}
	
	/**
	 * Query remote MetaService
	 * 
	 * @param ip Remote MetaService host address
	 * @param port Remote MetaService host port
	 * @param classloaderPath Remote hosting HadoopClassLoader jar path
	 * @param serviceName Service class name
	 * @param methodName Service method to be invoked
	 * @param parameterType Parameter type of service method to be invoked
	 * @param parameters Parameter value of service method to be invoked
	 * @return Return value of the service
	 * @throws Exception When connected failed or return value is invalid
	 */
	public static <T> T query(String ip, int port, String userDir, 
			String classloaderPath, String serviceName, String concreteServiceName,
			String methodName, Class<?> parameterType[], Object... parameters) throws Exception {
		// Uses a timeout of 60 seconds.
		return query(ip, port, 60, userDir, classloaderPath, serviceName, concreteServiceName, methodName, parameterType, parameters);
	}

	/**
	 * Ports currently claimed by queries in this JVM. Set.add is the atomic claim, so concurrent
	 * queries get distinct ports.
	 */
	private static ConcurrentSkipListSet<Integer> bdRpcUsedPorts = new ConcurrentSkipListSet<Integer>();

	private static void releaseBDMain(BDRpcServer server, String ip, int port) throws Exception {
		try {
			server.close();
			server.ensureBDMainTerminated(ip, port);
		} finally {
			// The port is freed even if close or the termination check throws.
			bdRpcUsedPorts.remove(port);
		}
	}
	
	public static <T> T query(String ip, int port, int timeout, String userDir, 
			String classloaderPath, String serviceName, String concreteServiceName,
			String methodName, Class<?> parameterType[], Object... parameters) throws Exception {
		String processClassPath = getBDMainClasspath(userDir, "com.lanmeren.bd.jar", "com.lanmeren.common.jar");
		String paths[];
		if (classloaderPath != null) {
			paths = classloaderPath.split(",");
		} else {
			// A null classloaderPath leaves only the core, common and service directories in the
			// loader paths.
			paths = new String[0];
		}
		classloaderPath = getClassLoaderPaths(userDir, paths);
		BDRpcServer server = new BDRpcServer();
		// port range MetaServicePort ~ MetaServicePort+99
		int defaultPort = port;
		while (!bdRpcUsedPorts.add(port)) port += 1;
		// add returns false while a port is held, so the loop above claims the first free port at
		// or above the request. Example: 9000 requested with 9000 and 9001 held gives 9002. A port
		// 100 or more above the request is given back and the call fails.
		if (port >= defaultPort + 100) {
			bdRpcUsedPorts.remove(port);
			throw new IllegalArgumentException(String.format("BDMain cannot run on port excess %d", defaultPort + 100));
		}
		// initialize BDMain and MetaService
		try {
			if (concreteServiceName == null || concreteServiceName.isEmpty()) {
				server.start(ip, port, timeout, userDir, processClassPath, classloaderPath, serviceName);
			} else {
				server.start(ip, port, timeout, userDir, processClassPath, classloaderPath, serviceName, concreteServiceName);
			}
			log.info(String.format("Start BDRpcServer on [%s:%d]", ip, port));
			server.monitor();
		} catch (Exception e) {
			String msg = String.format("Initialize BDRpcServer failed [%s]:%s", e.getMessage(), server.getErrorMessage());
			log.warning(msg);
			// Frees the server and its port before the exception is rethrown with the server's
			// error text.
			releaseBDMain(server, ip, port);
			throw new Exception(msg);
		}
		
		String error = server.getErrorMessage();
		// An error reported by the server after a start that did not throw also aborts the call,
		// and the port is released.
		if (error.length() > 0) {
			releaseBDMain(server, ip, port);
			throw new Exception(error);
		}
		
		T returnValue;
		// wait until BDMain is alive or the timeout has passed, then invoke the service
		try {
			int count = 0;
			while (true) {
				Thread.sleep(1000);
				count += 1;
				long currentTime = System.currentTimeMillis();

				// Each round sleeps one second. The service is invoked once BDMain answers or the
				// round count reaches timeout (60 when timeout is 0 or less), so it is called even
				// if BDMain never reports alive. Time spent in the alive check is added to the
				// count only when the check fails.
				if (server.isBDMainAlive(ip, port)
						|| (count = (int) (count + (System.currentTimeMillis() - currentTime) / 1000))>= (timeout <=0? 60: timeout)) {
					// The service class is resolved in this JVM by name, and its Class object is
					// passed to the server.
					returnValue = server.invoke(ip, port, Class.forName(serviceName), methodName, parameterType, parameters);
					break;
				}
			}
		} catch (Exception e) {
			String msg = String.format("Execute BDRpcServer query failed [%s]:%s", e.getMessage(), server.getErrorMessage());
			log.warning(msg);
			throw new Exception(msg);
		} finally {
			// Runs after a successful invoke as well as after a failure, so the port is freed in
			// both cases.
			releaseBDMain(server, ip, port);
		}

		if (error.length() > 0) {
			throw new Exception(error);
		}
		
		return returnValue;
	}

}
