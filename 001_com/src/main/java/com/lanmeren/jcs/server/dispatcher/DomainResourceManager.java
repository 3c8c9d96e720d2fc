/*
 * Holds permit pools per domain and resource path, loaded from the store's domain-resource
 * records, and binds or releases permits on them. Both bind and release look in the "global"
 * domain first and fall back to the named domain, so a global pool shadows a domain pool with the
 * same path. Reloading adds new pools and updates existing ones, but never drops pools that have
 * left the store.
 */
package com.lanmeren.jcs.server.dispatcher;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.VODomainResource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DomainResourceManager {
	/**
	 * Maps the trimmed domain name to a map of resource path to Resource.
	 */
	public static Map resourcesByDomain = Collections.synchronizedMap(new HashMap());

	public static synchronized void reloadResources() {
		// domain+resource group by
		List resourceList = DataStoreSingleton.getInstance().getDomainResources();
		VODomainResource resource;
		String domainName, resourceName;
		Resource resourcePool;
		Map resourcesMap;
		int type;
		for (Iterator i = resourceList.iterator(); i.hasNext();) {
			resource = (VODomainResource) i.next();
			domainName = resource.getName().trim();
			resourceName = resource.getPath();
			// The type text becomes the pool's permit value; a non-numeric value throws and stops
			// the reload, with earlier records already applied.
			type = Integer.parseInt(resource.getType());
			resourcesMap = (Map) resourcesByDomain.get(domainName);
			if (resourcesMap == null) {
				resourcePool = new Resource(type);
				Map rMap = new HashMap();
				rMap.put(resourceName, resourcePool);
				resourcesByDomain.put(domainName, rMap);
			} else {
				resourcePool = (Resource) resourcesMap.get(resourceName);
				if (resourcePool != null) {
					// The existing pool object is kept, not replaced.
					resourcePool.setPermits(type);
				} else {
					resourcesMap.put(resourceName, new Resource(type));
				}
			}
		}
	}

	/**
	 * 占用资源成功返回1，资源不足返回-1，找不到资源返回0
	 */
	public static synchronized int bindResource(String domainName, String resourceName, int type) {
		// type is passed to tryAcquire; for example, with X under both "global" and domain A,
		// binding A/X uses the global pool.
		Resource resourcePool;
		Map resourcesMapbyDomain = (Map) resourcesByDomain.get("global");
		if (resourcesMapbyDomain != null) {
			resourcePool = (Resource) resourcesMapbyDomain.get(resourceName);
		} else {
			resourcePool = null;
		}
		if (resourcePool == null) {
			resourcesMapbyDomain = (Map) resourcesByDomain.get(domainName);
			if (resourcesMapbyDomain != null) {
				resourcePool = (Resource) resourcesMapbyDomain.get(resourceName);
			}
		}
		if (resourcePool == null)
			return 0;
		else {
			if(resourcePool.tryAcquire(type)){
				// The logged figure is taken/total, for example (3/5) when 2 of 5 permits remain.
				JCSLog.log(3, DomainResourceManager.class, "Domain ["+ domainName +"] Resource ["+ resourceName +"] Bind ("+(resourcePool.getPermits()-resourcePool.availablePermits())+"/"+ resourcePool.getPermits()+")");
				return 1;
			}else{
				return -1;						
			}
		}
	}
	
	public static synchronized void releaseResource(String domainName, String resourceName, int type) {
		// Uses the same lookup as bindResource, so a release reaches the pool that the bind used;
		// an unknown pool is ignored without logging.
		Resource resourcePool;
		Map resourcesMapbyDomain = (Map) resourcesByDomain.get("global");
		if (resourcesMapbyDomain != null) {
			resourcePool = (Resource) resourcesMapbyDomain.get(resourceName);
		} else {
			resourcePool = null;
		}
		if (resourcePool == null) {
			resourcesMapbyDomain = (Map) resourcesByDomain.get(domainName);
			if (resourcesMapbyDomain != null) {
				resourcePool = (Resource) resourcesMapbyDomain.get(resourceName);
			}
		}
		if (resourcePool != null) {
			resourcePool.release(type);
			JCSLog.log(3, DomainResourceManager.class, "Domain ["+ domainName +"] Resource ["+ resourceName +"] Release ("+(resourcePool.getPermits()-resourcePool.availablePermits())+"/"+ resourcePool.getPermits()+")");
		}
	}
}
