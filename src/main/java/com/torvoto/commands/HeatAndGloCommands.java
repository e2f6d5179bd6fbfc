package com.torvoto.commands;

import java.util.HashMap;
import java.util.Locale;

/**
 * Names of the GATT services and characteristics the app meets on its devices, by UUID: the
 * HM-10 serial module of the fireplaces, toggles and blinds, and the services of the ESP32
 * (Broil King) hub.
 */
public class HeatAndGloCommands {

    /**
     * These are the values lookup returns for the hub's two UUIDs, public so callers can compare a
     * lookup result against them.
     */
    public static final String MODEL_BROIL_KING_SUBSCRIBE = "Broil King Subscribe";
    public static final String MODEL_BROIL_KING_WRITE = "Broil King Write";

    /**
     * Keys are full 128-bit UUID strings in lower case.
     */
    private static final HashMap<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
        NAMES.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
        NAMES.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information");
        NAMES.put("0000ffe0-0000-1000-8000-00805f9b34fb", "HM 10 Serial");
        NAMES.put("0000ffe1-0000-1000-8000-00805f9b34fb", "HM RX/TX");
        // Mongoose OS RPC over GATT, the hub's command service
        NAMES.put("5f6d4f53-5f52-5043-5f53-56435f49445f", MODEL_BROIL_KING_WRITE);
        // the hub's readings service (BluetoothLeServiceESP32.UUID_CHARACTERISTIC_SUBSCRIBE)
        NAMES.put("0000ff10-0000-1000-8000-00805f9b34fb", MODEL_BROIL_KING_SUBSCRIBE);
    }

    /** @return the name of the service or characteristic with this UUID, or defaultName. */
    public static String lookup(String uuid, String defaultName) {
        // Lower-casing lets upper-case UUID text match the lower-case keys. A null uuid throws.
        String name = NAMES.get(uuid.toLowerCase(Locale.ROOT));
        return name == null ? defaultName : name;
    }
}
