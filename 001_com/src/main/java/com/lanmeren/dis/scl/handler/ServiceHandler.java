/*
 * Deploys, starts, stops and queries service modules, each a jar in the service directory named
 * after its module. Loading copies an enabled, licensed jar into the _service work directory and
 * launches it as a separate process through CommandBuilder and ProcessHandler. Status, stop and
 * reload requests then reach that process over RpcSession at the ip and port configured for the
 * module. Per-module settings come from one lazily created ModuleConfigService held in a static
 * field, so the helpers that read it call initService() first. All state is static and shared by
 * every caller.
 */
package com.lanmeren.dis.scl.handler;

import com.lanmeren.dis.common.domain.ServerPath;
import com.lanmeren.dis.common.process.CommandBuilder;
import com.lanmeren.dis.common.process.ProcessHandler;
import com.lanmeren.dis.common.util.FileUtil;
import com.lanmeren.dis.common.util.PropertiesUtil;
import com.lanmeren.dis.license3.LicenseReader;
import com.lanmeren.dis.scl.loader.ServiceClassLoader;
import com.lanmeren.dis.scl.vo.ServiceVO;
import com.lanmeren.netservice.INetService;
import com.lanmeren.tcprpc.InstanceType;
import com.lanmeren.tcprpc.RpcSession;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceHandler {

	private static Logger _log = LoggerFactory.getLogger(ServiceHandler.class);

	private static ServiceClassLoader loader;

	private static String s_path = ServerPath.SERVER_SERVICE_PATH;

	private static String w_path = ServerPath.SERVER_WORK_PATH;

	private static String deploy_dir = "_service";

	private static ModuleConfigService moduleService;

	/**
	 * Creates the shared ModuleConfigService on first use; later calls reuse it.
	 */
	private static void initService() {
		if (moduleService == null) {
			moduleService = new ModuleConfigService();
		}
	}

	/**
	 * Returns the regular files in the service directory whose names end in ".jar", ignoring
	 * subdirectories. It returns null when the directory cannot be listed, for example when it
	 * does not exist, and an empty array when the directory holds no jars.
	 */
	public static File[] getServiceJar() {
		File service = new File(s_path);
		File[] files = service.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String fileName = file.getName();
				if (file.isFile() && fileName.endsWith(".jar")) {
					return true;
				}
				return false;
			}
		});
		if (files == null) {
			_log.info("The path: " + s_path + ", service file not found.");
			return null;
		}
		return files;
	}

	public static void loadService(String ip) {
		try {
			// The deploy directory must exist before startServiceJava11 copies jars into it.
			File work = new File(w_path, deploy_dir);
			if (!work.exists()) {
				_log.debug("mkdirs: " + work.getPath());
				work.mkdirs();
				_log.info("Prepare service directory finish");
			}
			_log.info("Load Service [START]");
			File[] serviceFile = getServiceJar();
			if (serviceFile == null) {
				return;
			}
			// getModuleStatus reads moduleService without initializing it, so this call must come
			// before the loop.
			initService();
			for (File f : serviceFile) {
				String jarName = f.getName();
				String status = getModuleStatus(jarName);
				// Only modules whose configured status is exactly "start" are launched; any other
				// value, including null, only logs.
				if ("start".equals(status)) {
					loadService(f);
				} else {
					_log.info("The module {} is stop, please use DisUI to start.", jarName);
				}
			}
		} catch (Exception e) {
			_log.error("Load Service [ERROR]", e);
		} finally {
			_log.info("Load Service [END]");
		}
	}

	/**
	 * Reads the main class from the jar through ServiceClassLoader and silently skips a jar that
	 * has none. The three platform modules bypass the license file and count as "OK". All other
	 * modules get whatever LicenseReader reports, which may be null or an error text. Any
	 * exception is logged, not thrown.
	 */
	public static void loadService(File jarfile) {
		try {
			// The static loader field is overwritten on every load, so it refers only to the most
			// recently loaded jar.
			loader = new ServiceClassLoader(jarfile.toURI().toURL());
			String main = loader.getMainClassName();
			String jarname = jarfile.getName();
			long modifytime = jarfile.lastModified();
			if (main != null && main.length() > 0) {
				String moduleName = jarname.replace(".jar", "");
				String licenseStatus = "";
				if (!"jettystart".equals(moduleName) && !"uiap".equals(moduleName) && !"schedule".equals(moduleName)) {
					LicenseReader reader = new LicenseReader(ServerPath.SERVER_LIB_PATH, ServerPath.SERVER_HOME);
					licenseStatus = reader.isModuleEnabled(moduleName);
				} else {
					licenseStatus = "OK";
				}

				startServiceJava11(jarname, main, modifytime, jarfile, licenseStatus);
			}
		} catch (Exception e) {
			_log.error("Load Service error", e);
		}
	}

	private static void startServiceJava8(String jarname, String mainClass, long modifytime, File jarfile,
			String licenseStatus) throws FileNotFoundException {
		if (licenseStatus == null) {
			_log.error("{} : {}", jarname, "no license!");
			return;
		}
		if ("OK".equals(licenseStatus)) {
			FileUtil.copyfile(s_path, w_path + deploy_dir, jarname);
			_log.debug("Load Service : {}", jarname);
			String ip = getServerIp();
			String parm = getJavaParm(jarname);
			String port = getServerPort(jarname);
			String cmd = CommandBuilder.startJar(jarname, mainClass, w_path + deploy_dir, ip, port, parm);
			ProcessHandler.executeWithThread(cmd);
			_log.info("Execute Service {}: {}", jarname, cmd);
		} else if ("License expired!".equals(licenseStatus)) {
			_log.warn("{} : {}", jarname, licenseStatus);
		} else {
			_log.warn("{} : {}", jarname, licenseStatus);
		}
	}
	/**
	 * Only the exact text "OK" launches the module. A null status logs an error, and any other
	 * text, expired or not, only logs a warning.
	 */
	private static void startServiceJava11(String jarname, String mainClass, long modifytime, File jarfile,
			String licenseStatus) throws FileNotFoundException {
		if (licenseStatus == null) {
			_log.error("{} : {}", jarname, "no license!");
			return;
		}
		if ("OK".equals(licenseStatus)) {
			// The jar is copied into the work directory before the command is built, so the
			// process runs the copy rather than the file in the service directory.
			FileUtil.copyfile(s_path, w_path + deploy_dir, jarname);
			_log.debug("Load Service : {}", jarname);
			String ip = getServerIp();
			String parm = getJavaParm(jarname);
			String port = getServerPort(jarname);
			boolean isAllIP = isAllIP(jarname);
			// Only jettystart.jar is passed with the service directory prefixed, as s_path +
			// "jettystart.jar"; every other module is passed by its bare name alongside the work
			// directory.
			if (jarname.equals("jettystart.jar"))
					jarname = s_path+ "jettystart.jar";
			
			String cmd = CommandBuilder.startJar11(jarname, mainClass, w_path + deploy_dir, ip, port, parm, isAllIP);
			ProcessHandler.executeWithThread(cmd);
			_log.info("Execute Service {}: {}", jarname, cmd);
		} else if ("License expired!".equals(licenseStatus)) {
			_log.warn("{} : {}", jarname, licenseStatus);
		} else {
			_log.warn("{} : {}", jarname, licenseStatus);
		}
	}

	/**
	 * Throws when the jar is missing from the service directory. Otherwise it reads the live
	 * status and the license in one getServiceInfo call. It loads the jar only if the process is
	 * neither running nor processing and the license is neither expired nor in error; in every
	 * other case it returns without doing anything.
	 */
	public static void startService(String moduleName) throws Exception {
		String jarName = moduleName + ".jar";
		File service = new File(s_path, jarName);
		ServiceVO svcVo = new ServiceVO();
		if (!service.exists()) {
			throw new Exception(s_path + jarName + " does not exist.");
		}

		svcVo = getServiceInfo(moduleName, true);
		if (INetService.ServerStatus.RUNNING.status != svcVo.getStatus()
				&& INetService.ServerStatus.PROCESSING.status != svcVo.getStatus()
				&& INetService.LicenseStatus.EXPIRED.status != svcVo.getLicenseStatus()
				&& INetService.LicenseStatus.ERROR.status != svcVo.getLicenseStatus()) {
			loadService(service);
		}
	}

	/**
	 * First queries every jar's status and collects those not reported as STOP, then stops them in
	 * a second pass. With checkLic false, getServiceInfo reads the status from the process over
	 * RPC and skips the license.
	 */
	public static void stopService() {
		File[] files = getServiceJar();
		if (files == null) {
			return;
		}
		List<ServiceVO> services = new ArrayList<ServiceVO>();
		for (File f : files) {
			String jarName = f.getName();
			String moduleName = jarName.replace(".jar", "");
			ServiceVO vo = getServiceInfo(moduleName, false);
			if (INetService.ServerStatus.STOP.status != vo.getStatus()) {
				services.add(vo);
			}
		}
		for (ServiceVO service : services) {
			stopService(service);
		}
	}

	/**
	 * Stopping a module that is already reported as STOP does nothing.
	 */
	public static void stopService(String moduleName) {
		ServiceVO service = getServiceInfo(moduleName, false);
		if (service == null) {
			_log.error("Unable to stop non-exist service: {}!", moduleName);
			return;
		}
		if (service.getStatus() == INetService.ServerStatus.STOP.status) {
			return;
		}
		stopService(service);
	}

	/**
	 * Status STOP or a missing ip or port means there is nothing to contact. doStop goes over a
	 * session with a 30 * 1000 = 30000 ms timeout, then a second session sends "exit". A refused
	 * connection means the process is already gone, so it is not logged.
	 */
	public static void stopService(ServiceVO service) {
		_log.info("stopService : {}", service.getJarname());
		try {
			String ip = service.getIp();
			String port = service.getPort();
			if (service.getStatus() == INetService.ServerStatus.STOP.status || ip == null || port == null) {
				return;
			}
			// A non-numeric port makes Integer.valueOf throw NumberFormatException, which the
			// general catch below logs.
			RpcSession session = new RpcSession(ip, Integer.valueOf(port), 30 * 1000);
			try {
				INetService netService = session.getService(INetService.class, InstanceType.Singleton);
				netService.doStop();
			} finally {
				session.close();
			}

			// close socket service
			RpcSession session2 = new RpcSession(ip, Integer.valueOf(port));
			try {
				session2.send("exit");
			} finally {
				session2.close();
			}
		} catch (ConnectException e) {
			String message = e.getMessage();
			if (message.indexOf("Connection refused") == -1) {
				_log.error("Stop error:", e);
			}
		} catch (Exception e) {
			_log.error("Stop error:", e);
		}
	}

	/**
	 * Sends askReload only to a module reported as RUNNING. A module in any other state, including
	 * LICENSE_DI_ERROR, is left alone. Failures are logged, not thrown.
	 */
	public static void reloadServiceConfig(String moduleName) {
		_log.info("reload {} config.", moduleName);
		try {
			ServiceVO svo = getServiceInfo(moduleName, true);
			if (svo != null && INetService.ServerStatus.RUNNING.status == svo.getStatus()) {
				String ip = svo.getIp();
				String port = svo.getPort();
				RpcSession session = new RpcSession(ip, Integer.valueOf(port));
				try {
					session.setKeepAlive(false);
					INetService netService = session.getService(INetService.class, InstanceType.Singleton);
					netService.askReload();
				} finally {
					session.close();
				}
			}
		} catch (Exception e) {
			_log.error("Reload service error", e);
		}
	}

	/**
	 * Returns LicenseReader's text for the module. If the reader throws, the exception's
	 * toString() is returned instead, and getServiceInfo then classes it as ERROR because it is
	 * neither "OK" nor "License expired!".
	 */
	public static String getLicence(String moduleName) {
		String licTxt = "ERROR";
		try {
			LicenseReader reader = new LicenseReader(ServerPath.SERVER_LIB_PATH, ServerPath.SERVER_HOME);
			licTxt = reader.isModuleEnabled(moduleName);
		} catch (Exception e) {
			licTxt = e.toString();
			_log.error("Service Info check license error", e);
		}
		return licTxt;
	}

	/**
	 * Builds a ServiceVO from the module config and, when checkLic is true, from the license text.
	 * For example, "License expired!" gives EXPIRED and the status is still read from the process.
	 * Any other non-OK text gives ERROR and the status LICENSE_DI_ERROR, with no RPC call. With
	 * checkLic false, the license status stays 1 and the text stays empty.
	 */
	public static ServiceVO getServiceInfo(String moduleName, boolean checkLic) {
		ServiceVO vo = new ServiceVO();
		String licTxt = "";
		int licStaus = 1;
		String ip = getServerIp();
		String port = getServerPort(moduleName);
		int status = 0;
		if (checkLic) {
			// Here only uiap and schedule skip the license file; jettystart is checked, unlike in
			// loadService(File).
			if("uiap".equals(moduleName) || "schedule".equals(moduleName)) {
				licTxt = "OK";
			} else {
				licTxt = getLicence(moduleName);
			}
			if ("OK".equals(licTxt)) {
				licStaus = INetService.LicenseStatus.ENABLED.status;
			} else if ("License expired!".equals(licTxt)) {
				licStaus = INetService.LicenseStatus.EXPIRED.status;
			} else {
				licStaus = INetService.LicenseStatus.ERROR.status;
			}
		}

		// A license error skips the RPC, so an unlicensed module is reported as LICENSE_DI_ERROR
		// even if its process is running.
		if (licStaus == INetService.LicenseStatus.ERROR.status && checkLic) {
			status = INetService.ServerStatus.LICENSE_DI_ERROR.status;
		} else {
			status = getServiceStatus(ip, port);
		}
		vo.setJarname(moduleName + ".jar");
		vo.setIp(ip);
		vo.setPort(port);
		vo.setLicenseStatus(licStaus);
		vo.setLicenseTxt(licTxt);
		vo.setStatus(status);
		return vo;
	}

	/**
	 * get service status
	 * 
	 * @param ip:   server ip
	 * @param port: server port
	 * @return status
	 */
	public static int getServiceStatus(String ip, String port) {
		// Every failure path (empty ip or port, a refused connection, any other error) leaves the
		// default STOP, so callers cannot tell an unreachable process from a stopped one.
		int status = INetService.ServerStatus.STOP.status;
		if (ip == null || ip.length() == 0) {
			return status;
		}
		if (port == null || port.length() == 0) {
			return status;
		}
		RpcSession session = null;
		try {
			session = new RpcSession(ip, Integer.valueOf(port));
			session.setKeepAlive(false);
			INetService netService = session.getService(INetService.class, InstanceType.Singleton);
			status = netService.getStatus();
		} catch (ConnectException e) {
			// A refused connection means nothing is listening on the port, so it is not logged.
			if (e.getMessage().indexOf("refused") == -1) {
				_log.error("Get Service status", e);
			}
		} catch (Exception e) {
			_log.error("Get Service status", e);
		} finally {
			// Errors on close are swallowed so they cannot replace the status already read.
			try {
				if (session != null) {
					session.close();
				}
			} catch (Exception e) {
			}
		}
		return status;
	}

	/**
	 * Resolves ip and port from the config and delegates; any exception is logged as a warning and
	 * STOP is returned.
	 */
	public static int getServiceStatus(String moduleName) {
		int status = INetService.ServerStatus.STOP.status;
		try {
			_log.debug("getServiceStatus");
			String ip = getServerIp();
			String port = getServerPort(moduleName);
			status = getServiceStatus(ip, port);
			_log.debug("{} status = {}", moduleName, status);
		} catch (Exception e) {
			_log.warn("Get {} service status error: {}", moduleName, e.getMessage());
		}
		return status;
	}

	// unload jar
	public static void unloadService(String moduleName) {
		stopService(moduleName);
		int stauts = INetService.ServerStatus.PROCESSING.status;
		while (stauts != INetService.ServerStatus.STOP.status) {
			stauts = getServiceStatus(moduleName);
		}
		String jarname = moduleName + ".jar";
		FileUtil.deletefile(w_path + deploy_dir, jarname);
	}

	/**
	 * get jar customized Parameter
	 * 
	 * @param jarname:jarname
	 * @return parameter
	 */
	private static String getJavaParm(String jarname) {
		String parm = "";
		// replace is literal, so it removes the exact text ".jar" wherever it occurs.
		String moudle = jarname.replace(".jar", "");
		initService();
		parm = moduleService.getServiceStartParameter(moudle);
		return parm;
	}

	/**
	 * get server port (RPC port)
	 * 
	 * @param jarname:jarname
	 * @return port or empty
	 */
	private static String getServerPort(String jarname) {
		String port = "";
		// Callers pass either a jar name or a bare module name. For a module name such as
		// "report", replace changes nothing and the lookup uses the name as it is.
		String module = jarname.replace(".jar", "");
		initService();
		port = moduleService.getServicePort(module);
		return port;
	}

	/**
	 * check whether the module listens on all IP addresses
	 * 
	 * @param jarname:jarname
	 * @return true or false
	 */
	private static boolean isAllIP(String jarname) {
		boolean port = false;
		String module = jarname.replace(".jar", "");
		initService();
		port = moduleService.isAllIP(module);
		return port;
	}

	/**
	 * get server ip from the module config, falling back to the DIS_SERVER_IP
	 * property
	 * 
	 * @return host
	 */
	private static String getServerIp() {
		String ip = "";
		initService();
		ip = moduleService.getServerIP();
		// Falls back only when the config returns exactly the empty string; a null from the config
		// is returned as null.
		if ("".equals(ip)) {
			ip = PropertiesUtil.getSource("DIS_SERVER_IP");
		}
		return ip;
	}

	/**
	 * get the configured status of the service module
	 * 
	 * @param jarName: Module file name
	 * @return module status, "start" when enabled
	 */
	private static String getModuleStatus(String jarName) {
		// Uses moduleService directly without initService, so it works only after
		// loadService(String) has created it.
		String module = jarName.replace(".jar", "");
		return moduleService.getModuleStatus(module);
	}

}
