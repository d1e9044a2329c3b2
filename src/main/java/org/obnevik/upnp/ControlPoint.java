package org.obnevik.upnp;

import android.preference.PreferenceManager;
import android.util.Xml;

import com.garsavia.App;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * UPnP control point that finds media servers with SSDP: {@link #search()} sends one M-SEARCH
 * for {@code urn:schemas-upnp-org:device:MediaServer:1} over UDP, reads the replies for
 * {@code MX} + 1 seconds, fetches the device description at each new LOCATION and reports the
 * device to the registered {@link ControlPointListener}.
 * <p>
 * The search goes to the "host:port" in the default SharedPreferences string "ssdpAddress"
 * (port 1900 when none is given), which defaults to the standard multicast address
 * 239.255.255.250:1900. Runs and tests set it to 127.0.0.1 to reach a server on this machine.
 */
public class ControlPoint {

    private static final String DEFAULT_SEARCH_ADDRESS = "239.255.255.250:1900";
    private static final String SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaServer:1";
    /** Seconds a device may wait before it answers; replies are read for one second more. */
    private static final int MX = 3;

    private volatile ControlPointListener mListener;
    private volatile ControlPointExceptionHandler mExceptionHandler;
    private volatile boolean mSearching = false;
    private volatile DatagramSocket mSocket;
    /** Description locations already reported, so a device is added only once. */
    private final Set<String> mLocations = new HashSet<String>();

    public boolean isSearching() {
        return mSearching;
    }

    public void setExceptionHandler(ControlPointExceptionHandler handler) {
        mExceptionHandler = handler;
    }

    public void registerListener(ControlPointListener listener) {
        mListener = listener;
    }

    public void unregisterListener() {
        mListener = null;
    }

    /**
     * Ends a running search and drops the listener.
     */
    public void destroy() {
        mListener = null;
        DatagramSocket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Runs one search on the calling thread and returns when it has ended.
     */
    public void search() throws IOException {
        synchronized (this) {
            if (mSearching) {
                return;
            }
            mSearching = true;
        }
        notifySearchState(true);
        DatagramSocket socket = null;
        try {
            String address = PreferenceManager.getDefaultSharedPreferences(App.context)
                    .getString("ssdpAddress", DEFAULT_SEARCH_ADDRESS).trim();
            String host = address;
            int port = 1900;
            int colon = address.lastIndexOf(':');
            if (colon != -1) {
                host = address.substring(0, colon);
                port = Integer.parseInt(address.substring(colon + 1));
            }

            socket = new DatagramSocket();
            mSocket = socket;
            String request = "M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + host + ":" + port + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: " + MX + "\r\n"
                    + "ST: " + SEARCH_TARGET + "\r\n"
                    + "\r\n";
            byte[] data = request.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(host, port)));

            long end = System.currentTimeMillis() + (MX + 1) * 1000L;
            byte[] buffer = new byte[8192];
            long left;
            while ((left = end - System.currentTimeMillis()) > 0 && !socket.isClosed()) {
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String reply = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String location = readHeader(reply, "LOCATION");
                if (location == null || !mLocations.add(location)) {
                    continue;
                }
                try {
                    Device device = readDescription(location);
                    device.ipAddress = packet.getAddress().getHostAddress();
                    ControlPointListener listener = mListener;
                    if (listener != null) {
                        listener.onDeviceAdd(device);
                    } else {
                        // Nobody heard it, so the next search reports it again.
                        mLocations.remove(location);
                    }
                } catch (IOException | XmlPullParserException e) {
                    // The device is tried again on the next search.
                    mLocations.remove(location);
                    ControlPointExceptionHandler handler = mExceptionHandler;
                    if (handler != null) {
                        handler.onControlPointSearchException(e);
                    }
                }
            }
        } catch (IOException e) {
            // destroy() closes the socket to end the search; that is not an error.
            if (socket == null || !socket.isClosed()) {
                throw e;
            }
        } finally {
            if (socket != null) {
                socket.close();
            }
            mSocket = null;
            mSearching = false;
            notifySearchState(false);
        }
    }

    private void notifySearchState(boolean searching) {
        ControlPointListener listener = mListener;
        if (listener != null) {
            listener.onSearchStateChanged(searching);
        }
    }

    /**
     * The value of the named header of an SSDP reply, or null. Names are matched without regard
     * to case, as HTTP requires.
     */
    private static String readHeader(String reply, String name) {
        String[] lines = reply.split("\r?\n");
        // The first line is the status line.
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().toUpperCase(Locale.ROOT).equals(name)) {
                return lines[i].substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * Fetches and parses a device description. The first occurrence of each field counts, which
     * is the root device's.
     */
    private static Device readDescription(String location) throws IOException, XmlPullParserException {
        Device device = new Device();
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        InputStream in = null;
        try {
            in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    String text = parser.getText().trim();
                    if ("deviceType".equals(tag) && device.deviceType == null) {
                        device.deviceType = text;
                    } else if ("friendlyName".equals(tag) && device.friendlyName == null) {
                        device.friendlyName = text;
                    } else if ("modelName".equals(tag) && device.modelName == null) {
                        device.modelName = text;
                    } else if ("modelNumber".equals(tag) && device.modelNumber == null) {
                        device.modelNumber = text;
                    } else if ("modelDescription".equals(tag) && device.modelDescription == null) {
                        device.modelDescription = text;
                    }
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        }
        return device;
    }
}
