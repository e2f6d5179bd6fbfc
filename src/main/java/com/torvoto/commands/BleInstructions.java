package com.torvoto.commands;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The commands the app sends to its HM-10 based devices and the reply each one gets.
 * <p>
 * The module answers its AT commands in the HM-10 way: a pin write "AT+PIO&lt;p&gt;&lt;v&gt;" and a
 * pin query "AT+PIO&lt;p&gt;?" with "OK+PIO&lt;p&gt;:&lt;v&gt;", a setting with "OK+Set:&lt;value&gt;", a
 * query with "OK+Get:&lt;value&gt;" (battery 000-100 %, temperature in degrees Celsius, the pin
 * masks), an analog input with "OK+ADC&lt;p&gt;:&lt;volts&gt;" and the name with "OK+NAME:&lt;name&gt;".
 * The Weather Smart controller answers its output commands ("1Y", "1N2Y", "AT+DATA?") with its
 * output states, e.g. "1Y:2N". The Wi-Fi hub sends its network list as
 * "&lt;WiFi&gt;ssid:[rssi,security]&lt;/WiFi&gt;" entries and ends it with "OK+SCAN:&lt;count&gt;".
 */
public class BleInstructions {

    /** Commands of the HZN toggles: the power button is pin B, pressed low. */
    public static class HZN {
        /**
         * Query the state of pin B.
         */
        public static final String PIOB_QUERY = "AT+PIOB?";
        /**
         * Press (pin low), then release with POWER_BUTTON_UP.
         */
        public static final String POWER_BUTTON_DOWN = "AT+PIOB0";
        public static final String POWER_BUTTON_UP = "AT+PIOB1";
        /** Every output kept high (1) or low (0) after a connection is made ... */
        public static final String BLE_KEEP_SETTING_AFTC_1 = "AT+AFTC3FF";
        public static final String BLE_KEEP_SETTING_AFTC_0 = "AT+AFTC000";
        /** ... and before one is made (at power-up and after a disconnect). */
        public static final String BLE_KEEP_SETTING_BEFC_1 = "AT+BEFC3FF";
        public static final String BLE_KEEP_SETTING_BEFC_0 = "AT+BEFC000";
    }

    /** Commands of the Heat &amp; Glo remote: the power button is pin 2, pressed low. */
    public static class HeatNGlo {
        public static final String POWER_BUTTON_DOWN = "AT+PIO20";
        public static final String POWER_BUTTON_UP = "AT+PIO21";
    }

    private static final String WIFI_SCAN_COMMAND = "SCANXXXXXXXXXXXXXXXX";
    private static final String TASK_SCAN_WIFI_HUB = "SCANWIFIHUB";

    /** Command pattern to reply pattern; "$n" in a reply stands for group n of the command. */
    private static final Map<Pattern, String> REPLIES = new LinkedHashMap<>();

    static {
        // The reply echoes the pin and the value: "AT+PIO20" expects "OK\+PIO2:0". Replies are
        // regular expressions, so their literal '+' is escaped.
        REPLIES.put(Pattern.compile("AT\\+PIO([2-9AB])([01])"), "OK\\+PIO$1:$2");
        // A query can be answered with either level.
        REPLIES.put(Pattern.compile("AT\\+PIO([2-9AB])\\?"), "OK\\+PIO$1:[01]");
        // The mask written is echoed back in the reply.
        REPLIES.put(Pattern.compile("AT\\+(?:AFTC|BEFC|MPIO)([0-3][0-9A-F]{2})"), "OK\\+Set:$1");
        REPLIES.put(Pattern.compile("AT\\+(?:AFTC|BEFC|MPIO)\\?"), "OK\\+Get:[0-3][0-9A-F]{2}");
        REPLIES.put(Pattern.compile("AT\\+BATT\\?"), "OK\\+Get:\\d{3}");
        REPLIES.put(Pattern.compile("AT\\+TEMP\\?"), "OK\\+Get:-?\\d+\\.\\d{2}");
        REPLIES.put(Pattern.compile("AT\\+ADC([2-9AB])\\?"), "OK\\+ADC$1:\\d\\.\\d{2}");
        REPLIES.put(Pattern.compile("AT\\+NAME\\?"), "OK\\+NAME:.+");
        // All three output commands are answered with the states of both outputs.
        REPLIES.put(Pattern.compile("AT\\+DATA\\?|1[YN]|1[YN]2[YN]"), "1[YN]:2[YN]");
    }

    /**
     * @return the regular expression that the device's reply to cmd matches, or null when the
     * device has no such command.
     */
    public static String getReplPatrnFromCommd(String cmd, String task) {
        if (cmd == null) {
            return null;
        }
        // The scan command has a reply pattern only within the hub scan task. Anywhere else it
        // counts as unknown (null).
        if (cmd.equals(WIFI_SCAN_COMMAND)) {
            return TASK_SCAN_WIFI_HUB.equals(task) ? "OK\\+SCAN:\\d+" : null;
        }
        for (Map.Entry<Pattern, String> entry : REPLIES.entrySet()) {
            Matcher m = entry.getKey().matcher(cmd);
            // matches() needs the whole command, so any extra characters, such as a line ending,
            // make it unknown.
            if (m.matches()) {
                String reply = entry.getValue();
                for (int g = 1; g <= m.groupCount(); g++) {
                    // The group text is inserted as is. It is only digits and letters, so it needs
                    // no regex escaping.
                    reply = reply.replace("$" + g, m.group(g));
                }
                return reply;
            }
        }
        return null;
    }

    /** @return the battery level in percent from an "OK+Get:087" reply. */
    public static int extractBatteryValue(String reply) {
        // "087" parses as 87.
        return Integer.parseInt(valueOf(reply));
    }

    /**
     * @return the number in a reply: degrees Celsius from the temperature reply ("OK+Get:021.50"),
     * volts from an analog reply ("OK+ADC7:0.45").
     */
    public static float extractInsideTempValue(String reply) {
        // "021.50" parses as 21.5.
        return Float.parseFloat(valueOf(reply));
    }

    private static String valueOf(String reply) {
        // This takes the text after the last ':'. A reply without ':' is parsed whole, and
        // anything non-numeric throws NumberFormatException.
        return reply.substring(reply.lastIndexOf(':') + 1).trim();
    }
}
