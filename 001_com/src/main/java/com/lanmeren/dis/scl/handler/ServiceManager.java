/*
 * Operations on service modules addressed by module name, which is the jar name without ".jar".
 * ServiceManagerImpl implements each one by delegating to the static ServiceHandler.
 */
package com.lanmeren.dis.scl.handler;

import com.lanmeren.dis.scl.vo.ServiceVO;
import com.lanmeren.netservice.INetService;

import java.util.List;

public interface ServiceManager {
	
	public List<ServiceVO> getServiceList() ;
	
	public ServiceVO getServiceInfo(String moduleName);
	
	public INetService.ServerStatus getServiceStatus(String moduleName);
	
	public void startService(String moduleName);
	
	public void stopService(String moduleName);

}
