/*
 * Contract for writing a message with its timestamp. Each implementation decides what the append
 * flag means.
 */
package com.lanmeren.common.log;

public interface LogWriter {
	void write(long millis, String msg, boolean append);
}
