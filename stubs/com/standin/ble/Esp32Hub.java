// Stand-in for the ESP32 Wi-Fi hub ("HUB-G..."), which runs Mongoose OS and takes JSON-RPC
// requests over GATT (rpc-gatts): the phone writes the request's length in bytes (4 bytes,
// big-endian) to tx_ctl, then the request in pieces to data; the hub handles it once exactly that
// many bytes have arrived (a length of another form, or more bytes than announced, leaves the
// request unhandled, as the firmware does). Its reply ({"id":N,"result":{...}} or
// {"id":N,"error":{"code":404,...}}) waits in data for the phone to read, and its length is
// notified on rx_ctl. "SetWiFiCredentials" {ssid, password} gives the hub its network: it keeps
// them and joins if that network is in its reach and the password is the network's; once joined,
// its thing ("WiFi_HUB-G_" and six characters of its name) is on line at the gateway stand-in.
// "FS.Get" {filename, offset, len} reads a file it keeps (its firmware version file): result
// {data: the bytes in base64, left: the bytes after them}. A second service carries the hub's
// readings (notify).
package com.standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.standin.StandInServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Esp32Hub extends BlePeripheral {

    public static final UUID RPC_SERVICE = UUID.fromString("5f6d4f53-5f52-5043-5f53-56435f49445f");
    public static final UUID RPC_DATA = UUID.fromString("5f6d4f53-5f52-5043-5f64-6174615f5f5f");
    public static final UUID RPC_TX_CTL = UUID.fromString("5f6d4f53-5f52-5043-5f74-785f63746c5f");
    public static final UUID RPC_RX_CTL = UUID.fromString("5f6d4f53-5f52-5043-5f72-785f63746c5f");
    public static final UUID READINGS_SERVICE = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
    public static final UUID READINGS = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");

    /** Wi-Fi networks in the hub's reach: name -> password. */
    private final Map<String, String> networks = new HashMap<>();
    /** The files on the hub's flash: name -> content. */
    private final Map<String, String> files = new HashMap<>();
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private int expected = -1;
    private final List<String> requests = new ArrayList<>();
    private String ssid;
    private String password;
    private boolean joined;

    public Esp32Hub(String name, String address) {
        super(name, address);
        files.put("version.txt", "1.4.2");
    }

    public synchronized Esp32Hub addNetwork(String ssid, String password) {
        networks.put(ssid, password);
        return this;
    }

    public synchronized String getWifiSsid() {
        return ssid;
    }

    public synchronized String getWifiPassword() {
        return password;
    }

    public synchronized boolean isJoined() {
        return joined;
    }

    /** Every whole request handled, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    @Override
    protected List<BluetoothGattService> buildServices() {
        BluetoothGattService rpc = new BluetoothGattService(RPC_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rpc.addCharacteristic(characteristic(RPC_DATA, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE));
        rpc.addCharacteristic(characteristic(RPC_TX_CTL, BluetoothGattCharacteristic.PROPERTY_WRITE));
        rpc.addCharacteristic(characteristic(RPC_RX_CTL, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        BluetoothGattService readings = new BluetoothGattService(READINGS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        readings.addCharacteristic(characteristic(READINGS, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(rpc);
        services.add(readings);
        return services;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(GattLink.CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    @Override
    protected void onDisconnected(GattLink link) {
        synchronized (this) {
            expected = -1;
            request.reset();
        }
    }

    @Override
    protected void onWrite(GattLink link, BluetoothGattCharacteristic c, byte[] value) {
        String whole = null;
        synchronized (this) {
            if (RPC_TX_CTL.equals(c.getUuid())) {
                request.reset();
                expected = value.length == 4 ? ByteBuffer.wrap(value).getInt() : -1;
            } else if (RPC_DATA.equals(c.getUuid()) && expected >= 0) {
                request.write(value, 0, value.length);
                if (request.size() == expected) {
                    whole = new String(request.toByteArray(), StandardCharsets.UTF_8);
                    requests.add(whole);
                }
                if (request.size() >= expected) {
                    expected = -1;
                    request.reset();
                }
            }
        }
        if (whole != null) {
            reply(link, c.getService(), handle(whole));
        }
    }

    private synchronized String handle(String frame) {
        int id = 0;
        try {
            JSONObject call = new JSONObject(frame);
            id = call.optInt("id");
            String method = call.optString("method");
            JSONObject params = call.optJSONObject("params");
            if ("SetWiFiCredentials".equals(method) && params != null) {
                ssid = params.optString("ssid");
                password = params.optString("password");
                joined = networks.containsKey(ssid) && networks.get(ssid).equals(password);
                if (joined) {
                    StandInServer.shadowFor("WiFi_HUB-G_" + getName().substring(5, 11));
                }
                return new JSONObject().put("id", id).put("result", new JSONObject().put("joined", joined)).toString();
            }
            if ("FS.Get".equals(method) && params != null) {
                String file = files.get(params.optString("filename"));
                if (file == null) {
                    return error(id, 404, "No such file");
                }
                byte[] content = file.getBytes(StandardCharsets.UTF_8);
                int from = Math.min(Math.max(params.optInt("offset"), 0), content.length);
                int to = Math.max(from, Math.min(content.length, from + params.optInt("len", content.length - from)));
                return new JSONObject().put("id", id).put("result", new JSONObject()
                        .put("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(content, from, to)))
                        .put("left", content.length - to)).toString();
            }
            return error(id, 404, "No handler for " + method);
        } catch (JSONException e) {
            return error(id, 400, "Invalid frame");
        }
    }

    private static String error(int id, int code, String message) {
        try {
            return new JSONObject().put("id", id)
                    .put("error", new JSONObject().put("code", code).put("message", message)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reply waits in data; its length is notified on rx_ctl. */
    private void reply(GattLink link, BluetoothGattService rpc, String reply) {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        rpc.getCharacteristic(RPC_DATA).setValue(bytes);
        link.notify(rpc.getCharacteristic(RPC_RX_CTL), ByteBuffer.allocate(4).putInt(bytes.length).array());
    }
}
