package mediaserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * SSDP responder of the stand-in media server (the real media server the app talks to can't be
 * had here). It listens for UDP datagrams on 127.0.0.1 (port 1900 unless told otherwise) and
 * answers every M-SEARCH with {@code MAN: "ssdp:discover"} whose ST is {@code ssdp:all},
 * {@code upnp:rootdevice}, {@link #DEVICE_TYPE} or the device's {@code uuid:...}, unicast back
 * to the sender. The LOCATION of each answer is the device description that {@link MediaServer}
 * serves at {@code http://127.0.0.1:<cds port>/upnp/description.xml} (see {@link #description}).
 * No NOTIFY announcements are sent and no UPnP services are offered.
 */
final class Ssdp implements Runnable {

    static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";

    private final MediaServer server;
    private final DatagramSocket socket;
    private final Thread thread;

    Ssdp(MediaServer server, int port) throws IOException {
        this.server = server;
        this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(MediaServer.HOST), port));
        thread = new Thread(this, "mediaserver-ssdp");
        thread.setDaemon(true);
    }

    void start() {
        thread.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                for (String reply : replies(text)) {
                    byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    /** The answers to one datagram (none unless it is a matching M-SEARCH). */
    List<String> replies(String request) {
        List<String> out = new ArrayList<>();
        String[] lines = request.split("\r?\n");
        if (lines.length == 0 || !lines[0].trim().toUpperCase(Locale.ROOT).startsWith("M-SEARCH ")) {
            return out;
        }
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
        }
        String man = headers.getOrDefault("MAN", "");
        String st = headers.getOrDefault("ST", "");
        if (!man.contains("ssdp:discover")) {
            return out;
        }
        String uuid = "uuid:" + server.udn();
        List<String> targets = new ArrayList<>();
        if (st.equals("ssdp:all")) {
            targets.add("upnp:rootdevice");
            targets.add(uuid);
            targets.add(DEVICE_TYPE);
        } else if (st.equals("upnp:rootdevice") || st.equals(uuid) || st.equals(DEVICE_TYPE)) {
            targets.add(st);
        }
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        for (String target : targets) {
            out.add("HTTP/1.1 200 OK\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "DATE: " + date + "\r\n"
                    + "EXT:\r\n"
                    + "LOCATION: " + server.getDescriptionUrl() + "\r\n"
                    + "SERVER: " + System.getProperty("os.name") + "/" + System.getProperty("os.version")
                    + " UPnP/1.0 MediaServer/" + server.getVersion() + "\r\n"
                    + "ST: " + target + "\r\n"
                    + "USN: " + (target.equals(uuid) ? uuid : uuid + "::" + target) + "\r\n"
                    + "\r\n");
        }
        return out;
    }

    /**
     * The UPnP device description. modelNumber is the server version; modelName and
     * modelDescription carry the brand word set with {@link MediaServer#setBrand}, if any.
     */
    static String description(MediaServer server) {
        String brand = server.getBrand();
        String modelName = brand == null ? "Media Server" : brand + " Media Server";
        String modelDescription = brand == null ? "Stand-in media server" : brand + " Media Server (stand-in)";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "  <URLBase>" + xml("http://" + MediaServer.HOST + ":" + server.getCdsPort() + "/") + "</URLBase>\n"
                + "  <device>\n"
                + "    <deviceType>" + DEVICE_TYPE + "</deviceType>\n"
                + "    <friendlyName>" + xml(server.friendlyName()) + "</friendlyName>\n"
                + "    <manufacturer>mediaserver stand-in</manufacturer>\n"
                + "    <modelDescription>" + xml(modelDescription) + "</modelDescription>\n"
                + "    <modelName>" + xml(modelName) + "</modelName>\n"
                + "    <modelNumber>" + xml(server.getVersion()) + "</modelNumber>\n"
                + "    <UDN>uuid:" + xml(server.udn()) + "</UDN>\n"
                + "  </device>\n"
                + "</root>\n";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
