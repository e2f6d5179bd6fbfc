// Stand-in for the Wi-Fi hub ("HUB-..."): an HM-10 module (all of Hm10Device's AT commands) in
// front of the hub's Wi-Fi controller, which knows the networks around it. "SCANXXXXXXXXXXXXXXXX"
// lists them, one "<WiFi>ssid:[rssi,security]</WiFi>" entry each, then "OK+SCAN:<count>". The
// credentials arrive as "WFC->>ssid<<->>password<<-WFC" in packets of up to 20 bytes, each
// acknowledged "OK+GOTIT"; once the frame is whole the hub keeps the credentials and joins the
// network if it is in range and the password is its password.
package com.standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WifiHub extends Hm10Device {

    private static final String SCAN = "SCANXXXXXXXXXXXXXXXX";
    private static final String FRAME_START = "WFC->>";
    private static final String FRAME_SEPARATOR = "<<->>";
    private static final String FRAME_END = "<<-WFC";

    /** A Wi-Fi network within the hub's reach. */
    public static final class Network {
        public final String ssid;
        public final int rssi;
        public final String security;
        final String password;

        Network(String ssid, int rssi, String security, String password) {
            this.ssid = ssid;
            this.rssi = rssi;
            this.security = security;
            this.password = password;
        }
    }

    private final List<Network> networks = new ArrayList<>();
    private final StringBuilder frame = new StringBuilder();
    private boolean inFrame;
    private String ssid;
    private String password;
    private boolean joined;

    public WifiHub(String name, String address) {
        super(name, address);
    }

    /** Puts a network (e.g. "WPA2" with its password, or "OPEN" with null) within the hub's reach. */
    public synchronized WifiHub addNetwork(String ssid, int rssi, String security, String password) {
        networks.add(new Network(ssid, rssi, security, password));
        return this;
    }

    public synchronized String getWifiSsid() {
        return ssid;
    }

    public synchronized String getWifiPassword() {
        return password;
    }

    /** Whether the hub is on the Wi-Fi network it was given. */
    public synchronized boolean isJoined() {
        return joined;
    }

    @Override
    protected void onWrite(GattLink link, BluetoothGattCharacteristic c, byte[] value) {
        if (!SERIAL_CHARACTERISTIC.equals(c.getUuid())) return;
        String text = new String(value, java.nio.charset.StandardCharsets.UTF_8);
        synchronized (this) {
            if (inFrame || text.startsWith(FRAME_START)) {
                inFrame = true;
                frame.append(text);
                if (frame.indexOf(FRAME_END) >= 0) {
                    takeCredentials(frame.toString());
                    frame.setLength(0);
                    inFrame = false;
                }
                send(link, c, "OK+GOTIT");
                return;
            }
            if (text.trim().equals(SCAN)) {
                StringBuilder list = new StringBuilder();
                for (Network n : networks) {
                    list.append("<WiFi>").append(n.ssid).append(":[")
                            .append(String.format(Locale.ROOT, "%d,%s", n.rssi, n.security)).append("]</WiFi>");
                }
                send(link, c, list.toString());
                send(link, c, "OK+SCAN:" + networks.size());
                return;
            }
        }
        super.onWrite(link, c, value);
    }

    private void takeCredentials(String whole) {
        int start = whole.indexOf(FRAME_START) + FRAME_START.length();
        int sep = whole.indexOf(FRAME_SEPARATOR, start);
        int end = whole.indexOf(FRAME_END, start);
        if (sep < 0 || end < sep) return;
        ssid = whole.substring(start, sep);
        password = whole.substring(sep + FRAME_SEPARATOR.length(), end);
        joined = false;
        for (Network n : networks) {
            if (n.ssid.equals(ssid) && (n.password == null || n.password.equals(password))) {
                joined = true;
            }
        }
    }
}
