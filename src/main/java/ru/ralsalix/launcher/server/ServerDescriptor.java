package ru.ralsalix.launcher.server;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Minecraft's server list ping over TCP: handshake, status request, then a ping whose round trip
 * gives the time.
 */
public class ServerDescriptor {

	private static final int TIMEOUT = 2500;

	private InetSocketAddress address;

	public void changeAddress(InetSocketAddress address) {

		this.address = address;

	}

	/**
	 * Returns null when the server does not answer.
	 */
	public StatusResponse fetchData() {

		try (Socket socket = new Socket()) {

			socket.connect(address, TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			// Buffered, so that each packet leaves in one segment and the ping is not held back.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(socket.getInputStream());

			// Handshake: id 0, protocol -1 (unknown), host, port, next state 1 (status)
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(packet);
			data.writeByte(0x00);
			writeVarInt(data, -1);
			byte[] host = address.getHostString().getBytes(StandardCharsets.UTF_8);
			writeVarInt(data, host.length);
			data.write(host);
			data.writeShort(address.getPort());
			writeVarInt(data, 1);
			writePacket(out, packet.toByteArray());
			// Status request: id 0, empty
			writePacket(out, new byte[]{0x00});

			readVarInt(in);
			readVarInt(in);
			byte[] json = new byte[readVarInt(in)];
			in.readFully(json);
			StatusResponse response = new Gson().fromJson(new String(json, StandardCharsets.UTF_8), StatusResponse.class);

			// Ping: id 1 with a long, answered by a pong with the same long
			long start = System.currentTimeMillis();
			packet.reset();
			data.writeByte(0x01);
			data.writeLong(start);
			writePacket(out, packet.toByteArray());
			readVarInt(in);
			readVarInt(in);
			in.readLong();
			response.setTime((int) (System.currentTimeMillis() - start));
			return response;

		} catch (IOException ex) {

			return null;

		}

	}

	private static void writePacket(DataOutputStream out, byte[] packet) throws IOException {

		writeVarInt(out, packet.length);
		out.write(packet);
		out.flush();

	}

	private static void writeVarInt(DataOutputStream out, int value) throws IOException {

		while ((value & ~0x7F) != 0) {

			out.writeByte((value & 0x7F) | 0x80);
			value >>>= 7;

		}
		out.writeByte(value);

	}

	private static int readVarInt(DataInputStream in) throws IOException {

		int value = 0;
		for (int shift = 0; shift < 35; shift += 7) {

			int b = in.readUnsignedByte();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}

		}
		throw new IOException("VarInt is too long");

	}

}
