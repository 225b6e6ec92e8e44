// Stand-in for the master server that lists game servers (MasterServerQuery), on UDP 27020 of
// loopback. A request is the text "a.b.c.d:port" of the last host the launcher got ("0.0.0.0:0"
// first); the reply is 6 header bytes, then a 6-byte entry (IPv4 octets, big-endian port) for each
// host after it, then a zero entry. The launcher takes a page whose end lies before offset 0x222 as
// the last one, so a full page holds 90 hosts. The hosts are every entry of the data file, in order:
//   java -cp WORK/classes:target/ralsalix-launcher.jar MasterServerStandIn stubs/game-servers.json

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class MasterServerStandIn {

    private static final int PAGE = 90;
    private static final byte[] HEADER = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x66, 0x0A};

    public static void main(String[] args) throws Exception {
        List<String> hosts = new ArrayList<>();
        for (JsonElement server : JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject().getAsJsonArray("servers")) {
            JsonObject s = server.getAsJsonObject();
            hosts.add(s.get("host").getAsString() + ":" + s.get("port").getAsInt());
        }
        try (DatagramSocket socket = new DatagramSocket(27020, InetAddress.getLoopbackAddress())) {
            System.out.println("Master server stand-in: UDP 27020, " + hosts.size() + " hosts");
            DatagramPacket request = new DatagramPacket(new byte[256], 256);
            while (true) {
                request.setLength(256);
                socket.receive(request);
                String last = new String(request.getData(), 0, request.getLength(), StandardCharsets.US_ASCII).trim();
                // An unknown host, such as "0.0.0.0:0", starts from the top of the list.
                int from = hosts.indexOf(last) + 1, to = Math.min(hosts.size(), from + PAGE);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write(HEADER);
                for (String host : hosts.subList(from, to)) {
                    String[] parts = host.split(":");
                    int port = Integer.parseInt(parts[1]);
                    reply.write(InetAddress.getByName(parts[0]).getAddress());
                    reply.write(new byte[]{(byte) (port >> 8), (byte) port});
                }
                reply.write(new byte[6]);
                socket.send(new DatagramPacket(reply.toByteArray(), reply.size(), request.getSocketAddress()));
                System.out.println("after \"" + last + "\": hosts " + from + " to " + to + " sent to " + request.getSocketAddress());
            }
        }
    }
}
