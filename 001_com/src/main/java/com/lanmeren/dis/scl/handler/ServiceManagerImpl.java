/*
 * Implements ServiceManager as a thin instance wrapper over ServiceHandler's static methods. It
 * adds a display name read from each jar's manifest and turns numeric status codes into
 * ServerStatus values. Instances hold no state, so a new one can be created per use, as
 * LicenceCheckService does.
 */
package com.lanmeren.dis.scl.handler;

import com.lanmeren.dis.scl.vo.ServiceVO;
import com.lanmeren.netservice.INetService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceManagerImpl implements ServiceManager {
	private static Logger log = LoggerFactory.getLogger(ServiceManagerImpl.class);

	/**
	 * Reads the Bundle-Name attribute from the jar's own manifest; findResource searches only the
	 * given URL. If the manifest is absent (mfUrl is null, so openStream throws), unreadable or
	 * lacks the attribute, the file name without a trailing ".jar" is used; for example,
	 * report.jar gives report.
	 */
	private String getServiceName(File f) {
		String name = "";
		try {
			URL[] urls = { f.toURI().toURL() };
			try (URLClassLoader cl = new URLClassLoader(urls)) {
				URL mfUrl = cl.findResource("META-INF/MANIFEST.MF");
				try (InputStream in = mfUrl.openStream()) {
					Manifest mf = new Manifest(in);
					Attributes attr = mf.getMainAttributes();
					name = attr.getValue("Bundle-Name");
				}
			}
		} catch (Exception e) {
			name = f.getName().replaceAll("\\.jar$", "");
		}
		if (name == null) {
			name = f.getName().replaceAll("\\.jar$", "");
		}
		return name;
	}

	
	@Override
	public List<ServiceVO> getServiceList() {
		// Modules whose configured port is the empty string are left out of the list.
		File[] files = ServiceHandler.getServiceJar();
		List<ServiceVO> services = new ArrayList<ServiceVO>();
		if (files == null) {
			return services;
		}
		for (File f : files) {
			String jarName = f.getName();
			// Unlike ServiceHandler's literal replace, this regex removes only a trailing ".jar".
			String moduleName = jarName.replaceAll("\\.jar$", "");
			ServiceVO vo = ServiceHandler.getServiceInfo(moduleName, true);
			vo.setServiceName(getServiceName(f));
			if(!"".equals(vo.getPort())) {
				services.add(vo);
			}			
		}
		return services;
	}

	
	@Override
	public ServiceVO getServiceInfo(String moduleName) {
		return ServiceHandler.getServiceInfo(moduleName, true);
	}

	
	@Override
	public INetService.ServerStatus getServiceStatus(String moduleName) {
		INetService.ServerStatus serverStatus = INetService.ServerStatus.STOP;
		int status = ServiceHandler.getServiceStatus(moduleName);
		// Codes 1, 2 and 3 map to RUNNING, PROCESSING and LICENSE_DI_ERROR; every other code falls
		// through to STOP.
		switch (status) {
		case 1:
			serverStatus = INetService.ServerStatus.RUNNING;
			break;
		case 2:
			serverStatus = INetService.ServerStatus.PROCESSING;
			break;
		case 3:
			serverStatus = INetService.ServerStatus.LICENSE_DI_ERROR;
			break;
		default:
			break;
		}
		return serverStatus;
	}

	
	@Override
	public void startService(String moduleName) {
		try {
			ServiceHandler.startService(moduleName);
		} catch (Exception e) {
			log.error("Start service [" + moduleName + "] error", e);
		}

	}

	
	@Override
	public void stopService(String moduleName) {
		ServiceHandler.stopService(moduleName);

	}

}
