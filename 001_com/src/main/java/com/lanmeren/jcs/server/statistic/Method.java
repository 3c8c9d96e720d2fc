/*
 * String constants for statistic command values; RECORD_REPLY becomes the command attribute of
 * StatisticXMLGenerator output, and instances keep their owner.
 */
package com.lanmeren.jcs.server.statistic;

/**
 * Statistic command names
 * 
 */
public class Method {
	public static final String GET_RECORD = "getrecord";
	public static final String SET_RECORD = "setrecord";
	public static final String RECORD_REPLY = "recordreply";
	final StatisticCollection owner;

	public Method(StatisticCollection owner) {
		this.owner = owner;
	}

}
