/*
 * Declares the remote contract the debug server registers. It covers starting a run from an XML
 * document, play, stop and finish polling, step counts and breakpoints set globally or per named
 * queue, listing queue properties, and a cap on stored records.
 */
package com.lanmeren.dm.debug.server;

import com.lanmeren.dm.debug.breakpoint.IDMBreakPoint;

import java.util.List;
import java.util.Map;

import org.jdom2.Document;

/**
 * Every method declares Exception, so callers must handle failures of the remote call or of the
 * implementation.
 */
public interface IDMDebugController {
	void init(Document doc) throws Exception;
	void play() throws Exception;
	boolean isFinished() throws Exception;
	void stop() throws Exception;
	void setStepCount(int stepCount) throws Exception;
	void setStepCount(String queueName, int stepCount) throws Exception;
	void setBreakpoints(Map<String, List<IDMBreakPoint>> breakPoints) throws Exception;
	void setBreakpoints(String queueName, List<IDMBreakPoint> breakPoints) throws Exception;
	void clearBreakpoints(String queueName) throws Exception;
	List<Map<String, Object>> getQueueProperties() throws Exception;
	void setMaxStoredRecords(int count) throws Exception;
	int getMaxStoredRecords() throws Exception;
}
