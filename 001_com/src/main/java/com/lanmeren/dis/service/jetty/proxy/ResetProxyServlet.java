/*
 * On GET, re-targets proxy contexts using the service records whose name equals the Referer
 * header, then answers "OK".
 */
package com.lanmeren.dis.service.jetty.proxy;

import com.lanmeren.db.util.ConnectionUtil;
import com.lanmeren.dis.service.jetty.dao.WsServiceDAO;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetProxyServlet extends HttpServlet {
	private static final long serialVersionUID = -8450011071897170738L;
	private static Logger log = LoggerFactory.getLogger(ResetProxyServlet.class);
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The Referer value is used verbatim as the service name and as the context path, so
		// "orders" targets context "/orders".
		String referer = request.getHeader("Referer");
		if (referer != null) {
			String requestURL = request.getRequestURL().toString();
			try(Connection connection = ConnectionUtil.getConnection()) {
				WsServiceDAO dao = new WsServiceDAO();
				dao.getByServiceName(connection, referer).forEach(service->{
					// The request scheme picks the connector: an http request updates only http
					// services on "@httpConnector", and an https request updates only https
					// services on "@sslConnector".
					if (requestURL.startsWith("http:") && "http".equals(service.getSerivceprotocol())) {
						ProxyUtil.resetProxyTo("/"+referer, "@httpConnector", service.getURL());
					} else if (requestURL.startsWith("https:") && "https".equals(service.getSerivceprotocol())) {
						ProxyUtil.resetProxyTo("/"+referer, "@sslConnector", service.getURL());
					}
				});
			}catch(SQLException e) {
				e.printStackTrace();
				// A database failure returns 500. Every other outcome, including a missing Referer
				// or no matching service, answers "OK".
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
		} else {
			log.warn("Unsupport origin.");
		}
		response.setContentType("text/html;charset=utf-8");
		response.getWriter().write("OK");
	}
}
