/*
 * Builds and re-targets proxy contexts in a Jetty handler tree. addProxyServlet mounts one proxy
 * servlet per context path and connector, named after the connector. resetProxyTo later finds that
 * servlet through the server given to setServer and swaps its target URL. addResetProxyServlet
 * mounts the servlet that triggers such resets, and findHandler is the tree search resetProxyTo
 * relies on.
 */
package com.lanmeren.dis.service.jetty.proxy;

import java.util.List;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyUtil {
	private static Logger log = LoggerFactory.getLogger(ProxyUtil.class);
	/**
	 * Must be set before resetProxyTo runs, since that method reads the handler tree from it.
	 */
	private static Server server = null;
	
	public static void setServer(Server value) {
		server = value;
	}

	// Create servlet of Web API proxy
	public static void addProxyServlet(Handler.Sequence root, String contextPath, String connectorName, String proxyURL) {
		ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		contextHandler.setContextPath(contextPath);

		ServletHolder holder = new ServletHolder(new AsyncProxyServlet());
		// The holder name embeds the connector, for example "AsyncProxyServlet@httpConnector",
		// which is how resetProxyTo finds it again.
		holder.setName("AsyncProxyServlet" + connectorName);
		holder.setInitParameter("idleTimeout", "60000");
		// proxyTo is the upstream base URL that requests arriving in this context are forwarded
		// to.
		holder.setInitParameter("proxyTo", proxyURL);
		holder.setInitParameter("prefix", "/");
		holder.setAsyncSupported(true);
		
		// In Jetty, a virtual host starting with "@" matches a connector name, so this context
		// only answers requests that arrive on that connector.
		contextHandler.addVirtualHosts(new String[]{connectorName});
		contextHandler.addServlet(holder, "/*");

		try {
			root.addHandler(contextHandler);
			log.info("============ Proxy URL: " + proxyURL + " ============");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Replace proxy URL of servlet for Web API.
	// Reference from Jetty Handler tree.
	public static void resetProxyTo(String contextPath, String connectorName, String url) {
		// Uses the first Handler.Sequence found depth-first and checks only its direct children.
		Handler.Sequence seqHandlers = findHandler(server.getHandler(), Handler.Sequence.class);
		if (seqHandlers == null) {
			log.error("Couldn't find appropricate handler instance from server.");
			return;
		}

		List<Handler> handlers = seqHandlers.getHandlers();
		for (Handler h : handlers) {
			if (h instanceof ServletContextHandler) {
				ServletContextHandler handler = (ServletContextHandler) h;
				if (handler.getContextPath().equals(contextPath)) {
					List<String> virtualHosts = handler.getVirtualHosts();
					if (virtualHosts.contains(connectorName)) {
						try {
							ServletHandler servletHandler = handler.getServletHandler();
							if (servletHandler != null) {
		                		ServletHolder holder = servletHandler.getServlet("AsyncProxyServlet" + connectorName);
								if (holder != null) {
									String oldURL = holder.getInitParameter("proxyTo");
									// The context is stopped and restarted only when the URL
									// actually changes, so the servlet starts again with the new
									// proxyTo parameter.
									if (!oldURL.equals(url)) {
										handler.stop();
										holder.setInitParameter("proxyTo", url);
										handler.start();
										log.info("Reset Proxy WebAPI URL: " + url);
									}
								}
		                	}

						} catch (Exception e) {
							// A failure while stopping, updating or restarting is logged by its
							// message only.
							log.error(e.getMessage());
						}
					}
				}
			}
		}
	}

	// Create servlet that resets the proxy URL on request.
	public static void addResetProxyServlet(Handler.Sequence root, String contextPath) {
		ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		contextHandler.setContextPath(contextPath);
		ServletHolder holder = new ServletHolder(new ResetProxyServlet());
		// Mapped to "/" as the context's default servlet, so any path under contextPath reaches
		// it.
		contextHandler.addServlet(holder, "/");
		try {
			root.addHandler(contextHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Depth-first search: it returns the handler itself if it matches, otherwise the first match
	 * among a container's children in order, or null if nothing matches.
	 */
	public static <T extends Handler> T findHandler(Handler handler, Class<T> targetClass) {
		if (handler == null) {
			return null;
		}
		
		if (targetClass.isInstance(handler)) {	
			return targetClass.cast(handler);
		}
		
		if (handler instanceof Handler.Container) {
			Handler.Container container = (Handler.Container) handler;
			for (Handler h : container.getHandlers()) {
				T result = findHandler(h, targetClass);
				if (result != null) {
					return result;
				}
			}
		}
		
		return null;
	}
}
