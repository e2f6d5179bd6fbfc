// Stand-in for the Wi-Fi thermostat on the local network (an SMT-770 behind a small web server):
// it advertises itself by network service discovery under its device name as an HTTP service and
// answers the register protocol the app posts to http://<its host>/: form fields cmd (3 read
// register, 6 write register, 1 read coil), addr and val; reply {"status":s,"val":"v"} with status
// 0 done, -1 thermostat timeout, -2 written value not echoed (refused), -3 address out of range,
// -4 unknown cmd. Registers: 1 mode (off 0, heat 2, cool 3, auto 4), 2 fan (auto 0, on 1),
// 3 display unit (°C 1, °F 0), 14 set point (half °C, or whole °F), 353/354 room temperature in
// tenths of °C/°F (read only); coils 4 cooling and 5 heating follow from mode, set point and room.
// The device's web server listens on port 80 (the app addresses it by host only), on a loopback
// address of its own (127.0.0.2 and up); discovery goes through Robolectric's NsdManager shadow,
// where answerQueries() plays the network's part: it answers the pending discovery and resolve
// requests for this service.
package com.standin;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LanThermostat {
    public static final String SERVICE_TYPE = "_http._tcp.";

    private final String name;
    private final Context context;
    private final HttpServer server;
    private final InetAddress host;
    private final Map<Integer, Integer> registers = new HashMap<>();
    private double roomCelsius = 21.0;
    private boolean modbusAnswering = true;
    private boolean stopped;
    private final NsdManager.RegistrationListener registration = new NsdManager.RegistrationListener() {
        @Override public void onRegistrationFailed(NsdServiceInfo s, int e) { }
        @Override public void onUnregistrationFailed(NsdServiceInfo s, int e) { }
        @Override public void onServiceRegistered(NsdServiceInfo s) { }
        @Override public void onServiceUnregistered(NsdServiceInfo s) { }
    };

    private LanThermostat(Context context, String name, HttpServer server, InetAddress host) {
        this.context = context;
        this.name = name;
        this.server = server;
        this.host = host;
        registers.put(1, 0);   // off
        registers.put(2, 0);   // fan auto
        registers.put(3, 1);   // °C
        registers.put(14, 42); // 21.0 °C
    }

    /** Powers the thermostat on: its web server starts and it registers its service. */
    public static LanThermostat start(Context context, String deviceName) throws IOException {
        HttpServer s = null;
        InetAddress addr = null;
        for (int i = 2; i < 255 && s == null; i++) {
            addr = InetAddress.getByName("127.0.0." + i);
            try {
                s = HttpServer.create(new InetSocketAddress(addr, 80), 0);
            } catch (BindException e) {
                s = null;
            }
        }
        if (s == null) throw new BindException("no free loopback address with port 80");
        LanThermostat t = new LanThermostat(context, deviceName, s, addr);
        s.createContext("/", t::handle);
        s.start();
        t.nsd().registerService(t.serviceInfo(false), NsdManager.PROTOCOL_DNS_SD, t.registration);
        return t;
    }

    /** Powers the thermostat off: no answers any more. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        try {
            nsd().unregisterService(registration);
        } catch (IllegalArgumentException e) {
            // the registry was already cleared (a new test)
        }
        server.stop(0);
    }

    /** The host address it is reached at. */
    public String hostAddress() {
        return host.getHostAddress();
    }

    /**
     * The network's part in discovery: every pending discovery of HTTP services hears of this
     * thermostat, then every pending resolve of it gets its host and port. Call on the main thread.
     */
    public void answerQueries() {
        NsdManager nsd = nsd();
        ShadowNsdManager shadow = Shadow.extract(nsd);
        List<NsdManager.DiscoveryListener> discoveries = shadow.getDiscoveryListeners(SERVICE_TYPE);
        for (NsdManager.DiscoveryListener l : discoveries == null ? List.<NsdManager.DiscoveryListener>of() : discoveries) {
            l.onServiceFound(serviceInfo(false));
        }
        List<NsdManager.ResolveListener> resolves = shadow.getResolveListeners(serviceInfo(false));
        for (NsdManager.ResolveListener l : resolves == null ? List.<NsdManager.ResolveListener>of() : resolves) {
            ReflectionHelpers.callInstanceMethod(ShadowNsdManager.class, shadow, "removeResolveListener",
                    ReflectionHelpers.ClassParameter.from(NsdManager.ResolveListener.class, l));
            l.onServiceResolved(serviceInfo(true));
        }
    }

    /** The room warms or cools. */
    public synchronized void setRoomCelsius(double celsius) {
        roomCelsius = celsius;
    }

    /** The thermostat's bus stops answering its web server (status -1), or answers again. */
    public synchronized void setAnswering(boolean answering) {
        modbusAnswering = answering;
    }

    /** The unit key on its own panel (1 °C, 0 °F); the set point keeps its temperature. */
    public synchronized void setDisplayUnit(int unit) {
        write(3, unit);
    }

    public synchronized int register(int addr) {
        Integer v = read(3, addr);
        return v == null ? Integer.MIN_VALUE : v;
    }

    private NsdManager nsd() {
        return (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    private NsdServiceInfo serviceInfo(boolean resolved) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(SERVICE_TYPE);
        if (resolved) {
            info.setHost(host);
            info.setPort(80);
        }
        return info;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = form(readAll(ex.getRequestBody()));
        int status;
        String val = "";
        try {
            int cmd = Integer.parseInt(p.get("cmd"));
            int addr = Integer.parseInt(p.get("addr"));
            synchronized (this) {
                if (!modbusAnswering) {
                    status = -1;
                } else if (cmd == 3 || cmd == 1) {
                    Integer v = read(cmd, addr);
                    status = v == null ? -3 : 0;
                    val = v == null ? "" : String.valueOf(v);
                } else if (cmd == 6) {
                    int v = Integer.parseInt(p.get("val"));
                    status = write(addr, v);
                    val = status == 0 ? String.valueOf(v) : "";
                } else {
                    status = -4;
                }
            }
        } catch (RuntimeException e) {
            status = -4;
        }
        StandInServer.send(ex, 200, "application/json", "{\"status\":" + status + ",\"val\":\"" + val + "\"}");
    }

    /** Holding registers (cmd 3) or coils (cmd 1); null for an address out of range. */
    private Integer read(int cmd, int addr) {
        double setC = registers.get(3) == 1 ? registers.get(14) / 2.0 : (registers.get(14) - 32) * 5 / 9.0;
        int mode = registers.get(1);
        if (cmd == 1) {
            if (addr == 5) return (mode == 2 || mode == 4) && roomCelsius < setC ? 1 : 0;
            if (addr == 4) return (mode == 3 || mode == 4) && roomCelsius > setC ? 1 : 0;
            return null;
        }
        if (addr == 353) return (int) Math.round(roomCelsius * 10);
        if (addr == 354) return (int) Math.round((roomCelsius * 9 / 5 + 32) * 10);
        return registers.get(addr);
    }

    /** A write: 0, -3 for an address that is not writable, -2 for a value the thermostat refuses. */
    private int write(int addr, int v) {
        switch (addr) {
            case 1:
                if (v != 0 && v != 2 && v != 3 && v != 4) return -2;
                break;
            case 2:
            case 3:
                if (v != 0 && v != 1) return -2;
                if (addr == 3 && v != registers.get(3)) {
                    // the set point keeps its temperature in the new unit
                    int sp = registers.get(14);
                    registers.put(14, v == 1 ? (int) Math.round((sp - 32) * 5 / 9.0 * 2)
                            : (int) Math.round(sp / 2.0 * 9 / 5 + 32));
                }
                break;
            case 14:
                boolean cel = registers.get(3) == 1;
                if (cel ? (v < 12 || v > 70) : (v < 43 || v > 95)) return -2;
                break;
            default:
                return -3;
        }
        registers.put(addr, v);
        return 0;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }
}
