/*
 * Jetty core error handler that answers errors with HTTP status 200 and writes a short body. The
 * body is fixed text for 403 and 404; for any other code it is the code and the message. Each
 * rendered error is logged under the JettyStart logger name.
 */
package com.lanmeren.dis.service.jetty.handler;

import com.lanmeren.dis.service.jetty.JettyStart;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomErrorHandler extends ErrorHandler {
	private Logger log = LoggerFactory.getLogger(JettyStart.class);

	protected void writeErrorHtmlBody(Request request, Writer writer, int code, String message, Throwable cause,
			boolean showStacks) throws IOException {
		message = (message == null) ? "" : message;
		if (403 == code) {
			writer.write("Resource Forbidden");
		} else if (404 == code) {
			writer.write("Not Found!");
		} else {
			writer.write("Code: " + code + "\n");
			write(writer, message);
		}

		log.error(code + ": " + message);
	}

	@Override
	protected boolean generateAcceptableResponse(Request request, Response response, Callback callback, String method, List<Charset> charsets, int code, String message, Throwable cause) throws IOException {
		
		// The status is forced to 200 before the base class renders. The original value still
		// travels in code, so the body text and the log entry keep it.
		if (response.getStatus() != HttpStatus.OK_200) {
			response.setStatus(HttpStatus.OK_200);
		}
		return super.generateAcceptableResponse(request, response, callback, method, charsets, code, message, cause);
	}

}
