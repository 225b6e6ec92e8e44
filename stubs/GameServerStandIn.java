// Stand-in for the game servers that the master server lists (ServerDescriptor, Query): for each
// entry of the data file without "down": true, Minecraft's server list ping on TCP and its query on
// UDP, both on the entry's host and port. The status JSON and the query's keys are built from the
// entry: name, protocol, online, max, description (a string or a JSON text object), faviconPng (the
// hex of a PNG, sent as a data URI), plugins, map and players (names).
//   java -cp WORK/classes:target/ralsalix-launcher.jar GameServerStandIn stubs/game-servers.json

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

class GameServerStandIn {

    public static void main(String[] args) throws Exception {
        for (JsonElement server : JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject().getAsJsonArray("servers")) {
            JsonObject s = server.getAsJsonObject();
            if (s.has("down") && s.get("down").getAsBoolean()) {
                continue;
            }
            InetSocketAddress address = new InetSocketAddress(s.get("host").getAsString(), s.get("port").getAsInt());
            ServerSocket tcp = new ServerSocket();
            tcp.bind(address);
            DatagramSocket udp = new DatagramSocket(address);
            new Thread(() -> ping(s, tcp)).start();
            new Thread(() -> query(s, udp)).start();
            System.out.println("Game server stand-in " + address + ": " + s.get("name").getAsString());
        }
    }

    // Server list ping: handshake (next state 1), status request, ping; one client at a time.
    private static void ping(JsonObject s, ServerSocket tcp) {
        while (true) {
            try (Socket client = tcp.accept()) {
                client.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(client.getInputStream());
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
                DataInputStream packet = readPacket(in);
                int id = readVarInt(packet), protocol = readVarInt(packet);
                String host = new String(packet.readNBytes(readVarInt(packet)), StandardCharsets.UTF_8);
                int port = packet.readUnsignedShort();
                if (id != 0x00 || readVarInt(packet) != 1) {
                    continue;
                }
                System.out.println("ping " + tcp.getLocalSocketAddress() + " from " + client.getRemoteSocketAddress()
                    + " (protocol " + protocol + ", " + host + ":" + port + ")");
                // Status request (id 0) gets the status JSON; ping (id 1) gets its long back.
                while ((id = readVarInt(packet = readPacket(in))) == 0x00 || id == 0x01) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    DataOutputStream reply = new DataOutputStream(body);
                    reply.writeByte(id);
                    if (id == 0x00) {
                        byte[] json = status(s).toString().getBytes(StandardCharsets.UTF_8);
                        writeVarInt(reply, json.length);
                        reply.write(json);
                    } else {
                        reply.writeLong(packet.readLong());
                    }
                    writeVarInt(out, body.size());
                    body.writeTo(out);
                    out.flush();
                }
            } catch (IOException ex) {
                // The client closed the connection after its pong, or timed out.
            }
        }
    }

    private static JsonObject status(JsonObject s) {
        JsonObject version = new JsonObject();
        version.addProperty("name", s.get("name").getAsString());
        version.addProperty("protocol", s.get("protocol").getAsInt());
        JsonObject players = new JsonObject();
        players.addProperty("max", s.get("max").getAsInt());
        players.addProperty("online", s.get("online").getAsInt());
        JsonObject status = new JsonObject();
        status.add("version", version);
        status.add("players", players);
        status.add("description", s.get("description"));
        if (s.has("faviconPng")) {
            byte[] png = HexFormat.of().parseHex(s.get("faviconPng").getAsString());
            status.addProperty("favicon", "data:image/png;base64," + Base64.getEncoder().encodeToString(png));
        }
        return status;
    }

    // Query: a handshake (type 9) hands out a challenge for the sender; a full stat request (type 0,
    // the challenge and 4 padding bytes) with that challenge gets the keys and the player names.
    private static void query(JsonObject s, DatagramSocket udp) {
        Map<SocketAddress, Integer> challenges = new HashMap<>();
        Random random = new Random();
        DatagramPacket request = new DatagramPacket(new byte[64], 64);
        while (true) {
            try {
                request.setLength(64);
                udp.receive(request);
                ByteBuffer in = ByteBuffer.wrap(request.getData(), 0, request.getLength());
                if (request.getLength() < 7 || in.getShort() != (short) 0xFEFD) {
                    continue;
                }
                byte type = in.get();
                int session = in.getInt();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write(type);
                reply.write(ByteBuffer.allocate(4).putInt(session).array());
                if (type == 9) {
                    int challenge = random.nextInt(1_000_000_000);
                    challenges.put(request.getSocketAddress(), challenge);
                    reply.write((challenge + "\0").getBytes(StandardCharsets.US_ASCII));
                } else if (type == 0 && request.getLength() == 15
                        && challenges.getOrDefault(request.getSocketAddress(), -1) == in.getInt()) {
                    reply.write("splitnum\0\u0080\0".getBytes(StandardCharsets.ISO_8859_1));
                    Map<String, String> keys = new LinkedHashMap<>();
                    keys.put("hostname", plainText(s.get("description")));
                    keys.put("gametype", "SMP");
                    keys.put("game_id", "MINECRAFT");
                    keys.put("version", s.get("name").getAsString());
                    keys.put("plugins", s.get("plugins").getAsString());
                    keys.put("map", s.get("map").getAsString());
                    keys.put("numplayers", s.get("online").getAsString());
                    keys.put("maxplayers", s.get("max").getAsString());
                    keys.put("hostport", String.valueOf(udp.getLocalPort()));
                    keys.put("hostip", udp.getLocalAddress().getHostAddress());
                    StringBuilder text = new StringBuilder();
                    keys.forEach((key, value) -> text.append(key).append('\0').append(value).append('\0'));
                    text.append("\0\u0001player_\0\0");
                    s.getAsJsonArray("players").forEach(name -> text.append(name.getAsString()).append('\0'));
                    text.append('\0');
                    reply.write(text.toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    System.out.println("query " + udp.getLocalSocketAddress() + ": ignored type " + type + " from " + request.getSocketAddress());
                    continue;
                }
                udp.send(new DatagramPacket(reply.toByteArray(), reply.size(), request.getSocketAddress()));
                System.out.println("query " + udp.getLocalSocketAddress() + ": type " + type + " from " + request.getSocketAddress());
            } catch (IOException ex) {
                System.out.println("query " + udp.getLocalSocketAddress() + ": " + ex);
            }
        }
    }

    // The text of a description: a string, or a JSON text object with its "extra" parts.
    private static String plainText(JsonElement text) {
        if (text.isJsonPrimitive()) {
            return text.getAsString();
        }
        StringBuilder out = new StringBuilder(text.getAsJsonObject().has("text") ? text.getAsJsonObject().get("text").getAsString() : "");
        if (text.getAsJsonObject().has("extra")) {
            text.getAsJsonObject().getAsJsonArray("extra").forEach(part -> out.append(plainText(part)));
        }
        return out.toString();
    }

    private static DataInputStream readPacket(DataInputStream in) throws IOException {
        byte[] packet = new byte[readVarInt(in)];
        in.readFully(packet);
        return new DataInputStream(new ByteArrayInputStream(packet));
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

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }
}
