/*
 * Servlet-API (EE8) counterpart of the custom error handler. It answers errors with status 200 and
 * a plain-text body naming the original code, and it logs each one under the JettyStart logger
 * name.
 */
package com.lanmeren.dis.service.jetty.handler;

import com.lanmeren.dis.service.jetty.JettyStart;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.nested.ErrorHandler;
import org.eclipse.jetty.ee8.nested.Request;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomErrorHandlerEE8 extends ErrorHandler {
	private Logger log = LoggerFactory.getLogger(JettyStart.class);

	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
	            throws IOException
	    {
	        // Skips when bytes were already sent or another handler already took the request,
	        // since the status and body can no longer be replaced.
	        if (response.isCommitted() || baseRequest.isHandled())
	            return;

	        // The code is read before the status is overwritten, so the body and the log still
	        // report the original code, for example 404.
	        int code = response.getStatus();

	        // The content type is switched to UTF-8 plain text only when the status is being
	        // rewritten; a 200 response keeps its existing type.
	        if (code != 200) {
	        	response.setStatus(HttpStatus.OK_200);
	        	response.setContentType("text/plain; charset=utf-8");
	        }

        	baseRequest.setHandled(true);
            // The message passed here is empty, so codes other than 403 and 404 produce only the
            // "Code: N" line.
            handleErrorPage(request, response.getWriter(), code, "");
            return;
	    }

	protected void writeErrorPage(HttpServletRequest request, Writer writer, int code, String message, boolean showStacks) throws IOException {
		message = (message == null) ? "" : message;
		if (403 == code) {
			writer.write("Resource Forbidden");
		} else if (404 == code) {
			writer.write("Not Found");
		} else {
			writer.write("Code: " + code + "\n");
			writer.write(message);
		}

		log.error(code + ": " + message);
	}

}
