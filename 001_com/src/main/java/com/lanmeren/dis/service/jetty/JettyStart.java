/*
 * Boots an embedded Jetty server from jetty.xml in the configuration directory, then mounts proxy
 * routes, a root web app and the remaining wars under a single handler tree. doStart reads
 * directory names through PropertiesUtil and publishes derived paths as system properties. It
 * takes optional header-policy overrides from the disconfig table and writes the configured HTTP
 * and HTTPS ports back to that table. Only after these steps does it build the handler chain and
 * start the server. Every request first meets a constraint handler that forbids a few HTTP
 * methods, then a sequence of proxy routes, an EE8 context collection and an EE10 path-mapping
 * handler. doStop shuts down the server and thread pool that doStart set up, so it has an effect
 * only after doStart.
 */
package com.lanmeren.dis.service.jetty;

import com.lanmeren.db.util.ConnectionUtil;
import com.lanmeren.dis.common.util.PropertiesUtil;
import com.lanmeren.dis.service.jetty.filter.ResponseHeaderFilter;
import com.lanmeren.dis.service.jetty.filter.ResponseHeaderFilterEE8;
import com.lanmeren.dis.service.jetty.handler.CustomErrorHandler;
import com.lanmeren.dis.service.jetty.handler.CustomErrorHandlerEE8;
import com.lanmeren.dis.service.jetty.proxy.ProxyUtil;
import com.lanmeren.dis.service.jetty.proxy.WsServiceDTO;
import com.lanmeren.netservice.INetService;
import com.lanmeren.netservice.NetServerService;

import jakarta.servlet.DispatcherType;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletHandler;
import org.eclipse.jetty.ee10.servlet.SessionHandler;
import org.eclipse.jetty.ee10.servlet.security.ConstraintMapping;
import org.eclipse.jetty.ee10.servlet.security.ConstraintSecurityHandler;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.pathmap.PathSpec;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.security.Constraint;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.PathMappingsHandler;
import org.eclipse.jetty.util.resource.PathResourceFactory;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyStart extends NetServerService {
  private Logger log = LoggerFactory.getLogger(JettyStart.class);

  /**
   * Read once when the instance is built, so these system properties must be set before
   * construction; JettyStartMain sets the home and config ones before it creates a JettyStart.
   */
  private String server_home = System.getProperty("com.lanmeren.dis.server.home");
  private String server_cfg = System.getProperty("com.lanmeren.dis.server.config.dir");
  private String server_ip = System.getProperty("server.ip");
  /**
   * Stays null until doStart configures it from jetty.xml; doStop checks for null and does nothing
   * in that case.
   */
  private Server server = null;

  /**
   * Both are assigned in doStart before any web context is created, and both context builders
   * resolve war and temp locations against them.
   */
  private File war_path;
  private File tmp_path;

  /**
   * Defaults that stand only if jetty.xml defines no matching ServerConnector; whichever values
   * remain are stored in the database and used in the startup URLs.
   */
  private int httpPort = 8080;
  private int httpsPort = 9091;

  public static final String HTTP_CONNECTOR = "@httpConnector";
  public static final String SSL_CONNECTOR = "@sslConnector";

  public static final String[] DISALLOWED_HTTP_METHODS = {"OPTIONS", "TRACE", "TRACK"};
  
  /**
   * Static and mutable so doStart can swap in a non-empty disconfig value; the swap is visible to
   * every reader in the JVM.
   */
  public static String  JETTY_CSP="default-src 'self'; img-src 'self' data:; font-src 'self' data:; connect-src 'self'; script-src 'self' 'unsafe-eval' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; frame-ancestors 'none'; base-uri 'self'; object-src 'none'; form-action 'self'; block-all-mixed-content; report-uri /csp-report;";

  /**
   * Unlike the other two policies, doStart never replaces this one.
   */
  public static String JETTY_CSP_FOR_GROOVY = "default-src 'self'; img-src 'self' data:; font-src 'self' data:; connect-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; frame-ancestors 'none'; base-uri 'self'; object-src 'none'; form-action 'self'; block-all-mixed-content; report-uri /csp-report;";

  public static String  JETTY_PERMPOL="camera=(), microphone=(), geolocation=(), payment=(), usb=(), bluetooth=()";

  /**
   * Builds one ConstraintMapping per disallowed method, all covering every path with
   * Constraint.FORBIDDEN, so the request is rejected regardless of user or role.
   */
  private ConstraintSecurityHandler createConstraintHandler() {
    ConstraintSecurityHandler handler = new ConstraintSecurityHandler();
    for (String method : DISALLOWED_HTTP_METHODS) {
      ConstraintMapping mapping = new ConstraintMapping();
      mapping.setPathSpec("/*");
      mapping.setMethod(method);
      mapping.setConstraint(Constraint.FORBIDDEN);
      handler.addConstraintMapping(mapping);
    }
    return handler;
  }

  /**
   * The war and its temp directory share the war's name, e.g. app.war resolves to war_path/app.war
   * and tmp_path/app.war, so doStart must have set both paths first.
   */
  private WebAppContext createWebContext(PathMappingsHandler pathHandler, String contextPath,
      String war) throws Exception {
    File war_file = new File(war_path, war);
    File tmp_file = new File(tmp_path, war);
    WebAppContext wac = new WebAppContext(war_file.getPath(), contextPath);
    wac.setServer(server);
    wac.setParentLoaderPriority(false);
    wac.setTempDirectory(tmp_file);
    String mappingPath = contextPath.endsWith("/") ? contextPath + "*" : contextPath + "/*";
    // Registering with the path handler is what makes an EE10 context reachable; no collection
    // holds it.
    pathHandler.addMapping(PathSpec.from(mappingPath), wac);
    // Reuses the context's session handler when present, otherwise installs a new one, so the
    // cookie settings below always apply.
    SessionHandler sessionHandler = wac.getSessionHandler();
    if (sessionHandler == null) {
      sessionHandler = new SessionHandler();
      wac.setSessionHandler(sessionHandler);
    }
    sessionHandler.setHttpOnly(true);
    sessionHandler.setSameSite(HttpCookie.SameSite.STRICT);
    wac.setErrorHandler(new CustomErrorHandler());
    return wac;
  }

  /**
   * EE8 counterpart of createWebContext; it does not register the context anywhere, so the caller
   * must add it to a handler collection.
   */
  private org.eclipse.jetty.ee8.webapp.WebAppContext createEE8WebContext(String contextPath,
      String war) throws Exception {
    File war_file = new File(war_path, war);
    File tmp_file = new File(tmp_path, war);
    org.eclipse.jetty.ee8.webapp.WebAppContext wac =
        new org.eclipse.jetty.ee8.webapp.WebAppContext(war_file.getPath(), contextPath);
    wac.setServer(server);
    wac.setParentLoaderPriority(false);
    wac.setTempDirectory(tmp_file);
    org.eclipse.jetty.ee8.nested.SessionHandler sessionHandler = wac.getSessionHandler();
    if (sessionHandler == null) {
      sessionHandler = new org.eclipse.jetty.ee8.nested.SessionHandler();
      wac.setSessionHandler(sessionHandler);
    }
    sessionHandler.setHttpOnly(true);
    sessionHandler.setSameSite(HttpCookie.SameSite.STRICT);
    wac.setErrorHandler(new CustomErrorHandlerEE8());
    return wac;
  }

  /**
   * Mounts each entry of the war directory at "/" plus its name minus ".war", e.g. sales.war at
   * /sales; an entry without that suffix keeps its full name. A missing directory is logged and
   * nothing is mounted.
   */
  private void startWebApps(PathMappingsHandler pathHandler, File webAppPath,
      ContextHandlerCollection chc) throws Exception {
    if (!webAppPath.exists()) {
      log.error("The web app path not exist, path: " + webAppPath.getPath());
      return;
    }
    File[] warPaths = webAppPath.listFiles();
    for (File war : warPaths) {
      String warName = war.getName();
      // The home war is mounted at "/" by doStart, so it is skipped here to avoid a second
      // context.
      if ("com.lanmeren.trinity.home.war".equals(warName)) {
        continue;
      }
      String contextPath = "/" + warName.replace(".war", "");
      // Only metaman.war runs on the EE8 stack and joins the context collection; every other war
      // becomes an EE10 context in the path handler.
      if("metaman.war".equals(warName)) {
        org.eclipse.jetty.ee8.webapp.WebAppContext wac = createEE8WebContext(contextPath, warName);
        // Turns off directory listings from the default servlet.
        wac.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
        chc.addHandler(wac);
        // SAMEORIGIN lets these apps be framed by same-origin pages, while the home context gets
        // DENY.
        addFilter(wac, "SAMEORIGIN");
      } else {
        WebAppContext wac = createWebContext(pathHandler, contextPath, warName);
        wac.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
        addFilter(wac, "SAMEORIGIN");
      }
    }
  }

  /**
   * Applies the response-header filter to every path for direct requests only; forwards, includes
   * and error dispatches skip it, and the mode reaches the filter as its MODE init parameter.
   */
  private void addFilter(WebAppContext wCtx, String mode) {
    ServletHandler handler = wCtx.getServletHandler();
    FilterHolder fh = handler.addFilterWithMapping(ResponseHeaderFilter.class, "/*",
        EnumSet.of(DispatcherType.REQUEST));
    fh.setInitParameter("MODE", mode);
  }

  private void addFilter(org.eclipse.jetty.ee8.webapp.WebAppContext wCtx, String mode) {
    org.eclipse.jetty.ee8.servlet.ServletHandler handler = wCtx.getServletHandler();
    org.eclipse.jetty.ee8.servlet.FilterHolder fh = handler.addFilterWithMapping(
        ResponseHeaderFilterEE8.class, "/*", EnumSet.of(javax.servlet.DispatcherType.REQUEST));
    fh.setInitParameter("MODE", mode);
  }

  /**
   * The steps run in a fixed order: properties and paths, database overrides, server
   * configuration, port recording, JMX, zipped-app startup, handler tree, then start. Any
   * exception stops the sequence.
   */
  @Override
  public INetService.ServerStatus doStart() {
    try {
      String log_dir = PropertiesUtil.getSource("SET.DIS_LOGS_DIR");
      String war_dir = PropertiesUtil.getSource("SET.DIS_WAR_DIR");
      String tmp_dir = PropertiesUtil.getSource("SET.DIS_WORK_DIR");
      File log_path = new File(server_home, log_dir);
      File data_path = new File(server_home, "data");

      // Set before jetty.xml is parsed and the contexts are created, so anything in them that
      // reads these properties sees resolved paths.
      System.setProperty("jetty.logs", log_path.getPath());
      System.setProperty("data.dir", data_path.getPath());
      System.setProperty("jdbc.dir", new File(data_path, "jdbc").getPath());
      System.setProperty("software.dir", new File(data_path, "software").getPath());
      System.setProperty("extlib.dir", new File(data_path, "extlib").getPath());
      System.setProperty("trinity.prop", new File(server_cfg, "trinity.properties").getPath());
      System.setProperty("model.prop", new File(server_cfg, "model.properties").getPath());
      System.setProperty("comparereport.dir", new File(data_path, "comparereport").getPath());
      System.setProperty("metaman.model.prop", new File(server_cfg, "metaman.model.properties").getPath());
      System.setProperty("trinity.home.prop", new File(server_cfg, "trinity.home.properties").getPath());
      System.setProperty("metaman.home.prop", new File(server_cfg, "metaman.home.properties").getPath());
      war_path = new File(server_home, war_dir);
      tmp_path = new File(server_home, tmp_dir);

      String cspSetting= getDisConfig("jettystart","jettyCSP");
      // Applied only when the database returns a non-empty value; a missing row, no connection or
      // a SQL error keeps the built-in policy.
      if(cspSetting != null && cspSetting.length()>0)
        JETTY_CSP = cspSetting;

      String permPolSetting= getDisConfig("jettystart","jettyPERMPOL");
      if(permPolSetting != null && permPolSetting.length()>0)
        JETTY_PERMPOL = permPolSetting;

      File cfgFile = new File(server_cfg, "jetty.xml");
      Path path = Paths.get(cfgFile.getAbsolutePath());
      Resource resource = new PathResourceFactory().newResource(path);
      XmlConfiguration xmlConfig = new XmlConfiguration(resource);
      // Builds whatever object the root of jetty.xml describes; the cast requires that root to be
      // a Server.
      server = (Server) xmlConfig.configure();
      // Get http/https port
      for (Connector con : server.getConnectors()) {
        // Only ServerConnectors count. A default protocol of "ssl" (any case) sets the HTTPS port,
        // any other sets the HTTP port, and with several of one kind the last one wins.
        if (con instanceof ServerConnector scCon) {
          if ("ssl".equalsIgnoreCase(scCon.getDefaultProtocol())) {
            httpsPort = scCon.getPort();
          } else {
            httpPort = scCon.getPort();
          }
        }
      }
      // Update serverHttpPort and serverHttpsPort in DB
      upsertPortInfo(httpPort, httpsPort);
      // The cast requires jetty.xml to supply a QueuedThreadPool.
      QueuedThreadPool pool = (QueuedThreadPool) server.getThreadPool();
      pool.start();
      // Registering the container as both listener and bean exposes the server's components
      // through the platform MBean server.
      MBeanContainer mbContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
      server.addEventListener(mbContainer);
      server.addBean(mbContainer);
      String httpURL = "http://" + server_ip + ":" + httpPort;
      String httpsURL = "https://" + server_ip + ":" + httpsPort;
      ZipAppUtil zipAppUtil = new ZipAppUtil(server_home, httpURL, httpsURL);
      zipAppUtil.processStartUp();
      
      // The constraint handler wraps the root sequence, so forbidden methods are refused before
      // any proxy or web app sees the request.
      Handler.Sequence root = new Handler.Sequence();
      ConstraintSecurityHandler constraintHandler = createConstraintHandler();
      constraintHandler.setHandler(root);
      server.setHandler(constraintHandler);
      // Proxy routes are added before the collection and path handler, so Handler.Sequence offers
      // a request to them first.
      addProxyServlet(root, zipAppUtil.getServiceList());
      PathMappingsHandler pathHandler = new PathMappingsHandler();
      ContextHandlerCollection chc = new ContextHandlerCollection();
      root.addHandler(chc);
      root.addHandler(pathHandler);
      WebAppContext homeCtx = createWebContext(pathHandler, "/", "com.lanmeren.trinity.home.war");
      homeCtx.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
      addFilter(homeCtx, "DENY");
      startWebApps(pathHandler, war_path, chc);

      // Registers a JVM shutdown hook that stops the server.
      server.setStopAtShutdown(true);
      server.start();
  
      log.info("============ DIS Web Server is started ============");
    } catch (Exception e) {
      log.error("Jetty Server start error.", e);
      // Issues the inherited stop command and reports STOP, so a partly built server is not
      // reported as running.
      this.executeCommand("-stop");
      return INetService.ServerStatus.STOP;
    }
    return INetService.ServerStatus.RUNNING;
  }

  /**
   * Hands the server to ProxyUtil, then adds one proxy route per service at "/" plus its name. The
   * match on protocol is exact and case-sensitive, so a service whose protocol is neither "http"
   * nor "https" is skipped. The reset route is added only when the list is non-empty.
   */
  private void addProxyServlet(Handler.Sequence root, List<WsServiceDTO> serviceList) throws Exception {
    ProxyUtil.setServer(server);
    if (serviceList != null && serviceList.size() > 0) {
      serviceList.forEach(service -> {
        if (service.getSerivceprotocol().equals("http")) {
          ProxyUtil.addProxyServlet(root, "/" + service.getSerivcename(), HTTP_CONNECTOR,
              service.getURL());
        } else if (service.getSerivceprotocol().equals("https")) {
          ProxyUtil.addProxyServlet(root, "/" + service.getSerivcename(), SSL_CONNECTOR,
              service.getURL());
        }
      });
      ProxyUtil.addResetProxyServlet(root, "/RESET_PROXY_URL");
      log.info("============ Trinity Service Proxy Started ============");
    } else {
      log.warn("============ No Trinity Service To Add Proxy ============");
    }
  }

  /**
   * The thread pool is stopped after the server so that server shutdown can still use its threads.
   */
  @Override
  public void doStop() {
    try {
      if (server != null) {
        server.stop();
        // doStart started the pool itself, so stopping the server leaves it running.
        ((QueuedThreadPool) server.getThreadPool()).stop();
        log.info("============ Stop Jetty server ============");
      }
    } catch (Exception e) {
      log.error("Jetty Server stop error.", e);
    }
  }

  /**
   * Reload does nothing; the running server keeps its configuration.
   */
  @Override
  public void doReload() {

  }

  /**
   * Writes both ports as decimal strings, e.g. 8080 becomes "8080". With no connection it returns
   * quietly, and errors are printed but not thrown, so startup continues either way.
   */
  private void upsertPortInfo(int httpPort, int httpsPort) {
    Connection conn = null;
    try {
      conn = ConnectionUtil.getConnection();
      if (conn == null) {
        return;
      }
      upsert(conn, "server", "serverHttpPort", httpPort + "");
      upsert(conn, "server", "serverHttpsPort", httpsPort + "");
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (conn != null) {
          conn.close();
        }
      } catch (SQLException e) {
      }
    }
  }
  
	/**
	 * Returns the value of the first matching row, or null when there is no connection, no row or
	 * a SQL error. Try-with-resources closes the statement, then the connection.
	 */
	private String getDisConfig(String module, String configname) {
		String result = null;
		String query = "SELECT value FROM public.disconfig WHERE module = ? AND configname = ?";
	    try(Connection con = ConnectionUtil.getConnection(); PreparedStatement p = con == null ? null : con.prepareStatement(query)) {
	        if (p == null) {
	            return null;
	        }
	        p.setString(1, module);
          	p.setString(2, configname);
          	ResultSet rs = p.executeQuery();
          	if(rs.next()) {
          		result = rs.getString("value");
          	}
    	} catch (SQLException e) {
			e.printStackTrace();
		}
	    return result;
	}

  /**
   * Tries an update first and inserts only when no row matched. On the first start the update
   * returns 0 and a row is inserted; later starts overwrite it. Errors are printed and swallowed.
   */
  private void upsert(Connection con, String module, String configname, String value) {
    String updateSQL = "UPDATE disconfig SET value=? WHERE module=? and configname=?";
    String insertSQL = "INSERT INTO disconfig(module, configname, value) VALUES (?, ?, ?)";
    PreparedStatement ps1 = null;
    PreparedStatement ps2 = null;
    try {
      ps1 = con.prepareStatement(updateSQL);
      ps1.setString(1, value);
      ps1.setString(2, module);
      ps1.setString(3, configname);
      int ret = ps1.executeUpdate();
      if (ret == 0) {
        ps2 = con.prepareStatement(insertSQL);
        ps2.setString(1, module);
        ps2.setString(2, configname);
        ps2.setString(3, value);
        ps2.execute();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Statements are closed in reverse order of creation, each in its own try so one failure
      // does not skip the other.
      try {
        if (ps2 != null) {
          ps2.close();
        }
      } catch (SQLException e) {
      }
      try {
        if (ps1 != null) {
          ps1.close();
        }
      } catch (SQLException e) {
      }
    }
  }

  /**
   * Runs the action on a new instance, not on this one, through the executeCommand inherited from
   * NetServerService.
   */
  public void run(String action) {
    JettyStart jetty = new JettyStart();
    jetty.executeCommand(action);
  }
}
