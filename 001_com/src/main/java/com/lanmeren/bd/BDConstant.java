package com.lanmeren.bd;

/**
 * Settings shared by the big-data handler host: debug echoes the child's output to the console;
 * exitCode is the code of a monitor failure.
 */
public class BDConstant {

	private BDConstant() {
	}

	public static boolean debug = false;

	public static final int exitCode = 1;
}
