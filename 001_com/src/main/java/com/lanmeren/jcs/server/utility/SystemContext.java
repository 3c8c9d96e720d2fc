/*
 * Holds process-wide server state as public static fields and has no methods: mode and suspend
 * switches, protocol and status key names, and shared concurrent collections. Any class can read
 * or write these fields directly. SuspendResumeUtil reads the suspend flags, serverMode,
 * forceTakeover, bindAddress and the SSL switches, and writes the three suspend flags. Only
 * running and suspended are volatile, so the other plain fields get no cross-thread visibility
 * guarantee from this class.
 */
package com.lanmeren.jcs.server.utility;

import com.lanmeren.jcs.server.JCSServerService;

import java.net.InetAddress;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class SystemContext {
	
	public static final String RECORD_INFO_MARKER = "*****<record information>*****";
	
	public static boolean loggingEnabled = true;
	public static int retryCount = 0;
	
	public static final int DEFAULT_PRIORITY = 2;
	
	public static boolean shutdownRequested = false;
	/**
	 * SuspendResumeUtil writes these under its handleCommand lock and saves them to status.conf as
	 * suspend.all, suspend.schedule and suspend.jcsworker. Its checks keep suspendAll off while
	 * either narrower flag is on, and the reverse, but suspendSchedule and suspendJcsWorker may
	 * both be true.
	 */
	public static boolean suspendAll = false;
	public static boolean suspendSchedule = false;
	public static boolean suspendJcsWorker = false;
	/**
	 * When true, Resume All in primary mode stops with an error before it asks the standby.
	 */
	public static boolean forceTakeover = false;
	
	/**
	 * Null or a loopback address means sockets to the standby are not bound to a local address;
	 * any other value becomes their local bind address.
	 */
	public static InetAddress bindAddress = null;
	
	/**
	 * serverMode starts as MODE_CLUSTER (3), so the standby check in Resume All runs only after
	 * something sets it to MODE_PRIMARY (1).
	 */
	public static final int MODE_PRIMARY = 1, MODE_STANDBY = 2;
	public static final int MODE_CLUSTER = 3;
	public static String localHostName = "";
	public static int serverMode = MODE_CLUSTER;
	/**
	 * sslEnabled chooses SSLSocketWrapper for the standby query, and sslVerifyPeer is passed
	 * through to it.
	 */
	public static boolean sslEnabled = false, sslVerifyPeer = false;
	public static boolean jobLogEnabled = false;
	public static String currentStatus = "";
	
	public static final String PROTOCOL_VERSION = "5";
	public static final String KEY_DB_VERSION = "dbversion";
	public static final String KEY_HEARTBEAT_STATUS = "heartbeatstatus";
	/**
	 * Key looked up in the parsed standby reply: "1" blocks Resume All, and "0" lets it restart
	 * the heartbeat.
	 */
	public static final String KEY_STANDBY_TAKEOVER = "standbytakeover";
	public static final String KEY_SERVER_TIME = "servertime";

	public static final String KEY_SERVER_STATUS = "serverstatus";
	public static final String KEY_STANDBY_SERVER_STATUS = "standbyserverstatus";
	public static final String KEY_SERVER_VERSION = "serverversion";
	public static final String KEY_STARTUP_TIME = "startuptime";
	public static final String KEY_SERVER_IP = "serverip";
	public static final String KEY_TCP_PORT = "tcpport";
	public static final String KEY_UDP_PORT = "udpport";
	public static final String KEY_MAX_MEMORY = "maxmemory";
	public static final String KEY_USED_MEMORY = "usedmemory";
	public static final String KEY_FREE_MEMORY = "freememory";
	public static final String KEY_JOB_SCHEDULE_ALIVE = "jobschedulealive";
	public static final String KEY_JOB_DISPATCHER_ALIVE = "jobdispatcheralive";
	public static final String KEY_DATASTORE_ALIVE = "datastorealive";
	public static final String KEY_SYSTEM_THREAD_NUMBER = "systemthreadnumber";
	public static final String KEY_SOCKET_THREAD_NUMBER = "socketthreadnumber";
	public static final String KEY_JOB_FLOW_THREAD_NUMBER = "jobflowthreadnumber";
	public static final String KEY_JOB_THREAD_NUMBER = "jobthreadnumber";
	public static final String KEY_JOB_FLOW_QUEUE_NUMBER = "jobflowqueuenumber";
	public static final String KEY_JOB_QUEUE_NUMBER = "jobqueuenumber";
	public static final String KEY_DATASTORE_LAST_UPDATE = "datastorelastupdate";
	public static final String KEY_STATISTIC = "statistic";
	public static final String KEY_CONNECTION_POOL = "connectionpool";
	public static final String KEY_CONNECTION_WAIT = "connectionwait";
	public static final String KEY_MACHINE_ID = "machineid";
	/**
	 * These spellings differ from the dotted keys SuspendResumeUtil writes to status.conf, and the
	 * two sets are not interchangeable.
	 */
	public static final String KEY_SUSPEND_ALL = "suspendall";
	public static final String KEY_SUSPEND_SCHEDULE = "suspendschedule";
	public static final String KEY_SUSPEND_JCSWORKER = "suspendjcsworker";
	public static final String KEY_ENV_VERSION = "envversion";
	public static final String JCS_WORKER_1_NAME = "jcsworker1";
	public static final String JCS_WORKER_2_NAME = "jcsworker2";

	public static String serverVersionText = "unknown";

	
	public static final String STEP_VAR_PREFIX = "@@JCS_STEP_VAR";
	public static final String GLOBAL_VAR_PREFIX = "@@JCS_GLOBAL_VAR";
	public static final String GLOBAL_SCOPE = "global";
	public static final String SMID_MARKER = "#SMID#";
	public static String lastErrorMessage = "";
	public static Date startupDate = null;
	public static boolean jobsPaused = false;
	public static boolean dataStoreReady = false;
	public static boolean workerReady = false;
	public static boolean schedulerRunning = false;
	public static boolean dispatcherRunning = false;
	public static boolean heartbeatEnabled = false;
	public static boolean standbyMode = false;
	public static boolean primaryMode = false;
	public static boolean licenseValid = false;
	public static boolean traceEnabled = false;
	public static boolean auditEnabled = false;
	public static boolean clusterEnabled = false;
	public static boolean maintenanceMode = false;
	public static boolean readOnlyMode = false;
	public static boolean replicationEnabled = false;
	public static boolean compressionEnabled = false;
	public static boolean encryptionEnabled = false;
	public static boolean debugEnabled = false;
	public static boolean verboseLogging = false;
	public static boolean statisticsEnabled = false;
	public static boolean monitorEnabled = false;
	public static boolean alertEnabled = false;
	public static boolean retryEnabled = false;
	public static boolean cacheEnabled = false;
	public static boolean throttleEnabled = false;
	public static boolean backupEnabled = false;
	public static boolean syncEnabled = false;
	public static boolean notifyEnabled = false;
	public static boolean autoRecovery = true;
	public static boolean autoStart = false;
	public static boolean autoReconnect = true;
	public static boolean importInProgress = false;
	public static boolean exportInProgress = false;
	public static boolean restartPending = false;
	public static boolean shutdownPending = false;
	public static boolean startupComplete = false;
	public static boolean initialized = false;
	public static boolean closing = false;
	public static boolean stopped = false;

	/**
	 * A raw-typed ConcurrentHashMap: entries are untyped, so readers must cast, and a null key or
	 * value makes put throw NullPointerException.
	 */
	public static ConcurrentHashMap jobFlowMap = new ConcurrentHashMap();
	
	public static ConcurrentHashMap jobMap = new ConcurrentHashMap();
	
	public static ConcurrentHashMap workerMap = new ConcurrentHashMap();
	
	public static ConcurrentHashMap sessionMap = new ConcurrentHashMap();
	
	public static ConcurrentHashMap statusMap = new ConcurrentHashMap();
	
	public static ConcurrentHashMap connectionMap = new ConcurrentHashMap();
	
	public static ConcurrentHashMap queueMap = new ConcurrentHashMap();
	
	public static ConcurrentHashMap threadMap = new ConcurrentHashMap();
	
	public static ConcurrentHashMap cacheMap = new ConcurrentHashMap();
	
	public static ConcurrentHashMap lockMap = new ConcurrentHashMap();
	
	/**
	 * Read once when the class loads and lower-cased, so any comparison against it must use
	 * lower-case text.
	 */
	public static String osName = System.getProperty("os.name").toLowerCase();
	
	/**
	 * Kept sorted by natural order, so elements must be non-null and mutually Comparable.
	 */
	public static ConcurrentSkipListSet sortedNameSet = new ConcurrentSkipListSet();
	
	public static ConcurrentHashMap attributeMap = new ConcurrentHashMap();
	
	/**
	 * Final, so every class that synchronizes on it shares one monitor.
	 */
	public static final Object lock = new Object();
	public static Boolean ready = false;
	public static JCSServerService service = null;
	public static Boolean stopRequested = false;
	

	// Run state and switches that the data store, the scheduler, the workers and the mode change read.
	/** The server runs until its stop; the data store's loop ends when this is false. */
	public static volatile boolean running = true;
	/**
	 * Volatile like running, so a change made by one thread is seen by the others without locking.
	 */
	public static volatile boolean suspended = false;
	public static boolean suspendAllFlag = false;
	public static boolean standbyTakeover = false;
	public static boolean resetStandbyFreqQueue = false;
	public static boolean nodeServiceActive = false;
	/** 1 primary, 2 standby. */
	public static int nodeType = MODE_PRIMARY;
	/** 1 primary, 2 standby, 3 standby that has taken over. */
	public static int serverRole = MODE_PRIMARY;
	/** Whether the server's sockets use SSL. */
	public static boolean sslSettings = false;
	/** Whether dependency rules are read with their explanation (RuleExplain). */
	public static boolean aR = false;
	/**
	 * These switches start true, while the ones just above start false; a part that reads one
	 * before configuration sets it sees that default.
	 */
	public static boolean dagEnabled = true;
	public static boolean mutexEnabled = true;
	public static boolean jobExecutionEnabled = true;
	public static boolean lostContactEnabled = true;
	public static boolean majorJobEnabled = true;
	public static boolean onlineOfflineEnabled = true;
	/**
	 * A monitor separate from lock, so code holding one does not block code that holds only the
	 * other.
	 */
	public static final Object metaTableLock = new Object();
	/**
	 * Same rules as the maps above: untyped entries, and no null keys or values.
	 */
	public static ConcurrentHashMap processMap = new ConcurrentHashMap();
	public static ConcurrentHashMap resourceMonitorConfigs = new ConcurrentHashMap();
	public static ConcurrentHashMap stepStatistics = new ConcurrentHashMap();
}
