package com.lanmeren.jcs.server.nats;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.statistic.StatisticRecord;
import com.lanmeren.jcs.server.utility.PropertyReader;

import io.nats.client.Connection;
import io.nats.client.Nats;
import io.nats.client.Options;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Publishes the server's job events to NATS while SystemContext.jobLogEnabled is on: a task's
 * status change on subject "jcs.task.status" and a step's record counts on "jcs.step.statistic",
 * each as one JSON message. The server is NATS_URL (default nats://127.0.0.1:4222); it is
 * connected on the first event, and an event that can't be sent is logged and dropped.
 */
public class NatsEventPublisher {

	public static final String SUBJECT_TASK_STATUS = "jcs.task.status";
	public static final String SUBJECT_STEP_STATISTIC = "jcs.step.statistic";

	private static NatsEventPublisher instance;

	private final ObjectMapper mapper = new ObjectMapper();
	private Connection connection;

	private NatsEventPublisher() {
	}

	public static synchronized NatsEventPublisher getInstance() {
		if (instance == null) {
			instance = new NatsEventPublisher();
		}
		return instance;
	}

	/** The step record counts that an agent reported for one step of a task. */
	public void publish(String taskUid, String jobUid, String stepUid, StatisticRecord record) {
		Map<String, Object> event = new LinkedHashMap<String, Object>();
		event.put("taskuid", taskUid);
		event.put("jobuid", jobUid);
		event.put("stepuid", stepUid);
		event.put("reccounts", record.getReccounts());
		event.put("timestamp", record.getTimestamp());
		send(SUBJECT_STEP_STATISTIC, event);
	}

	/** A task's status change; jcsStatus and taskStatus are the values before the change. */
	public void publishTaskStatus(String taskUid, String jobType, String jobAndFlowUid, String jcsStatus,
			String taskStatus, String hostName, int scheduledDate, int scheduledTime, int startDate, int startTime,
			String summary) {
		Map<String, Object> event = new LinkedHashMap<String, Object>();
		event.put("taskuid", taskUid);
		event.put("jobtype", jobType);
		event.put("jobandflowuid", jobAndFlowUid);
		event.put("jcsstatus", jcsStatus);
		event.put("taskstatus", taskStatus);
		event.put("hostname", hostName);
		event.put("scheduleddate", scheduledDate);
		event.put("scheduledtime", scheduledTime);
		event.put("startdate", startDate);
		event.put("starttime", startTime);
		event.put("summary", summary);
		event.put("timestamp", System.currentTimeMillis());
		send(SUBJECT_TASK_STATUS, event);
	}

	/** Sends what is buffered and closes the connection. */
	public synchronized void shutdown() throws InterruptedException {
		if (connection != null) {
			try {
				connection.flush(Duration.ofSeconds(5));
			} catch (Exception e) {
				JCSLog.error(getClass(), "NATS flush failed: " + e.getMessage());
			}
			connection.close();
			connection = null;
		}
	}

	private synchronized void send(String subject, Map<String, Object> event) {
		try {
			if (connection == null || connection.getStatus() == Connection.Status.CLOSED) {
				String url = PropertyReader.getProperty("NATS_URL");
				if (url == null || url.trim().isEmpty()) {
					url = "nats://127.0.0.1:4222";
				}
				connection = Nats.connect(new Options.Builder().server(url).connectionTimeout(Duration.ofSeconds(5)).build());
			}
			connection.publish(subject, mapper.writeValueAsString(event).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			JCSLog.error(getClass(), "NATS publish on " + subject + " failed: " + e.getMessage());
		}
	}
}
