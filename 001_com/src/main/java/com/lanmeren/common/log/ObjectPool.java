/*
 * Generic reuse pool over a concurrent queue. poll returns an idle object or makes a new one
 * through createInstance. offer keeps an object only while the pool is below getPoolLimit and does
 * not already contain that object.
 */
package com.lanmeren.common.log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ObjectPool<T> {
	protected static final int DEFAULT_BYTE_LENGTH = 1024*4;
	protected Queue<T> queue = new ConcurrentLinkedQueue<>();
	protected int getPoolLimit(){
		return 100;
	}
	protected abstract T createInstance();
	public T poll(){
		T obj = queue.poll();
		if(obj == null){
			obj = this.createInstance();
		}
		return obj;
	}
	public void offer(T cache){
		if(queue.size() < getPoolLimit() && !queue.contains(cache)){
			queue.offer(cache);
		}
		
	}
	public void empty(){
		queue.clear();
	}
	public void showStatus(){
		Log.trace("currentQueue: "+queue.size());
	}
}
