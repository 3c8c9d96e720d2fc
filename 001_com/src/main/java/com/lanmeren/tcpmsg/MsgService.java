package com.lanmeren.tcpmsg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves one connection of a MsgServer. Each message read goes to onData when it carries data,
 * else to onCommand; then the messages they return and the answer om are written. The session ends
 * when RUNNING is cleared or the client closes.
 */
public abstract class MsgService extends Thread {

	private static final Logger log = LoggerFactory.getLogger(MsgService.class);

	protected final Socket sckt;
	protected final MsgServer server;
	protected final InputStream is;
	protected final OutputStream os;
	protected boolean RUNNING = true;

	public MsgService(Socket sckt, MsgServer server) throws IOException {
		this.sckt = sckt;
		this.server = server;
		this.is = new BufferedInputStream(sckt.getInputStream());
		this.os = new BufferedOutputStream(sckt.getOutputStream());
	}

	protected abstract List<MsgObject> onCommand(MsgObject im, MsgObject om) throws IOException;

	protected abstract List<MsgObject> onData(MsgObject im, MsgObject om) throws IOException;

	@Override
	public void run() {
		try {
			while (RUNNING) {
				MsgObject im = new MsgObject();
				MsgUtil.readData(is, im);
				MsgObject om = new MsgObject();
				List<MsgObject> out = (im.msg >= 0 || im.msg == MsgInterface.MSG_DATA) ? onData(im, om) : onCommand(im, om);
				if (out != null) {
					for (MsgObject mo : out) {
						MsgUtil.writeData(os, mo);
					}
				}
				MsgUtil.writeData(os, om);
			}
		} catch (EOFException | SocketException e) {
			// the client closed the connection
		} catch (IOException e) {
			log.error("Message service error", e);
		} finally {
			try {
				sckt.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
}
