/*
 * Exposes stream-job broker operations (connection tests, job start/stop/suspend/resume,
 * register/unregister, publish, log and statistic queries, crawler captures) as methods of a
 * Spring service that forward each request to a pooled StreamBrokerConsumer. Nearly every method
 * follows the same path: check the broker id with StrUtil.checkUUID, open a database connection in
 * try-with-resources, borrow a consumer from StreamBrokerConsumerPool, bind it to that connection
 * and broker, call the matching consumer operation, and hand the consumer back in finally.
 * Failures are turned into JCSRuntimeException. The two "AllActive" methods also read the broker's
 * job list and the current user's rights to build the list of jobs to act on.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.streamjob.db.model.PublishJobDTO;
import com.lanmeren.trinity.web.model.streamjob.StreamJobDTO;
import com.lanmeren.trinity.streamjob.lib.StreamBrokerConsumer;
import com.lanmeren.trinity.streamjob.lib.StreamBrokerConsumerPool;
import com.lanmeren.trinity.streamjob.service.StreamStreamJobService;
import com.lanmeren.trinity.streamjob.util.StrUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.net.ConnectException;
import java.net.SocketException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from three injected collaborators, so one instance can serve concurrent calls;
 * per-call state lives only in the local connection, consumer and request map. getConnection comes
 * from AbstractAPI<Object>, and the returned string is passed through unchanged from the consumer.
 */
@Service
public class StreamBrokerConsumerAPI extends AbstractAPI<Object> {
	
	/**
	 * Used only by startAllActive and registerAllActive to list the jobs attached to a broker,
	 * reusing the same connection that is later bound to the consumer.
	 */
	@Autowired
	private StreamStreamJobService streamJobService;

	/**
	 * Supplies the admin check and the per-object RIGHT_RUN check; only the two "AllActive"
	 * methods consult it, so every other method here forwards the request with no access check of
	 * its own.
	 */
	@Autowired
	private AccessRightUtil accessRightUtil;
	
	/**
	 * Source of the current User for the access checks in startAllActive and registerAllActive.
	 */
	@Autowired
	private AuthenticationProvider authenticationProvider;
	
	/**
	 * Tests the broker that is stored under the given id, as opposed to the overload below that
	 * takes a raw protocol, address and port. This method is the template that most of the others
	 * repeat line for line, so the notes here apply to them too.
	 */
	public String testConnection(String brokeruid)
			throws JCSRuntimeException {
		// The id is validated before any connection or consumer is taken, so a malformed id costs
		// nothing and the finally block never runs for it.
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		// Declared outside the try so that finally can see it; it stays null if getConnection or
		// getConsumer throws, and that null is what finally passes to returnConsumer.
		StreamBrokerConsumer consumer = null;
		// The connection is a try-with-resources resource, so Java closes it before the catch and
		// finally blocks run: by the time the consumer is returned to the pool, the connection it
		// was bound to is already closed. A failure in close() itself is caught by the Exception
		// branch, or added as suppressed if the body had already thrown.
		try (Connection con = getConnection()) {
			// The consumer is borrowed rather than built here, so it must be bound to this call's
			// connection and broker before any operation is invoked on it.
			consumer = StreamBrokerConsumerPool.getConsumer();
			// Connection first, then broker. This is the same order in every method, and the
			// consumer operation is only called once both are set.
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.testConnection();
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Tests an arbitrary endpoint given by protocol, address and port, without looking up a stored
	 * broker. There is no UUID check and setBroker is never called, so the consumer only gets a
	 * connection. None of the three arguments are checked here; a null port is passed on as is.
	 */
	public String testConnection(String protocol, String ip, Integer port)
			throws JCSRuntimeException {
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			return consumer.testConnection(protocol, ip, port);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Fetches the broker's environment description using the standard validate, borrow, bind,
	 * delegate and return sequence.
	 */
	public String getEnvironment(String brokeruid)
			throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.getEnvironment();
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}

	/**
	 * Kills a single job. It declares no throws clause, although it throws the same
	 * JCSRuntimeException as its siblings, which shows that exception is unchecked.
	 */
	public String killJob(String brokeruid, String streamjob) {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		// The job reference may be either a UUID or a path: if it passes checkUUID it goes under
		// key "uuid", otherwise under "path". For example, a 36-character UUID string is sent as
		// uuid, while a value like "folder/job" is sent as path. The streamjob value is never
		// rejected here; any non-UUID string is treated as a path.
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.killJob(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Kills all jobs on the broker; no job map is built because the operation targets the broker
	 * as a whole.
	 */
	public String killAll(String brokeruid)
			throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.killAll();
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Broker-level log with no job filter; the two-argument overload further down narrows it to
	 * one job.
	 */
	public String getLog(String brokeruid)
			throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.getLog();
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Loads every job definition the broker holds, returned as the consumer's string result.
	 */
	public String loadAllXml(String brokeruid)
			throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.loadAllXml();
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Unlike every other method, this one turns network failures into a normal return value
	 * instead of an exception.
	 */
	public String getPerformance(String brokeruid)
			throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.getPerformance();
		} catch (SSLException se) {
			return se.getMessage();
		} catch (ConnectException ce) {
			return ce.getMessage();
		} catch (SocketException ke) {
			return ke.getMessage();
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Broker-wide query with no job filter; the consumer's string result is returned unchanged.
	 */
	public String getAll(String brokeruid)
			throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.getAll();
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Same job-reference map as killJob (uuid or path), sent to the consumer's per-job query.
	 */
	public String getByJob(String brokeruid, String streamjob)
			throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.getByJob(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Per-job overload of getLog. The only difference from the broker-level version is the
	 * one-entry job map.
	 */
	public String getLog(String brokeruid, String streamjob) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.getLog(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Retrieves one named log of a job; the map carries the job reference plus the log name.
	 */
	public String getLogByName(String brokeruid, String streamjob, String logName) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		// logName is forwarded under "name" without any check, so null or empty names reach the
		// consumer as given.
		data.put("name", logName);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.getLogByName(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Lists the logs available for one job, addressed by uuid or path as in the other per-job
	 * methods.
	 */
	public String getLogList(String brokeruid, String streamjob) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.getLogList(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Log retrieval that also passes a record limit.
	 */
	public String getLogfromES(String brokeruid, String streamjob, String limitedrecord) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		// The limit stays a String and is not parsed here. A non-numeric or null value only fails,
		// if at all, inside the consumer, and that failure would come back as a
		// JCSRuntimeException.
		data.put("limitedrecord", limitedrecord);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.getLogfromES(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Narrows a job's log to one task and caps the number of records.
	 */
	public String getLogByTaskuuid(String brokeruid, String streamjob, String taskuuid, String limitedrecord) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		// taskuuid is not validated with checkUUID, unlike brokeruid; it is forwarded as given
		// next to the job reference and the limit.
		data.put("taskuuid", taskuuid);
		data.put("limitedrecord", limitedrecord);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.getLogByTaskuuid(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Takes the whole request as a caller-built map instead of separate arguments; the map,
	 * including its "brokeruid" entry, is passed to the consumer unchanged.
	 */
	public String searchLogByKeyword(Map<String, Object> data) throws JCSRuntimeException {
		// The cast and lookup run outside the try, so a null map or a non-String "brokeruid" value
		// raises a NullPointerException or ClassCastException directly, not wrapped in
		// JCSRuntimeException. A missing key gives null, which then goes to checkUUID.
		String brokeruid = (String) data.get("brokeruid");
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.searchLogByKeyword(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Map-driven like searchLogByKeyword. Whatever sequence keys the map carries are not read
	 * here; only "brokeruid" is extracted and checked.
	 */
	public String getLogBySequence(Map<String, Object> data) throws JCSRuntimeException {
		String brokeruid = (String) data.get("brokeruid");
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.getLogBySequence(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Map-driven log listing. The caller's map is forwarded whole once "brokeruid" passes the UUID
	 * check.
	 */
	public String getLogListByJobuid(Map<String, Object> data) throws JCSRuntimeException {
		String brokeruid = (String) data.get("brokeruid");
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.getLogListByJobuid(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Per-job statistics request built with the usual one-entry uuid-or-path map.
	 */
	public String getStatistic(String brokeruid, String streamjob)
			throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.getStatistic(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Per-job publish statistics; identical in shape to getStatistic apart from the consumer
	 * method called.
	 */
	public String getPublishStatistic(String brokeruid, String streamjob)
			throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.getPublishStatistic(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Asks the consumer for the job's elapsed figure, using the standard uuid-or-path job map.
	 */
	public String elapsed(String brokeruid, String streamjob)
			throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.elapsed(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Convenience overload that starts a job with runtime variables "{}". The broker check happens
	 * in the three-argument version it calls.
	 */
	public String start(String brokeruid, String streamjob) throws JCSRuntimeException {
		return start(brokeruid, streamjob, "{}");
	}
	
	/**
	 * Starts one job with runtime variables. The map carries the job reference and the variables
	 * string.
	 */
	public String start(String brokeruid, String streamjob, String runtimevariables) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		// runtimevariables is stored as the raw string; it is not parsed or validated here, so the
		// two-argument overload's "{}" and any caller-supplied text reach the consumer verbatim.
		data.put("runtimevariables", runtimevariables);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.start(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Starts every job on the broker with no selection of its own. Contrast startAllActive, which
	 * sends an explicit filtered list.
	 */
	public String startAll(String brokeruid) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			// The consumer receives null instead of a map; the same null argument is used by
			// registerAll, stopAll, unregisterAll, suspendAll and resumeAll.
			return consumer.startAll(null);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Starts only the activated jobs the current user may run. This is one of only two methods
	 * here that perform access checks.
	 */
	public String startAllActive(String brokeruid) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		// The user is resolved before the connection is opened, so the access check below can
		// reject the call without touching the database or the pool.
		final User user = authenticationProvider.getUser();
		final Map<String, Object> data = new HashMap<>();
		// The broker itself must be runnable: an admin passes outright, anyone else needs
		// RIGHT_RUN on the broker id. A denial throws before the try, so finally does not run and
		// no consumer is taken.
		if (!accessRightUtil.isAdminUser(user) && !accessRightUtil.checkRightBasic(brokeruid, user, AccessRightUtil.RIGHT_RUN))
			throw new JCSRuntimeException("Broker running access right denied.");
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			// Builds the job list from the broker's jobs. Keep those whose activate flag is "1" (a
			// null flag is dropped, since equalsIgnoreCase is called on the literal), map each to
			// its job uid, and keep only uids the user has RUN right on. This per-job check runs
			// for admins too. For example, jobs A (flag "1", right held), B (flag "0") and C (flag
			// "1", no right) give ["A"].
			String[] uidList = streamJobService.getStreamJobsByBroker(con, brokeruid).stream().filter(
					job -> "1".equalsIgnoreCase(job.getActivate())).map(StreamJobDTO::getJobuid
				).filter(uid -> accessRightUtil.checkRightBasic(uid, user, AccessRightUtil.RIGHT_RUN)).toArray(String[]::new);
			// The filtered array is sent even when it is empty, so a broker with no eligible jobs
			// still gets a call, with an empty uidList.
			data.put("uidList", uidList);
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.startAllActive(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Registers one job with the broker. Like killJob, it declares no throws clause but can throw
	 * JCSRuntimeException.
	 */
	public String register(String brokeruid, String streamjob) {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.register(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Registers every job on the broker, passing null as the consumer argument, with no access
	 * check here.
	 */
	public String registerAll(String brokeruid) {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.registerAll(null);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Registers only the activated jobs the user may run. It builds the uidList exactly as
	 * startAllActive does and differs only in the consumer operation called.
	 */
	public String registerAllActive(String brokeruid) {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		final User user = authenticationProvider.getUser();
		final Map<String, Object> data = new HashMap<>();
		// Admins, or users with RIGHT_RUN on the broker, get past this point; others are rejected
		// before any connection is opened.
		if (!accessRightUtil.isAdminUser(user) && !accessRightUtil.checkRightBasic(brokeruid, user, AccessRightUtil.RIGHT_RUN))
			throw new JCSRuntimeException("Broker running access right denied.");
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			// The filter is the same as in startAllActive (activate "1", then per-job RUN right).
			// Any change to which jobs qualify has to be made in both places to keep start and
			// register in step.
			String[] uidList = streamJobService.getStreamJobsByBroker(con, brokeruid).stream().filter(
					job -> "1".equalsIgnoreCase(job.getActivate())).map(StreamJobDTO::getJobuid
				).filter(uid -> accessRightUtil.checkRightBasic(uid, user, AccessRightUtil.RIGHT_RUN)).toArray(String[]::new);
			data.put("uidList", uidList);
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.registerAllActive(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Stops one job addressed by uuid or path.
	 */
	public String stop(String brokeruid, String streamjob) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.stop(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Stops all jobs on the broker through the consumer's null-argument form.
	 */
	public String stopAll(String brokeruid) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.stopAll(null);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Unregisters one job. The consumer method is spelled unRegister, unlike this method name.
	 */
	public String unregister(String brokeruid, String streamjob) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.unRegister(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Unregisters every job on the broker, again passing null to the consumer.
	 */
	public String unregisterAll(String brokeruid) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.unRegisterAll(null);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Suspends one job addressed by uuid or path.
	 */
	public String suspend(String brokeruid, String streamjob) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.suspend(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Suspends all jobs on the broker via the null-argument consumer call.
	 */
	public String suspendAll(String brokeruid) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.suspendAll(null);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Resumes one job, the counterpart of suspend, with the same job map.
	 */
	public String resume(String brokeruid, String streamjob) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.resume(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
 	
	/**
	 * Resumes all jobs on the broker; counterpart of suspendAll.
	 */
	public String resumeAll(String brokeruid) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.resumeAll(null);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Publishes a job described by the DTO and returns nothing, so success is signalled only by
	 * the absence of an exception.
	 */
	public void publish(PublishJobDTO publishJob) throws JCSRuntimeException {
		// The broker id is read from the DTO rather than passed in; a null DTO raises a
		// NullPointerException here, before the UUID check and outside the try.
		String brokeruid = publishJob.getBrokeruid();
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			consumer.publish(publishJob);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Removes a published job; returns nothing, like publish.
	 */
	public void unpublish(String jobuid, String brokeruid) throws JCSRuntimeException {
		// Both ids must be UUIDs; the job id is checked first, so a call with two bad ids reports
		// the job id. Unlike the per-job methods, a path is not accepted here.
		if (!StrUtil.checkUUID(jobuid))
			throw new JCSRuntimeException("Invalid jobuid: " + jobuid);
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			// The broker id is passed again as an argument even though setBroker has already bound
			// it to the consumer.
			consumer.unpublish(jobuid, brokeruid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Fetches the timewheel task of one job, addressed by uuid or path.
	 */
	public String getTimewheelTaskByJob(String brokeruid, String streamjob) throws JCSRuntimeException {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.getTimewheelTaskByJob(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Lists a job's crawler captures. No throws clause is declared, although JCSRuntimeException
	 * can still propagate.
	 */
	public String listCrawlerCapture(String brokeruid, String streamjob) {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.listCrawlerCapture(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Reads one crawler capture file of a job. The map holds the job reference plus the file name.
	 */
	public String getCrawlerCaptureContent(String brokeruid, String streamjob, String filename) {
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		Map<String, Object> data = new HashMap<>();
		data.put(StrUtil.checkUUID(streamjob) ? "uuid" : "path", streamjob);
		// filename is forwarded unchecked under "filename"; any restriction on what it may name
		// would have to live in the consumer.
		data.put("filename", filename);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.getCrawlerCaptureContent(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
	
	/**
	 * Map-driven HTML extraction. Whatever extraction parameters the caller put in the map travel
	 * to the consumer untouched.
	 */
	public String htmlExtract(Map<String, Object> data) {
		// As in the other map-driven methods, the cast happens before the try, so a non-String
		// "brokeruid" surfaces as a raw ClassCastException rather than a JCSRuntimeException.
		final String brokeruid = (String) data.get("brokeruid");
		if (!StrUtil.checkUUID(brokeruid))
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		StreamBrokerConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamBrokerConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setBroker(brokeruid);
			return consumer.htmlExtract(data);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamBrokerConsumerPool.returnConsumer(consumer);
		}
	}
}
