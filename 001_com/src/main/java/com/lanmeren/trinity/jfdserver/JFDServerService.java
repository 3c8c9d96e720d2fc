/*
 * Runs the RPC server. run builds a fresh instance and stores it in the static server field. It
 * gives that instance the bind address and port from system properties, then passes the command to
 * the inherited executeCommand. The start hook doStart loads configuration, sets the external rule
 * jar path and binds each RPC interface to its implementation class. It then launches a background
 * thread that calls the impact analysis service back over RPC. Stop, reload and di do nothing, and
 * getStatus reports RUNNING in every state.
 */
package com.lanmeren.trinity.jfdserver;

import com.lanmeren.ac.ClientAuthenticationService;
import com.lanmeren.ac.ClientAuthenticationServiceV2;
import com.lanmeren.dm.transformer.rule.TRRuleFactory;
import com.lanmeren.license.function.StartupInterface;
import com.lanmeren.netservice.INetService;
import com.lanmeren.netservice.NetServerService;
import com.lanmeren.tcprpc.InstanceType;
import com.lanmeren.tcprpc.RpcSession;
import com.lanmeren.trinity.dao.IAuditingService;
import com.lanmeren.trinity.dao.IBigDataDAO;
import com.lanmeren.trinity.dao.IBusEntityDAO;
import com.lanmeren.trinity.dao.IDisMQDAO;
import com.lanmeren.trinity.dao.IDisScheduleDAO;
import com.lanmeren.trinity.dao.IDryRunService;
import com.lanmeren.trinity.dao.IDuplicateControl;
import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.dao.IFullTextSearchServies;
import com.lanmeren.trinity.dao.IHKRuleDAO;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.dao.IImpactAnalysis;
import com.lanmeren.trinity.dao.IImpactAnalysisDiagram;
import com.lanmeren.trinity.dao.IJobDAO;
import com.lanmeren.trinity.dao.ILicenseUtil;
import com.lanmeren.trinity.dao.ILicenseUtil3;
import com.lanmeren.trinity.dao.IMetaVersionService;
import com.lanmeren.trinity.dao.IMetadataDAO;
import com.lanmeren.trinity.dao.IMutexCategoryDAO;
import com.lanmeren.trinity.dao.IMutexDAO;
import com.lanmeren.trinity.dao.INotificationDAO;
import com.lanmeren.trinity.dao.INotificationDAO2018;
import com.lanmeren.trinity.dao.IPermissionDAO;
import com.lanmeren.trinity.dao.IPluginDAO;
import com.lanmeren.trinity.dao.IPluginletDAO;
import com.lanmeren.trinity.dao.IPublishFileControl;
import com.lanmeren.trinity.dao.ISPInfoDAO;
import com.lanmeren.trinity.dao.ITransRule;
import com.lanmeren.trinity.dao.ITransformDAO;
import com.lanmeren.trinity.dao.IUpdaterDAO;
import com.lanmeren.trinity.dao.IUserGroupDAO;
import com.lanmeren.trinity.dao.IVersionControl;
import com.lanmeren.trinity.dao.impl.AuditingServiceImpl;
import com.lanmeren.trinity.dao.impl.AuthcServiceImpl;
import com.lanmeren.trinity.dao.impl.AuthcServiceV2Impl;
import com.lanmeren.trinity.dao.impl.BigDataDAOImpl;
import com.lanmeren.trinity.dao.impl.BusEntityDAOImpl;
import com.lanmeren.trinity.dao.impl.DisMQDAOImpl;
import com.lanmeren.trinity.dao.impl.DisScheduleDAOImpl;
import com.lanmeren.trinity.dao.impl.DryRunServiceImpl;
import com.lanmeren.trinity.dao.impl.DuplicateControlImpl;
import com.lanmeren.trinity.dao.impl.ExportAndImportUtil;
import com.lanmeren.trinity.dao.impl.FullTextSearchServies;
import com.lanmeren.trinity.dao.impl.HKRuleDAOImpl;
import com.lanmeren.trinity.dao.impl.HelpDAOImpl;
import com.lanmeren.trinity.dao.impl.ImpactAnalysisDiagramImpl;
import com.lanmeren.trinity.dao.impl.ImpactAnalysisImpl;
import com.lanmeren.trinity.dao.impl.JobDAOImpl;
import com.lanmeren.trinity.dao.impl.LicenseUtil3Impl;
import com.lanmeren.trinity.dao.impl.LicenseUtilImpl;
import com.lanmeren.trinity.dao.impl.MetaVersionService;
import com.lanmeren.trinity.dao.impl.MetadataDAOImpl;
import com.lanmeren.trinity.dao.impl.MutexCategoryDAOImpl;
import com.lanmeren.trinity.dao.impl.MutexDAOImpl;
import com.lanmeren.trinity.dao.impl.NotificationDAOImpl;
import com.lanmeren.trinity.dao.impl.NotificationDAOImpl2018;
import com.lanmeren.trinity.dao.impl.PermissionDAOImpl;
import com.lanmeren.trinity.dao.impl.PluginDAOImpl;
import com.lanmeren.trinity.dao.impl.PluginletDAOImpl;
import com.lanmeren.trinity.dao.impl.PublishFileControlImpl;
import com.lanmeren.trinity.dao.impl.SPInfoDAO;
import com.lanmeren.trinity.dao.impl.TransRuleImpl;
import com.lanmeren.trinity.dao.impl.TransformDAOImpl;
import com.lanmeren.trinity.dao.impl.UpdaterDAOImpl;
import com.lanmeren.trinity.dao.impl.UserGroupDAOImpl;
import com.lanmeren.trinity.dao.impl.VersionControlImpl;
import com.lanmeren.trinity.hadoop.HBaseMetadataUtilImpl;
import com.lanmeren.trinity.hadoop.HdfsServiceImpl;
import com.lanmeren.trinity.hadoop.HiveMetadataServiceImpl;
import com.lanmeren.trinity.hadoop.IHBaseMetadataUtil;
import com.lanmeren.trinity.hadoop.IHdfsService;
import com.lanmeren.trinity.hadoop.IHiveMetadataService;
import com.lanmeren.trinity.http.IHttpNotifyManagement;
import com.lanmeren.trinity.http.impl.HttpNotifyManagementImpl;
import com.lanmeren.trinity.sap.util.ISapUtil;
import com.lanmeren.trinity.sap.util.SapUtilImpl;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JFDServerService extends NetServerService implements StartupInterface {
	private static final Logger log = LoggerFactory.getLogger(JFDServerService.class); 
	/**
	 * Assigned by run. doStart registers the authentication handlers through this field, so it
	 * must be set before doStart runs, or those two calls throw NullPointerException.
	 */
	private static JFDServerService server;
	
	public void run( String arg ) {
		try {
			// executeCommand runs on this new instance, not on the instance that main created and
			// called run on.
			JFDServerService.server = new JFDServerService();
			JFDServerService.server.ip = System.getProperty( "server.ip" );
			JFDServerService.server.port =  System.getProperty( "server.port" );
			// Boolean.valueOf is true only for "true", ignoring case. An unset all.ip gives false
			// and keeps the server.ip value; true replaces it with "*".
			boolean isAllIp = Boolean.valueOf(System.getProperty("all.ip"));
			if (isAllIp) {
				JFDServerService.server.ip = "*";
			}
			// run the requested command (-start / -stop)
			JFDServerService.server.executeCommand( arg );
		} catch (Exception e) {
			log.error("Error in JFDesigner Server: ", e);
		}
	}

	@Override
	public INetService.ServerStatus doStart() {
		try {
			// A configuration load failure is only printed, and startup goes on to register the
			// handlers.
			Context.loadConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Uses extlib.dir, which JFDServerMain sets to the data/extlib folder under dis.home. The
		// fallback builds the same path from com.lanmeren.dis.server.home when extlib.dir is
		// absent.
		TRRuleFactory.extRuleJarRootPath = System.getProperty("extlib.dir", System.getProperty("com.lanmeren.dis.server.home") + File.separator + "data" + File.separator + "extlib");

		// Each call pairs an interface that clients ask for with the class that implements it on
		// the server side.
		setRpcHandler(IBusEntityDAO.class, BusEntityDAOImpl.class);
		setRpcHandler(IDisMQDAO.class, DisMQDAOImpl.class);
		setRpcHandler(IHelpDAO.class, HelpDAOImpl.class);
		setRpcHandler(IJobDAO.class, JobDAOImpl.class);
		setRpcHandler(IMetadataDAO.class, MetadataDAOImpl.class);
		setRpcHandler(IPermissionDAO.class, PermissionDAOImpl.class);
		setRpcHandler(IPluginDAO.class, PluginDAOImpl.class);
		setRpcHandler(IPluginletDAO.class, PluginletDAOImpl.class);
		setRpcHandler(ITransformDAO.class, TransformDAOImpl.class);
		setRpcHandler(ITransRule.class, TransRuleImpl.class);
		setRpcHandler(IVersionControl.class, VersionControlImpl.class);
		setRpcHandler(IDuplicateControl.class, DuplicateControlImpl.class);
		setRpcHandler(IPublishFileControl.class, PublishFileControlImpl.class);
		setRpcHandler(ISPInfoDAO.class, SPInfoDAO.class);
		setRpcHandler(IImpactAnalysis.class, ImpactAnalysisImpl.class);
		setRpcHandler(IAuditingService.class, AuditingServiceImpl.class);
		setRpcHandler(ILicenseUtil.class, LicenseUtilImpl.class);
		setRpcHandler(ISapUtil.class, SapUtilImpl.class);
		setRpcHandler(IHdfsService.class, HdfsServiceImpl.class);
		setRpcHandler(IHBaseMetadataUtil.class, HBaseMetadataUtilImpl.class);
		setRpcHandler(IHiveMetadataService.class, HiveMetadataServiceImpl.class);
		setRpcHandler(IImpactAnalysisDiagram.class, ImpactAnalysisDiagramImpl.class);
		setRpcHandler(IFullTextSearchServies.class, FullTextSearchServies.class);
		setRpcHandler(IBigDataDAO.class, BigDataDAOImpl.class);
		setRpcHandler(IMutexDAO.class, MutexDAOImpl.class);
		setRpcHandler(IMutexCategoryDAO.class, MutexCategoryDAOImpl.class);
		setRpcHandler(IUserGroupDAO.class, UserGroupDAOImpl.class);
		setRpcHandler(INotificationDAO.class, NotificationDAOImpl.class);
		setRpcHandler(INotificationDAO2018.class, NotificationDAOImpl2018.class);
		setRpcHandler(IHKRuleDAO.class, HKRuleDAOImpl.class);
		setRpcHandler(IDryRunService.class, DryRunServiceImpl.class);
		setRpcHandler(IDisScheduleDAO.class, DisScheduleDAOImpl.class);
		setRpcHandler(IMetaVersionService.class, MetaVersionService.class);
		
		// Export and import is registered only when Context.bJCSLiteVersion is false; in lite mode
		// this class registers no handler for IExportAndImportUtil.
		if (!Context.bJCSLiteVersion) {
			setRpcHandler(IExportAndImportUtil.class, ExportAndImportUtil.class);
		}
		
		setRpcHandler(IUpdaterDAO.class, UpdaterDAOImpl.class);
		setRpcHandler(ILicenseUtil3.class, LicenseUtil3Impl.class);
		setRpcHandler(IHttpNotifyManagement.class, HttpNotifyManagementImpl.class);
		
		// Registered through the static server rather than through this, which relies on run
		// having assigned it.
		server.setRpcHandler(ClientAuthenticationService.class, AuthcServiceImpl.class);
		server.setRpcHandler(ClientAuthenticationServiceV2.class, AuthcServiceV2Impl.class);
		
		// The thread is started and not awaited, so RUNNING is returned while it may still be
		// connecting.
		initImpactAnalysis();
		
		log.info("============ Start UIAP Server ============");
		return INetService.ServerStatus.RUNNING;
	}

	/**
	 * Stop, reload and di are empty hooks; nothing is released or re-read here.
	 */
	@Override
	public void doStop() {}

	@Override
	public void doReload() {}

	@Override
	public void di(String conf) throws Exception {}

	@Override
	public int getStatus() {
		// Constant: it reports RUNNING even before doStart or after a stop command.
		return INetService.ServerStatus.RUNNING.status;
	}
	
	private void initImpactAnalysis() {
		Thread th = new Thread(new ImpactAnalysisThread());
		// Marked as a daemon so this one-off call never keeps the JVM alive on its own.
		th.setDaemon(true);
		th.start();
	}

	class ImpactAnalysisThread implements Runnable {
		@Override
		public void run() {
			log.info("Init ImpactAnalysis Service");
			// Reads the raw server.ip property, not the "*" that run may have stored in the field.
			// With all.ip true, the connection still goes to whatever server.ip holds.
			String ip = System.getProperty("server.ip");
			Integer port = Integer.valueOf(System.getProperty("server.port"));
			try {
				RpcSession session = new RpcSession(ip, port);
				try {
					// Obtains a proxy for the server's own impact analysis handler and passes null
					// as the job step uid.
					IImpactAnalysis ayalysis = session.getService(IImpactAnalysis.class, InstanceType.ThreadLocal);
					ayalysis.impactAnalysisByJobStepUid(null);
				} finally {
					// The finally block closes the session even when the call throws.
					session.close();
				}
			} catch (Exception e) {
				// Only the message is logged, without a stack trace, and the failure does not
				// change the reported server status.
				log.error("Init ImpactAnalysis Error : " + e.getMessage());
			}
		}
	}
}
