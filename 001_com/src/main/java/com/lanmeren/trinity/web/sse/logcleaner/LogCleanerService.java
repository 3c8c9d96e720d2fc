/*
 * Starts and tracks log cleaning runs. newLogCleaner builds a LogCleanerProgress, registers it
 * under its random id, submits it to the common ForkJoinPool and returns its emitter for
 * streaming. The emitter's completion callback removes the entry, and stopLogCleaner looks a run
 * up by id to signal it.
 */
package com.lanmeren.trinity.web.sse.logcleaner;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
public class LogCleanerService {

	private final ConcurrentHashMap<String, LogCleanerProgress> cleanerProcesses;

	public LogCleanerService() {
		cleanerProcesses = new ConcurrentHashMap<>();
	}
	
	public SseEmitter newLogCleaner(int cleanType, String beforeDate, Set<String> uuids) {
		LogCleanerProgress process = new LogCleanerProgress(cleanType, beforeDate, uuids);
		String cleanerId = process.getId();
		// Registered before submission, so a stop request can find the run as soon as its id
		// reaches the client.
		cleanerProcesses.put(cleanerId, process);
		
		SseEmitter emitter = process.getEmitter();
		emitter.onCompletion(() -> {
			cleanerProcesses.remove(cleanerId);
			System.err.println(cleanerProcesses);
		});
		
		ForkJoinPool.commonPool().submit(process);
		return emitter;
	}
	
	public void stopLogCleaner(String cleanerId) {
		LogCleanerProgress progress = cleanerProcesses.get(cleanerId);
		// Unknown ids, and ids already removed on completion, are ignored without error.
		if (progress == null) {
			return;
		}
		progress.stopExtract();
	}
	
}
