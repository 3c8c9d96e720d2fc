/*
 * Transparent proxy servlet that forwards requests to its configured target using its own client
 * settings. It maps upstream failures to gateway errors. It also flushes streamed content straight
 * away when the outgoing response asks for unbuffered delivery.
 */
package com.lanmeren.dis.service.jetty.proxy;

import com.lanmeren.dis.service.jetty.JettyStart;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.ee10.proxy.ProxyServlet;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncProxyServlet extends ProxyServlet.Transparent {
	private static final long serialVersionUID = 1L;
	private Logger log = LoggerFactory.getLogger(JettyStart.class);
	
	/**
	 * Client used for upstream calls: a default TLS client factory so https targets can be
	 * reached, an 8 KiB request buffer, and a 60-second idle timeout.
	 */
	protected HttpClient newHttpClient() {
		SslContextFactory.Client clientfactory = new SslContextFactory.Client();
		HttpClient client = new HttpClient();
		client.setSslContextFactory(clientfactory);
		client.setRequestBufferSize(1024 * 8);
		client.setIdleTimeout(1000 * 60);
		return client;
	}

	protected void onProxyResponseFailure(HttpServletRequest clientRequest, HttpServletResponse proxyResponse,
	        Response serverResponse, Throwable failure) {

	    // Once headers are committed, no error status can be sent. Status -1 is Jetty's signal to
	    // abort the connection, and completing the async context ends the request.
	    if (proxyResponse.isCommitted()) {
	        try {
	            proxyResponse.sendError(-1);
	            AsyncContext asyncContext = clientRequest.getAsyncContext();
	            asyncContext.complete();
	        } catch (IOException e) {
	            log.error(getRequestId(clientRequest) + " could not close the connection, due to" + e.getMessage());
	        }
	    }  else {
	    	log.error("Proxy Error: " + failure.getMessage());
	        // A TimeoutException becomes 504 Gateway Timeout; any other failure becomes 502 Bad
	        // Gateway.
	        int status = failure instanceof TimeoutException ?
	            HttpStatus.GATEWAY_TIMEOUT_504 :
	            HttpStatus.BAD_GATEWAY_502;

	        // Drops any buffered upstream content so that only the error response is written.
	        proxyResponse.resetBuffer();
	        sendProxyResponseError(clientRequest, proxyResponse, status);
	    }
	}
	
	@Override
    protected void onResponseContent(HttpServletRequest request, HttpServletResponse response,
            Response proxyResponse, byte[] buffer, int offset, int length,
            Callback callback) {
        super.onResponseContent(request, response, proxyResponse, buffer, offset, length, callback);

        // When the client-facing response carries X-Accel-Buffering set to "no"
        // (case-insensitive), each chunk is flushed right after being passed on, instead of
        // waiting for the buffer to fill.
        String header = response.getHeader("X-Accel-Buffering");
        if ("no".equalsIgnoreCase(header)) {
            try {
                response.getOutputStream().flush();
            } catch (IOException e) {
            	log.error("Could not flush response buffer with request: " + getRequestId(request));
            }
        }
    }
}
