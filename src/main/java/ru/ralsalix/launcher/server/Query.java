package ru.ralsalix.launcher.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Minecraft's query over UDP: a handshake gives the challenge, then the full stat gives the
 * server's keys and values.
 */
public class Query {

	private static final int TIMEOUT = 2500;
	private static final int SESSION = 1;

	private InetSocketAddress address;

	public void changeAddress(InetSocketAddress address) {

		this.address = address;

	}

	/**
	 * Never null: empty when the server does not answer.
	 */
	public Map<String, String> sendQueryRequest() {

		Map<String, String> values = new HashMap<>();
		try (DatagramSocket socket = new DatagramSocket()) {

			socket.setSoTimeout(TIMEOUT);
			socket.connect(address);

			// Handshake (type 9): the challenge comes back as null-terminated ASCII after 5 bytes
			DatagramPacket reply = send(socket, ByteBuffer.allocate(7).put((byte) 0xFE).put((byte) 0xFD)
				.put((byte) 0x09).putInt(SESSION).array()
			);
			int challenge = Integer.parseInt(new String(reply.getData(), 5, reply.getLength() - 5,
				StandardCharsets.US_ASCII).trim()
			);

			// Full stat (type 0): the challenge and 4 padding bytes
			reply = send(socket, ByteBuffer.allocate(15).put((byte) 0xFE).put((byte) 0xFD)
				.put((byte) 0x00).putInt(SESSION).putInt(challenge).array()
			);
			// Type, session id and the 11 bytes "splitnum\0\x80\0" come before the key\0value\0 pairs,
			// which end with an empty key.
			String[] parts = new String(reply.getData(), 16, reply.getLength() - 16,
				StandardCharsets.UTF_8).split("\0", -1);
			for (int i = 0; i + 1 < parts.length && !parts[i].isEmpty(); i += 2) {
				values.put(parts[i], parts[i + 1]);
			}

		} catch (IOException ex) {
		}
		return values;

	}

	private static DatagramPacket send(DatagramSocket socket, byte[] request) throws IOException {

		socket.send(new DatagramPacket(request, request.length));
		DatagramPacket reply = new DatagramPacket(new byte[65535], 65535);
		socket.receive(reply);
		return reply;

	}

}
