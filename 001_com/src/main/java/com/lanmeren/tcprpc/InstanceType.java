package com.lanmeren.tcprpc;

/**
 * How the server holds the object that answers an interface: one object for the whole server
 * (Singleton), or one object per client session (ThreadLocal; each session has its own thread).
 */
public enum InstanceType {
	Singleton, ThreadLocal
}
