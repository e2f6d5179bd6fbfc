package com;

/**
 * Addresses of the servers the app talks to.
 *
 * {@link #base} is the one setting for the servers' base addresses. Left null, every address is
 * the one written in the code (https://gateway.example/..., https://homecontrol.example/..., and
 * so on). Set to a base such as "http://127.0.0.1:8080", every server call goes there instead:
 * scheme, host and port come from the setting, the path and query stay the code's. Its first
 * value is read from the system property "valsaria.servers".
 */
public class ServerURLs {

    /**
     * Volatile, so a base set on one thread is seen by calls on other threads.
     */
    public static volatile String base = System.getProperty("valsaria.servers");

    /**
     * The given full address, or the same path and query on {@link #base} when that is set.
     */
    public static String at(String url) {
        // Read once, so a change midway cannot mix two bases.
        String b = base;
        if (b == null || b.isEmpty()) return url;
        int hostStart = url.indexOf("://");
        // With no scheme, the host starts at index 0.
        hostStart = hostStart < 0 ? 0 : hostStart + 3;
        int pathStart = url.indexOf('/', hostStart);
        if (pathStart < 0) {
            int q = url.indexOf('?', hostStart);
            return trimmedBase(b) + "/" + (q < 0 ? "" : url.substring(q));
        }
        return trimmedBase(b) + url.substring(pathStart);
    }

    /** The scheme for a server address written as parts: the given one, or {@link #base}'s. */
    public static String scheme(String scheme) {
        String b = base;
        if (b == null || b.isEmpty()) return scheme;
        int i = b.indexOf("://");
        // A base without "://" keeps the given scheme.
        return i < 0 ? scheme : b.substring(0, i);
    }

    /** The host[:port] for a server address written as parts: the given one, or {@link #base}'s. */
    public static String authority(String host) {
        String b = trimmedBase(base == null ? "" : base);
        if (b.isEmpty()) return host;
        int i = b.indexOf("://");
        return i < 0 ? b : b.substring(i + 3);
    }

    private static String trimmedBase(String b) {
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    /** The device cloud's state files (DState.ds), one folder per device. */
    public static abstract class DeviceState {
        /**
         * Address of the state file that the device of this name keeps on the device cloud; read
         * with a GET.
         */
        public static String getDeviceStateURL(String deviceName) {
            // Uri.encode also encodes '/' and spaces, so the name stays one path segment.
            return at("http://www.device-cloud.example/home/database/"
                    + android.net.Uri.encode(deviceName) + "/DState.ds");
        }
    }
}
