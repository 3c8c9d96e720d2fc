/*
 * Runs the server's TCP front end. startListening binds a plain or SSL server socket, and must be
 * called before run. run creates the shared static services, starts the ones the node mode and
 * properties call for, and then accepts connections in a loop. Each accepted socket goes to a
 * daemon RequestProcessor thread built from this service and the socket. handleRequest reads one
 * newline-terminated command, picks a branch by its text and writes the UTF-8 reply. Commands read
 * and change state shared through SystemContext, PropertyReader and the static service fields.
 * stopServer and stopServerInternal stop workers and services first and close the listening socket
 * last, which ends the accept loop.
 */
package com.lanmeren.jcs.server;

import com.lanmeren.jcs.resource.monitor.KillAgentProcess;
import com.lanmeren.jcs.resource.monitor.MonitorDBCleanerRequest;
import com.lanmeren.jcs.resource.monitor.ProcessRequest;
import com.lanmeren.jcs.resource.monitor.ResourceRequest;
import com.lanmeren.jcs.server.backup.BackupManager;
import com.lanmeren.jcs.server.cmdline.CommandLineSession;
import com.lanmeren.jcs.server.communication.SSLSocketWrapper;
import com.lanmeren.jcs.server.dbsync.DbSyncManager;
import com.lanmeren.jcs.server.dispatcher.AgentJobMonitor;
import com.lanmeren.jcs.server.dispatcher.JobDispatcher;
import com.lanmeren.jcs.server.dump.Dump;
import com.lanmeren.jcs.server.housekeeping.HousekeepingService;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.log.LogProperty;
import com.lanmeren.jcs.server.monitorstatistic.MonitorStatisticService;
import com.lanmeren.jcs.server.nats.NatsEventPublisher;
import com.lanmeren.jcs.server.notification.EmailNotification;
import com.lanmeren.jcs.server.notification.ExCommandNotification;
import com.lanmeren.jcs.server.notification.HttpNotification;
import com.lanmeren.jcs.server.notification.SMSNotification;
import com.lanmeren.jcs.server.notification.SystemAlertService;
import com.lanmeren.jcs.server.pim.PimService;
import com.lanmeren.jcs.server.primary.PrimaryHeartbeatSession;
import com.lanmeren.jcs.server.publish.PublishManager;
import com.lanmeren.jcs.server.redundant.JCSServerHBHealth;
import com.lanmeren.jcs.server.redundant.JCSServerHeartbeat;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.DataStore;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.schedule.JobSchedule;
import com.lanmeren.jcs.server.standby.StandbyService;
import com.lanmeren.jcs.server.statistic.StatCollection;
import com.lanmeren.jcs.server.statistic.StatisticStringHandler;
import com.lanmeren.jcs.server.taskstatuslog.TaskStatusLogService;
import com.lanmeren.jcs.server.threadgroup.ThreadHouse;
import com.lanmeren.jcs.server.utility.ChangeServerModeUtil;
import com.lanmeren.jcs.server.utility.CommandHandler;
import com.lanmeren.jcs.server.utility.DMPluginDataPipeSIDUtil;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SuspendResumeUtil;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.VacuumDatabaseUtil;
import com.lanmeren.jcs.server.utility.XMLDataUtility;
import com.lanmeren.jcs.server.worker.JCSAgent;
import com.lanmeren.jcs.server.worker.JCSAgentInfo;
import com.lanmeren.jcs.server.worker.JCSAgentManager;
import com.lanmeren.jcs.server.worker.JCSWorkerDBUtil;
import com.lanmeren.jcs.server.worker.JCSWorkerManager;
import com.lanmeren.jcs.server.worker.mutex.MutexManager;
import com.lanmeren.license.licensing.LicenseManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class JCSServerService implements Runnable
{
	/**
	 * Values of serviceStatus. run sets RUNNING, the suspend and resume commands switch between
	 * RUNNING and SUSPENDED, and getServerStatus and replyServerStatus turn the value into the
	 * words unknown, running or suspend.
	 */
	private final int STATUS_UNKNOWN = 0;
	private final int STATUS_RUNNING = 1;
  private final int STATUS_SUSPENDED = 2;
	/**
	 * Set by the local stop command and by stopListening. The accept loop in run checks it after
	 * every accept, closes any socket accepted after it is set, and leaves the loop once it is
	 * true.
	 */
	private boolean stopping = false;
	private String serverIp;
	private Integer serverPort;
  /**
   * Used only by startListening to create the listening socket when SystemContext.sslEnabled is
   * on.
   */
  private SSLSocketWrapper sslSocketWrapper = new SSLSocketWrapper() ;
  /**
   * Stays null until startListening succeeds, and run's accept loop calls accept on it directly,
   * so startListening has to run first.
   */
  private ServerSocket serverSocket = null;
	/**
	 * Starts as UNKNOWN, becomes RUNNING at the top of run, and after that only suspend and resume
	 * change it.
	 */
	private int serviceStatus = STATUS_UNKNOWN ;
  
  /**
   * Set at the start of run. getServerStatus reads it for startuptime, so status requests assume
   * run has already begun.
   */
  private static java.util.Calendar startTime;
	/**
	 * Service instances created in run and reached by other classes through these static fields.
	 * taskStatusLogService and the three monitor requests are created only under their settings.
	 * The shutdown paths therefore check each one for null before stopping it.
	 */
	public static JobSchedule jobSchedule;
	public static JobDispatcher jobDispatcher;
	public static DataStore dataStore;
	public static StandbyService standbyService;
	public static StatCollection statCollection;
	/**
	 * Together with the next two fields, created only when JCS_SERVER_MONITOR is exactly "true";
	 * otherwise they stay null.
	 */
	public static ResourceRequest resourceRequest;
	public static ProcessRequest processRequest;
  public static MonitorDBCleanerRequest monitorDBCleanerRequest;
	public static EmailNotification emailNotification ;
	public static SMSNotification smsNotification ;
	public static HttpNotification httpNotification ;
	public static ExCommandNotification exCommandNotification ;
	public static BackupManager backupManager ;
	public static SystemAlertService systemAlertService;
	public static MonitorStatisticService monitorStatistic;
	public static HousekeepingService housekeepingService;
	public static PimService pimService;
	public static TaskStatusLogService taskStatusLogService;
	/**
	 * Read once when the class loads, so a later property reload does not change it. It is true
	 * only for the value true in any letter case. When it is set, handleRequest logs every
	 * received command together with the peer address.
	 */
	public static boolean logDispatcherCommunication = PropertyReader.getProperty("LOGPRINT_DISPATCHERCOMMUNICATON") != null && 
			PropertyReader.getProperty("LOGPRINT_DISPATCHERCOMMUNICATON").equalsIgnoreCase("true");
  /**
   * Read once from the MutexManager instance at construction. When it is true, run also reads
   * NUMBER_OF_JCSWORKER3 and sets the mutex job count before the workers start.
   */
  private boolean mutexEnabled = MutexManager.getInstance().checkMutex ;
  /**
   * One map reused by every getServerStatus call, which is synchronized for that reason. Entries
   * are never removed, so the statistic entry written by a serverstatus request is still present
   * in later serverstatus2 replies.
   */
  private HashMap serverInfoMap = new HashMap();
  /**
   * Instance state shared by all connections. publishjdbcfile clears it and adminuipublishjdbcfile
   * sets it, and later synpublishlist and publishfile requests use it to choose between per-agent
   * and shared publish data. The most recent publish command therefore decides for every agent.
   */
  private boolean adminUiPublish=false;

	
	/**
	 * Leaves the address null, so a caller has to use startListening(ip, port) rather than the
	 * no-argument form before run.
	 */
	public JCSServerService()
	{
		super();
		serverIp = null;
		serverPort = null;
	}
	
	public JCSServerService(String serverIp, Integer serverPort)
	{
		super();		
		this.serverIp = serverIp;
		this.serverPort = serverPort;
	}		
	
	/**
	 * The order matters: it reads the flags, records the start time, marks the service running,
	 * checks the license, creates the core services and loads the suspend flags before it starts
	 * anything. It then starts services by node mode and finally blocks in the accept loop until
	 * stopping is set.
	 */
	public void run()
	{
		// Publishes the listening address under the {SERVER.IP} and {SERVER.TCP} property keys.
		// The stop check in handleRequest reads {SERVER.IP} back from here. A null port becomes
		// the text "null".
		PropertyReader.setProperty("{SERVER.IP}", this.serverIp);
		PropertyReader.setProperty("{SERVER.TCP}", this.serverPort + "");
		boolean monitorEnabled = "true".equals(PropertyReader.getProperty("JCS_SERVER_MONITOR"));
    boolean pimEnabled = "true".equals(PropertyReader.getProperty("PIM_SERVICE"));
    boolean taskStatusLogEnabled = "true".equals(PropertyReader.getProperty("TASK_STATUS_LOG_SERVICE"));
		
		// Unlike the flags above, these two properties are dereferenced directly. Both keys must
		// be present, because a null from getProperty fails the equalsIgnoreCase call.
		int primaryHeartbeatEnabled = PropertyReader.getProperty("JCSSERVER_HEARTBEAT_PRIMARY_ENABLED").equalsIgnoreCase("true") ? 1 : 0 ;
		int standbyHeartbeatEnabled = PropertyReader.getProperty("JCSSERVER_HEARTBEAT_STANDBY_ENABLED").equalsIgnoreCase("true") ? 1 : 0 ;
		
		startTime = Calendar.getInstance();
		serviceStatus = STATUS_RUNNING;
    // The license is checked before any service object is created.
    LicenseManager licenseManager = new LicenseManager();
    licenseManager.check();
		// Every core service is created here on every node, including a standby. Only the mode
		// branches below decide which of them are started.
		standbyService = new StandbyService();
		dataStore = new DataStore();
		jobSchedule = new JobSchedule();
		jobDispatcher = new JobDispatcher();
		statCollection = new StatCollection();
		emailNotification = new EmailNotification();
		smsNotification = new SMSNotification();
		httpNotification = new HttpNotification();
		exCommandNotification = new ExCommandNotification();
		backupManager = new BackupManager();
		systemAlertService = new SystemAlertService();
		housekeepingService = new HousekeepingService();
		monitorStatistic = new MonitorStatisticService();
		pimService = new PimService();
		
    
    // Sets the three SystemContext suspend flags from status.conf before any service is started.
    loadSuspendStatus();
		
		if(monitorEnabled)
		{
			resourceRequest = new ResourceRequest();
			processRequest = new ProcessRequest();
      monitorDBCleanerRequest = new MonitorDBCleanerRequest();
		}
		
    // standby node
    if(SystemContext.serverMode == SystemContext.MODE_STANDBY ) 
    {
			// A standby node starts only standbyService. The other services created above exist,
			// but they are not started.
			standbyService.start() ;
    }
    
    // standalone or primary node
    if(SystemContext.serverMode == SystemContext.MODE_CLUSTER || SystemContext.serverMode == SystemContext.MODE_PRIMARY) 
    { 
			// The MODE_CLUSTER reply text elsewhere calls that mode standalone. On such a node,
			// and on a primary, the full set of services starts here, beginning with the data
			// store, scheduler, dispatcher and statistics.
			dataStore.start();
			jobSchedule.start();
			jobDispatcher.start();
			statCollection.start();
			
			// Each monitor request has its own condition. The resource request needs
			// clusterEnabled, the process request needs maintenanceMode, and the database cleaner
			// needs both.
			if(monitorEnabled)
			{
				if(SystemContext.clusterEnabled)
					resourceRequest.start();
				if(SystemContext.maintenanceMode)
					processRequest.start();	
				if(SystemContext.clusterEnabled && SystemContext.maintenanceMode)
					monitorDBCleanerRequest.start();
			}
			
			emailNotification.start();
			smsNotification.start();
			httpNotification.start();
			exCommandNotification.start();
			backupManager.start();
			monitorStatistic.start();
			housekeepingService.start() ;
			
			if (taskStatusLogEnabled)
      {
        // Created here, not with the others, so taskStatusLogService stays null unless
        // TASK_STATUS_LOG_SERVICE is "true" on a cluster or primary node. The taskstatus command
        // checks for that null.
        taskStatusLogService = new TaskStatusLogService();
        taskStatusLogService.start();
      }
			
			if(SystemContext.debugEnabled)
			{
				// The alert service is started only when SystemContext.debugEnabled is set, even
				// though it is always created.
				systemAlertService.start();
			}
		  
      if(pimEnabled) {
        pimService.start();
      }
			      
			// These defaults hold whenever parsing fails. Integer.valueOf throws
			// NumberFormatException for both a null and a non-numeric string, so
			// NUMBER_OF_JCSWORKER1 missing or set to "abc" keeps 20.
			int jcsWorker1Number = 20;
			int jcsWorker2Number = 5 ;
			int jcsWorker3Number = 5 ;
			
			try
			{
				jcsWorker1Number = Integer.valueOf(PropertyReader.getProperty("NUMBER_OF_JCSWORKER1")).intValue();
			}catch(NumberFormatException nfe){}
			
			try
			{
				jcsWorker2Number = Integer.valueOf(PropertyReader.getProperty("NUMBER_OF_JCSWORKER2")).intValue();
			}catch(NumberFormatException nfe){}
			
			// Only the value "1" sets SystemContext.closing to true. A missing property or any
			// other value, such as "true", leaves it false.
			String forceCriticalJob = PropertyReader.getProperty("FORCE_CRITICAL_JOB");
			if(forceCriticalJob == null){
				SystemContext.closing = false;
			}else{
				SystemContext.closing = "1".equals(forceCriticalJob);
			}
			
			// The counts must be set before JCSWorkerManager.start below.
			JCSWorkerManager.getInstance().setWorkerCounts(jcsWorker1Number, jcsWorker2Number);
			
			if (mutexEnabled)
			{
				try
				{
					String number3 = PropertyReader.getProperty("NUMBER_OF_JCSWORKER3");
					// An empty value gives 5, and a non-numeric value keeps the default 5 through
					// the catch. For example, "8" gives 8.
					jcsWorker3Number = number3.equals("") ? 5 : Integer.parseInt(number3) ;
				}catch(NumberFormatException nfe){}

        JCSWorkerManager.getInstance().setMutexJobCount(jcsWorker3Number) ;
			}
			
			// Started last, after the pool sizes and, with mutexes enabled, the mutex job count
			// are in place.
			JCSWorkerManager.getInstance().start(); 
    }
    
    // No exception ends this loop; each one is printed and the loop goes on. An IOException is
    // printed only while stopping is false, because stopListening closes the socket, which makes
    // accept fail on purpose.
    while(stopping == false)
		{
  		Socket receivedSocket = null;
  		RequestProcessor processor = null;
  		Thread procThread = null;
  		
  		try
			{ 
				receivedSocket = this.serverSocket.accept();
				
				// A connection accepted in the window after stopping is set is closed without
				// being read.
				if(stopping == true) receivedSocket.close();
				else
				{
					processor = new RequestProcessor(this, receivedSocket);
					// Request threads run in ThreadHouse.socketThreadGroup, whose activeCount
					// getServerStatus reports. As daemon threads they do not keep the JVM running.
					procThread = new Thread(ThreadHouse.socketThreadGroup, processor);
					procThread.setDaemon(true);
					procThread.start();
				}
			}
			catch(RuntimeException ex)
			{
				ex.printStackTrace();
				continue;
			}
			catch(IOException iox)
			{
        if(stopping == false) iox.printStackTrace();
        
				continue;
			}
			catch(Throwable ex)
			{
        ex.printStackTrace();
        
				continue;
			}
		}
	}
	
	private void stopListening()
	{	
		// stopping is set before the close so that the IOException thrown from the blocked accept
		// is not printed and run's loop exits.
		stopping = true;
		
		try
		{
			this.serverSocket.close();
		}
		catch(IOException iox){}
	}
  
  public void startListening()
	{
		startListening(this.serverIp, this.serverPort);
	}
  
  /**
   * Stores the address so that run and getServerStatus report it. It binds a backlog of 5
   * connections and wraps any bind failure in a RuntimeException, so the caller sees an unchecked
   * exception instead of a null socket.
   */
  public void startListening(String ip, Integer port)
  {
		this.serverIp = ip;
		this.serverPort = port;
		
		try
		{
			InetSocketAddress sockaddr = new InetSocketAddress(ip, port);
			
			if(SystemContext.sslEnabled)
			{
				JCSLog.info(JCSServerService.class, "Initialized JCSServer "+ip+" SSL/TLS service on port " + port + ".");
				
				this.serverSocket = sslSocketWrapper.createServerSocket5(ip,port);
			}
			else
			{
				JCSLog.info(JCSServerService.class, "Initialized JCSServer "+ip+" TCP service on port " + port + ".");
				
				this.serverSocket = new ServerSocket();
				this.serverSocket.bind(sockaddr, 5);
			}
			
			// The SSL wrapper may return a socket that is not yet bound, so it is bound here with
			// the same address and the same backlog of 5.
			if(!this.serverSocket.isBound())
				this.serverSocket.bind(sockaddr, 5);
				
			// getRealtimeLog binds its outgoing agent sockets to this address unless it is null or
			// a loopback address.
			SystemContext.bindAddress = this.serverSocket.getInetAddress();
			
			JCSLog.info(JCSServerService.class, "Local Socket InetAddress=" + SystemContext.bindAddress);
		}
		catch(IOException ex)
		{
			throw new RuntimeException(ex);
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
  }
	
	/**
	 * Handles one command per connection. It returns 1 only when a console or heartbeat session
	 * thread takes over the socket and its reader and writer. It returns 0 when the reply is done
	 * and the writer is closed, and also when an exception was logged.
	 */
	int handleRequest(Socket receivedSocket)
	{
		StringBuffer request = new StringBuffer(1280);
		int maxRetries = 10;
		String message = null;
		
		try
		{
      if(SystemContext.sslEnabled) {
        JCSLog.debug(2, getClass(), "service starts  in ssl connection and uses encoding UTF-8.");
      }
			OutputStreamWriter outwriter = new OutputStreamWriter(receivedSocket.getOutputStream(),"UTF-8");
			
			//read the code into a String buffer
			InputStream in = receivedSocket.getInputStream();
			InputStreamReader inreader = new InputStreamReader(in,"UTF-8");
			
			int recChar;
			int count = 0;
			// 8388608 is 8 × 1024 × 1024 characters. Going past it throws, the catch below logs
			// the message, and the client gets no reply.
			int maxLength = 8388608;
			
			// A NUL character, a line feed or the end of the stream ends the command, and carriage
			// returns are dropped. For example, "stop\r\n" is read as "stop", and a client that
			// closes without a newline still delivers what it sent.
			while((recChar = inreader.read()) != 0)
			{
				if(recChar == 13) continue;
				else if(recChar == 10) break;
				else if(recChar == -1) break;
				else request.append((char)recChar);
				
				// The length is checked after each append, so the limit trips when the 8388609th
				// character arrives.
				if(request.length() > maxLength)
				{
					message = "Received over message from host " + receivedSocket.getInetAddress().getHostAddress();
					throw new Exception(message);
				}
			}
			
			String requestStr = request.toString();
			if(logDispatcherCommunication)
				JCSLog.info(JCSServerService.class, "Received message <" + requestStr + "> from host " + receivedSocket.getInetAddress().getHostAddress());

			// Cleared only by the console and heartbeat branches, so that the writer is left open
			// for their session thread.
			boolean keepTransmit = true;
			// The peer's textual IP address, not a resolved name. It is used for the stop check,
			// by CommandHandler, and to pick per-agent publish data and paths.
			String hostName = receivedSocket.getInetAddress().getHostAddress();
      
			if(requestStr.equals("stop"))         
      {
        // only accepted from the local machine
        Set localAddressSet = getLocalAddresses();
        // Besides every interface address, the name localhost and the configured {SERVER.IP} also
        // count as local. The peer address is lowercased before the lookup.
        localAddressSet.add("localhost");
        localAddressSet.add(PropertyReader.getProperty("{SERVER.IP}"));
        
        if(localAddressSet.contains(hostName.toLowerCase()))
        {
          // stopping is set first so that the accept loop turns away new connections. stopServer
          // replies and shuts the services down, and then the JVM exits with status 0, so this
          // request never returns.
          stopping = true;
					stopServer(outwriter);
					try
					{
						outwriter.flush();
						outwriter.close();
					}
					catch(IOException iox){}
          System.exit(0);
        }
        else
        {
          // A stop from another host is only printed on the console. The client gets no reply text
          // before its connection is closed.
          System.out.println("Stop command cannot be run on seperated machine from [" + hostName + "].");
        }
      }
      else if(requestStr.equals("dump"))    
        dump(outwriter);
			else if(requestStr.equals("suspend")) 
        suspend(outwriter);
			else if(requestStr.equals("resume"))  
        resume(outwriter);
			else if(requestStr.equals("stopfailover"))  
      {
        JCSLog.info(JCSServerService.class, "Received stop-failover-service from Primary node " + receivedSocket.getInetAddress().getHostAddress() + ".");
        stopFailover(outwriter);
      }
      else if (requestStr.equals("startfailover"))
      {
        JCSLog.info(JCSServerService.class, "Received start-failover-service from Primary node " + receivedSocket.getInetAddress().getHostAddress() + ".");
        startFailover(outwriter);
      }
      else if(requestStr.equals("stopheartbeat"))   
				stopHeartbeat(outwriter);
			else if(requestStr.equals("serverstatus"))  
      {
        // serverstatus adds the serialized statistics to the XML reply, while serverstatus2 below
        // leaves them out.
        outwriter.write(getServerStatus(true));
        outwriter.flush();
      }
			else if(requestStr.equals("serverstatus2"))  
      {
        outwriter.write(getServerStatus(false));
        outwriter.flush();
      }
			else if (requestStr.equals("statistic"))
      {
        outwriter.write(getStatistic());
        outwriter.flush();
      }
			else if(requestStr.equals("reload"))
      {
        outwriter.write(reloadServer());
        outwriter.flush();
      }
			else if(requestStr.startsWith("property"))
      {
        outwriter.write(handlePropertyCommand(requestStr));
        outwriter.flush();
      }
			else if (requestStr.equals("serverconfig"))
      {
        outwriter.write(getServerConfig());
        outwriter.flush();
      }
			else if(requestStr.startsWith("<"))
      {
        // Any command starting with "<" is refused on a standby node until
        // SystemContext.shutdownRequested is set. Once it is set, the standby answers such
        // commands like any other node.
        if(SystemContext.serverMode == SystemContext.MODE_STANDBY && SystemContext.shutdownRequested == false )
        {
          outwriter.write("[Standby not yet take over]");
          outwriter.flush();
        }
        else
        {
          CommandHandler commandHandler = new CommandHandler(requestStr, hostName);
          outwriter.write(commandHandler.execute());
          outwriter.flush();
        }
      }
			else if(requestStr.equals("agentmaxusedjob"))
			{
				outwriter.write(AgentJobMonitor.getAgentMaxUsedJob());
        outwriter.flush();
			}
			else if(requestStr.startsWith("ResourceMonitor")) 
			{
				// The request format is ResourceMonitor///key1///key2. Each key is looked up in
				// SystemContext.threadMap and followed by "=Device=". A missing key adds the text
				// "null". For example, "ResourceMonitor///a///b" with only a present gives "<value
				// of a>=Device=null=Device=".
				String[] resourceInfo = requestStr.split("///") ;
				String result = "" ;
				
				for( int i = 1 ; i < resourceInfo.length ; i ++)
				{
					try
					{
						result += (String)SystemContext.threadMap.get(resourceInfo[i]) + "=Device=" ;
					}catch(Exception e){}
				}
				                    
        outwriter.write(result);
        outwriter.flush();
			}
			else if(requestStr.startsWith("ProcessMonitor"))
			{
				// Same format and output as ResourceMonitor, but the keys are looked up in
				// SystemContext.cacheMap.
				String[] processInfo = requestStr.split("///") ;
				String result = "" ;
				
				for( int i = 1 ; i < processInfo.length ; i ++)
				{
					try
					{
						result += (String)SystemContext.cacheMap.get(processInfo[i]) + "=Device=" ;
					}catch(Exception e){}
				}
				                    
        outwriter.write(result);
        outwriter.flush();
			}
			else if(requestStr.startsWith("KillProcess"))
			{
				// The request format is KillProcess///host///port///third value, where the host
				// and port identify the agent and its SSL setting. A missing field, a non-numeric
				// port or no matching agent is swallowed, and the client then receives an empty
				// reply.
				String[] killProcess = requestStr.split("///") ;
				String result = "" ;
				JCSAgent agent ; 
				
				try
				{
					agent = JCSAgentManager.getInstance().findAgent(killProcess[1], Integer.valueOf(Integer.parseInt(killProcess[2]))) ;
					result = KillAgentProcess.killProcess(killProcess[1], Integer.parseInt(killProcess[2]), killProcess[3], agent.isUseSsl()) ;
				}catch(Exception e){}
				
				outwriter.write(result);
        outwriter.flush();
			}
			else if(requestStr.startsWith("publishjdbcfile"))
      {
        // Clearing the flag makes later synpublishlist and publishfile requests use the shared
        // publish list and the shared sync directory.
        adminUiPublish = false;
			  PublishManager.prepareJdbcPublish();
        PublishManager.notifyAgents(requestStr);
      }
      else if (requestStr.startsWith("adminuipublishjdbcfile"))
      {
        // Setting the flag makes later synpublishlist and publishfile requests use per-agent data
        // keyed by the requesting agent's IP.
        adminUiPublish = true;
        PublishManager.prepareAdminUiPublish(requestStr);
        PublishManager.notifyAgents(requestStr);
      }
			else if (requestStr.equals("publishexternallib"))
      {
        PublishManager.prepareExternalLibPublish();
        PublishManager.notifyAgents("publishexternallib");
      }
			else if (requestStr.startsWith("synlist"))
			{
				// Only the exact form synlist;<node> is answered, with a Java-serialized object
				// written straight to the socket stream. Any other form gets no reply.
				String[] node = requestStr.split(";");
				if(node.length == 2){
					ObjectOutputStream oos = new ObjectOutputStream(receivedSocket.getOutputStream());
					oos.writeObject(PublishManager.getSyncList(node[1]));
					oos.flush();
					oos.close();
				}
			}
			else if (requestStr.startsWith("file"))
			{
				// The request format is file:<name>. The file comes from JCS_SERVER_EXTLIB_PATH,
				// and any other number of colon-separated parts gets no reply.
				String[] node = requestStr.split(":");
				if(node.length == 2){
					PublishManager.sendFile(PropertyReader.getProperty("JCS_SERVER_EXTLIB_PATH"), node[1], receivedSocket.getOutputStream());
				}
			}
			else if (requestStr.startsWith("synextrule"))
			{
				String[] node = requestStr.split(";");
				if(node.length == 2){
					ObjectOutputStream oos = new ObjectOutputStream(receivedSocket.getOutputStream());
					oos.writeObject(PublishManager.getExtRuleList(node[1]));
					oos.flush();
					oos.close();
				}
			}
			else if (requestStr.startsWith("synpublishlist"))
			{
				// The reply is a serialized Map. In admin UI publish mode it is the list for the
				// agent at the peer address; otherwise it is the shared publish list.
				ObjectOutputStream oos = new ObjectOutputStream(receivedSocket.getOutputStream());
        Map map = null;
        if (adminUiPublish)
          map = PublishManager.getAgentPublishList(hostName);
        else
          map = PublishManager.getPublishList();
				oos.writeObject(map);
				oos.flush();
				oos.close();
			}
			else if (requestStr.startsWith("publishfile"))
			{
				String[] node = requestStr.split(":");
				if(node.length == 2) {
          if (adminUiPublish) {
            String filePath = PropertyReader.getProperty("JCS_SERVER_SYN_PATH")+ File.separator + "Agent_" +  hostName;
            PublishManager.sendFile(filePath, node[1], receivedSocket.getOutputStream());
          }
          else {
            PublishManager.sendFile(PropertyReader.getProperty("JCS_SERVER_SYN_PATH"), node[1], receivedSocket.getOutputStream());
          }
				}
			}
			else if (requestStr.startsWith("connection"))
      {
        // Only the text after the first colon is used, so connection:a:b looks up "a". A request
        // without a colon throws ArrayIndexOutOfBoundsException, which the generic catch logs, and
        // no reply is sent.
        String[] connectionCommand = requestStr.split(":");
        
        outwriter.write(getConnection(connectionCommand[1]));
        outwriter.flush();
      }
			else if (requestStr.startsWith("realtimelog"))
      {
        outwriter.write(getRealtimeLog(requestStr));
        outwriter.flush();
      }
			else if (requestStr.startsWith("console"))
			{
				// The session threads started here own the socket from now on. Because
				// keepTransmit is false, the writer is not closed and handleRequest returns 1.
				keepTransmit = false;
				startConsole(receivedSocket, inreader, outwriter);
			}
			else if (requestStr.startsWith("heartbeat"))
			{
				keepTransmit = false;
				startHeartbeat(receivedSocket, inreader, outwriter);
			}
			else  if(requestStr.startsWith("reloadlicense")){
	    	// The license is reloaded without any reply text, and the connection is then closed.
	    	LicenseManager.reload();
	    }
			else if(requestStr.startsWith("vacuum"))
			{	
				new VacuumDatabaseUtil(outwriter).vacuum();
			}
      else if (requestStr.startsWith("DmDPPlugin:"))
      {
        outwriter.write(DMPluginDataPipeSIDUtil.getInstance().handleRequest(requestStr, receivedSocket));
        
        outwriter.flush();
      }
      else if (requestStr.startsWith("DQCodeTable:"))
      {
        // Everything after the first colon is the code, colons included. Unlike most replies, this
        // one ends with a newline.
        int idx = requestStr.indexOf(":");
        String codeSn = requestStr.substring(idx+1);
        
        JCSWorkerDBUtil dbUtil = new JCSWorkerDBUtil() ;
        
        String result = dbUtil.getMetamanCodeTable(codeSn) ;
        
        outwriter.write(result + "\n");
        outwriter.flush();
      }
      else if (requestStr.startsWith("taskstatus"))
      {
        String responseXml;
        // The service is null unless TASK_STATUS_LOG_SERVICE was enabled on a cluster or primary
        // node. In that case the client gets a JSON message instead of a query result.
        if (taskStatusLogService != null)
          responseXml = taskStatusLogService.query(requestStr);
        else
          responseXml = "{\"message\":\"Task Status Log Service did not start!\"}";
        
        outwriter.write(responseXml);
        outwriter.flush();
      }
      else if (requestStr.equals("StatusConf"))
      {
        outwriter.write(getStatusConf());
        outwriter.flush();
      }
      else if (requestStr.startsWith("Suspend") || requestStr.startsWith("Resume"))
      {
        SuspendResumeUtil.getInstance().handleCommand(requestStr, outwriter);
      }
      else if (requestStr.startsWith("ChangeMode"))
      {
        // Mode changes are refused on a MODE_CLUSTER node, which the reply calls standalone.
        if (SystemContext.serverMode == SystemContext.MODE_CLUSTER)
        {
          outwriter.write("The server node type is standalone, can't change mode.");
          outwriter.flush();
        }
        else
          ChangeServerModeUtil.getInstance().changeMode(requestStr,outwriter);
      }
      else if (requestStr.startsWith("ForceTakeover"))
      {     
        ChangeServerModeUtil.getInstance().stopHeartbeatMonitor();
        outwriter.write("ok.\n");
        outwriter.flush();
      }
      else if (requestStr.equals("dbsync"))
      {  
        DbSyncManager.getInstance().sync(outwriter);
      }
      else if (requestStr.equals("restart"))
      {      	
        ChangeServerModeUtil.getInstance().resumePrimaryServer(outwriter);
        outwriter.write("ok.\n");
        outwriter.flush();
      }
      else if (requestStr.equals("scheduleinfo"))
      {
        outwriter.write(getScheduleInfo());
        outwriter.flush();
      }
      else if (requestStr.equals("Reset-Schedule"))
      {
        // Reset-Schedule refreshes the scheduler without writing any reply.
        jobSchedule.refreshService();
      }
      else if(requestStr.length() != 0)
      {
        outwriter.write("-Error Unknown command");
				outwriter.flush();
      }
      
			if(keepTransmit)
			{
				// Closing the writer also closes the socket's output stream, which ends the
				// exchange for the client.
				outwriter.close();
				return 0;
			}
			
			// the connection is handed over to a session thread
			return 1;
		}
		catch(IOException iox)
		{
			message = iox.getMessage();
			
			// For example, "Connection reset" is logged as "Connection reset ; Retry in next
			// round".
			if(message != null && message.startsWith("Connection reset"))
				message = message + " ; Retry in next round";
				
			JCSLog.error(JCSServerService.class, message);
		}
		catch(Exception ex)
		{
			message = ex.getMessage();
			
			JCSLog.error(JCSServerService.class, message);
		}
		
		return 0;
	}
  
  // host addresses of all local network interfaces
  private static Set getLocalAddresses()
  {
    // A SocketException from the interface listing leaves an empty set. The stop check still
    // accepts localhost and the configured server IP.
    Set set = new HashSet();
    Enumeration netFaces = null;
    
    try
    {
      netFaces = NetworkInterface.getNetworkInterfaces();
    } catch (SocketException ex){}
    
    if (netFaces == null) return set;
    
    while (netFaces.hasMoreElements()) 
    {
      NetworkInterface netFace = (NetworkInterface)netFaces.nextElement();
      Enumeration addresses = netFace.getInetAddresses();
    
      while (addresses.hasMoreElements()) 
        set.add(((InetAddress)addresses.nextElement()).getHostAddress());
    }
    
    return set;
  }
	
	/**
	 * Expects property[NAME=VALUE]. For example, "property[LOGPRINT_TASK_LEVEL=3]" gives the name
	 * LOGPRINT_TASK_LEVEL and the value "3". A request with no '=' or no ']' makes substring
	 * throw, which handleRequest logs without replying.
	 */
	private String handlePropertyCommand(String requestStr)
	{   
		String responseStr;
    String propertyType;
    String value;
    int type;
		
    propertyType = requestStr.substring(requestStr.indexOf("[") + 1, requestStr.indexOf("="));
    value = requestStr.substring(requestStr.indexOf("=") + 1, requestStr.indexOf("]"));
    
    if(propertyType.equalsIgnoreCase("LOGPRINT_TASK_LEVEL"))       
    {
      //LOGPRINT_TASK_LEVEL
      type = -1;
      
      try
      {
        type = Integer.valueOf(value);
      }
      catch(NumberFormatException ex){}
      
      if (type != -1)
      {
        LogProperty.getInstance().setTaskLevel(type);
        
        responseStr = "+Ok Property is changed";
      }
      else
        responseStr = "-Error Incorrect property";
    }
    else if(propertyType.equalsIgnoreCase("LOGPRINT_ACTIVITY_LEVEL"))
    {
      //LOGPRINT_ACTIVITY_LEVEL
      type = -1;
      
      try
      {
        type = Integer.valueOf(value);
      }
      catch(NumberFormatException ex){}
      
      if(type != -1)
      {
        LogProperty.getInstance().setActivityLevel(type);
        
        responseStr = "+Ok Property is changed";
      }
      else
        responseStr = "-Error Incorrect property";
    }
    else if(propertyType.equalsIgnoreCase("LOGPRINT_TASKORIENTED"))
    {
      //LOGPRINT_TASKORIENTED
      boolean isTaskOriented = value.equalsIgnoreCase("true") ;
      
      LogProperty.getInstance().setTaskOriented(isTaskOriented);
      
      responseStr = "+Ok Property is changed";
    }
    else if(propertyType.equalsIgnoreCase("LOGPRINT_TOSCREEN"))
    {
      //LOGPRINT_TOSCREEN
      boolean screenLogEnabled = value.equalsIgnoreCase("true") ;
      
      LogProperty.getInstance().setLogToScreen(screenLogEnabled);
      
      responseStr = "+Ok Property is changed";
    }
    else if(propertyType.equalsIgnoreCase("LOGPRINT_TOFILE"))
    {
      //LOGPRINT_TOFILE
      boolean fileLogEnabled = value.equalsIgnoreCase("true");
      
      LogProperty.getInstance().setLogToFile(fileLogEnabled);
      
      responseStr = "+Ok Property is changed";
    }
    else
      responseStr = "-Error Unknown property";
		
		return responseStr;
	}
	
	/**
	 * The data store is reloaded before its timestamp is updated, and the properties are reloaded
	 * last. An exception from any step propagates to handleRequest, which logs it, so "+Ok" is
	 * returned only when all three succeed.
	 */
	private String reloadServer()
	{		
		DataStoreSingleton.getInstance().loadAll();
		DataStoreSingleton.getInstance().updateTimestamp();
		
		PropertyReader.reloadProperties();
		
		return "+Ok Server is reloaded";
	}
	
	private String getServerConfig()
	{
		// Only the task-oriented flag and the two level settings are reported. The screen and file
		// switches that handlePropertyCommand can change are not included.
		HashMap map = new HashMap();
		String retval = "";
		
		map.put("LOGPRINT_TASKORIENTED", LogProperty.getInstance().isTaskOriented() + "");
		map.put("LOGPRINT_TASK_LEVEL", LogProperty.getInstance().getTaskLevel() + "");
		map.put("LOGPRINT_ACTIVITY_LEVEL", LogProperty.getInstance().getActivityLevel() + "");
		
		retval = new XMLDataUtility().toXml(true, map);
		
		return retval;
	}
	
	/**
	 * Synchronized with getServerStatus, which also calls StatisticStringHandler, so that the two
	 * do not run at once on this service.
	 */
	private synchronized String getStatistic()
	{
		return StatisticStringHandler.toJson() ;
	}
	
	/**
	 * Fills the shared map and renders it as XML. It reads startTime, jobSchedule, jobDispatcher
	 * and dataStore without null checks, so it relies on run having created them.
	 */
	private synchronized String getServerStatus(boolean serialize)
	{
		String xmlText = "" ;
		//-----------------------------
		serverInfoMap.put("machineid",SystemContext.lastErrorMessage);
		serverInfoMap.put("dbversion", SystemContext.localHostName);
		String heartbeatStatus = "";
		
		if (SystemContext.serverMode == SystemContext.MODE_CLUSTER)
      heartbeatStatus = "standalone";
    else if (SystemContext.serverMode == SystemContext.MODE_PRIMARY)
      heartbeatStatus = "primary";
    else if (SystemContext.serverMode == SystemContext.MODE_STANDBY)
      heartbeatStatus = "standby";
    else
      heartbeatStatus = "unknown";
		
		serverInfoMap.put("heartbeatstatus",heartbeatStatus) ; 
		//-----------------------------
		String serverStatus = "" ;
		
		if(serviceStatus==STATUS_UNKNOWN)
      serverStatus = "unknown";
    else if(serviceStatus==STATUS_RUNNING)
      serverStatus = "running";
    else if(serviceStatus==STATUS_SUSPENDED)
      serverStatus = "suspend";
		
		String jcsServerVersion = PropertyReader.getSpecificationVersion() ;
		if (SystemContext.stopRequested)
		  jcsServerVersion = jcsServerVersion + ", JCS Lite Edition Enterprise Version";
		else if (SystemContext.ready)
		  jcsServerVersion = jcsServerVersion + ", Advanced Edition Professional Version";
		else
			jcsServerVersion = jcsServerVersion + ", Advanced Edition Enterprise Version";
		
		serverInfoMap.put("standbytakeover", SystemContext.shutdownRequested ? "1" : "0");
		serverInfoMap.put("servertime",Calendar.getInstance().getTimeInMillis() + "") ;
    //-----------------------------
		serverInfoMap.put("serverstatus",serverStatus);
		serverInfoMap.put("standbyserverstatus",SystemContext.serverVersionText);
		serverInfoMap.put("serverversion",jcsServerVersion) ;
  	//----------------------------
		serverInfoMap.put("startuptime",startTime.getTimeInMillis() + "") ;
		serverInfoMap.put("serverip", this.serverIp);
		serverInfoMap.put("tcpport", this.serverPort + "");
		serverInfoMap.put("udpport", PropertyReader.getProperty("{SERVER.UDP}"));
  	//----------------------------
		serverInfoMap.put("jobschedulealive", jobSchedule.isAlive() + "");
		serverInfoMap.put("jobdispatcheralive", jobDispatcher.isRunning() + "");
		serverInfoMap.put("datastorealive", dataStore.isAlive() + "");
  	//----------------------------
		serverInfoMap.put("maxmemory",ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax() + "") ;
		// usedmemory is the heap the JVM currently holds (totalMemory), not the bytes in use;
		// freememory is the unused part of that same heap.
		serverInfoMap.put("usedmemory",Runtime.getRuntime().totalMemory() + "") ;
		serverInfoMap.put("freememory",Runtime.getRuntime().freeMemory() + "") ;
		serverInfoMap.put("systemthreadnumber",ThreadHouse.systemThreadGroup.activeCount() + "") ;
		serverInfoMap.put("socketthreadnumber",ThreadHouse.socketThreadGroup.activeCount() + "") ;
    serverInfoMap.put("jcsworker1",JCSWorkerManager.getInstance().getWorkerTotal() + "") ;
		serverInfoMap.put("jcsworker2",JCSWorkerManager.getInstance().getWorkerTotal() + "") ;
  	//----------------------------
		serverInfoMap.put("datastorelastupdate",DataStoreSingleton.getLastUpdateText()) ;
		
		if(serialize)
		{
			String statisticText = StatisticStringHandler.serialize() ;
			
			serverInfoMap.put("statistic",statisticText) ;
		}
		
		serverInfoMap.put("connectionpool",ConnectionPool.getActiveCount() + "");	
		serverInfoMap.put("connectionwait",ConnectionPool.getWaitCount() + "");
  	//----------------------------
		serverInfoMap.put("suspendall",SystemContext.suspendAll ? "1" : "0" );
    serverInfoMap.put("suspendschedule",SystemContext.suspendSchedule ? "1" : "0" );
    serverInfoMap.put("suspendjcsworker",SystemContext.suspendJcsWorker ? "1" : "0" );
		//----------------------------
		xmlText = new XMLDataUtility().toXml(true, serverInfoMap);  
		return xmlText ;
	}

  /**
   * Returns "NoFile" when status.conf is missing; otherwise every key and value in it, as XML. An
   * IOException while loading is printed, and the XML of whatever was read is still returned.
   */
  private synchronized String getStatusConf() 
  {
    String valueText = "" ; 
    HashMap valueMap = new HashMap();
    
    String configPath = PropertyReader.getProperty("JCS_SERVER_CFG_PATH") ;
    File file = new File(configPath,"status.conf");
    
    if(!file.exists())
      return "NoFile";
      
    Properties pr = new Properties();
    FileInputStream in = null ;
    
    try
    {
      in = new FileInputStream(file);
      
      pr.load(in);
      
      for(Iterator iter=pr.entrySet().iterator();iter.hasNext();)
      {
        Map.Entry entry = (Map.Entry) iter.next();
          
        String prmtKey =  entry.getKey().toString();
        String prmtValue =  entry.getValue().toString() ;
        
        valueMap.put(prmtKey, prmtValue);
      }
    } 
    catch (IOException e) 
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (in != null)
          in.close() ;
      } 
      catch (IOException ex) {}
    }
    
    valueText = new XMLDataUtility().toXml(true, valueMap);  
    
    return valueText ;
  }
  
  private synchronized String getScheduleInfo() 
  {
    String valueText = ""; 
    HashMap valueMap = new HashMap();
    // Two entries: EOD_RUN holds the raw JCSSERVER_JOBSCHEDULE_BATCHRUN property, and LCDT holds
    // the earliest last-check time from the database, or an empty string.
    valueMap.put("EOD_RUN", PropertyReader.getProperty("JCSSERVER_JOBSCHEDULE_BATCHRUN"));
    valueMap.put("LCDT", getLastCheckDateTime());
    valueText = new XMLDataUtility().toXml(true, valueMap);  
    return valueText;
  }

  private String getLastCheckDateTime() 
  {
    String result = "";
    JDBCAccess dbaccess = null;
    ResultSet rset = null;
    // The two timestamp sets are merged, sorted ascending and cut to one row, so the earliest
    // last-check time is read. Job executions of type '3' are left out.
    String sql = "select lastcheckdatetime from frequencyschedule union "
        + "select jes.lastcheckdatetime from jobexecutionschedule jes "
           + "join jobexecution je on jes.jobuid = je.jobuid where je.executiontype <> '3' "
        + "order by lastcheckdatetime limit 1";
    // wait until a connected database access is available
    while (true)
    {
      // Polls every 2 seconds until the pool hands out a connected access, and each unconnected
      // one is released before the sleep. An interrupt is only logged, and the wait goes on.
      dbaccess = ConnectionPool.getInstance().getAccess(this.getClass());
      if (dbaccess.isConnected())
        break;
      ConnectionPool.getInstance().release(this.getClass(), dbaccess);

      try
      {
        java.lang.Thread.sleep(2000);
      }
      catch (InterruptedException ie)
      {
        JCSLog.debug(2, getClass(), "Interrupted.");
      }
    }

    try
    {
      rset = dbaccess.executeQuery(sql);
      if(rset.next())
      {
        result = rset.getString(1);
        
        // Values of 10 characters or fewer after trimming, such as a bare date like 2000-01-01,
        // count as no data. Only longer text, such as a date with a time, is returned.
        if(result != null && result.trim().length() > 10)
          return result;
        else
          return "";
      }
      else
        return "";
    }
    catch (SQLException ex)
    {
      JCSLog.logException(this.getClass(), ex);
    }
    finally
    {
      try
      {
        if (rset != null)
          rset.close();
      }
      catch (SQLException sqle)
      {
        JCSLog.logException(this.getClass(), sqle);
      }      
      // Runs on every path, including the early returns inside the try, so the access always goes
      // back to the pool.
      ConnectionPool.getInstance().release(getClass(), dbaccess);
    }

    return "";
  }

  /**
   * Boolean.valueOf is true only for true in any letter case, so a missing key sets its flag to
   * false. When the file exists, all three flags are therefore overwritten; when it does not, they
   * keep their current values.
   */
  private synchronized void loadSuspendStatus() 
  {
    String configPath = PropertyReader.getProperty("JCS_SERVER_CFG_PATH") ;
    
    File file = new File(configPath,"status.conf");
    
    if(!file.exists())
      return;
    
    Properties pr = new Properties();
    FileInputStream in = null ;
		
    try
		{
			in = new FileInputStream(file);
			
      pr.load(in);
      
      SystemContext.suspendAll = Boolean.valueOf(pr.getProperty("suspend.all"));
      SystemContext.suspendSchedule = Boolean.valueOf(pr.getProperty("suspend.schedule"));
      SystemContext.suspendJcsWorker = Boolean.valueOf(pr.getProperty("suspend.jcsworker"));
		} 
    catch (IOException e) 
    {
			e.printStackTrace();
		}
    finally
		{
			try
			{
				if (in != null)
					in.close() ;
			} catch (IOException ex) {}
		}
	}
	
	/**
	 * Recursively prints a thread group, its threads and its subgroups. activeCount is only an
	 * estimate, so the count returned by enumerate bounds the loops. Each level of subgroups is
	 * indented three spaces more.
	 */
	public static void printThreadGroup(ThreadGroup tg, String prefix) 
	{
		System.out.println(prefix + "ThreadGroup name = " + tg.getName());
		System.out.println(prefix + "   Has parent thread group = " + (tg.getParent() != null));
		int ac = tg.activeCount();
		System.out.println(prefix + "   # of active threads = " + ac);

		Thread[] ta = new Thread[ac];
		int at = tg.enumerate(ta, false);

		for (int i = 0; i < at; i++) 
		{
			System.out.println(prefix + "   Thread name>>>>>>> = " + ta[i].getName());
		}

		int sg = tg.activeGroupCount();
		System.out.println(prefix + "   # of active sub thread groups = " + sg);
		ThreadGroup[] tga = new ThreadGroup[sg];
		int tgas = tg.enumerate(tga, false);

		for (int j = 0; j < tgas; j++) printThreadGroup(tga[j], "   " + prefix);
	}
	
	private void stopHeartbeat(OutputStreamWriter oWriter)
	{
		try
		{
			
			JCSLog.info(JCSServerService.class, "Stopping heartbeat service.");
			
			// Stops every heartbeat the JCSServerHeartbeat singleton runs. The caller gets "+Ok"
			// only after stopAll returns.
			JCSServerHeartbeat.getInstance().stopAll();
			
			JCSLog.notice(JCSServerService.class, "Heartbeat service stopped.");
			
			log("JCSServer Heartbeat stopped.");
			
			oWriter.write("+Ok");
			oWriter.flush();
		}
		catch(IOException ex)
		{
			JCSLog.error(JCSServerService.class, ex.getMessage());
		}
	}
	
	private void stopFailover(OutputStreamWriter oWriter)
	{
		try
		{
			
			JCSLog.info(JCSServerService.class, "Stopping failover service.");
			
			// Only the long-life flag of the health singleton is changed here. startFailover below
			// clears it again.
			JCSServerHBHealth.getInstance().setLongLife(true);
			
			JCSLog.notice(JCSServerService.class, "Failover service stopped.");
			
			log("Failover service stopped.");
			
			oWriter.write("+Ok");
			oWriter.flush();
		}
		catch(IOException ex)
		{
			JCSLog.error(JCSServerService.class, ex.getMessage());
		}
	}
	
	private void startFailover(OutputStreamWriter oWriter)
	{
		try
		{
			
			JCSLog.info(JCSServerService.class, "Starting failover service.");
			
			// Besides clearing the flag, the base time is reset to the current time, so the health
			// check counts from this request onward.
			JCSServerHBHealth.getInstance().setLongLife(false);
			JCSServerHBHealth.getInstance().setBaseTime(Long.valueOf(Calendar.getInstance().getTimeInMillis()));
			
			JCSLog.notice(JCSServerService.class, "Failover service started.");
			
			log("Failover service started.");
			
			oWriter.write("+Ok");
			oWriter.flush();
		}
		catch(IOException ex)
		{
			JCSLog.error(JCSServerService.class, ex.getMessage());
		}
	}
	
	private void dump(OutputStreamWriter oWriter)
	{
		try
		{
			// The Dump result decides between the success reply and the failure reply. An
			// IOException while writing is only logged.
			if(new Dump().execute())
			{
				oWriter.write("+Ok Dump Successful.");	
			}
			else 
			{
				oWriter.write("+fail Dump failed.");	
			}
			
			oWriter.flush();
		}
		catch(IOException ex)
		{
			JCSLog.error(JCSServerService.class, ex.getMessage());
		}
	}
	
	/**
	 * The shutdown order is: stop UDP, disable logging, shut down the NATS publisher when job
	 * logging is on, stop the workers and wait for them, stop the services, reply to the client,
	 * and close the listening socket last. The single timestamp in uon is used on both log lines.
	 */
	private void stopServer(OutputStreamWriter oWriter)
	{
    try
		{
			SystemContext.retryCount = 1 ;
			Calendar uon = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			
			JCSLog.info(JCSServerService.class, "Stopping JCSServer UDP service.");
			
			JCSServerUDPService.getInstance().stop();
			
			JCSLog.notice(JCSServerService.class, "JCSServer UDP service stopped.");
			
			log(sdf.format(uon.getTime()) + " JCSServer UDP service stopped.");
			SystemContext.loggingEnabled=false;
			
			if (SystemContext.jobLogEnabled) {
				try {
					NatsEventPublisher.getInstance().shutdown();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// waitForStop blocks until the workers are done, so the scheduler and dispatcher are
			// stopped only after no worker is running.
			JCSWorkerManager.getInstance().stop();
			
			JCSWorkerManager.getInstance().waitForStop();
			
			if (jobSchedule != null) jobSchedule.stop();
			if (jobDispatcher != null) jobDispatcher.stop();
			if (dataStore != null) dataStore.stop();
			if (monitorStatistic != null) monitorStatistic.stop();
			if (housekeepingService != null) housekeepingService.stop() ;
			if (pimService != null) pimService.stop() ;
			if (taskStatusLogService != null) taskStatusLogService.stop() ;
			
			oWriter.write("+Ok Server is stopped");
			oWriter.flush();
			// The client gets its reply here, before the listening socket closes, because the
			// process exits right after stopServer returns.
			oWriter.close();
			
			JCSLog.info(JCSServerService.class, "Stopping JCSServer TCP service.");
			this.stopListening();
			JCSLog.notice(JCSServerService.class, "JCSServer TCP service stopped.");
			
			log(sdf.format(uon.getTime()) + " JCSServer TCP service stopped.");
		}
		catch(IOException ex)
		{
			JCSLog.error(JCSServerService.class, ex.getMessage());
		}
	}
	
	/**
	 * Runs the same sequence as stopServer, but without a client to reply to and without shutting
	 * down the NATS publisher. Any Exception is caught and logged, so a failed step skips the
	 * remaining ones.
	 */
	public void stopServerInternal()
	{
    try
		{
			SystemContext.retryCount = 1 ;
			Calendar uon = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			
			JCSLog.info(JCSServerService.class, "Stopping JCSServer UDP service by internal.");
			
			JCSServerUDPService.getInstance().stop();
			
			JCSLog.notice(JCSServerService.class, "JCSServer UDP service stopped by internal.");
			
			log(sdf.format(uon.getTime()) + " JCSServer UDP service stopped.");
			SystemContext.loggingEnabled=false;
			
			JCSWorkerManager.getInstance().stop();
			
			JCSWorkerManager.getInstance().waitForStop();
			
			if (jobSchedule != null) jobSchedule.stop();
			if (jobDispatcher != null) jobDispatcher.stop();
			if (dataStore != null) dataStore.stop();
			if (monitorStatistic != null) monitorStatistic.stop();
			if (housekeepingService != null) housekeepingService.stop() ;
			if (pimService != null) pimService.stop() ;
			if (taskStatusLogService != null) taskStatusLogService.stop() ;
			
			JCSLog.info(JCSServerService.class, "Stopping JCSServer TCP service by internal.");
			
			this.stopListening();
			
			JCSLog.notice(JCSServerService.class, "JCSServer TCP service stopped by interl.");
			
			log(sdf.format(uon.getTime()) + " JCSServer TCP service stopped.");
		}
		catch(Exception ex)
		{
			JCSLog.error(JCSServerService.class, ex.getMessage());
		}
	}
	
	private void suspend(OutputStreamWriter oWriter)
	{
		try
		{
			
			JCSLog.info(JCSServerService.class, "Suspending JCSServer TCP service.");
			
			// Only the reported status changes. The code here does not pause any worker or
			// scheduler.
			serviceStatus = STATUS_SUSPENDED;
			
			JCSLog.notice(JCSServerService.class, "JCSServer TCP service suspended.");
			
			log("JCSServer TCP service suspended.");
			
			oWriter.write("+Ok Server is suspended");
			oWriter.flush();
		}
		catch(IOException ex)
		{
			JCSLog.error(JCSServerService.class, ex.getMessage());
		}
	}
	
	private void startConsole(Socket socket, InputStreamReader reader, OutputStreamWriter writer)
	{
		// Unlike request threads, this daemon thread is not placed in the socket thread group, so
		// the socket thread count in getServerStatus leaves it out.
		CommandLineSession session = new CommandLineSession(socket, reader, writer);
		Thread thread = new Thread(session);
		thread.setDaemon(true);
		thread.start();
	}
	
	private void startHeartbeat(Socket socket, InputStreamReader reader, OutputStreamWriter writer)
	{
		// Runs the primary heartbeat session on its own daemon thread, which owns the socket,
		// reader and writer from now on.
		PrimaryHeartbeatSession session = new PrimaryHeartbeatSession(socket, reader, writer);
		Thread thread = new Thread(session);
		thread.setDaemon(true);
		thread.start();
	}
	
	private void resume(OutputStreamWriter oWriter)
	{
		try
		{
			
			JCSLog.info(JCSServerService.class, "Resuming JCSServer TCP service.");
			
			// Only the reported status changes back to running; the suspend flags in SystemContext
			// are left as they are.
			serviceStatus = STATUS_RUNNING;
			
			JCSLog.notice(JCSServerService.class, "JCSServer TCP service resumed.");
			
			log("JCSServer TCP service resumed.");
			
			oWriter.write("+Ok Server is resumed");
			oWriter.flush();
		}
		catch(IOException ex)
		{			
			JCSLog.error(JCSServerService.class, ex.getMessage());
		}
	}
	
	private void replyServerStatus(OutputStreamWriter oWriter)
	{
		JCSLog.info(JCSServerService.class, "Requesting JCSServer TCP service status.");
		
		String status = "";
		
		try
		{
			// An unexpected status value leaves status empty, and the client then receives an
			// empty reply.
			if(serviceStatus==STATUS_UNKNOWN) status = "unknown";
			else if(serviceStatus==STATUS_RUNNING) status = "running";
			else if(serviceStatus==STATUS_SUSPENDED) status = "suspend";
			
			JCSLog.info(JCSServerService.class, "JCSServer TCP status <" + status + "> replied.");
			
			
			oWriter.write(status);
			oWriter.flush();
		}
		catch(IOException ioe)
		{
			JCSLog.error(JCSServerService.class, ioe.getMessage());
		}
	}
	
	private String getConnection(String connectionName)
	{
		String retVal = "";
		// quotes are doubled so the name cannot break out of the SQL literal
		String safeName = connectionName == null ? null : connectionName.replace("'", "''");
		// Returns the xmldata column of the first matching row, or "" when there is no row or the
		// query throws.
		String selectSql = "SELECT xmldata FROM connection WHERE connectionname = '" + safeName + "'";
		ResultSet resultSet = null;
		
		JDBCAccess dbaccess = null;
		
		// wait until a connected database access is available
		while(true)
		{
			// Waits for a connected access with the same 2-second polling as getLastCheckDateTime.
			dbaccess = ConnectionPool.getInstance().getAccess(getClass());
			
			if(dbaccess.isConnected()) break;
			else
			{
				ConnectionPool.getInstance().release(getClass(), dbaccess);
				
				try
				{
					java.lang.Thread.sleep(2000);
				}
				catch(InterruptedException ie)
				{
					JCSLog.debug(2, getClass(), "Interrupted.");
				}
			}
		}
		
		try
		{
			resultSet = dbaccess.executeQuery(selectSql) ;
		
			if(resultSet.next())
				retVal = resultSet.getString("xmldata");
		}
		catch(SQLException sqlx)
		{
      JCSLog.logException(JCSServerService.class ,sqlx);
		}
		finally
		{
			try
			{
				
				if(resultSet != null) resultSet.close();
			}
			catch(SQLException sqlx)
			{}
			
			ConnectionPool.getInstance().release(getClass(), dbaccess);
		}
	
		return retVal;
	}
	
	// request format: realtimelog:<agentUID>:<taskStatusUID>
	private String getRealtimeLog(String request)
  {
    // Exactly three colon-separated parts are required; any other count returns an empty string.
    String arr[] = request.split(":");
    if (arr == null || arr.length != 3)
      return "";
    
    String agentUID = arr[1];
    String taskStatusUID = arr[2] ;
    
    // the cache file name must denote a single entry inside the temp directory
    if (!new File(taskStatusUID).getName().equals(taskStatusUID))
      return "";
    
    // read the cached size from the first line of the local cache file
    File cacheDirectory = null ;
    // Stays 0 when there is no cache file or its first line cannot be parsed. The agent receives
    // it as the size of the log the server already holds.
    long cacheSize = 0 ;
    
    String tmpFile = PropertyReader.getProperty("JCS_SERVER_TMP_PATH");
    cacheDirectory = new File(tmpFile);
    
    if(!cacheDirectory.exists())
      cacheDirectory.mkdirs();
      
    // The cache file is <JCS_SERVER_TMP_PATH>/<taskStatusUID>.out. It is overwritten with each new
    // reply from the agent and returned in full to the caller.
    File cacheFile = new File(tmpFile + System.getProperty("file.separator") + taskStatusUID + ".out");
    
    if( cacheFile.isFile() && cacheFile.length() > 0 ) 
    {
      BufferedReader br = null ;
      FileInputStream fis = null ;
      
			try
			{
				fis = new FileInputStream(cacheFile);
				br = new BufferedReader(new InputStreamReader(fis,System.getProperty("file.encoding")));
				
				String line = "";
			    
				// The characters from index 8 up to the first ']' are parsed as the cached size.
				// For example, a first line whose text from index 8 is "512]" gives 512. Any parse
				// failure is swallowed and the size stays 0.
				if ((line = br.readLine()) != null)
	        cacheSize = Long.parseLong(line.substring(8, line.indexOf("]")));
			}catch(Exception ex1)
			{
			}
			finally
			{
				try 
			    {
					if (br != null)
					br.close();
			    } catch (IOException ex) {}
			    try 
			    {
					if (fis != null)
					fis.close();
			    } catch (IOException ex) {}
			  
			}  
    }
    
    JCSAgentInfo agent = JCSAgentManager.getInstance().getAgentInfo(agentUID) ;
    /*for compatible*/
    if ( !agent.supportsLongTaskUid() && taskStatusUID.length() == 108)
    {
      taskStatusUID = taskStatusUID.substring(0, 36) + taskStatusUID.substring(72);
    }
    InetSocketAddress socketAddress = null;
    Socket socket = null;
		OutputStreamWriter outWriter = null;
		BufferedReader bufReader = null;
		String message ;
    StringBuffer tmp = new StringBuffer();
    
		String returnMsg = "";	
    FileReader filereader = null;
    FileWriter filewriter = null ;
    
		try
		{
      socketAddress = new InetSocketAddress(agent.getHost(), agent.getPort());    
      
      if(agent.useSsl) 
      {
        JCSLog.debug(2, getClass(), " [SSL\\TLS] send messages to Agent");
        
        SSLSocketWrapper sslSocket = new SSLSocketWrapper();
        
        // The outgoing socket is bound to the server's listening address unless that address is
        // unset or a loopback address.
        if (SystemContext.bindAddress!= null && !SystemContext.bindAddress.isLoopbackAddress())
          socket = sslSocket.createBoundClientSocket(agent.getHost(),agent.getPort(), SystemContext.bindAddress, SystemContext.sslVerifyPeer);
        else 
          socket = sslSocket.createClientSocket(agent.getHost(),agent.getPort(), SystemContext.sslVerifyPeer);
      }
      else 
      {
        JCSLog.debug(2, getClass(), " [TCP] send messages to Agent");
        socket = new Socket();
        if (SystemContext.bindAddress!= null && !SystemContext.bindAddress.isLoopbackAddress())
          socket.bind(new InetSocketAddress(SystemContext.bindAddress, 0));
      }
      
      // A plain Socket is still unconnected here, while one from the SSL wrapper may already be
      // connected. Connecting is limited to 5 seconds and each read afterwards to 10 seconds.
      if(!socket.isConnected())
			{
				socket.connect(socketAddress, 5000);
			}
				
			socket.setSoTimeout(10000);
				
			bufReader =  new BufferedReader(new InputStreamReader(socket.getInputStream(),"UTF-8"));
			outWriter = new OutputStreamWriter(socket.getOutputStream(),"UTF-8");
			
			String identity = PropertyReader.getProperty("JCS_AGENT_IDENTITY") ;
			// The exchange sends the identity line, waits for "+OK", then sends
			// REALTIMELOG::<uid>::<size>. For example, a cached size of 512 sends
			// REALTIMELOG::<uid>::512.
			String[] code = new String[]{"IDENTITY: "+identity+" \n","REALTIMELOG::"+taskStatusUID+"::"+cacheSize+"\n"} ;
			int index = 0 ;
			
			outWriter.write(code[0]);
			outWriter.flush();
			
			// the first reply acknowledges the identity, the following lines carry the log
			while ((message = bufReader.readLine()) != null)
			{
				if(index>0) //index = 1 second receiving
				{
          tmp.append(message).append("\n");
          if ("-ERROR(UNKNOWN MESSAGE)".equals(message))
          {
            // This agent error is returned as the whole result, and the cache file is left
            // unchanged.
            return message;
          }
				}
				else //index = 0 first receiving
				{
					if(message.equalsIgnoreCase("+OK")) 
					{
						index++ ;
	          
						outWriter.write(code[index]);
				    outWriter.flush();
					}
					else
					{
						// A first reply other than +OK leaves index at 0. Every later line is then
						// checked as a first reply again, and the log request is never sent.
						System.out.println(">>ERROR");
					}
				}
			}
	      
      // Drops the newline added after the last line.
      String data = tmp.length() > 0 ? tmp.substring(0,tmp.length()-1) : "";
      
      tmp.setLength(0);
      
      // A reply starting with CACHE, or a blank reply, keeps the existing cache file. Any other
      // reply replaces the file's content.
      if(!data.startsWith("CACHE") && data.trim().length() > 0 )
      {
        filewriter = new FileWriter(cacheFile);
        filewriter.write(data);
        filewriter.flush();
      }
				
      if(cacheFile.exists())
      {
        filereader = new FileReader(cacheFile);
        BufferedReader cacheBReader = new BufferedReader(filereader);
        
        try
        {
          
          String line = "" ;
          
          // The whole cache file is returned with a newline after each line, so a non-empty result
          // ends with a newline.
          while( (line = cacheBReader.readLine()) != null )
          {
            tmp.append(line).append("\n");
          }
        }
        catch(Exception ie)
        {
          returnMsg = ie.getMessage();
          return returnMsg; 
        }
        finally
        {
          if(cacheBReader != null)
            cacheBReader.close();
        }
      }

      data = tmp.toString();
      tmp.setLength(0);
      
      return data ;
    }
		catch(Exception ioe)
		{
      // Any failure, such as a refused connection or a read timeout, is returned to the caller as
      // the exception's message text.
      returnMsg = ioe.getMessage();
      return returnMsg;
		}
    catch(Error e)
    {
      returnMsg = e.getMessage();
      return returnMsg;
    }
		finally
		{
      try
      {
        if (filereader != null)
          filereader.close();
      } catch (IOException e) {}
      
      try
      {
        if (filewriter != null)
          filewriter.close();
      } catch (IOException e) {}

			try
			{
				if(bufReader != null)
					bufReader.close();
			}catch(IOException ioe)
			{}
			
			try
			{
				if(outWriter != null)
					outWriter.close();
			}catch(IOException ioe)
			{}
			
			try
			{
				if(socket != null)
					socket.close();
			}catch(IOException ioe)
			{}
		}
	}
  
  private static void log(String message)
	{
		// Writes to standard output only, not through JCSLog. The shutdown paths use it after
		// SystemContext.loggingEnabled has been turned off.
		System.out.println(message);
	}
  

	/** Stops the server's services from inside (a standby that hands over). */
	public void stop()
	{
		// Stops workers and services and then closes the listening socket through stopListening,
		// which also ends run's accept loop. No client reply is written.
		stopServerInternal();
	}
}
