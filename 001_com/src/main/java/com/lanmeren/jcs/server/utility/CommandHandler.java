/*
 * Handles one XML command request. It checks a shared key, optionally authenticates the user or
 * accepts a cached session id, then runs, reruns or queries task records of jobs, flows and DAGs
 * held in a relational database. processRequest parses and authenticates, dispatchCommand picks a
 * handler, and each handler resolves the named object, checks run or view permission for the user
 * loaded during authentication, and answers with XML built by XMLDataUtility. Each database step
 * borrows a JDBCAccess from ConnectionPool, retries every 2 seconds until it is connected, and
 * returns it in a finally block. Session ids live in a static map shared by all instances and
 * pruned by a daemon thread.
 */
package com.lanmeren.jcs.server.utility;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.AuthenticatorModes;
import com.lanmeren.ac.DefaultAuthenticationService;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.UsernamePasswordCredentials;
import com.lanmeren.ac.dao.JdbcDaoFactoryImpl;
import com.lanmeren.ac.util.CommonUtils;
import com.lanmeren.jcs.cryptogram.Base64Handler;
import com.lanmeren.jcs.server.cryptogram.Crypto;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.VOObjectAlias;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

public class CommandHandler {
	// sessionuid -> last access time (ms)
	static ConcurrentHashMap sessionTimestamps = new ConcurrentHashMap<>();
	/**
	 * Sessions older than this are refused and removed: 60 * 60 * 1000 = 3,600,000 ms. Only
	 * createSession writes an entry, and a cache hit does not refresh it, so the window counts
	 * from when the session was created.
	 */
	static long sessionTimeoutMillis = 60 * 60 * 1000; // 60 min
	static {
		// background cleaner for expired sessions
		Thread cleaner = new Thread(new Runnable() {
			public void run() {
				// The cleaner keeps running only while SystemContext.loggingEnabled is true, and
				// it tests the flag before each pass. Once the flag is false the thread ends, and
				// after that an expired entry is removed only when processRequest meets it.
				while (SystemContext.loggingEnabled) {
					long now = System.currentTimeMillis();
					// Removes every entry older than the timeout, using one value of now for the
					// whole pass. ConcurrentHashMap lets this run while request threads add and
					// read entries.
					sessionTimestamps.entrySet()
							.removeIf(entry -> now - (Long) ((Map.Entry) entry).getValue() > sessionTimeoutMillis);
					try {
						// An interrupt only cuts the 60-second sleep short; the loop then tests
						// the flag again and carries on.
						Thread.sleep(60 * 1000); // check every 60 seconds
					} catch (InterruptedException e) {
					}
				}
			}
		});
		// Daemon, so the cleaner never keeps the JVM alive at shutdown.
		cleaner.setDaemon(true);
		cleaner.setName("JCSCmd Session Cleaner");
		cleaner.start();
	}
	
	/**
	 * Used only in the "Received ... from" log line written by dispatchCommand.
	 */
	private String clientName = "";
	private String requestXml = "";
	/**
	 * Set from the request's userid. It is used for login, for the user lookup on a session hit,
	 * and as the default ExternalID of created tasks.
	 */
	private String userId;
	/**
	 * UserUID and UserType of the authenticated user, filled by authenticate or loadUserInfo and
	 * read by checkPermission. They stay null until one of those runs, and a userType of "R" skips
	 * the permission query.
	 */
	private String userUid;
	private String userType;
	
	/**
	 * Each instance carries one request; the user fields it fills during processRequest are read
	 * by the later permission checks of the same instance.
	 */
	public CommandHandler(String requestXml, String clientName) {
		this.requestXml = requestXml;
		this.clientName = clientName;
	}

	/**
	 * Returns xml string format. If auth is on, then xml string will include a
	 * uid, so that client will keep a cached list to allow access without going
	 * through authentication.
	 */
	public String processRequest() {
		try {
			XMLDataUtility xmlUtil = new XMLDataUtility();
			// The keys come from XMLDataUtility.parse. The command is looked up under a key that
			// includes literal double quotes, while the other fields use bare names.
			HashMap requestMap = xmlUtil.parse(this.requestXml);
			// A request without a non-blank command is handed, as raw XML, to
			// FileReceiveDuplicateChecker, and that answer is returned as is without the key or
			// user checks below.
			if (requestMap.get("\"command\"") == null
					|| ((String) requestMap.get("\"command\"")).trim().length() <= 0) {
				FileReceiveDuplicateChecker fileChecker = new FileReceiveDuplicateChecker();
				return fileChecker.checkDuplicatesFromXml(this.requestXml);
			}
			String key = (String) requestMap.get("key");
			// The key must equal the JCSCMD_KEY property, ignoring case. A missing or blank key
			// gets the same error text as a wrong one.
			if (key == null || key.trim().length() == 0
					|| !PropertyReader.getProperty("JCSCMD_KEY").equalsIgnoreCase(key)) {
				return "-ERROR KEY PROVIDED";
			}
			this.userId = (String) requestMap.get("userid");
			String password = (String) requestMap.get("password");
			String sessionuid = (String) requestMap.get("sessionuid");
			// Starts as "true", so when JCSCMD_AUTH is not exactly "true" every request goes
			// straight to dispatch. checkPermission makes the same property test and then allows
			// everything.
			String auth_message = "true";
			if ("true".equals(PropertyReader.getProperty("JCSCMD_AUTH"))) {
				// No session id: a full login, which also loads userUid and userType through
				// authenticate.
				if (sessionuid == null || sessionuid.trim().isEmpty()) {
					auth_message = validateUser(this.userId, password);
					JCSLog.info(CommandHandler.class,"Validate User [" + this.userId + "]: " + auth_message);
				} else {
					// check session cache
					Long lastAccess = (Long) sessionTimestamps.get(sessionuid);
					long now = System.currentTimeMillis();
					// A known id younger than the timeout skips the password. The user's UID and
					// type must still be loaded from userid for the permission checks, and the
					// stored timestamp is left unchanged.
					if (lastAccess != null && now - lastAccess <= sessionTimeoutMillis) {
						auth_message = "true"; // still valid & inside window
						loadUserInfo(this.userId);
					} else {
						// expired or missing → re-authenticate
						auth_message = validateUser(this.userId, password);
						JCSLog.info(CommandHandler.class,"Validate User [" + this.userId + "]: " + auth_message);
						sessionTimestamps.remove(sessionuid);
						if ("true".equals(auth_message)) {
							requestMap.put("sessionuid", "NewSessionUUID");
						}
					}
				}
			}
			// Only the exact string "true" counts as success. Any other text is an error message,
			// sent back under the "auth" key.
			if ("true".equals(auth_message)) {
				return dispatchCommand(requestMap);
			}
			HashMap returnMap = new HashMap();
			returnMap.put("auth", auth_message);
			return xmlUtil.toXml(returnMap);
		} catch (Exception e) {
			JCSLog.error(getClass(), e);
			return "-ERROR";
		}
	}

	/**
	 * Routes on the command value, compared ignoring case. processRequest has already ensured it
	 * is present and non-blank, so the casts are not null-checked.
	 */
	private String dispatchCommand(HashMap rm) {
		// password and key are left out of the logged request
		HashMap loggedRequest = new HashMap(rm);
		loggedRequest.remove("password");
		loggedRequest.remove("key");
		String received = "Received " + loggedRequest + " from " + this.clientName + ".";
		if (((String) rm.get("\"command\"")).equalsIgnoreCase("run")) {
			// Only "run" honours the suspend flags; reruns and queries still go through while the
			// server is suspended.
			if (SystemContext.suspendAll || SystemContext.suspendSchedule) {
				return "JCSServer is suspended status.";
			}
			JCSLog.info(CommandHandler.class, received);
			return runTask(rm);
		} else if (((String) rm.get("\"command\"")).equalsIgnoreCase("rerun")) {
			JCSLog.info(CommandHandler.class, received);
			return rerunTask(rm);
		} else if (((String) rm.get("\"command\"")).equalsIgnoreCase("query")) {
			// Queries are logged through JCSLog.log at level 3 rather than through info.
			JCSLog.log(3,CommandHandler.class, received);
			return queryTasks(rm);
		} else if (((String) rm.get("\"command\"")).equalsIgnoreCase("queryerrout")) {
			JCSLog.log(3,CommandHandler.class, received);
			return queryErrorOutput(rm);
		} else {
			return "-Error (Unrecognised xml)";
		}
	}

	/**
	 * Runs a client-supplied SQL query and returns its column names and rows, each gzip-serialized
	 * and Base64-encoded. Before returning, it checks view permission on the task object named in
	 * the last row.
	 */
	private String queryTasks(HashMap rm) {
		String query = (String) rm.get("query");
		// Returns null instead of XML when the query is null or its trimmed length is under 10
		// characters.
		if (query == null || query.trim().length() < 10) {
			return null;
		}
		ResultSet rs = null;
		HashMap result = new HashMap();
		Vector data = new Vector();
		List fieldList = new ArrayList();
		String q = query.trim();
		// Caps unbounded queries at 50 rows. The test is a case-sensitive substring search for
		// "limit", so a query containing that text anywhere is sent unchanged.
		if (q.indexOf("limit") == -1) {
			q = q + " limit 50";
		}
		JDBCAccess access = null;
		// Loops until the pool hands out a connected access. A disconnected one is returned at
		// once and the thread waits 2 seconds, with no limit on attempts.
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());

			if (!access.isConnected()) {
				ConnectionPool.getInstance().releaseAccess(getClass(), access);
				// Wait 2 seconds for connection
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					JCSLog.warn(2, getClass(), "Interrupted.");
				}
			} else {
				String type = "";
				String juid = "";
				try {
					rs = access.executeQuery(q);

					ResultSetMetaData rmd = rs.getMetaData();
					int fieldCount = rmd.getColumnCount();
					// JDBC columns are 1-based, so i runs from 1 to fieldCount. For 3 columns, the
					// names at positions 1, 2 and 3 are kept in that order.
					for (int i = 1; i < fieldCount + 1; i++) {
						fieldList.add(rmd.getColumnName(i));
					}
					while (rs.next()) {
						HashMap map = new HashMap();
						for (Iterator it = fieldList.iterator(); it
								.hasNext();) {
							String c = (String) it.next();
							// Only the exact lowercase column names "tasktype" and "jobandflowuid"
							// are recognised. Each row overwrites them, so the permission check
							// below uses the last row's object.
							if ("tasktype".equals(c)) {
								type = rs.getString(c);
							}
							if ("jobandflowuid".equals(c)) {
								juid = rs.getString(c);
							}

							// Every value becomes text through string concatenation, so SQL NULL
							// turns into the string "null".
							map.put(c, rs.getObject(c) + "");
						}
						data.add(map);
					}
					// An empty result returns the column list and an empty data vector at once. No
					// permission check runs and no new session is made, since no task object was
					// read.
					if (data.isEmpty()) {
						result.put("column", compressToBase64(fieldList));
						result.put("data", compressToBase64(data));
						XMLDataUtility xmlUtil = new XMLDataUtility();
						return xmlUtil.toResultXml(true, result);
					}
				} catch (Exception ex) {
					JCSLog.error(getClass(), ex);
					return "-ERROR";
				} finally {
					// The finally block returns the access both on the early returns and before
					// falling through to the permission lookups, which borrow their own accesses.
					ConnectionPool.getInstance().releaseAccess(getClass(), access);
				}
				// If the query selected neither column, type and juid stay empty. findObjectInfo
				// then returns an empty map and the check runs with null category and business
				// entity UIDs.
				HashMap task2obj = findObjectInfo(type, juid);
				String cuid = (String) task2obj.get("CategoryUID");
				String buid = (String) task2obj.get("BusentityUID");
				String auth_message = checkViewPermission(juid, cuid, buid);
				String sessionuid = (String) rm.get("sessionuid");
				// This is the marker set by processRequest after a re-login. The fresh session id
				// is added to the result whether or not permission is granted.
				if ("NewSessionUUID".equals(sessionuid)) {
					createSession(result);
				}
				// Granted: leave the retry loop and encode the collected rows. Denied: reply with
				// only the auth message, plus the new session id if one was made.
				if ("true".equals(auth_message)) {
					break;
				}
				result.put("auth", auth_message);
				XMLDataUtility xmlUtil = new XMLDataUtility();
				return xmlUtil.toResultXml(true, result);
			}
		}

		result.put("column", compressToBase64(fieldList));
		result.put("data", compressToBase64(data));

		XMLDataUtility xmlUtil = new XMLDataUtility();
		return xmlUtil.toResultXml(true, result);
	}

	/**
	 * Serializes data with Java serialization through a GZIP stream and Base64-encodes the bytes,
	 * so the client must reverse all three steps. The value must be Serializable, and on
	 * IOException an empty string is returned.
	 */
	private String compressToBase64(Object data) {
		String base64 = "";
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(new GZIPOutputStream(baos));
			oos.writeObject(data);
			oos.flush();
			// Closing before toByteArray writes the GZIP trailer into baos; without it the bytes
			// would be incomplete. The close in finally then meets an already closed stream.
			oos.close();
			base64 = Base64Handler.encode(baos.toByteArray());
		} catch (IOException e) {
			JCSLog.error(getClass(), e);
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
			} catch (IOException e) {
				JCSLog.error(getClass(), e);
			}
			try {
				if (baos != null) {
					baos.close();
				}
			} catch (IOException e) {
				JCSLog.error(getClass(), e);
			}
		}
		return base64;
	}

	/**
	 * Returns the stored step output log of a task, Base64-encoded under "data". The task UID is
	 * taken from the request's "query" field.
	 */
	private String queryErrorOutput(HashMap rm) {
		// Grouping by logcontent with LIMIT 1 yields at most one log body. No ORDER BY fixes which
		// of several bodies comes first.
		String sql = "SELECT logcontent, MAX(stepseq), MAX(runningcount) FROM taskstepoutputlog tsol LEFT JOIN tasksteplog tsl ON tsl.tasksteploguid = tsol.tasksteploguid WHERE tsl.taskuid = ? GROUP BY logcontent LIMIT 1";
		JDBCAccess access = null;

		HashMap result = new HashMap();
		InputStream bi = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());

			if (access.isConnected()) {
				String type = "";
				String juid = "";
				ResultSet rs = null;
				try {
					String uid = (String) rm.get("query");

					// Task type and object UID are read only for the view-permission check below;
					// an unknown task leaves both empty.
					rs = access.executeQueryWithParam("SELECT TaskType, JobAndFlowUID FROM task WHERE TaskUID = ?", uid);
					if (rs.next()) {
						type = rs.getString("TaskType");
						juid = rs.getString("JobAndFlowUID");
					}
					rs.close();
					// The first ResultSet is closed here before rs is reused, because the finally
					// block closes only the last one.
					rs = access.executeQueryWithParam(sql, uid);
					if (rs.next()) {
						// The binary stream depends on the open ResultSet, so it is drained below
						// before rs is closed in finally.
						bi = rs.getBinaryStream(1);
					}

					byte[] buff = new byte[4096];
					int len = 0;
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					if (bi != null) {
						// Copies the log body in 4096-byte chunks until read returns -1. A missing
						// row or a NULL column leaves bi null, and then no "data" entry is added.
						while ((len = bi.read(buff, 0, buff.length)) != -1) {
							bo.write(buff, 0, len);
						}
						bo.flush();

						result.put("data", Base64Handler.encode(bo
								.toByteArray()));
					}
				} catch (IOException e) {
					// Only an IOException aborts with "-ERROR". Other exceptions are logged, and
					// the reply is built from whatever was collected.
					JCSLog.error(getClass(), e);
					return "-ERROR";
				} catch (Exception ex) {
					JCSLog.error(getClass(), ex);
				} finally {
					try {
						if (bi != null)
							bi.close();
					} catch (IOException e) {
					}
					try {
						if (rs != null)
							rs.close();
					} catch (SQLException sqlEx) {
					}
					ConnectionPool.getInstance().releaseAccess(getClass(), access);
				}
				// Permission is checked after the log has been read. When the answer is not
				// "true", the data is removed again so only the auth message goes back.
				HashMap task2obj = findObjectInfo(type, juid);
				String auth_message = checkViewPermission(juid, (String) task2obj.get("CategoryUID"),
						(String) task2obj.get("BusentityUID"));
				if (!"true".equals(auth_message)) {
					result.remove("data");
					result.put("auth", auth_message);
				}
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			// Wait 2 seconds for connection
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.warn(2, getClass(), "Interrupted.");
			}
		}
		XMLDataUtility xmlUtil = new XMLDataUtility();
		return xmlUtil.toResultXml(true, result);
	}

	/**
	 * Plain Java serialization without compression; it returns an empty array when writing fails.
	 */
	public static byte[] serialize(Object o) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		byte[] objbytes = new byte[0];
		try {
			oos = new ObjectOutputStream(bos);
			oos.writeObject(o);
			oos.flush();
			oos.close();
			bos.close();
			objbytes = bos.toByteArray();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return objbytes;
	}

	/**
	 * Starts a new task for the named job, flow or DAG, or reruns that object's latest failed task
	 * instead. Replies are XML from toResultXml, except that a denied permission returns the bare
	 * message text. A missing tasktype throws NullPointerException, which processRequest turns
	 * into "-ERROR".
	 */
	protected String runTask(HashMap m) {
		String busentity = (String) m.get("busentity");
		String category = (String) m.get("category");
		String tasktype = (String) m.get("tasktype");
		String rv = (String) m.get("runtimevariable");
		String ov = (String) m.get("overwritevariable");
		String priority = (String) m.get("priority");
		String timewindowbegin = (String) m.get("timewindowbegin");
		String timewindowend = (String) m.get("timewindowend");
		if (rv == null) {
			rv = "";
		}
		if (ov == null) {
			ov = "";
		}
		// overwritevariable is parsed into name/value pairs with upper-cased names, and the raw
		// runtimevariable string is added under the key "...". The resulting XML becomes the
		// XmlData of job tasks only; flows and DAGs are created with an empty string.
		StringParser sp = new StringParser();
		HashMap ovmap = new HashMap();
		for (Iterator it = sp.parse(ov).entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			ovmap.put(((String) e.getKey()).toUpperCase(),
					(String) e.getValue());
		}
		ovmap.put("...", rv);
		XMLDataUtility xmlUtil = new XMLDataUtility();
		String xmlData = xmlUtil.toXml(ovmap);
		HashMap result;
		// Task type is compared ignoring case. The three branches differ in the lookup, the
		// variable levels merged for txdatevar, the statuses that trigger a rerun, and the task
		// type letter passed to createTask.
		if (tasktype.equalsIgnoreCase("job")) {
			// findJob returns an empty map when no job matches, which leaves the UIDs below null.
			// With authentication on, the permission check sees those nulls before the "cannot
			// find job" test is reached.
			HashMap map = findJob(busentity,
					category, (String) m.get("job"));
			String juid = (String) map.get("JobUID");
			String cuid = (String) map.get("CategoryUID");
			String buid = (String) map.get("BusentityUID");
			String auth_message = checkRunPermission(juid, cuid, buid);
			if (!"true".equals(auth_message)) {
				return auth_message;
			}
			String txdatevar = (String) m.get("txdatevar");
			// txdatevar names a variable whose value becomes the transaction date. A domain UID
			// containing "$" is an alias resolved through getDomainAliases. Variables are then
			// merged in the order domain, business entity, category, job, each later level
			// replacing equal names.
			if (txdatevar != null) {
				String duid = (String) map.get("DomainUID");
				if (duid != null && duid.contains("$")) {
					HashMap aliasMap = getDomainAliases(buid);
					duid = (String) aliasMap.get(duid
							.trim());
				}
				HashMap dvmap = getDomainVariables(duid);
				if (dvmap == null) {
					dvmap = new HashMap();
				}
				HashMap bvmap = getBusEntityVariables(buid);
				if (bvmap != null && bvmap.size() != 0) {
					dvmap.putAll(bvmap);
				}
				HashMap cvmap = getCategoryVariables(cuid);
				if (cvmap != null && cvmap.size() != 0) {
					dvmap.putAll(cvmap);
				}
				HashMap jvmap = getJobVariables(juid);
				if (jvmap != null && jvmap.size() != 0) {
					dvmap.putAll(jvmap);
				}
				// The maps hold upper-cased names and the lookup is exact, so only an upper-case
				// variable name matches. An unknown name stores null here, and createTask then
				// computes the date itself.
				txdatevar = (String) dvmap.get(txdatevar);
				m.put("txdatevar", txdatevar);
			}
			String rm_retry = (String) map.get("RetryMode");
			String bp = (String) map.get("BypassError");
			String activate = (String) map.get("Activate");
			// Request values take precedence over the job's. Request times are HHMM and are
			// converted by toMinutes, so "0130" becomes "90"; the job's stored values are used
			// unchanged.
			if (priority == null) {
				priority = (String) map.get("Priority");
			}
			if (timewindowbegin == null) {
				timewindowbegin = (String) map.get("TimeWindowBegin");
			} else {
				timewindowbegin = toMinutes(timewindowbegin);
			}
			if (timewindowend == null) {
				timewindowend = (String) map.get("TimeWindowEnd");
			} else {
				timewindowend = toMinutes(timewindowend);
			}
			m.put("priority", priority);
			m.put("timewindowbegin", timewindowbegin);
			m.put("timewindowend", timewindowend);
			m.put("txdaterule", (String) map.get("TXDateRule"));
			m.put("txoffsetday", (String) map.get("TXOffsetDay"));
			// An empty job UID means the lookup found nothing, and an Activate value other than
			// "1" blocks the run.
			if ((juid != null) && (juid.length() > 0)) {
				if ("1".equalsIgnoreCase(activate)) {
					HashMap tmpResult = null;
					HashMap info = findLatestTask(juid);
					String task_status = (String) info.get("TaskStatus");
					String ByPassError = (String) info
							.get("BypassError");
					// A rerun happens when the request has rerun="1" or the latest task's
					// BypassError is "0", and that task's status is "E" or "T". The latest task is
					// then updated to rerun from step -1 instead of a new task being inserted.
					// Flows and DAGs do this only for "E".
					if ("1".equals(m.get("rerun")) || "0".equals(ByPassError))
		              {
		                if ("E".equals(task_status) || "T".equals(task_status))
		                {
		                  m.put("rerunstep", "-1");
		                  // false selects JCSStatus "Q" and TaskStatus "W" in rerunExistingTask;
		                  // flows and DAGs pass true.
		                  tmpResult = rerunExistingTask(m, info, false);
		                  createSession(tmpResult);
		                  return new XMLDataUtility().toResultXml(true, tmpResult);
		                }
		              }
					// The job's RetryMode decides the new task's RerunStep inside createTask.
					result = createTask(m, juid, rm_retry, bp, "J", xmlData);

					createSession(result);
					return xmlUtil.toResultXml(true, result);
				}
				result = new HashMap();
				result.put("update", "false");
				result.put("message", "job is not activated");
				return xmlUtil.toResultXml(true, result);
			}
			result = new HashMap();
			result.put("update", "false");
			result.put("message", "cannot find job");
			return xmlUtil.toResultXml(true, result);
		}
		if (tasktype.equalsIgnoreCase("flow")) {
			// Flows merge only domain and business entity variables for txdatevar. They take no
			// priority or time window, which createTask writes only for "J" tasks.
			Map map = findFlow(busentity, category,
					(String) m.get("flow"));
			String juid = (String) map.get("JobFlowUID");
			String cuid = (String) map.get("CategoryUID");
			String buid = (String) map.get("BusentityUID");
			String auth_message = checkRunPermission(juid, cuid, buid);
			if (!"true".equals(auth_message)) {
				return auth_message;
			}
			String txdatevar = (String) m.get("txdatevar");
			if (txdatevar != null) {
				String duid = (String) map.get("DomainUID");
				if (duid != null && duid.contains("$")) {
					HashMap aliasMap = getDomainAliases(buid);
					duid = (String) aliasMap.get(duid
							.trim());
				}
				HashMap dvmap = getDomainVariables(duid);
				if (dvmap == null) {
					dvmap = new HashMap();
				}
				HashMap bvmap = getBusEntityVariables(buid);
				if (bvmap != null && bvmap.size() != 0) {
					dvmap.putAll(bvmap);
				}
				txdatevar = (String) dvmap.get(txdatevar);
				m.put("txdatevar", txdatevar);
			}
			String bp = (String) map.get("BypassError");
			String activate = (String) map.get("Activate");
			m.put("txdaterule", (String) map.get("TXDateRule"));
			m.put("txoffsetday", (String) map.get("TXOffsetDay"));
			if ((juid != null) && (juid.length() > 0)) {
				if ("1".equalsIgnoreCase(activate)) {
					HashMap tmpResult = null;
					HashMap info = findLatestTask(juid);
					String task_status = (String) info.get("TaskStatus");
					String ByPassError = (String) info
							.get("BypassError");
					if ("1".equals(m.get("rerun")) || "0".equals(ByPassError))
		              {
		                if ("E".equals(task_status))
		                {
		                  m.put("rerunstep", "-1");
		                  tmpResult = rerunExistingTask(m, info, true);
		                  createSession(tmpResult);
		                  return new XMLDataUtility().toResultXml(true, tmpResult);
		                }
		              }
					// Flows always pass rerun method "0", which gives RerunStep 0, and no XmlData.
					result = createTask(m, juid, "0", bp, "F", "");

					createSession(result);
					return xmlUtil.toResultXml(true, result);
				}
				result = new HashMap();
				result.put("update", "false");
				result.put("message", "flow is not activated");
				return xmlUtil.toResultXml(true, result);
			}
			result = new HashMap();
			result.put("update", "false");
			result.put("message", "cannot find flow");
			return xmlUtil.toResultXml(true, result);
		}
		// DAGs follow the flow branch step for step, with findDag's JobDAGUID and task type "D".
		if (tasktype.equalsIgnoreCase("dag")) {
			Map map = findDag(busentity, category,
					(String) m.get("dag"));
			String juid = (String) map.get("JobDAGUID");
			String cuid = (String) map.get("CategoryUID");
			String buid = (String) map.get("BusentityUID");
			String auth_message = checkRunPermission(juid, cuid, buid);
			if (!"true".equals(auth_message)) {
				return auth_message;
			}
			String txdatevar = (String) m.get("txdatevar");
			if (txdatevar != null) {
				String duid = (String) map.get("DomainUID");
				if (duid != null && duid.contains("$")) {
					HashMap aliasMap = getDomainAliases(buid);
					duid = (String) aliasMap.get(duid
							.trim());
				}
				HashMap dvmap = getDomainVariables(duid);
				if (dvmap == null) {
					dvmap = new HashMap();
				}
				HashMap bvmap = getBusEntityVariables(buid);
				if (bvmap != null && bvmap.size() != 0) {
					dvmap.putAll(bvmap);
				}
				txdatevar = (String) dvmap.get(txdatevar);
				m.put("txdatevar", txdatevar);
			}
			String bp = (String) map.get("BypassError");
			String activate = (String) map.get("Activate");
			m.put("txdaterule", (String) map.get("TXDateRule"));
			m.put("txoffsetday", (String) map.get("TXOffsetDay"));
			if ((juid != null) && (juid.length() > 0)) {
				if ("1".equalsIgnoreCase(activate)) {
					HashMap tmpResult = null;
					HashMap info = findLatestTask(juid);
					String task_status = (String) info.get("TaskStatus");
					String ByPassError = (String) info
							.get("BypassError");
					if ("1".equals(m.get("rerun")) || "0".equals(ByPassError))
		              {
		                if ("E".equals(task_status))
		                {
		                  m.put("rerunstep", "-1");
		                  tmpResult = rerunExistingTask(m, info, true);
		                  createSession(tmpResult);
		                  return new XMLDataUtility().toResultXml(true, tmpResult);
		                }
		              }
					result = createTask(m, juid, "0", bp, "D", "");

					createSession(result);
					return xmlUtil.toResultXml(true, result);
				}
				result = new HashMap();
				result.put("update", "false");
				result.put("message", "DAG is not activated");
				return xmlUtil.toResultXml(true, result);
			}
			result = new HashMap();
			result.put("update", "false");
			result.put("message", "cannot find DAG.");
			return xmlUtil.toResultXml(true, result);
		}
		// Any other tasktype value answers "Unknow Task Type." with update set to "false".
		result = new HashMap();
		result.put("update", "false");
		result.put("message", "Unknow Task Type.");
		return xmlUtil.toResultXml(true, result);
	}

	/**
	 * Reruns the latest task of the named job, flow or DAG by updating it in place. rerunstep
	 * defaults to "0". Jobs may also give a step name, which findStepSeq turns into its StepSeq,
	 * while flows and DAGs accept only "0" or "-1".
	 */
	private String rerunTask(HashMap rm) {
		String auth_message = null;
		HashMap map = null;
		String busentity = (String) rm.get("busentity");
		String category = (String) rm.get("category");
		String tasktype = (String) rm.get("tasktype");
		String rerunstep = null;
		if (rm.get("rerunstep") == null) {
			rerunstep = "0";
		} else {
			rerunstep = (String) rm.get("rerunstep");
		}
		if (tasktype.equalsIgnoreCase("job")) {
			map = findJob(busentity, category, (String) rm.get("job"));
			String juid = (String) map.get("JobUID");
			String cuid = (String) map.get("CategoryUID");
			String buid = (String) map.get("BusentityUID");
			String activate = (String) map.get("Activate");
			auth_message = checkRunPermission(juid, cuid, buid);
			if (!"true".equals(auth_message)) {
				return auth_message;
			}
			HashMap result = new HashMap();
			// "0" and "-1" pass through as step numbers, and anything else is treated as a step
			// name. A "-99" from findStepSeq means no step was found or the lookup failed.
			if (("0".equals(rerunstep)) || ("-1".equals(rerunstep))) {
				rm.put("rerunstep", rerunstep);
			} else {
				String rerunIndex = findStepSeq(juid, rerunstep);
				rm.put("rerunstep", rerunIndex);
				if ("-99".equals(rerunIndex)) {
					result.put("update", "false");
					result.put("message", "cannot find step");
					XMLDataUtility xmlUtil = new XMLDataUtility();
					return xmlUtil.toResultXml(true, result);
				}
			}
			// map is reused for the latest task, whose XMLData and fields rerunExistingTask needs.
			// The step lookup above has already run, so an unknown job with a named step answers
			// "cannot find step" rather than "cannot find job".
			map = findLatestTask(juid);
			String tuid = (String) map.get("TaskUID");
			if ((juid == null) || (juid.length() == 0)) {
				result.put("update", "false");
				result.put("message", "cannot find job");
				XMLDataUtility xmlUtil = new XMLDataUtility();
				return xmlUtil.toResultXml(true, result);
			}
			if ((tuid == null) || (tuid.length() == 0)) {
				result.put("update", "false");
				result.put("message", "cannot find task");
				XMLDataUtility xmlUtil = new XMLDataUtility();
				return xmlUtil.toResultXml(true, result);
			}
			if ("1".equalsIgnoreCase(activate)) {
				// Jobs rerun with step=false, giving statuses "Q"/"W"; flows and DAGs below pass
				// true, giving "N"/"X".
				result = rerunExistingTask(rm, map, false);
				createSession(result);
				XMLDataUtility xmlUtil = new XMLDataUtility();
				return xmlUtil.toResultXml(true, result);
			}
			result.put("update", "false");
			result.put("message", "job is not activated");
			XMLDataUtility xmlUtil = new XMLDataUtility();
			return xmlUtil.toResultXml(true, result);
		}
		if (tasktype.equalsIgnoreCase("flow")) {
			Map cm = findFlow(busentity, category, (String) rm.get("flow"));

			String juid = (String) cm.get("JobFlowUID");
			String cuid = (String) cm.get("CategoryUID");
			String buid = (String) cm.get("BusentityUID");

			String activate = (String) cm.get("Activate");
			auth_message = checkRunPermission(juid, cuid, buid);
			if (!"true".equals(auth_message)) {
				return auth_message;
			}
			HashMap result = new HashMap();
			// Flows and DAGs reject any named step with "unknown rerun step".
			if (("0".equals(rerunstep)) || ("-1".equals(rerunstep))) {
				rm.put("rerunstep", rerunstep);
			} else {
				result.put("update", "false");
				result.put("message", "unknown rerun step");
				XMLDataUtility xmlUtil = new XMLDataUtility();
				return xmlUtil.toResultXml(true, result);
			}
			map = findLatestTask(juid);
			String tuid = (String) map.get("TaskUID");
			if ((juid == null) || (juid.length() == 0)) {
				result.put("update", "false");
				result.put("message", "cannot find flow");
				XMLDataUtility xmlUtil = new XMLDataUtility();
				return xmlUtil.toResultXml(true, result);
			}
			if ((tuid == null) || (tuid.length() == 0)) {
				result.put("update", "false");
				result.put("message", "cannot find task");
				XMLDataUtility xmlUtil = new XMLDataUtility();
				return xmlUtil.toResultXml(true, result);
			}
			if ("1".equalsIgnoreCase(activate)) {
				result = rerunExistingTask(rm, map, true);
				createSession(result);
				XMLDataUtility xmlUtil = new XMLDataUtility();
				return xmlUtil.toResultXml(true, result);
			}
			result.put("update", "false");
			result.put("message", "flow is not activated");
			XMLDataUtility xmlUtil = new XMLDataUtility();
			return xmlUtil.toResultXml(true, result);
		}
		if (tasktype.equalsIgnoreCase("dag")) {
			Map cm = findDag(busentity, category, (String) rm.get("dag"));

			String juid = (String) cm.get("JobDAGUID");
			String cuid = (String) cm.get("CategoryUID");
			String buid = (String) cm.get("BusentityUID");

			String activate = (String) cm.get("Activate");
			auth_message = checkRunPermission(juid, cuid, buid);
			if (!"true".equals(auth_message)) {
				return auth_message;
			}
			HashMap result = new HashMap();
			if (("0".equals(rerunstep)) || ("-1".equals(rerunstep))) {
				rm.put("rerunstep", rerunstep);
			} else {
				result.put("update", "false");
				result.put("message", "unknown rerun step");
				XMLDataUtility xmlUtil = new XMLDataUtility();
				return xmlUtil.toResultXml(true, result);
			}
			map = findLatestTask(juid);
			String tuid = (String) map.get("TaskUID");
			if ((juid == null) || (juid.length() == 0)) {
				result.put("update", "false");
				result.put("message", "cannot find DAG");
				XMLDataUtility xmlUtil = new XMLDataUtility();
				return xmlUtil.toResultXml(true, result);
			}
			if ((tuid == null) || (tuid.length() == 0)) {
				result.put("update", "false");
				result.put("message", "cannot find task");
				XMLDataUtility xmlUtil = new XMLDataUtility();
				return xmlUtil.toResultXml(true, result);
			}
			if ("1".equalsIgnoreCase(activate)) {
				result = rerunExistingTask(rm, map, true);
				createSession(result);
				XMLDataUtility xmlUtil = new XMLDataUtility();
				return xmlUtil.toResultXml(true, result);
			}
			result.put("update", "false");
			result.put("message", "DAG is not activated");
			XMLDataUtility xmlUtil = new XMLDataUtility();
			return xmlUtil.toResultXml(true, result);
		}
		HashMap result = new HashMap();
		result.put("update", "false");
		result.put("message", "Unknow Task Type.");
		XMLDataUtility xmlUtil = new XMLDataUtility();
		return xmlUtil.toResultXml(true, result);
	}

	/**
	 * Inserts a new Task row for jobuid and copies the job's active dependency rules to it.
	 * Returns the task fields plus "update" set to "true" or "false". On any exception, "update"
	 * is "false" and "message" holds the exception text.
	 */
	private HashMap createTask(HashMap rm, String jobuid,
			String rerunMethod, String bp, String task_type, String xmlData) {
		HashMap result = new HashMap();
		boolean update = false;
		Calendar cal = null;
		StringBuffer sql = null;
		JDBCAccess access = null;

		// Used only to reject a txdate that does not begin with a yyyy-MM-dd date. A
		// ParseException lands in the catch below, and no row is written.
		SimpleDateFormat m_ADateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			while (true) {
				access = ConnectionPool.getInstance().getAccess(getClass());
				if (!access.isConnected()) {
					ConnectionPool.getInstance().releaseAccess(getClass(), access);

					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						JCSLog.warn(2, getClass(), "Interrupted.");
					}

				} else {
					String date = (String) rm.get("date");
					String time = (String) rm.get("time");
					// Any value of jobstream, even an empty one, sets DownStream to "1"; absence
					// gives "0".
					String jobstream = rm.get("jobstream") == null ? "0" : "1";
					String priority = (String) rm.get("priority");
					String timewindowbegin = (String) rm.get("timewindowbegin");
					String timewindowend = (String) rm.get("timewindowend");
					String ExternalID = (String) rm.get("externalid");
					// ExternalID defaults to the requesting userid.
					if (ExternalID == null) {
						ExternalID = userId;
					}
					// Missing date and time default to the current moment as yyyyMMdd and HHmmss.
					// Both are later inserted through Integer.valueOf, so values sent by the
					// client must be digits only.
					if (date == null) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						cal = Calendar.getInstance();
						date = sdf.format(cal.getTime());
					}
					if (time == null) {
						SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
						cal = Calendar.getInstance();
						time = sdf.format(cal.getTime());
					}
					// The transaction date comes from the first source that is set: an explicit
					// txdate field, then the value resolved from txdatevar by runTask. Failing
					// both, a date is computed from the task date, the last stored tx date, the
					// object's TXDateRule and its TXOffsetDay.
					String txdate = (String) rm.get("txdatevar");
					String txdatecmd = (String) rm.get("txdate");
					if (txdatecmd != null) {
						txdate = txdatecmd;
					}
					if (txdate == null) {
						cal = SystemDataGenerator
								.parseDate(date, "yyyyMMdd");
						Calendar last_txdate = getLastTxDate(jobuid, task_type);
						// When TXOffsetDay is null or not a number, Integer.parseInt throws
						// NumberFormatException, which aborts the task with that message.
						txdate = SystemDataGenerator.computeTxDate(cal,
								last_txdate, (String) rm.get("txdaterule"),
								Integer.parseInt((String) rm.get("txoffsetday")),
								jobuid, access);
					}
					// Each created task gets a fresh random UUID as TaskUID, which is also
					// returned to the client in the result.
					String tuid = UUID.randomUUID().toString();
					String rerunStep = "-1";
					// Maps the job's RetryMode to the stored RerunStep: "0" gives 0, "1" gives -1,
					// "2" gives -2, and anything else, including null, gives -1.
					if ("0".equalsIgnoreCase(rerunMethod)) {
						rerunStep = "0";
					} else if ("1".equalsIgnoreCase(rerunMethod)) {
						rerunStep = "-1";
					} else if ("2".equalsIgnoreCase(rerunMethod)) {
						rerunStep = "-2";
					}
					result.put("TaskUID", tuid);
					result.put("RunningCount", "0");
					result.put("TaskType", task_type);
					result.put("RerunStep", rerunStep);
					result.put("JobAndFlowUID", jobuid);
					result.put("FrequencyUID", "*JCS Command*");
					result.put("TaskDate", date);
					result.put("TaskTime", time);
					result.put("JCSStatus", "Q");
					result.put("TaskStatus", "W");
					result.put("TXDate", txdate);
					result.put("ByPassError", bp);
					result.put("DownStream", jobstream);
					result.put("ExternalID", ExternalID);
					// Priority and time window go into the reply for every job, but into the row
					// only when monitorEnabled is set.
					if ("J".equals(task_type)) {
						result.put("Priority", priority);
						result.put("TimeWindowBegin", timewindowbegin);
						result.put("TimeWindowEnd", timewindowend);
					}
					m_ADateFormat.parse(txdate);
					sql = new StringBuffer();
					sql.append("INSERT INTO Task (TaskUID");
					sql.append(", RunningCount");
					sql.append(", TaskType");
					sql.append(", RerunStep");
					sql.append(", JobAndFlowUID");
					sql.append(", FrequencyUID");
					sql.append(", TaskDate");
					sql.append(", TaskTime");
					sql.append(", JCSStatus");
					sql.append(", TaskStatus");
					sql.append(", TXDate");
					sql.append(", ByPassError");
					sql.append(", DownStream");
					sql.append(", XmlData");

					// Column list, placeholders and params are built under the same conditions and
					// in the same order, and must be kept in step. There are 14 base columns, 3
					// more for jobs when monitorEnabled is set, and ExternalID when verboseLogging
					// is on and it is non-null. That gives 14, 15, 17 or 18 placeholders.
					if (("J".equals(task_type)) && (SystemContext.monitorEnabled)) {
						sql.append(", Priority, TimeWindowBegin, TimeWindowEnd");
					}
					if ((SystemContext.verboseLogging) && (ExternalID != null)) {
						sql.append(", ExternalID");
					}
					sql.append(") values (");
					sql.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");
					if (("J".equals(task_type)) && (SystemContext.monitorEnabled)) {
						sql.append(", ?, ?, ?");
					}
					if ((SystemContext.verboseLogging) && (ExternalID != null)) {
						sql.append(", ?");
					}
					sql.append(")");

					List params = new ArrayList();
		            params.add(tuid);                      // TaskUID
		            params.add(0);                         // RunningCount
		            params.add(task_type);                 // TaskType
		            params.add(Integer.valueOf(rerunStep)); // RerunStep
		            params.add(jobuid);                    // JobAndFlowUID
		            params.add("*JCS Command*");           // FrequencyUID
		            // TaskDate and TaskTime are stored as integers. An HHmmss value with a leading
		            // zero loses it: "093005" becomes 93005.
		            params.add(Integer.valueOf(date));     // TaskDate
		            params.add(Integer.valueOf(time));     // TaskTime
		            params.add("Q");                       // JCSStatus
		            params.add("W");                       // TaskStatus
		            params.add(txdate);                    // TXDate
		            params.add(bp);                        // ByPassError
		            params.add(jobstream);                 // DownStream
		            params.add(xmlData);                   // XmlData

		            if ("J".equals(task_type) && SystemContext.monitorEnabled) {
		              // A null or non-numeric priority or time window throws NumberFormatException
		              // here, before any insert runs.
		              params.add(Integer.valueOf(priority)); 
		              params.add(Integer.valueOf(timewindowbegin)); 
		              params.add(Integer.valueOf(timewindowend)); 
		            } 
					if (SystemContext.verboseLogging && ExternalID != null) {
		            	params.add(ExternalID);
		            }
		            update = access.executeUpdateWithParams(sql.toString(), params);
					// Dependency rules are copied only after a successful insert. Each active
					// JobDependencyRule row of the job becomes a TaskDependencyRule row keyed by
					// the new TaskUID. The outcome of this second statement does not change
					// "update".
					if (update) {
						params.clear();
						
		                params.add(tuid);
		                params.add(jobuid);		                
		                sql = new StringBuffer();
		                sql.append("INSERT INTO TaskDependencyRule (TaskUID, DepJobUID, Activate, Rule, Synchronized, Major)  ");
		                
		                sql.append("SELECT ? as TaskUID, DepJobUID, Activate, Rule, Synchronized, Major");
		                sql.append("  FROM JobDependencyRule WHERE JobUID = ? AND Activate = '1' ");
		                
		                access.executeUpdateWithParams(sql.toString(), params);
		              } 
					break;

				}
			}
		} catch (Exception ex) {
			JCSLog.error(getClass(), ex);
			result.put("message", ex.getMessage());
		} finally {
			// The loop is left only by break while the access is connected, so this returns the
			// one in use. Disconnected accesses were returned inside the loop.
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}

		result.put("update", Boolean.toString(update));
		return result;
	}

	/**
	 * Resets an existing task for a rerun by updating its Task row; m is findLatestTask's map.
	 * step=true sets JCSStatus "N" and TaskStatus "X", and false sets "Q" and "W". Returns the
	 * task's fields plus "update", which is true only if a row changed.
	 */
	private HashMap rerunExistingTask(HashMap rm, HashMap m, boolean step) {
	    boolean update = false;

	    PreparedStatement ps = null;
	    Connection conn = null;
	    JDBCAccess access = null;
	    
	    HashMap result = new HashMap(); 
	    try {
	      String xmldata = (String)m.get("XMLData");
	      String jobstream = rm.get("jobstream") == null ? "0" : "1";
	      String rerunstep = (String)rm.get("rerunstep");
	      // rerunsinglestep defaults to "0"; only "1" asks prepareRerunXml for the single-step
	      // form of the stored XMLData.
	      String rerunsinglestep = (rm.get("rerunsinglestep") == null) ? "0" : (String)rm.get("rerunsinglestep");
	      if ("1".equals(rerunsinglestep)) {
	        xmldata = (new XMLDataUtility()).prepareRerunXml(xmldata, true);
	      } else {
	        xmldata = (new XMLDataUtility()).prepareRerunXml(xmldata, false);
	      } 
	      // Here juid holds the TaskUID of the task being updated.
	      String juid = (String)m.get("TaskUID");
	      result.put("TaskUID", juid);
	      result.put("TaskDate", m.get("TaskDate") + "");
	      result.put("TaskTime", m.get("TaskTime") + "");
	      result.put("TXDate", (String)m.get("TXDate"));
	      result.put("RerunStep", rerunstep);
	      result.put("RerunSingleStep", rerunsinglestep);
	      result.put("DownStream", jobstream);
	      result.put("ExternalID", m.get("ExternalID"));
	      result.put("Priority", m.get("Priority"));
	      result.put("TimeWindowBegin", m.get("TimeWindowBegin"));
	      result.put("TimeWindowEnd", m.get("TimeWindowEnd"));
	      while (true) {
	    	access = ConnectionPool.getInstance().getAccess(getClass());
	        if (access.isConnected()) {
	          String sql1 = "UPDATE Task SET JCSStatus = ?, TaskStatus = ?, RerunStep = ?, DownStream = ?, XMLData = ? WHERE TaskUID = ?";
	          conn = access.getConnection();
	          try {
	            ps = conn.prepareStatement(sql1);
	            if (step) {
	              ps.setString(1, "N");
	              ps.setString(2, "X");
	            } else {
	              ps.setString(1, "Q");
	              ps.setString(2, "W");
	            } 
	            // rerunstep must be an integer string. A null or non-numeric value throws
	            // NumberFormatException, which is caught below as "update" false with the message.
	            ps.setInt(3, Integer.parseInt(rerunstep));
	            ps.setString(4, jobstream);
	            ps.setString(5, xmldata);
	            ps.setString(6, juid);
	            // Success is judged by the affected-row count, so if no row has that TaskUID the
	            // result is "update" false without an exception.
	            int count = ps.executeUpdate();
	            if (count > 0)
	              update = true; 
	          } finally {
	            if (ps != null)
	              ps.close(); 
	          } 
	          break;
	        } 
	        // Reached only for a disconnected access. On the connected path, the access stays held
	        // until the outer finally returns it.
	        ConnectionPool.getInstance().releaseAccess(getClass(), access);
	        try {
	          Thread.sleep(2000L);
	        } catch (InterruptedException e) {
	          JCSLog.warn(2, getClass(), "Interrupted.");
	        } 
	      } 
	    } catch (Exception ex) {
	      JCSLog.error(getClass(), ex);
	      result.put("message", ex.getMessage());
	    } finally {
	      ConnectionPool.getInstance().releaseAccess(getClass(), access);
	    } 
	    result.put("update", Boolean.toString(update));
	    return result;
	}

	/**
	 * Returns, as a string, the StepSeq of the step named step_seq in the job. It returns "-99"
	 * when no row matches or the query fails.
	 */
	private String findStepSeq(String jobuid, String step_seq) {
		String index = "-99";
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool
					.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				try {
				  
				  List<String> params = new ArrayList<>();
					params.add(jobuid);
					params.add(step_seq);
				  
					String sql = "SELECT StepSeq FROM jobstep WHERE JobUID = ? AND StepName = ?";
					rs = access.executeQueryWithParams(sql, params);

					if (rs.next()) {
						// getInt and then toString, so StepSeq 3 becomes "3", which
						// rerunExistingTask parses back with Integer.parseInt.
						index = Integer.toString(rs.getInt(1));
					}

				} catch (SQLException e) {
					JCSLog.error(getClass(), e);
				} finally {

					try {
						if (rs != null)
							rs.close();
					} catch (SQLException sqlEx) {
					}
					ConnectionPool
							.getInstance().releaseAccess(getClass(), access);
				}
				return index;
			}

			ConnectionPool
					.getInstance().releaseAccess(getClass(), access);
			// Wait 2 seconds for connection
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.warn(2, getClass(), "Interrupted.");
			}
		}
	}

	/**
	 * Returns the newest task of the object, ordered by TaskDate then TaskTime descending, among
	 * types "J", "F" and "D". Only the first row is read. The map is empty when there is no task
	 * or the query fails. RunningCount is stored as an Integer and the other values as strings.
	 */
	private HashMap findLatestTask(String juid) {
		ResultSet rs = null;
		HashMap result = new HashMap();
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool
					.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				try {
					String sql = "SELECT TaskUID, RunningCount, TaskDate, TaskTime, TXDate, TaskStatus, BypassError, Priority, TimeWindowBegin, TimeWindowEnd, ExternalID, XMLData FROM task WHERE JobAndFlowUID = ? AND TaskType IN ('J','F','D') ORDER BY TaskDate DESC, TaskTime DESC";
					rs = access.executeQueryWithParam(sql, juid);
					if (rs.next()) {
						result.put("TaskUID", rs.getString("TaskUID"));
						result.put("RunningCount",
								Integer.valueOf(rs.getInt("RunningCount")));
						result.put("TaskDate",
								rs.getString("TaskDate"));
						result.put("TaskTime",
								rs.getString("TaskTime"));
						result.put("TXDate",
								rs.getString("TXDate"));
						result.put("Priority",
								rs.getString("Priority"));
						result.put("TaskStatus",
								rs.getString("TaskStatus"));
						result.put("BypassError",
								rs.getString("BypassError"));
						result.put("TimeWindowBegin",
								rs.getString("TimeWindowBegin"));
						result.put("TimeWindowEnd",
								rs.getString("TimeWindowEnd"));
						result.put("ExternalID",
								rs.getString("ExternalID"));
						result.put("XMLData", rs.getString("XMLData"));
					}
				} catch (SQLException e) {
					JCSLog.error(getClass(), e);
				} finally {
					try {
						if (rs != null)
							rs.close();
					} catch (SQLException sqlEx) {
					}
					ConnectionPool
							.getInstance().releaseAccess(getClass(), access);
				}
				return result;
			}
			ConnectionPool
					.getInstance().releaseAccess(getClass(), access);

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.warn(2, getClass(), "Interrupted.");
			}
		}
	}

	/**
	 * Looks up a job by business entity, category and job names and returns the first match, or an
	 * empty map when none matches. Priority and the time window are read with getInt, so SQL NULL
	 * becomes "0".
	 */
	private HashMap findJob(String busentity,
			String category, String job) {
		ResultSet rs = null;
		HashMap result = new HashMap();
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool
					.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				try {
				  
				  List<String> params = new ArrayList<>();
					params.add(busentity);
					params.add(category);
					params.add(job);
					
					// The WHERE conditions on the joined names turn the LEFT JOINs into inner
					// joins in effect, so only a job whose category and business entity match both
					// names is found.
					String sql = "SELECT Job.JobUID, Job.RetryMode, Job.BypassError, Job.Activate, Job.Priority, Job.TimeWindowBegin, Job.TimeWindowEnd"
							+ ", Job.CategoryUID, Job.DomainUID, Job.TXDateRule, Job.TXOffsetDay"
							+ ", Busentity.BusentityUID"
							+ " FROM Job"
							+ " LEFT JOIN JobCategory ON JobCategory.CategoryUID = Job.CategoryUID"
							+ " LEFT JOIN BusentityCategory ON BusentityCategory.CategoryUID = JobCategory.CategoryUID"
							+ " LEFT JOIN Busentity ON Busentity.BusentityUID = BusentityCategory.BusentityUID"
							+ " WHERE Busentity.BusentityName = ?"
							+ " AND JobCategory.CategoryName = ?"
							+ " AND Job.JobName = ?";
					rs = access.executeQueryWithParams(sql, params);
					if (rs.next()) {
						result.put("JobUID", rs.getString("JobUID"));
						result.put("RetryMode",
								rs.getString("RetryMode"));
						result.put("BypassError",
								rs.getString("BypassError"));
						result.put("Activate",
								rs.getString("Activate"));
						result.put("Priority",
								Integer.toString(rs
										.getInt("Priority")));
						result.put("TimeWindowBegin",
								Integer.toString(rs
										.getInt("TimeWindowBegin")));
						result.put("TimeWindowEnd",
								Integer.toString(rs
										.getInt("TimeWindowEnd")));
						result.put("CategoryUID",
								rs.getString("CategoryUID"));
						result.put("BusentityUID",
								rs.getString("BusentityUID"));
						result.put("DomainUID",
								rs.getString("DomainUID"));
						result.put("TXDateRule",
								rs.getString("TXDateRule"));
						result.put("TXOffsetDay",
								rs.getString("TXOffsetDay"));
					}
				} catch (SQLException e) {
					JCSLog.error(getClass(), e);
				} finally {
					try {
						if (rs != null)
							rs.close();
					} catch (SQLException sqlEx) {
					}
					ConnectionPool
							.getInstance().releaseAccess(getClass(), access);
				}
				return result;
			}
			ConnectionPool
					.getInstance().releaseAccess(getClass(), access);

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.warn(2, getClass(), "Interrupted.");
			}
		}
	}

	/**
	 * Same lookup as findJob, keyed by FlowName, without priority or time window.
	 */
	private HashMap findFlow(String busentity,
			String category, String flow) {
		HashMap result = new HashMap();
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool
					.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				try {
				  
				  List<String> params = new ArrayList<>();
					params.add(busentity);
					params.add(category);
					params.add(flow);

				  
					String sql = "SELECT JobFlow.JobFlowUID, JobFlow.BypassError, JobFlow.Activate, JobFlow.CategoryUID, JobFlow.TXDateRule, JobFlow.TXOffsetDay, JobFlow.DomainUID"
							+ ", Busentity.BusentityUID"
							+ " FROM JobFlow"
							+ " LEFT JOIN JobCategory ON JobCategory.CategoryUID = JobFlow.CategoryUID"
							+ " LEFT JOIN BusentityCategory ON BusentityCategory.CategoryUID = JobCategory.CategoryUID"
							+ " LEFT JOIN Busentity ON Busentity.BusentityUID = BusentityCategory.BusentityUID"
							+ " WHERE Busentity.BusentityName = ?"
							+ " AND JobCategory.CategoryName = ?"
							+ " AND JobFlow.FlowName = ?";
					rs = access.executeQueryWithParams(sql, params);
					if (rs.next()) {
						result.put("JobFlowUID",
								rs.getString("JobFlowUID"));
						result.put("BypassError",
								rs.getString("BypassError"));
						result.put("Activate",
								rs.getString("Activate"));
						result.put("CategoryUID",
								rs.getString("CategoryUID"));
						result.put("BusentityUID",
								rs.getString("BusentityUID"));
						result.put("DomainUID",
								rs.getString("DomainUID"));
						result.put("TXDateRule",
								rs.getString("TXDateRule"));
						result.put("TXOffsetDay",
								rs.getString("TXOffsetDay"));
					}
				} catch (SQLException e) {
					JCSLog.error(getClass(), e);
				} finally {
					try {
						if (rs != null)
							rs.close();
					} catch (SQLException sqlEx) {
					}
					ConnectionPool
							.getInstance().releaseAccess(getClass(), access);
				}
				return result;
			}
			ConnectionPool
					.getInstance().releaseAccess(getClass(), access);

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.warn(2, getClass(), "Interrupted.");
			}
		}
	}

	/**
	 * Same lookup as findFlow, keyed by DAGName in JobDAG.
	 */
	private HashMap findDag(String busentity,
			String category, String dag) {
		HashMap result = new HashMap();
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool
					.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				try {
				  
				  List<String> params = new ArrayList<>();
					params.add(busentity);
					params.add(category);
					params.add(dag);
					
					String sql = "SELECT JobDAG.JobDAGUID, JobDAG.BypassError, JobDAG.Activate, JobDAG.CategoryUID, JobDAG.TXDateRule, JobDAG.TXOffsetDay, JobDAG.DomainUID"
							+ ", Busentity.BusentityUID"
							+ " FROM JobDAG"
							+ " LEFT JOIN JobCategory ON JobCategory.CategoryUID = JobDAG.CategoryUID"
							+ " LEFT JOIN BusentityCategory ON BusentityCategory.CategoryUID = JobCategory.CategoryUID"
							+ " LEFT JOIN Busentity ON Busentity.BusentityUID = BusentityCategory.BusentityUID"
							+ " WHERE Busentity.BusentityName = ?"
							+ " AND JobCategory.CategoryName = ?"
							+ " AND JobDAG.DAGName = ?";					
					rs = access.executeQueryWithParams(sql, params);
					if (rs.next()) {
						result.put("JobDAGUID",
								rs.getString("JobDAGUID"));
						result.put("BypassError",
								rs.getString("BypassError"));
						result.put("Activate",
								rs.getString("Activate"));
						result.put("CategoryUID",
								rs.getString("CategoryUID"));
						result.put("BusentityUID",
								rs.getString("BusentityUID"));
						result.put("DomainUID",
								rs.getString("DomainUID"));
						result.put("TXDateRule",
								rs.getString("TXDateRule"));
						result.put("TXOffsetDay",
								rs.getString("TXOffsetDay"));
					}
				} catch (SQLException e) {
					JCSLog.error(getClass(), e);
				} finally {
					try {
						if (rs != null)
							rs.close();
					} catch (SQLException sqlEx) {
					}
					ConnectionPool
							.getInstance().releaseAccess(getClass(), access);
				}
				return result;
			}
			ConnectionPool
					.getInstance().releaseAccess(getClass(), access);

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.warn(2, getClass(), "Interrupted.");
			}
		}
	}

	/**
	 * Returns the object, category and business entity UIDs of the job
	 * ("J"), flow ("F") or DAG ("D") with the given UID.
	 * 
	 * @param objectType
	 * @param objectUid
	 */
	private HashMap findObjectInfo(String objectType, String objectUid) {
		ResultSet rs = null;
		HashMap rm = new HashMap();
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance()
					.getAccess(getClass());
			if (access.isConnected()) {
				try {
					String sql = null;
					// The three branches differ only in table and key column. An unknown type runs
					// no query and returns an empty map.
					if ("J".equals(objectType)) {
						sql = "SELECT j.JobUID, j.CategoryUID, bc.BusentityUID"
								+ " FROM Job j"
								+ " LEFT JOIN JobCategory jc ON jc.CategoryUID = j.CategoryUID"
								+ " LEFT JOIN BusentityCategory bc ON bc.CategoryUID = jc.CategoryUID"
								+ " WHERE j.JobUID = ?";

						rs = access.executeQueryWithParam(sql, objectUid);
						if (rs.next()) {
							rm.put("ObjectUID", rs.getString("JobUID"));
							// Appending "" turns a NULL category or business entity UID into the
							// text "null".
							rm.put("CategoryUID",
									rs.getString("CategoryUID") + "");
							rm.put("BusentityUID",
									rs.getString("BusentityUID") + "");
						}
					} else if ("F".equals(objectType)) {
						sql = "SELECT f.JobFlowUID, f.CategoryUID, bc.BusentityUID"
								+ " FROM JobFlow f"
								+ " LEFT JOIN JobCategory jc ON jc.CategoryUID = f.CategoryUID"
								+ " LEFT JOIN BusentityCategory bc ON bc.CategoryUID = jc.CategoryUID"
								+ " WHERE f.JobFlowUID = ?";
						rs = access.executeQueryWithParam(sql, objectUid);
						if (rs.next()) {
							rm.put("ObjectUID", rs.getString("JobFlowUID"));
							rm.put("CategoryUID",
									rs.getString("CategoryUID") + "");
							rm.put("BusentityUID",
									rs.getString("BusentityUID") + "");
						}
					} else if ("D".equals(objectType)) {
						sql = "SELECT d.JobDAGUID, d.CategoryUID, bc.BusentityUID"
								+ " FROM JobDAG d"
								+ " LEFT JOIN JobCategory jc ON jc.CategoryUID = d.CategoryUID"
								+ " LEFT JOIN BusentityCategory bc ON bc.CategoryUID = jc.CategoryUID"
								+ " WHERE d.JobDAGUID = ?";
						rs = access.executeQueryWithParam(sql, objectUid);
						if (rs.next()) {
							rm.put("ObjectUID", rs.getString("JobDAGUID"));
							rm.put("CategoryUID",
									rs.getString("CategoryUID") + "");
							rm.put("BusentityUID",
									rs.getString("BusentityUID") + "");
						}
					}
				} catch (SQLException e) {
					JCSLog.error(getClass(), e);
				} finally {
					try {
						if (rs != null)
							rs.close();
					} catch (SQLException e) {
					}
					ConnectionPool.getInstance()
							.releaseAccess(getClass(), access);
				}
				return rm;
			}
			// Wait 2 seconds for connection
			(ConnectionPool.getInstance())
					.releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.warn(2, getClass(), "Interrupted.");
			}
		}
	}

	/**
	 * Converts HHMM text to minutes since midnight: the first two characters are hours and the
	 * rest are minutes. For example, "0130" gives 1*60+30 = 90, and "2359" gives 1439. Fewer than
	 * two characters or non-digits throw, which processRequest turns into "-ERROR".
	 */
	private String toMinutes(String t) {
		String hr = t.substring(0, 2);
		String min = t.substring(2);
		int minute = Integer.parseInt(hr) * 60 + Integer.parseInt(min);

		return Integer.toString(minute);
	}

	/**
	 * Returns "true" on a successful login; otherwise it returns the message of the first error
	 * group that matches, in the order tested. Any other error code gives "Password incorrect".
	 * authenticate also loads userUid and userType.
	 */
	private String validateUser(String userID, String password) {
		if (password == null)
			return "Password is empty.";
		// The password is decrypted once. If that yields 16 or more characters, the result is
		// decrypted a second time before login.
		password = Crypto.decrypt(password);
		if (password.length() >= 16) {
			password = Crypto.decrypt(password);
		}
		char[] passwd = password.toCharArray();
		Set validateResults = authenticate(userID, passwd);
		if ((validateResults.contains(ErrorCodes.EAC00002))
				|| (validateResults.contains(ErrorCodes.EAC20001)))
			return "No such a user '" + userID
					+ "' exists in Trinity repository";
		if (validateResults.contains(ErrorCodes.EAC00004))
			return "The user '" + userID + "' is currently disabled";
		if ((validateResults.contains(ErrorCodes.EAC21001))
				|| (validateResults.contains(ErrorCodes.EAC22001)))
			return "LDAP authenticate error";
		if ((validateResults.contains(ErrorCodes.EAC00007))
				|| (validateResults.contains(ErrorCodes.EAC01007)))
			return "The user '" + userID + "' is currently locked";
		if ((validateResults.contains(ErrorCodes.EAC01005))
				|| (validateResults.contains(ErrorCodes.EAC00005)))
			return "Credentials expired";
		if (!validateResults.isEmpty())
			return "Password incorrect";
		return "true";
	}

	/**
	 * Returns <tt>"true"</tt> if the provided user has the run permission on
	 * the specified object, otherwise a message.
	 * 
	 * @param objectUid
	 * @param categoryUid
	 * @param busentityUid
	 */
	private String checkRunPermission(String objectUid, String categoryUid, String busentityUid) {
		return checkPermission(objectUid, categoryUid, busentityUid, "R");
	}

	/**
	 * Returns <tt>"true"</tt> if the provided user has the view permission on
	 * the specified object, otherwise a message.
	 * 
	 * @param objectUid
	 * @param categoryUid
	 * @param busentityUid
	 */
	private String checkViewPermission(String objectUid, String categoryUid,
			String busentityUid) {
		return checkPermission(objectUid, categoryUid, busentityUid, "V");
	}

	/**
	 * With JCSCMD_AUTH exactly "true" and a user type other than "R", permission is granted when
	 * an Accessright row for the user, held directly or through a role via Rolemember, meets two
	 * conditions. It must carry the needed flag, Flag5 for run or Flag1 for view, and an ObjectUID
	 * equal to the object, its category or its business entity. Otherwise the answer is "No
	 * permission" or the SQL error text.
	 */
	private String checkPermission(String objectUid, String categoryUid,
			String busentityUid, String type) {
		String auth_message = null;
		if ("true".equals(PropertyReader
				.getProperty("JCSCMD_AUTH"))) {
			//If User Type is Requester, then make it true to ignore the permission check
			if("R".equals(this.userType)) {
				return "true";
		    }
			// A null business entity becomes "" so that trim() below can run.
			if (busentityUid == null) {
				busentityUid = "";
			}
			JDBCAccess access = null;
			while (true) {
				access = ConnectionPool
						.getInstance().getAccess(getClass());
				if (access.isConnected()) {
					ResultSet rs = null;
					try {
						StringBuffer sql = new StringBuffer();
						sql.append(
								"SELECT a.PeopleUID, a.ObjectUID, a.Flag1, a.Flag5")
								.append(" FROM Accessright a")
								.append("  LEFT JOIN Rolemember r ON a.PeopleUID = r.RoleUID")
								.append("  WHERE (PeopleUID = '" + this.userUid
										+ "'" + " OR " + "UserUID = '"
										+ this.userUid + "')");
						if ("R".equals(type)) {
							sql.append(" AND Flag5 = '1'");
						} else if ("V".equals(type)) {
							sql.append(" AND Flag1 = '1'");
						}
						rs = access.executeQuery(sql.toString());
						while (rs.next()) {
							// ObjectUID is trimmed before comparing, but the object and category
							// UIDs passed in are not. The first match ends the scan.
							String obj = rs.getString("ObjectUID").trim();
							if ((obj.equals(objectUid))
									|| (obj.equals(categoryUid))
									|| (obj.equals(busentityUid.trim()))) {
								auth_message = "true";
								return auth_message;
							}
						}
						auth_message = "No permission";
					} catch (SQLException e) {
						auth_message = e.getMessage();
					} finally {
						try {
							if (rs != null)
								rs.close();
						} catch (SQLException sqlEx) {
						}
						ConnectionPool
								.getInstance().releaseAccess(getClass(), access);
					}
					return auth_message;
				}
				ConnectionPool
						.getInstance().releaseAccess(getClass(), access);

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					JCSLog.warn(2, getClass(), "Interrupted.");
				}
			}
		}
		// Authentication is off, so every object is allowed.
		auth_message = "true";
		return auth_message;
	}

	/**
	 * Maps ObjectName to AliasType for "domain" schema entries. Global aliases are added first,
	 * then those of the given business entity, which replace global entries with the same
	 * ObjectName.
	 */
	private HashMap getDomainAliases(String busentityUid) {
		HashMap m = new HashMap();
		// The alias list comes from DataStoreSingleton, not from a database query.
		List objectAliases = DataStoreSingleton
				.getInstance().getObjectAliases();
		for (Iterator iter = objectAliases.iterator(); iter.hasNext();) {
			VOObjectAlias oa = (VOObjectAlias) iter.next();
			if ("global".equals(oa.getAliasName().trim())) {
				if ("domain".equals(oa.getSchemaName())) {
					m.put(oa.getObjectName(), oa.getAliasType());
				}
			}
		}
		if ((busentityUid != null) && (busentityUid.length() != 0)) {
			for (Iterator iter = objectAliases.iterator(); iter.hasNext();) {
				VOObjectAlias oa = (VOObjectAlias) iter.next();
				if ((busentityUid.equals(oa.getAliasName().trim()))
						&& ("domain".equals(oa.getSchemaName()))) {
					m.put(oa.getObjectName(), oa.getAliasType());
				}

			}

		}

		return m;
	}

	/**
	 * Returns the domain's variables with upper-cased names. It returns null for a null or empty
	 * UID, and whatever was read before a SQL error. When names differ only in case, the last row
	 * wins.
	 */
	public HashMap getDomainVariables(String duid) {
		if ((duid == null) || (duid.length() < 1)) {
			return null;
		}
		ResultSet rs = null;
		HashMap vmap = new HashMap();
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool
					.getInstance().getAccess(getClass());
			if (access.isConnected()) {

				try {
					String sql = "SELECT VariableName, VariableValue FROM DomainVariable WHERE DomainUID ='"
							+ duid.trim() + "'";
					rs = access.executeQuery(sql);
					while (rs.next()) {
						String vn = rs.getString("VariableName")
								.toUpperCase();
						String vv = rs.getString("VariableValue");
						vmap.put(vn, vv);
					}
				} catch (SQLException e) {
					JCSLog.error(CommandHandler.class, e);
				} finally {
					try {
						if (rs != null)
							rs.close();
					} catch (SQLException sqlEx) {
					}
					ConnectionPool
							.getInstance().releaseAccess(getClass(), access);
				}
				return vmap;
			}
			ConnectionPool
					.getInstance().releaseAccess(getClass(), access);

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.warn(2, getClass(), "Interrupted.");
			}
		}
	}

	/**
	 * Same pattern as getDomainVariables, for the business entity's variables; the UID is trimmed
	 * before the query.
	 */
	public HashMap getBusEntityVariables(String buid) {
		if ((buid == null) || (buid.length() < 1)) {
			return null;
		}
		ResultSet rs = null;
		HashMap vmap = new HashMap();
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool
					.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				try {
					String sql = "SELECT VariableName, VariableValue FROM BusEntityVariable WHERE BusEntityUID = '"
							+ buid.trim() + "'";
					rs = access.executeQuery(sql);
					while (rs.next()) {
						String vn = rs.getString("VariableName")
								.toUpperCase();
						String vv = rs.getString("VariableValue");
						vmap.put(vn, vv);
					}
				} catch (SQLException e) {
					JCSLog.error(CommandHandler.class, e);
				} finally {
					try {
						if (rs != null)
							rs.close();
					} catch (SQLException sqlEx) {
					}
					ConnectionPool
							.getInstance().releaseAccess(getClass(), access);
				}
				return vmap;
			}
			ConnectionPool
					.getInstance().releaseAccess(getClass(), access);

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.warn(2, getClass(), "Interrupted.");
			}
		}
	}

	/**
	 * Same pattern, for the category's variables; unlike the domain and business entity lookups,
	 * the UID is used without trimming.
	 */
	public HashMap getCategoryVariables(String cuid) {
		if ((cuid == null) || (cuid.length() < 1)) {
			return null;
		}
		ResultSet rs = null;
		HashMap vmap = new HashMap();
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool
					.getInstance().getAccess(getClass());
			if (access.isConnected()) {

				try {
					String sql = "SELECT VariableName, VariableValue FROM JobCategoryVariable WHERE CategoryUID = '"
							+ cuid + "'";
					rs = access.executeQuery(sql);
					while (rs.next()) {
						String vn = rs.getString("VariableName")
								.toUpperCase();
						String vv = rs.getString("VariableValue");
						vmap.put(vn, vv);
					}
				} catch (SQLException e) {
					JCSLog.error(CommandHandler.class, e);
				} finally {
					try {
						if (rs != null)
							rs.close();
					} catch (SQLException sqlEx) {
					}
					ConnectionPool
							.getInstance().releaseAccess(getClass(), access);
				}
				return vmap;
			}
			ConnectionPool
					.getInstance().releaseAccess(getClass(), access);

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.warn(2, getClass(), "Interrupted.");
			}
		}
	}

	/**
	 * Same pattern, for the job's variables, which runTask merges last so that they replace all
	 * other levels.
	 */
	public HashMap getJobVariables(String juid) {
		if ((juid == null) || (juid.length() < 1)) {
			return null;
		}
		ResultSet rs = null;
		HashMap vmap = new HashMap();
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool
					.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				try {
					String sql = "SELECT VariableName, VariableValue FROM JobVariable WHERE JobUID = '"
							+ juid + "'";
					rs = access.executeQuery(sql);
					while (rs.next()) {
						String vn = rs.getString("VariableName")
								.toUpperCase();
						String vv = rs.getString("VariableValue");
						vmap.put(vn, vv);
					}
				} catch (SQLException e) {
					JCSLog.error(CommandHandler.class, e);
				} finally {
					try {
						if (rs != null)
							rs.close();
					} catch (SQLException sqlEx) {
					}
					ConnectionPool
							.getInstance().releaseAccess(getClass(), access);
				}
				return vmap;
			}
			ConnectionPool
					.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.warn(2, getClass(), "Interrupted.");
			}
		}
	}

	/**
	 * Returns the stored last transaction date of the job, flow or DAG, chosen by objectType
	 * ignoring case and parsed by SystemDataGenerator.parseTxDate. When there is no stored row,
	 * the type is unknown or a SQL error occurs, the default "1900-01-01" is parsed instead.
	 */
	private Calendar getLastTxDate(String objectUid, String objectType) {
		String txdate = "1900-01-01";
		String sql = null;
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool
					.getInstance().getAccess(getClass());
			// The wait loop here only obtains a connected access; the query runs after the loop,
			// and finally returns the access.
			if (access.isConnected()) {
				break;
			}
			ConnectionPool
					.getInstance().releaseAccess(getClass(), access);

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.warn(2, getClass(), "Interrupted.");
			}
		}
		try {
			if ("J".equalsIgnoreCase(objectType)) {
				sql = "SELECT * FROM JobTxDate WHERE JobUID = '" + objectUid
						+ "'";
				rs = access.executeQuery(sql);
				if (rs.next()) {
					txdate = rs.getString("TXDate");
				}
			} else if ("F".equalsIgnoreCase(objectType)) {
				sql = "SELECT * FROM JobFlowTxDate WHERE JobFlowUID = '"
						+ objectUid + "'";
				rs = access.executeQuery(sql);
				if (rs.next()) {
					txdate = rs.getString("TXDate");
				}
			} else if ("D".equalsIgnoreCase(objectType)) {
				sql = "SELECT * FROM JobDAGTxDate WHERE JobDAGUID = '"
						+ objectUid + "'";
				rs = access.executeQuery(sql);
				if (rs.next())
					txdate = rs.getString("TXDate");
			}
		} catch (SQLException e) {
			JCSLog.error(CommandHandler.class, e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException sqlEx) {
			}
			ConnectionPool
					.getInstance().releaseAccess(getClass(), access);
		}

		return SystemDataGenerator.parseTxDate(txdate);
	}

	/**
	 * Authenticates the credential and loads the user's UID and type.
	 * 
	 * @param userId
	 * @param password
	 */
	private Set authenticate(String userId, char[] password) {
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool
					.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool
					.getInstance().releaseAccess(getClass(), access);
			// Wait 2 seconds for connection
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.warn(2, getClass(), "Interrupted.");
			}
		}
		// Login runs through the authentication service on the pooled connection, in EXECUTION
		// mode, with the server IP and the encrypt key read from properties.
		JdbcDaoFactoryImpl daoFactory = new JdbcDaoFactoryImpl(access.getConnection());
		DefaultAuthenticationService authSrv = new DefaultAuthenticationService(
				daoFactory);
		String jcsIp = PropertyReader.getProperty("JCS_SERVER_IP");
		String encryptKey = PropertyReader
				.getProperty("JCSSERVER_JOBDISPATCH_ENCRYPTKEY");
		try {
			authSrv.login("JCSServer", jcsIp, userId,
					new UsernamePasswordCredentials(userId, password),
					Long.valueOf(System.currentTimeMillis()), encryptKey,
					AuthenticatorModes.EXECUTION);
			// After a successful login, the user's UID and type are loaded for the permission
			// checks; if several rows match, the last one wins.
			String sql = "SELECT UserUID, UserType FROM TrinityUser WHERE UserID = ?";
			ResultSet rs = access.executeQueryWithParam(sql, userId);
			while (rs.next()) {
				this.userUid = rs.getString("UserUID");
				this.userType = rs.getString("UserType");
			}
		} catch (ACException ex) {
			// A login failure comes back as its collected error codes, and a SQL failure as the
			// single code EAC10001, which validateUser reports as "Password incorrect".
			return CommonUtils.collectErrorCodes(ex);
		} catch (SQLException ex) {
			return EnumSet.of(ErrorCodes.EAC10001);
		} finally {
			ConnectionPool
					.getInstance().releaseAccess(getClass(), access);
		}
		// An empty set means success, because validateUser tests only for emptiness after its
		// specific codes.
		return EnumSet.noneOf(ErrorCodes.class);
	}
	
	// Loads the UID and type of the given user
	private void loadUserInfo(String userId) {
		// Used on a session-cache hit, where no login runs. If the user is not found, the fields
		// keep their previous values, which are null on a fresh instance.
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool
					.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool
					.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.warn(2, getClass(), "Interrupted.");
			}
		}
		ResultSet rs = null;
		try {
			String sql = "SELECT UserUID, UserType FROM TrinityUser WHERE UserID = ?";
			rs = access.executeQueryWithParam(sql, userId);
			while (rs.next()) {
				this.userUid = rs.getString("UserUID");
				this.userType = rs.getString("UserType");
			}
		} catch (SQLException e) {
			JCSLog.error(getClass(), e);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException sqlEx) {
			}
			ConnectionPool
					.getInstance().releaseAccess(getClass(), access);
		}
	}

	// Generate a random UUID and store creation time
	private void createSession(HashMap result) {
		// The new id is valid for sessionTimeoutMillis from now. processRequest accepts it on
		// later requests until the cleaner or an expired lookup removes it.
		String sessionuid = UUID.randomUUID().toString();
		result.put("sessionuid", sessionuid);
		sessionTimestamps.put(sessionuid, System.currentTimeMillis());
	}

	/** processRequest, under the name the server's listener calls it by. */
	public String execute() {
		return processRequest();
	}
}
