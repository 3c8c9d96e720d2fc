/*
 * Lets the caller return the emitter at once while the socket exchange runs on the common
 * ForkJoinPool, so the request thread does not wait on the server. The emitter has no timeout. It
 * ends with complete() when the server closes the stream, or with completeWithError() on any
 * exception from opening, writing, reading or sending.
 */
package com.lanmeren.trinity.web.sse.trinityrpc;

import com.lanmeren.trinity.lib.api.TrinityRPCAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;


import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Sends one text command to the JCS server and hands each line of its answer on as an event,
 * stamped with the server's clock, until the server closes the connection.
 */
public class TrinityRPCSseEmitter implements Runnable {

	private final String ip;
	private final Integer port;
	private final boolean ssl;
	private final String command;
	/**
	 * A timeout of -1 means the emitter never times out, so a long answer is not cut off.
	 */
	private final SseEmitter emitter = new SseEmitter(-1L);

	private TrinityRPCSseEmitter(String ip, Integer port, boolean ssl, String command) {
		this.ip = ip;
		this.port = port;
		this.ssl = ssl;
		this.command = command;
	}

	public static SseEmitter newEmitter(String ip, Integer port, boolean ssl, String command) {
		TrinityRPCSseEmitter rpc = new TrinityRPCSseEmitter(ip, port, ssl, command);
		// The task is submitted before the emitter is returned.
		ForkJoinPool.commonPool().submit(rpc);
		return rpc.emitter;
	}

	@Override
	public void run() {
		try {
			// Created once per run, so all lines of one answer share the same timestamp source.
			TrinityRPCTimestamp timestamp = new TrinityRPCTimestamp();
			try (Socket s = TrinityRPCAPI.openSocket(ip, port, ssl);
					OutputStreamWriter out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
				// The newline ends the command. The flush pushes it to the server before the loop
				// blocks on readLine.
				out.write(command + "\n");
				out.flush();
				String line;
				while ((line = in.readLine()) != null) {
					send(timestamp, line);
				}
			}
			// Reached only after try-with-resources has closed the socket and streams, and only if
			// nothing threw.
			emitter.complete();
		} catch (Exception e) {
			emitter.completeWithError(e);
		}
	}

	private void send(TrinityRPCTimestamp timestamp, String line) throws IOException {
		// LinkedHashMap keeps time before msg in each event, for example {time=..., msg=line}.
		Map<String, Object> msg = new LinkedHashMap<>();
		msg.put("time", timestamp.getTimestamp());
		msg.put("msg", line);
		emitter.send(msg);
	}
}
