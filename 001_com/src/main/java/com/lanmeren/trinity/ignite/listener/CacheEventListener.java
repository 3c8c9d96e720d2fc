/*
 * Applies cache changes raised on other cluster nodes to this node's store adapter for the same
 * cache. It then removes the event's key from the sync and primary queues held by IgniteUtil.
 * Events raised on the local node are only logged.
 */
package com.lanmeren.trinity.ignite.listener;

import com.lanmeren.trinity.ignite.IgniteUtil;
import com.lanmeren.trinity.ignite.TrinityCacheStoreAdapter;

import java.util.Map;

import org.apache.ignite.events.CacheEvent;
import org.apache.ignite.lang.IgnitePredicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheEventListener implements IgnitePredicate<CacheEvent> {
	private static final long serialVersionUID = -2408529313916575360L;

	private Logger log = LoggerFactory.getLogger(CacheEventListener.class);
	
	@Override
	public boolean apply(CacheEvent event) {
		// Only events from other nodes reach the store; local ones take the log-only branch.
		if (!event.eventNode().isLocal()) {
			log.debug(event.cacheName() + " " + event.name() + " From Remote: " + event.eventNode().id());
			
			TrinityCacheStoreAdapter adapter = IgniteUtil.getCacheStoreAdapter(event.cacheName());
			
			if (event.name().equals("CACHE_OBJECT_PUT")) {
				// No old value marks a new entry, so it becomes an insert; otherwise the put
				// replaced an entry and becomes an update.
				if (event.oldValue() == null)
					adapter.singleInsert((Map)event.newValue());
				else
					adapter.singleUpdate((Map)event.newValue());
			} else if (event.name().equals("CACHE_OBJECT_REMOVED")) {
				adapter.singleDelete((String)event.key());
			}
			//delete from both sync and primary queue
			IgniteUtil.deleteFromSyncQueue(event.cacheName(), (String)event.key());
			// This queue cleanup runs for every remote event, whatever its name.
			IgniteUtil.deleteFromPrimaryJCSQueue(event.cacheName(), (String)event.key());
			
		} else {
			log.debug(event.cacheName() + " " + event.name() + " From Local: " + IgniteUtil.ignite().cluster().localNode().id().toString());
		}
		
		// Always returns true, so no event is rejected.
		return true;
	}

}
