/*
 * Starts an RPC server on a given address, pairing each remote service interface with its
 * implementation class after loading the switches in Context. start must run before the server can
 * answer. stop works apart from it: it opens a command connection to the same ip and port and
 * sends "stop", so any instance built with that address can ask a running server to stop. main
 * starts one on the loopback address.
 */
package com.lanmeren.trinity.jfdserver;

import com.lanmeren.ac.ClientAuthenticationService;
import com.lanmeren.ac.ClientAuthenticationServiceV2;
import com.lanmeren.tcpcmd.CommandSession;
import com.lanmeren.tcprpc.RpcServer;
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
import com.lanmeren.trinity.dao.ISDSDAO;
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
import com.lanmeren.trinity.dao.impl.SDSDAOImpl;
import com.lanmeren.trinity.dao.impl.SPInfoDAO;
import com.lanmeren.trinity.dao.impl.TransRuleImpl;
import com.lanmeren.trinity.dao.impl.TransformDAOImpl;
import com.lanmeren.trinity.dao.impl.UpdaterDAOImpl;
import com.lanmeren.trinity.dao.impl.UserGroupDAOImpl;
import com.lanmeren.trinity.dao.impl.VersionControlImpl;
import com.lanmeren.trinity.hadoop.HBaseMetadataUtilImpl;
import com.lanmeren.trinity.hadoop.HdfsServiceImpl;
import com.lanmeren.trinity.hadoop.IHBaseMetadataUtil;
import com.lanmeren.trinity.hadoop.IHdfsService;
import com.lanmeren.trinity.sap.util.ISapUtil;
import com.lanmeren.trinity.sap.util.SapUtilImpl;

import java.io.IOException;

public class JFDServer {
	
	/**
	 * Created in start; it stays null until then and is not used by stop.
	 */
	private RpcServer server;
	/**
	 * Address that start listens on and that stop connects to.
	 */
	private String ip;
	private int port;
	
	/**
	 * Only records the address; nothing is opened until start.
	 */
	public JFDServer(String ip,int port){
		this.ip = ip;
		this.port = port;
	}
	
	/**
	 * Loads Context, registers the handlers and then starts listening; a failure to start is
	 * rethrown unchecked.
	 */
	public void start(){
		
		// A config load failure is only printed, so the server still starts, with Context's
		// default flags.
		try {
			Context.loadConfig();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// A new RpcServer is made on each call. Each setRpcHandler pairs an interface with the
		// implementation class named beside it, and every pair is set before server.start runs.
		server = new RpcServer();
		server.setRpcHandler(IBusEntityDAO.class, BusEntityDAOImpl.class);
		server.setRpcHandler(IDisMQDAO.class, DisMQDAOImpl.class);
		server.setRpcHandler(IHelpDAO.class, HelpDAOImpl.class);
		server.setRpcHandler(IJobDAO.class, JobDAOImpl.class);
		server.setRpcHandler(IMetadataDAO.class, MetadataDAOImpl.class);	
		server.setRpcHandler(IPermissionDAO.class, PermissionDAOImpl.class);
		server.setRpcHandler(IPluginDAO.class, PluginDAOImpl.class);
		server.setRpcHandler(IPluginletDAO.class, PluginletDAOImpl.class);	
		server.setRpcHandler(ITransformDAO.class, TransformDAOImpl.class);	
		server.setRpcHandler(ITransRule.class, TransRuleImpl.class);	
		server.setRpcHandler(IVersionControl.class, VersionControlImpl.class);	
		server.setRpcHandler(IDuplicateControl.class, DuplicateControlImpl.class);
		server.setRpcHandler(IPublishFileControl.class, PublishFileControlImpl.class);
		server.setRpcHandler(ISPInfoDAO.class,SPInfoDAO.class);
		server.setRpcHandler(IImpactAnalysis.class, ImpactAnalysisImpl.class);
		server.setRpcHandler(IAuditingService.class, AuditingServiceImpl.class);
		server.setRpcHandler(ILicenseUtil.class, LicenseUtilImpl.class);
		// SAP, HDFS and HBase utilities are exposed through the same server as the data access
		// handlers.
		server.setRpcHandler(ISapUtil.class, SapUtilImpl.class);
		server.setRpcHandler(IHdfsService.class, HdfsServiceImpl.class);
		server.setRpcHandler(IHBaseMetadataUtil.class, HBaseMetadataUtilImpl.class);
		server.setRpcHandler(IImpactAnalysisDiagram.class, ImpactAnalysisDiagramImpl.class);
		server.setRpcHandler(IFullTextSearchServies.class , FullTextSearchServies.class);
		server.setRpcHandler(IBigDataDAO.class , BigDataDAOImpl.class);
		server.setRpcHandler(ISDSDAO.class , SDSDAOImpl.class);
		server.setRpcHandler(IMutexDAO.class , MutexDAOImpl.class);
		server.setRpcHandler(IMutexCategoryDAO.class , MutexCategoryDAOImpl.class);
		server.setRpcHandler(IUserGroupDAO.class , UserGroupDAOImpl.class);
		server.setRpcHandler(INotificationDAO.class , NotificationDAOImpl.class);
		server.setRpcHandler(INotificationDAO2018.class , NotificationDAOImpl2018.class);
		server.setRpcHandler(IHKRuleDAO.class , HKRuleDAOImpl.class);
		server.setRpcHandler(IDryRunService.class , DryRunServiceImpl.class);
		server.setRpcHandler(IDisScheduleDAO.class , DisScheduleDAOImpl.class);
		server.setRpcHandler(IMetaVersionService.class , MetaVersionService.class);
		server.setRpcHandler(IExportAndImportUtil.class , ExportAndImportUtil.class);
		server.setRpcHandler(IUpdaterDAO.class , UpdaterDAOImpl.class);
		server.setRpcHandler(ILicenseUtil3.class , LicenseUtil3Impl.class);
		// Client authentication is registered under two interface types, each with its own
		// implementation class.
		server.setRpcHandler(ClientAuthenticationService.class, AuthcServiceImpl.class);
		server.setRpcHandler(ClientAuthenticationServiceV2.class, AuthcServiceV2Impl.class);
		try {
			server.start(ip,port);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Server failed to start on " + ip + ":" + port, e);
		}
	}
	
	/**
	 * Sends a stop command over a new CommandSession instead of using the server field, so the
	 * server must be reachable at ip:port. Any failure is printed and swallowed.
	 */
	public void stop(){
		try {
			// Opening the session throws if it cannot connect, which lands in the catch below.
			CommandSession s = new CommandSession(ip,port);
			s.send("stop");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		// Runs on the loopback address at port 19001; no shutdown hook is set here, so stopping
		// relies on stop or on ending the process.
		JFDServer server = new JFDServer("127.0.0.1",19001);
		server.start();
	}

}
