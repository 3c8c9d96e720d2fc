package com.lanmeren.dm.util;

import com.lanmeren.dm.core.DMPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends the statistics of a running DM task as UDP datagrams to the server of the statistics
 * element.
 */
public class DMPacketSender {

	private final String server;
	private final int port;

	public DMPacketSender(String server, int port) {
		this.server = server;
		this.port = port;
	}

	public void send(DMPacket packet) throws IOException {
		byte[] data = packet.getText().getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(server), port));
		}
	}
}
