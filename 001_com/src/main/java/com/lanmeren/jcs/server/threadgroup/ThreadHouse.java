/*
 * Holds two thread groups, created once as public static fields, for callers to share.
 */
package com.lanmeren.jcs.server.threadgroup;

public class ThreadHouse {
	
	public static ThreadGroup systemThreadGroup=new ThreadGroup("SystemThreadGroup");
	public static ThreadGroup socketThreadGroup=new ThreadGroup("SocketThreadGroup");
	
	/**
	 * Private, so the class cannot be instantiated from outside.
	 */
	private ThreadHouse(){
		
	}

}
