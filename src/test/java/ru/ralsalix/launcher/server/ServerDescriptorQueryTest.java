package ru.ralsalix.launcher.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.internal.LinkedTreeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ServerDescriptorQueryTest {

	private static final String JSON = "{\"version\":{\"name\":\"Spigot 1.8.8\",\"protocol\":47},"
		+ "\"players\":{\"max\":20,\"online\":3},\"description\":{\"text\":\"§aHi\"},"
		+ "\"favicon\":\"data:image/png;base64,AAAA\"}";

	@Test
	void fetchesStatusAndQuery() throws Exception {

		try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), InetAddress.getLoopbackAddress())) {

			Thread peer = new Thread(() -> serve(tcp, udp));
			peer.setDaemon(true);
			peer.start();
			InetSocketAddress address = new InetSocketAddress("127.0.0.1", tcp.getLocalPort());

			ServerDescriptor descriptor = new ServerDescriptor();
			descriptor.changeAddress(address);
			StatusResponse status = descriptor.fetchData();
			assertEquals("1.8.9", status.getVersion().getServerVersionByProtocol());
			assertEquals("Spigot 1.8.8", status.getVersion().getOriginalServerBrand());
			assertEquals(3, status.getPlayers().getOnline());
			assertEquals(20, status.getPlayers().getMax());
			assertEquals("§aHi", ((LinkedTreeMap) status.getDescription()).get("text"));
			assertEquals("data:image/png;base64,AAAA", status.getFavicon());
			// The peer holds the pong back for 100 ms.
			assertTrue(status.getTime() >= 100 && status.getTime() < 2000, "time " + status.getTime());

			Query query = new Query();
			query.changeAddress(address);
			assertEquals("Spigot: SkyWars 1.0; BedWars 2.0", query.sendQueryRequest().get("plugins"));

		}

	}

	@Test
	void nothingListening() throws Exception {

		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		ServerDescriptor descriptor = new ServerDescriptor();
		descriptor.changeAddress(address);
		assertNull(descriptor.fetchData());
		Query query = new Query();
		query.changeAddress(address);
		assertTrue(query.sendQueryRequest().isEmpty());

	}

	// One status ping on TCP, then a query handshake and full stat on UDP.
	private static void serve(ServerSocket tcp, DatagramSocket udp) {

		try (Socket client = tcp.accept()) {

			DataInputStream in = new DataInputStream(client.getInputStream());
			DataOutputStream out = new DataOutputStream(client.getOutputStream());
			in.readNBytes(in.read());
			in.readNBytes(in.read());
			byte[] json = JSON.getBytes(StandardCharsets.UTF_8);
			writeVarInt(out, json.length + 3);
			out.write(0);
			writeVarInt(out, json.length);
			out.write(json);
			byte[] ping = in.readNBytes(10);
			Thread.sleep(100);
			out.write(ping);

			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			udp.receive(packet);
			udp.send(reply(packet, ByteBuffer.allocate(11).put((byte) 9).put(packet.getData(), 3, 4).put("4242\0".getBytes())));
			udp.receive(packet);
			if (ByteBuffer.wrap(packet.getData()).getInt(7) == 4242) {
				udp.send(reply(packet, ByteBuffer.allocate(128).put((byte) 0).put(packet.getData(), 3, 4)
					.put("splitnum\0\u0080\0plugins\0Spigot: SkyWars 1.0; BedWars 2.0\0\0\u0001player_\0\0\0"
						.getBytes(StandardCharsets.ISO_8859_1))
				));
			}

		} catch (IOException | InterruptedException ex) {
		}

	}

	private static DatagramPacket reply(DatagramPacket request, ByteBuffer data) {

		return new DatagramPacket(data.array(), data.position(), request.getSocketAddress());

	}

	private static void writeVarInt(DataOutputStream out, int value) throws IOException {

		while ((value & ~0x7F) != 0) {
			out.write((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		out.write(value);

	}

}
